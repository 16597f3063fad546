/*
 * Lets the user look up a channel by name or pick one from a stored recent list, then choose an
 * order type and go on to a confirmation screen. A typed name goes through checkChannel to the API
 * on an IO thread, and handleResponse or handleError then runs on the main thread to finish the
 * button animation and show either OrderTypeBottomSheet or an error dialog. Tapping a recent
 * channel skips the API call and opens the same sheet with zero members. The sheet calls back
 * onItemSelected, which pushes MemberConfirmFragment or opens SeenSelectTypeBottomSheet, whose
 * callback pushes SeenConfirmFragment. The fields channel and channelMembers carry the choice
 * between these callbacks, so they must be set before any sheet is shown.
 */
package com.caltezo.memberzone.ui.main

import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import br.com.simplepass.loadingbutton.customViews.CircularProgressButton

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.Channel
import com.caltezo.memberzone.ui.adapters.RecentChannelsAdapter
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.bottomsheets.OrderTypeBottomSheet
import com.caltezo.memberzone.ui.bottomsheets.SeenSelectTypeBottomSheet
import com.caltezo.memberzone.ui.fragments.MemberConfirmFragment
import com.caltezo.memberzone.ui.fragments.SeenConfirmFragment
import com.caltezo.memberzone.utility.Utilities
import com.caltezo.memberzone.data.source.network.response.CheckChannelResponse
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.yarolegovich.lovelydialog.LovelyStandardDialog

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

class HomeFragment : BaseFragment(), RecentChannelsAdapter.RecentChannelAdapterListener,
    OrderTypeBottomSheet.OrderTypeBottomSheetListener,
    SeenSelectTypeBottomSheet.SeenSelectTypeListener {

    var LOG_TAG: String = "HomeFragment"

    /**
     * Backing list handed to the adapter in onCreate, so changes to it only show after a notify
     * call on adapter.
     */
    lateinit var channels: ArrayList<Channel>
    lateinit var adapter: RecentChannelsAdapter
    /**
     * Set before each sheet is shown and read later by onItemSelected; reading it before any
     * lookup or tap would throw, since it is lateinit.
     */
    lateinit var channel : String
    /**
     * Null until a lookup succeeds or a recent channel is tapped; a tapped channel sets it to 0, a
     * lookup sets it from the response.
     */
    var channelMembers : Int? = null


    override fun getLayout(): Int {
        return R.layout.fragment_home
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<CircularProgressButton>(R.id.btnSearchChannel)
            .setOnClickListener {

                // The check runs on the untrimmed text, so input of only spaces passes here and
                // then reaches checkChannel as an empty string after trim.
                if (validateInputChannel()) {

                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).clearFocus()
                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).error = null

                    channel = requireView().findViewById<TextInputEditText>(R.id.edtChannel)
                        .text.toString().trim()

                    // The same trimmed text read again; handleResponse reads the field a third
                    // time, so edits made during the request change the channel that gets stored.
                    checkChannel(
                        requireView().findViewById<TextInputEditText>(R.id.edtChannel)
                            .text.toString().trim()
                    )
                } else {
                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).requestFocus()
                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).error =
                        resources.getString(R.string.error_fill_channel)
                }
            }

        requireView().findViewById<RecyclerView>(R.id.rvRecentChannels)
            .adapter = adapter
        // Fills the recent list from the local database only when the activity flag is false;
        // otherwise the list stays as it is.
        if (!MainActivity.LOAD_HOME) {
            channels.addAll(provideChannels())
            adapter.notifyDataSetChanged()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // setup RecyclerView
        requireView().findViewById<RecyclerView>(R.id.rvRecentChannels).layoutManager =
            LinearLayoutManager(context)
        // The adapter is set again here after onViewCreated; it is the same instance both times,
        // so the list is not lost.
        requireView().findViewById<RecyclerView>(R.id.rvRecentChannels).adapter = adapter
        (requireView().findViewById<RecyclerView>(R.id.rvRecentChannels)
            .itemAnimator)?.changeDuration = 0
    }

    /**
     * Runs before onViewCreated, which is why channels, adapter and disposable are already set
     * when the view code uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
        channels = ArrayList()
        // Passes the same channels list, so the adapter and this fragment share it.
        adapter = RecentChannelsAdapter(activity!!, channels, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels any API request still running, so its callbacks cannot touch a destroyed view.
        disposable!!.dispose()
    }

    private fun validateInputChannel() =
        !requireView().findViewById<TextInputEditText>(R.id.edtChannel).text.isNullOrEmpty()

    companion object {
        fun newInstance(someInt: Int): HomeFragment {
            val homeFragment = HomeFragment()
            val args = Bundle()
            // Stores the value under "someInt"; reading it back is left to other code.
            args.putInt("someInt", someInt)
            homeFragment.arguments = args
            return homeFragment
        }
    }

    override fun onChannelClicked(chnl: Channel) {
        Log.i("channel", chnl.channel)
        channel = chnl.channel
        // Recent channels carry no member count, so 0 is passed on to the member confirm screen
        // for them.
        channelMembers = 0
        // The two flags from MainActivity are passed on and decide which order types the sheet
        // offers.
        val orderTypeBottomSheet =
            OrderTypeBottomSheet(this, MainActivity.MEMBER_ENABLE, MainActivity.SEEN_ENABLE)
        orderTypeBottomSheet.show(
            activity!!.supportFragmentManager, "OrderTypeBottomSheet"
        )
    }

    private fun checkChannel(channel: String) {
        requireView().findViewById<CircularProgressButton>(R.id.btnSearchChannel).startAnimation()
        // Added to the composite so onDestroy can cancel it; results come back on the main thread
        // because of observeOn, while the request runs on io.
        disposable?.add(
            apiService.checkChannel(channel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { response ->
                        handleResponse(response)
                    },
                    { throwable ->
                        run {
                            handleError(throwable)
                        }
                    }
                )
        )
    }

    /**
     * Clears the shared list and notifies first, so the caller can addAll the database rows
     * without duplicating earlier entries.
     */
    private fun provideChannels(): ArrayList<Channel> {
        channels.clear()
        adapter.notifyDataSetChanged()
        return databaseHandler.getChannels
    }

    private fun handleError(throwable: Throwable) {
        var circularButton: CircularProgressButton =
            requireView().findViewById(R.id.btnSearchChannel)
        // Shows the error colour and close icon, then revertAnimation returns the button to its
        // normal state for the next search.
        circularButton.doneLoadingAnimation(
            resources.getColor(R.color.colorError),
            Utilities.drawableToBitmap(
                resources.getDrawable(R.drawable.ic_close_wihte_24dp)
            )
        )
        requireView().findViewById<CircularProgressButton>(R.id.btnSearchChannel)
            .revertAnimation()
        LovelyStandardDialog(activity, LovelyStandardDialog.ButtonLayout.VERTICAL)
            .setTopColorRes(R.color.colorError)
            .setButtonsColorRes(R.color.material_blue_grey_800)
            .setIcon(R.drawable.ic_information_white_24dp)
            .setTitle(resources.getString(R.string.invalid_channel_title))
            .setMessage(resources.getString(R.string.invalid_channel_message))
            .setPositiveButton(R.string.ok, null)
            .show()
        Log.e("handle err", throwable.localizedMessage ?: throwable.toString())
    }

    /**
     * A reply with success false gets the same dialog as a network error, but without the error
     * animation and without logging.
     */
    private fun handleResponse(response: CheckChannelResponse) {
        if (response.success) {
            var circularButton: CircularProgressButton =
                requireView().findViewById(R.id.btnSearchChannel)
            circularButton.doneLoadingAnimation(
                resources.getColor(R.color.m_green),
                Utilities.drawableToBitmap(
                    resources.getDrawable(R.drawable.ic_done_white_24dp)
                )
            )
            requireView().findViewById<CircularProgressButton>(R.id.btnSearchChannel)
                .revertAnimation()
            channel = requireView().findViewById<TextInputEditText>(R.id.edtChannel)
                .text!!.toString().trim()
            // The member count comes from the API reply, while the channel name comes from the
            // input field and not from the reply.
            channelMembers = response.channelMembers
            val orderTypeBottomSheet =
                OrderTypeBottomSheet(this, MainActivity.MEMBER_ENABLE, MainActivity.SEEN_ENABLE)
            orderTypeBottomSheet.show(
                activity!!.supportFragmentManager,
                "OrderTypeBottomSheet"
            )

        } else {
            requireView().findViewById<CircularProgressButton>(R.id.btnSearchChannel)
                .revertAnimation()
            LovelyStandardDialog(activity, LovelyStandardDialog.ButtonLayout.VERTICAL)
                .setTopColorRes(R.color.colorError)
                .setIcon(R.drawable.ic_information_white_24dp)
                .setTitle(resources.getString(R.string.invalid_channel_title))
                .setMessage(resources.getString(R.string.invalid_channel_message))
                .setPositiveButton(R.string.ok, null)
                .show()
        }
    }

    /**
     * Any type other than "member" or "seen" does nothing.
     */
    override fun onItemSelected(type: String) {
        when (type) {
            "member" -> {
                // When navigation is null, the sheet closes without moving on and the choice is
                // lost.
                if (mFragmentNavigation != null) {
                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).clearFocus()
                    requireView().findViewById<TextInputLayout>(R.id.inputChannel).error = null
                    // The new screen gets mInt plus one, one level deeper than this fragment.
                    val targetFragment = MemberConfirmFragment.newInstance(mInt + 1)
                    val data = Bundle()
                    data.putString("channel", channel)
                    // Non-null here because both paths that show the order sheet set
                    // channelMembers first.
                    data.putInt("channel_members", channelMembers!!)
                    targetFragment.arguments = data
                    mFragmentNavigation.pushFragment(targetFragment)
                }
            }
            "seen" -> {
                val seenSelectTypeBottomSheet =
                    SeenSelectTypeBottomSheet(channel, this)
                seenSelectTypeBottomSheet.show(
                    activity!!.supportFragmentManager, "SeenSelectTypeBottomSheet"
                )
            }
        }
    }

    override fun onSeenSelectClicked(chnl: String, type: String) {
        if (mFragmentNavigation != null) {
            Log.i("send channel : ", chnl)
            requireView().findViewById<TextInputLayout>(R.id.inputChannel).clearFocus()
            requireView().findViewById<TextInputLayout>(R.id.inputChannel).error = null
            val targetFragment = SeenConfirmFragment.newInstance(mInt + 1)
            val data = Bundle()
            Log.i("send type : ", type)
            data.putString("channel", chnl)
            // The seen flow sends 0 members whatever the lookup returned; the post type chosen in
            // the sheet goes under "select_post_type".
            data.putInt("channel_members", 0)
            data.putString("select_post_type", type)
            targetFragment.arguments = data

            mFragmentNavigation.pushFragment(targetFragment)
        }
    }

    /**
     * Reloads the user's coin balance through MainActivity each time this screen comes back to the
     * front, using the saved user token.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).getUserCoins(preferencesTools.user.token)
    }
}
