/*
 * Shows a summary of a channel view order taken from the fragment arguments and sends it to the
 * server. onCreate takes the arguments bundle and builds a progress dialog that the user cannot
 * cancel. onViewCreated copies the bundle values into fields, fills the summary views and wires
 * the order button. The button packs those fields into a PlaceOrder, and placeOrder sends it on
 * the IO scheduler, with the result handled on the main thread by the response or error handler.
 */
package com.caltezo.memberzone.ui.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.Channel
import com.caltezo.memberzone.data.model.ChannelPost
import com.caltezo.memberzone.data.model.PlaceOrder
import com.caltezo.memberzone.data.source.network.response.BaseResponse
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.bumptech.glide.Glide
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_seen.view.*

class SeenOrderFragment : BaseFragment() {

    private lateinit var bundle: Bundle
    private lateinit var progressDialog: ProgressDialog
    private var orderType: String? = null
    private var channel: String? = null
    private var channelImage: String? = null
    private var postCount: Int? = null
    private var calcedCoin: Int? = null
    private var viewNumber: Int? = null
    private var lastPost: String? = null
    private var viewMethod: String? = null
    private lateinit var selectedPosts: ArrayList<ChannelPost>

    override fun getLayout(): Int {
        return R.layout.fragment_seen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        disposable = CompositeDisposable()
        // arguments!! throws if the fragment was created without an arguments bundle.
        bundle = arguments!!
        selectedPosts = ArrayList()

        // activity!! needs the fragment to be attached; because the dialog cannot be cancelled, it
        // stays up until one of the two handlers dismisses it.
        progressDialog = ProgressDialog(activity!!)
        progressDialog.setMessage(resources.getString(R.string.please_wait))
        progressDialog.setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get bundles
        orderType = bundle.getString("order_type")
        // Only "load_post" reads the selected posts, so for other order types selectedPosts stays
        // the empty list from onCreate and is sent as an empty links list.
        if (orderType == "load_post") {
            selectedPosts = bundle.getSerializable("selected_posts") as ArrayList<ChannelPost>
            requireView().lytPostCount.visibility = View.VISIBLE
            requireView().tvPostCount.text = selectedPosts.size.toString()
        } else
            requireView().lytPostCount.visibility = View.GONE

        channel = bundle.getString("channel")
        channelImage = bundle.getString("channel_image")
        // Bundle.getInt returns 0 for a missing key, so these Int? fields are never null after
        // this point.
        postCount = bundle.getInt("post_count")
        calcedCoin = bundle.getInt("calced_coin")
        viewNumber = bundle.getInt("view_number")
        lastPost = bundle.getString("last_post")
        viewMethod = bundle.getString("view_method")

        Glide.with(activity!!).load(channelImage).into(requireView().ivChannelOrder)

        requireView().tvOrderChannel.text = "@ $channel"
        requireView().tvOrderPrice.text = calcedCoin.toString()
        requireView().tvViewCount.text = viewNumber.toString()

        var description = ""
        // Any other order type leaves the description empty. For example, with "select_post",
        // viewNumber 100 and postCount 5, the format gets "100" and "5"; "load_post" uses the
        // number of selected posts instead of postCount.
        when (orderType) {
            "select_post" -> {
                description = String.format(
                    resources.getString(R.string.final_order_description),
                    viewNumber.toString(), postCount.toString()
                )
            }
            "load_post" -> {
                description = String.format(
                    resources.getString(R.string.final_order_description),
                    viewNumber.toString(), selectedPosts.size.toString()
                )
            }
        }
        requireView().tvViewPostDescription.text = description


        requireView().btnPlaceOrder.setOnClickListener {

            // Setup order data
            val order = PlaceOrder()
            // The order is built from the fields at click time, so every click sends a new request
            // with the same values.
            order.userToken = preferencesTools.user.token
            order.channel = channel
            order.viewMethod = viewMethod
            order.viewCount = viewNumber
            order.postCount = postCount
            order.lastPost = lastPost
            order.orderType = orderType
            order.links = selectedPosts

            placeOrder(order)
        }
    }

    private fun placeOrder(order: PlaceOrder) {
        progressDialog.show()

        // observeOn puts both handlers on the main thread so they can touch views and dialogs,
        // while subscribeOn runs the request on the IO scheduler.
        disposable?.add(
            apiService.seenOrder(order)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(this::handlePlaceOrderResponse, this::handlePlaceOrderError)
        )
    }

    private fun handlePlaceOrderResponse(response: BaseResponse) {
        // Dismiss only if showing, because the success and error paths both close the dialog.
        if (progressDialog.isShowing) progressDialog.dismiss()

        // When success is false, the server's message is shown in a toast and nothing is saved.
        if (response.success) {

            // save channel into db
            if (!databaseHandler.isChannelAvailable(channel!!)) {
                // channel!! and channelImage!! throw if the bundle had no "channel" or
                // "channel_image" entry.
                databaseHandler.saveChannel(Channel(channel!!, channelImage!!))
            }

            // Get new user info
            (activity as MainActivity).getUserCoins(preferencesTools.user.token)

            // Five static MainActivity flags are set to false before the success dialog opens and
            // clearStack is called.
            MainActivity.LOAD_ACCOUNT = false
            MainActivity.LOAD_COINSHOP = false
            MainActivity.LOAD_CONFIRM_CHANNEL = false
            MainActivity.LOAD_SEEN_SELECT_POST = false
            MainActivity.LOAD_HOME = false
            LovelyStandardDialog(activity)
                .setTopColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_shopping_bag_24dp)
                .setTitle(resources.getString(R.string.order))
                .setMessage(resources.getString(R.string.order_congrats))
                .setPositiveButton(resources.getString(R.string.ok), null)
                .show()
            MainActivity.mNavController!!.clearStack()
        } else
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
    }

    // Failures are only shown as a toast and logged, and the order is not sent again;
    // localizedMessage can be null, so toString is used as the fallback.
    private fun handlePlaceOrderError(error: Throwable) {
        if (progressDialog.isShowing) progressDialog.dismiss()

        Toast.makeText(activity, "Oops, Something wrong: PlaceOrder", Toast.LENGTH_SHORT).show()
        Log.e("handle err", error.localizedMessage ?: error.toString())
    }

    companion object {
        /**
         * Only "someInt" is stored here, and onViewCreated never reads it, so a fragment made this
         * way gets null or 0 for every value it does read.
         */
        fun newInstance(someInt: Int): SeenOrderFragment {
            val myFragment = SeenOrderFragment()

            val args = Bundle()
            args.putInt("someInt", someInt)
            myFragment.setArguments(args)

            return myFragment
        }
    }
}
