/*
 * Shows the signed-in member's account screen: their username, coin balance and a list of their
 * orders. onCreate builds the orders list and the adapter that share it, onActivityCreated
 * attaches them to the RecyclerView, and onViewCreated wires the MultiStateView's empty and error
 * panels and may start the orders request. onResume refreshes the coin balance every time. Both
 * requests run on the io scheduler, report back on the main thread and are held in the disposable,
 * which onDestroy clears while resetting MainActivity.LOAD_ACCOUNT.
 */
package com.caltezo.memberzone.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.Order
import com.caltezo.memberzone.data.source.network.response.UserCoinsResponse
import com.caltezo.memberzone.data.source.network.response.UserOrdersResponse
import com.caltezo.memberzone.ui.adapters.UserOrderAdapter
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.bumptech.glide.Glide
import com.kennyc.view.MultiStateView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class AccountFragment : BaseFragment(), UserOrderAdapter.UserOrderAdapterListener {
    /**
     * The adapter holds this same list instance, so it must be changed in place, as addAll does,
     * and not reassigned, or the adapter would keep showing the old list.
     */
    lateinit var orders: ArrayList<Order>
    lateinit var ordersAdapter: UserOrderAdapter

    companion object {
        fun newInstance(someInt: Int): AccountFragment {
            val accountFragment = AccountFragment()
            val args = Bundle()
            // Stores someInt in the arguments bundle under the key "someInt".
            args.putInt("someInt", someInt)
            accountFragment.arguments = args
            return accountFragment
        }
    }
    var LOG_TAG = "AccountFragment"

    /**
     * getView is forced non-null, so the msvAccount layout must define both an empty and an error
     * view. Retry calls getUserOrders again, which switches back to the loading state first.
     */
    private fun customizeViewStates() {
        requireView().findViewById<MultiStateView>(R.id.msvAccount).getView(MultiStateView.VIEW_STATE_EMPTY)!!
                .findViewById<TextView>(R.id.tvEmptyState)
                .text = "No Order Placed !"

        requireView().findViewById<MultiStateView>(R.id.msvAccount).getView(MultiStateView.VIEW_STATE_EMPTY)!!
                .findViewById<ImageView>(R.id.ivEmptyState)
                .let { Glide.with(this).load(R.drawable.state_empty_order).into(it) }

        requireView().findViewById<MultiStateView>(R.id.msvAccount).getView(MultiStateView.VIEW_STATE_ERROR)!!
                .findViewById<Button>(R.id.btn_retry)
                .setOnClickListener { getUserOrders() }


    }

    override fun getLayout(): Int = R.layout.fragment_account

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Init Views
        requireView().findViewById<RecyclerView>(R.id.rvUserOrders).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvUserOrders).adapter = ordersAdapter
        // A zero change duration turns off the animation on changed items, which would otherwise
        // run when notifyDataSetChanged redraws the list.
        requireView().findViewById<RecyclerView>(R.id.rvUserOrders).itemAnimator?.changeDuration = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
        // Init User Orders variables
        orders = arrayListOf()
        // activity!! throws if the fragment is not attached to an activity at this point.
        ordersAdapter = UserOrderAdapter(activity!!, orders, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.clear()
        // Resetting the flag lets the next AccountFragment fetch orders again in onViewCreated.
        MainActivity.LOAD_ACCOUNT = false
    }

    override fun onOrderClicked(order: Order) {

    }

    override fun onResume() {
        super.onResume()
        // Get user coins
        getUserCoins(preferencesTools.user.token)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set user username
        requireView().findViewById<TextView>(R.id.tvAccountName).text = preferencesTools.user.username
        // Get user orders
        if (!MainActivity.LOAD_ACCOUNT){ if (userVisibleHint) getUserOrders() }
        customizeViewStates()
    }

    private fun getUserCoins(userToken: String) {
        // subscribeOn runs the request on an io thread, and observeOn delivers the result to the
        // main thread so the callbacks can touch views.
        disposable?.add(apiService.getUserCoins(userToken).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::onGetUserCoinsResponse, this::onGetUserCoinsError))
    }

    private fun getUserOrders() {
        requireView().findViewById<MultiStateView>(R.id.msvAccount).viewState = MultiStateView.VIEW_STATE_LOADING
        disposable?.add(apiService.getUserOrders(preferencesTools.user.token).observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(this::onGetUserOrdersResponse, this::onGetUserOrdersError))
    }

    private fun onGetUserCoinsError(error: Throwable) {
        Log.e(LOG_TAG,error.localizedMessage ?: error.toString())
    }

    private fun onGetUserCoinsResponse(response: UserCoinsResponse) {
        if (response.success){
            // For example, a response with 15 coins shows "15 Coin".
            requireView().findViewById<TextView>(R.id.tvAccountCoins).text = "${response.coins} Coin"
        }else Log.e(LOG_TAG,"failed to get coins")
    }

    private fun onGetUserOrdersError(error: Throwable) {
        // requireView throws if the view is already gone when the error arrives; the catch stops
        // that from crashing the app.
        try {
            requireView().findViewById<MultiStateView>(R.id.msvAccount).viewState = MultiStateView.VIEW_STATE_ERROR
            Log.e(LOG_TAG,error.localizedMessage ?: error.toString())
        }catch (e: Exception){e.printStackTrace()}
    }

    private fun onGetUserOrdersResponse(response: UserOrdersResponse) {
        if (response.success){
            // Results are appended, not swapped in, so any orders already in the list stay.
            if ((response.orders.size) > 0){
                requireView().findViewById<MultiStateView>(R.id.msvAccount).viewState = MultiStateView.VIEW_STATE_CONTENT
                MainActivity.LOAD_ACCOUNT = true
                orders.addAll(response.orders)
                ordersAdapter.notifyDataSetChanged()

            }else {
                // An empty result still counts as loaded, so later views skip the request until
                // onDestroy clears the flag.
                MainActivity.LOAD_ACCOUNT = true
                requireView().findViewById<MultiStateView>(R.id.msvAccount).viewState = MultiStateView.VIEW_STATE_EMPTY
            }

        }else {
            // An unsuccessful response shows the error panel, whose retry button can request the
            // orders again.
            requireView().findViewById<MultiStateView>(R.id.msvAccount).viewState = MultiStateView.VIEW_STATE_ERROR
            Log.e(LOG_TAG,"failed to get coins")
        }
    }
}
