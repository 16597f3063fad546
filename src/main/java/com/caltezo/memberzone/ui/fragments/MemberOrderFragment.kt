/*
 * Shows a summary of a member order for a channel and sends it to the network API. onCreate keeps
 * the fragment arguments and builds the progress dialog, and onViewCreated copies the order values
 * into fields and views and wires the order button. Pressing the button calls placeOrder, which
 * shows the dialog and subscribes to apiService.memberOrder. One of the two handlers then
 * dismisses the dialog. On success it stores the channel locally, refreshes coins, clears
 * MainActivity's LOAD flags and clears the navigation stack. onCreate must run before
 * onViewCreated, because bundle and progressDialog are lateinit.
 */
package com.caltezo.memberzone.ui.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.Channel
import com.caltezo.memberzone.data.model.MemberOrderModel
import com.caltezo.memberzone.data.source.network.response.BaseResponse
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.ui.main.MainActivity.Companion.LOAD_ACCOUNT
import com.caltezo.memberzone.ui.main.MainActivity.Companion.LOAD_COINSHOP
import com.caltezo.memberzone.ui.main.MainActivity.Companion.LOAD_CONFIRM_CHANNEL
import com.caltezo.memberzone.ui.main.MainActivity.Companion.LOAD_HOME
import com.caltezo.memberzone.ui.main.MainActivity.Companion.mNavController
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class MemberOrderFragment : BaseFragment() {

    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var bundle: Bundle
    private var channel: String? = null
    /**
     * These start at 0 and are overwritten in onViewCreated, where Bundle.getInt gives 0 for a
     * missing key.
     */
    private var channelMembers: Int? = 0
    private var memberCount: Int? = 0
    private var calcedCoin: Int? = 0

    private var channelImage: String? = null
    lateinit var progressDialog: ProgressDialog

    override fun getLayout(): Int {
        return R.layout.fragment_member
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
        // Throws NullPointerException if the fragment was created without arguments.
        bundle = arguments!!
        progressDialog = ProgressDialog(activity!!)
        progressDialog.setMessage(resources.getString(R.string.please_wait))
        // It is not cancelable, so the dialog stays up until the response or error handler
        // dismisses it.
        progressDialog.setCancelable(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // getString returns null for an absent key, and channel is later force-unwrapped in the
        // success handler.
        channel = bundle.getString("channel")
        channelMembers = bundle.getInt("channel_members")
        channelImage = bundle.getString("channel_image")
        calcedCoin = bundle.getInt("calculated_coin")
        memberCount = bundle.getInt("member_count")

        Glide
                .with(activity!!)
                .load(channelImage)
                .into(requireView().findViewById<CircleImageView>(R.id.ivChannelOrder))
        // For example, the channel "news" is shown as "@ news".
        requireView().findViewById<TextView>(R.id.tvOrderChannel).text = "@ $channel"
        requireView().findViewById<TextView>(R.id.tvOrderPrice).text = calcedCoin.toString()
        requireView().findViewById<TextView>(R.id.tvMemberCount).text = memberCount.toString()
        // Puts the member count text into the format resource, so 500 becomes "500" in the
        // sentence.
        val description = String.format(resources.getString(R.string.final_order_member_description), memberCount.toString())
        requireView().findViewById<TextView>(R.id.tvMemberOrderDescription).text = description

        requireView().findViewById<MaterialButton>(R.id.btnPlaceOrder).setOnClickListener {
            // Inside apply, bare names resolve to the model's properties, so the
            // this@MemberOrderFragment qualifier is needed to read the fragment's own values.
            val model = MemberOrderModel().apply {
                userToken = preferencesTools.user.token
                channel = this@MemberOrderFragment.channel
                this.channelMembers = this@MemberOrderFragment.channelMembers
                this.memberCount = this@MemberOrderFragment.memberCount
            }
            placeOrder(model)
        }
    }

    /**
     * Each call adds a new subscription, and only the modal, non-cancelable dialog stops repeated
     * taps.
     */
    private fun placeOrder(order: MemberOrderModel) {
        progressDialog.show()

        // The request runs on the io scheduler and the results arrive on the main thread, so the
        // handlers can touch dialogs and views; if disposable is null, no request is made.
        disposable?.add(
                apiService.memberOrder(order)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeOn(Schedulers.io())
                        .subscribe(
                                this::handlePlaceOrderResponse,
                                this::handlePlaceOrderError
                        )
        )
    }

    private fun handlePlaceOrderError(error: Throwable) {
        // The isShowing check avoids dismissing a dialog that is already hidden.
        if (progressDialog.isShowing) progressDialog.dismiss()
        Toast.makeText(activity, "Oops, Something wrong: PlaceOrder", Toast.LENGTH_SHORT).show()
        // localizedMessage can be null, so the log falls back to toString.
        Log.e("handle err", error.localizedMessage ?: error.toString())
    }

    private fun handlePlaceOrderResponse(response: BaseResponse) {
        if (progressDialog.isShowing) progressDialog.dismiss()

        if (response.success) {
            // The channel is saved only if it is not already stored, which avoids duplicates;
            // channelImage!! throws if the image argument was missing.
            if (!databaseHandler.isChannelAvailable(channel!!)) {
                databaseHandler.saveChannel(Channel(channel!!, channelImage!!))
            }
            (activity as MainActivity).getUserCoins(preferencesTools.user.token)
            // These flags are shared companion state in MainActivity, and any code that reads them
            // sees them cleared.
            LOAD_ACCOUNT = false
            LOAD_COINSHOP = false
            LOAD_CONFIRM_CHANNEL = false
            LOAD_HOME = false
            LovelyStandardDialog(activity)
                    .setTopColorRes(R.color.colorPrimary)
                    .setIcon(R.drawable.ic_shopping_bag_24dp)
                    .setTitle(resources.getString(R.string.order))
                    .setMessage(resources.getString(R.string.order_congrats))
                    .setPositiveButton(resources.getString(R.string.ok), null)
                    .show()
            // The success dialog is shown before the stack is cleared; the !! throws if
            // mNavController is null.
            mNavController!!.clearStack()

        } else {
            // The server's own message explains the refusal; the dialog has already been dismissed
            // above.
            Toast.makeText(activity, response.message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        /**
         * Builds the fragment with arguments holding only someInt under the key "someInt".
         */
        fun newInstance(someInt: Int): MemberOrderFragment {
            val fragment = MemberOrderFragment()

            val args = Bundle()
            args.putInt("someInt", someInt)
            fragment.arguments = args

            return fragment
        }
    }
}
