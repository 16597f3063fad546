/*
 * Shows the coin packages a user can buy and starts the purchase, rating and support flows around
 * them. The coins list is shared with ProductsAdapter: getCoinShop empties it, the API response
 * fills it, and the adapter is notified each time. The MultiStateView shows the loading, content,
 * empty or error state. A tap on a product opens PayMethodBottomSheet, which calls back
 * onItemSelected to open a payment URL in an external viewer. onCreate must build the disposable,
 * list and adapter before the view callbacks use them, and every request is added to the
 * disposable, which onDestroy clears.
 */
package com.caltezo.memberzone.ui.fragments

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.caltezo.memberzone.MemberZoneApplication
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.CoinShop
import com.caltezo.memberzone.data.source.network.response.AppSettingsResponse
import com.caltezo.memberzone.data.source.network.response.CoinShopResponse
import com.caltezo.memberzone.ui.activities.TapsellPlusAdActivity
import com.caltezo.memberzone.ui.adapters.ProductsAdapter
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.bottomsheets.PayMethodBottomSheet
import com.caltezo.memberzone.ui.main.MainActivity
import com.bumptech.glide.Glide
import com.kennyc.view.MultiStateView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_products.*

class ProductsFragment : BaseFragment(), ProductsAdapter.ProductsAdapterListener,
    PayMethodBottomSheet.PayMethodBottomSheetListener {
    // This is the same list object the adapter was built with, so the adapter only needs a notify
    // call after it changes. It is null until onCreate runs.
    var coins: ArrayList<CoinShop>? = null
    lateinit var adapter: ProductsAdapter

    // The adapter already exists here because onCreate runs first. A change duration of 0 makes
    // notifyDataSetChanged redraw rows without a change animation.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        rvProducts.layoutManager = LinearLayoutManager(context)

        rvProducts.adapter = adapter
        (rvProducts.itemAnimator)?.changeDuration = 0
    }

    // The adapter captures coins!!, so the list must be created before the adapter.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disposable = CompositeDisposable()
        coins = ArrayList()

        adapter = ProductsAdapter(context!!, coins!!, this)


    }

    // Clearing the disposable stops pending requests from calling back into a dead fragment.
    // Resetting LOAD_COINSHOP makes the next instance fetch the shop again.
    override fun onDestroy() {
        super.onDestroy()
        disposable!!.clear()
        MainActivity.LOAD_COINSHOP = false
    }

    // The bottom sheet sends one of these three strings. Any other value does nothing.
    override fun onItemSelected(coinShop: CoinShop, method: String) {
        when (method) {
            "webmoney" -> webmoneyPayment(coinShop)
            "perfectmoney" -> perfectmoneyPayment(coinShop)
            "paypal" -> paypalPayment(coinShop)
        }
    }

    // Passing this as the listener is what routes the chosen pay method back to onItemSelected.
    override fun onProductClicked(coin: CoinShop) {
        PayMethodBottomSheet(context!!, coin, this).show(activity!!.supportFragmentManager, "PayMethodBottomSheet")
    }


    // This runs on every resume, not only the first, so the coin balance and app settings are
    // refreshed each time. The cast fails unless the host is MainActivity.
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).getUserCoins(preferencesTools.user.token)
        getAppSetting()
    }

    companion object {
        /**
         * The fragment stores someInt in its arguments, but no code in this class reads it.
         */
        fun newInstance(someInt: Int): ProductsFragment {
            val myFragment = ProductsFragment()
            val args = Bundle()
            args.putInt("someInt", someInt)
            myFragment.arguments = args
            return myFragment
        }

    }

    override fun getLayout(): Int {
        return R.layout.fragment_products
    }

    // LOAD_COINSHOP is set only after a successful load, so a view recreated for the same instance
    // keeps the list it already holds instead of fetching again.
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Log.i("fragment", "onviewCreated")
        if (!MainActivity.LOAD_COINSHOP)
            getCoinShop()
        customizeViewStates()
        checkAppRating()

        // The tg: link needs an app that can handle it. If none can, startActivity throws and the
        // toast is shown instead.
        btnCallSupportCoinShop.setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=ExampleHelpDesk"))
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(activity!!,
                    "Telegram Is not installed on your device.",
                    Toast.LENGTH_SHORT).show()

            }

        }

        // The market: link is tried first and the web store page is the fallback. makeUserRating
        // runs after either one, without checking that the user actually rated.
        btnAppRating.setOnClickListener {
            val uri = Uri.parse("market://details?id=${activity!!.packageName}")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT)
            try {
                activity!!.startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                activity!!.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=${activity!!.packageName}")))
            }
            makeUserRating()
        }

        btnGetFreeCoin.setOnClickListener {
            startActivity(Intent(activity!!, TapsellPlusAdActivity::class.java))
        }

    }

    // These lookups need the inflated view, so this runs from onViewCreated. The retry button on
    // the error view reruns the whole fetch.
    private fun customizeViewStates() {
        msvCoinShop.getView(MultiStateView.VIEW_STATE_EMPTY)!!
            .findViewById<TextView>(R.id.tvEmptyState).text =
            "There is no coin."
        msvCoinShop.getView(MultiStateView.VIEW_STATE_EMPTY)!!
            .findViewById<ImageView>(R.id.ivEmptyState).let {
                Glide.with(this).load(R.drawable.ic_coin_bw_24dp).into(it)
            }

        msvCoinShop.getView(MultiStateView.VIEW_STATE_ERROR)!!
            .findViewById<Button>(R.id.btn_retry).setOnClickListener {
                getCoinShop()
            }

    }

    // The list is cleared first so that a retry after a partial or earlier load does not add the
    // coins twice. The request runs on the io scheduler and delivers its result on the main
    // thread.
    private fun getCoinShop() {
        coins!!.clear()
        adapter.notifyDataSetChanged()

        msvCoinShop.viewState = MultiStateView.VIEW_STATE_LOADING


        disposable?.add(
            apiService.getCoinShop(MemberZoneApplication.app).observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.io()).subscribe(this::getCoinShopResponse, this::getCoinShopError))
    }

    // The try block protects against UI calls that fail once the fragment is detached, for example
    // when activity is null.
    private fun getCoinShopError(throwable: Throwable) {
        try {
            msvCoinShop.viewState = MultiStateView.VIEW_STATE_ERROR
            Toast.makeText(activity, "Oops! Something Wrong", Toast.LENGTH_SHORT).show()
            Log.e("handle err", throwable.localizedMessage ?: throwable.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // Only a success response changes the view to content. Otherwise the server's message is shown
    // and the error view offers a retry.
    private fun getCoinShopResponse(response: CoinShopResponse) {
        if (response.success) {
            msvCoinShop.viewState = MultiStateView.VIEW_STATE_CONTENT
            MainActivity.LOAD_COINSHOP = true
            coins!!.addAll(response.coins)
            adapter.notifyDataSetChanged()
        } else {
            msvCoinShop.viewState = MultiStateView.VIEW_STATE_ERROR
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    // Only a successful response asks for the user's own rating status. Failures are only logged,
    // so the rating button keeps its layout visibility.
    private fun checkAppRating() {
        disposable?.add(apiService.CheckAppRating().observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe({
            if (it.success)
                getUserRatingStatus()
        }, { throwable ->
            Log.e("checkAppRating", throwable.localizedMessage ?: throwable.toString())
        }))
    }

    // If rating is true the button is hidden, and otherwise it is shown. A response without
    // success changes nothing.
    private fun getUserRatingStatus() {
        disposable?.add(apiService.GetUserRatingStatus(preferencesTools.user.token).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe({
            if (it.success) {
                btnAppRating.visibility = if (it.rating) View.GONE else View.VISIBLE
            }
        }, { throwable ->
            Log.e("checkAppRating", throwable.localizedMessage ?: throwable.toString())
        }))
    }

    // After a successful rating, the status is fetched again, which hides the button, and the coin
    // balance is reloaded.
    private fun makeUserRating() {
        disposable?.add(apiService.MakeUserRating(preferencesTools.user.token).observeOn(
            AndroidSchedulers.mainThread()).subscribeOn(
            Schedulers.io()).subscribe({
            if (it.success) {
                getUserRatingStatus()
                (activity as MainActivity).getUserCoins(preferencesTools.user.token)
            } else Toast.makeText(activity, " error : ${it.message}", Toast.LENGTH_SHORT).show()
        }, { throwable ->
            Log.e("checkAppRating", throwable.localizedMessage ?: throwable.toString())
        }))
    }

    // The three payment methods differ only in the path segment. For example, sku c100 opens
    // BASE_URL/api/v1/pay/paypal?user_token=…&product=c100&username=… in whatever app handles
    // ACTION_VIEW.
    private fun paypalPayment(coin: CoinShop) {

        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("${MemberZoneApplication.BASE_URL}/api/v1/pay/paypal?user_token=${preferencesTools.user.token}&product=${coin.sku}&username=${preferencesTools.user.username}"))

        startActivity(intent)
    }

    private fun perfectmoneyPayment(coin: CoinShop) {

        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("${MemberZoneApplication.BASE_URL}/api/v1/pay/perfectmoney?user_token=${preferencesTools.user.token}&product=${coin.sku}&username=${preferencesTools.user.username}"))

        startActivity(intent)
    }

    private fun webmoneyPayment(coin: CoinShop) {

        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse("${MemberZoneApplication.BASE_URL}/api/v1/pay/webmoney?user_token=${preferencesTools.user.token}&product=${coin.sku}&username=${preferencesTools.user.username}"))

        startActivity(intent)
    }

    // When cc is false, frmAdmin is hidden. When it is true, the frame keeps its current
    // visibility, because nothing here makes it visible.
    fun getAppSetting() {
        disposable?.add(
            apiService.getAppSettings().observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                Schedulers.io()).subscribe({ response: AppSettingsResponse ->
                if (!response.cc) {
                    frmAdmin.visibility = View.GONE
                }

            }, { e: Throwable ->
                Log.e("getAppSetting", e.localizedMessage ?: e.toString())
            }))
    }
}
