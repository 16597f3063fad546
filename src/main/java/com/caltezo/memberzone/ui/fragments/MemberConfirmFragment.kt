/*
 * Shows a confirmation step for ordering members for a channel: it reads the channel name and
 * member count from the fragment arguments and lets the user enter a count between 100 and 10000,
 * showing the coin cost while they type. The cost is the count times the "member_fee" setting,
 * rounded. The user's coin balance is fetched over RxJava on every resume and kept in userCoins.
 * The next button checks the cost against that balance before pushing MemberOrderFragment with the
 * channel, image URL, cost and count. An AsyncTask scrapes the channel photo URL into channelImage
 * and shows it with Glide, so channelImage stays empty until that task finishes.
 */
package com.caltezo.memberzone.ui.fragments

import android.os.AsyncTask
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.source.network.response.UserCoinsResponse
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.Utilities
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.chip.Chip

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import kotlin.math.roundToInt

import kotlinx.android.synthetic.main.fragment_confirm_member.*

import org.jsoup.Jsoup

class MemberConfirmFragment : BaseFragment() {
    var LOG_TAG = "ChannelConfirmFragment"

    /**
     * Holds the fragment arguments from onCreate; onViewCreated reads "channel" and
     * "channel_members" from it.
     */
    lateinit var globalBundle: Bundle
    var viewMethod: String = "lastpost"
    var channel: String? = null
    var channelImage: String = ""
    var channelMembers: Int? = null
    var calcedCoin: Int? = null
    var memberCount: Int? = null

    /**
     * Starts at 0 and changes only when a successful coins response arrives, so a tap on next
     * before that response shows the not-enough-coins toast unless the cost rounds to 0.
     */
    var userCoins: Int = 0

    companion object {
        /**
         * Puts only "someInt" into the arguments; the channel keys read in onViewCreated come from
         * whatever bundle the caller sets, and a missing "channel_members" reads back as 0.
         */
        fun newInstance(someInt: Int): MemberConfirmFragment {
            val myFragment = MemberConfirmFragment()

            val args = Bundle()
            args.putInt("someInt", someInt)
            myFragment.arguments = args

            return myFragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_confirm_member
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Created here so getUserCoins, first called from onResume, has a container to add its
        // subscription to.
        disposable = CompositeDisposable()
        globalBundle = arguments!!
    }

    override fun onDestroy() {
        super.onDestroy()
        MainActivity.LOAD_CONFIRM_CHANNEL = false
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the balance is refreshed after returning from later screens.
        getUserCoins(preferencesTools.user.token)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        channel = globalBundle.getString("channel")
        channelMembers = globalBundle.getInt("channel_members")

        requireView().findViewById<Chip>(R.id.chpChannel).text = "@" + channel
        requireView().findViewById<TextView>(R.id.tvChannelMembers).text = "$channelMembers Member"

        requireView().findViewById<View>(R.id.incNext).setOnClickListener {
            // toIntOrNull gives null for non-numbers and for values beyond Int range, and null is
            // never in the range, so "50", "abc" and "99999999999" all fall to the error toast
            // while "500" passes.
            if (edtViewNumber.text.toString().isNotEmpty() &&
                edtViewNumber.text!!.toString().toIntOrNull() in 100..10000
            ) {
                inputViewNumber.clearFocus()
                inputViewNumber.error = null

                // Example: 500 members with a fee of 0.25 costs 125 coins, so a balance of 124
                // shows the not-enough toast.
                if (userCoins >= calcCoins(edtViewNumber.text.toString().toInt())) {
                    if (channelMembers == 0 && channelMembers == null) {
                        Toast.makeText(activity!!, resources.getString(R.string.error_fill_fields), Toast.LENGTH_LONG)
                            .show()
                    } else {
                        calcedCoin = calcCoins(edtViewNumber.text.toString().toInt())
                        memberCount = edtViewNumber.text.toString().toInt()

                        // Passes one more than mInt as the new fragment's number.
                        val fragment = MemberOrderFragment.newInstance(mInt + 1)
                        val bundle = Bundle()
                        bundle.putString("channel", channel)
                        bundle.putInt("channel_members", channelMembers!!)
                        // Empty if GetChannelPhoto has not finished or found no photo.
                        bundle.putString("channel_image", channelImage)
                        bundle.putInt("calculated_coin", calcedCoin!!)
                        bundle.putInt("member_count", memberCount!!)
                        fragment.arguments = bundle
                        mFragmentNavigation.pushFragment(fragment)
                    }
                } else {
                    Toast.makeText(
                        activity!!,
                        resources.getString(R.string.error_coins_not_enough),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                Toast.makeText(activity, resources.getString(R.string.error_fill_view_count), Toast.LENGTH_LONG).show()
            }
        }

        requireView().findViewById<View>(R.id.incPrev).setOnClickListener { MainActivity.mNavController!!.popFragment() }

        edtViewNumber.addTextChangedListener(
            ViewNumberTextWatcher(
                edtViewNumber.text.toString(),
                requireView().findViewById<TextView>(
                    R.id.tvCalcCoins
                )
            )
        )

        // The photo is scraped only while LOAD_CONFIRM_CHANNEL is false and the fragment is marked
        // visible; onDestroy sets the flag back to false.
        if (!MainActivity.LOAD_CONFIRM_CHANNEL && userVisibleHint) {
            GetChannelPhoto(channel).execute()
        }
    }

    private fun getUserCoins(userToken: String) {
        if (disposable != null) {
            // Work runs on the io scheduler and results come back on the main thread, where
            // userCoins is written; adding to disposable ties the request to that container.
            disposable!!.add(
                apiService.getUserCoins(userToken)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(this::onGetUserCoinsResponse, this::onGetUserCoinsError)
            )
        }
    }

    private fun onGetUserCoinsError(error: Throwable) {
        Toast.makeText(activity, "Oops, Something wrong: UserCoins", Toast.LENGTH_SHORT).show()
        Log.e(LOG_TAG, error.localizedMessage ?: error.toString())
    }

    /**
     * An unsuccessful response only logs, leaving userCoins at its previous value.
     */
    private fun onGetUserCoinsResponse(response: UserCoinsResponse) {
        if (response.success) {
            userCoins = response.coins
        } else {
            Log.e(LOG_TAG, "failed to get coins")
        }
    }

    inner class ViewNumberTextWatcher(private val viewNumber: String, private val textView: TextView) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        /**
         * Fades the cost line in when text appears and out when it is cleared; a
         * NumberFormatException, from a count too large for Int or from an unparsable fee setting,
         * is swallowed so the last shown cost stays.
         */
        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            try {
                if (s.isNotEmpty()) {
                    if (requireView().findViewById<LinearLayout>(R.id.lytShowCalcCoins).visibility != View.VISIBLE) {
                        Utilities.showWithFade(requireView().findViewById<LinearLayout>(R.id.lytShowCalcCoins))
                    }

                    requireView().findViewById<TextView>(R.id.tvCalcCoins).text =
                        String.format(
                            resources.getString(R.string.viewnumber_costs_coin),
                            calcCoins(s.toString().toInt())
                        )
                } else {
                    Utilities.hideWithFade(requireView().findViewById<LinearLayout>(R.id.lytShowCalcCoins))
                }
            } catch (ignored: NumberFormatException) {
            }

        }

        override fun afterTextChanged(s: Editable) {
        }
    }

    /**
     * Recomputes the cost text from the current field contents and leaves it untouched when the
     * field is empty.
     */
    private fun updateCalcCoinsText() {
        if (!edtViewNumber.text.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.tvCalcCoins).text =
                String.format(
                    resources.getString(R.string.viewnumber_costs_coin),
                    calcCoins(edtViewNumber.text.toString().toInt())
                )
        }
    }

    fun calcCoins(viewNumber: Int): Int {
        val viewNumberValue: Double = viewNumber.toDouble()
        val viewPrice = preferencesTools.getSetting("member_fee").toDouble()
        return (viewNumberValue * viewPrice).roundToInt()
    }

    // Reads the channel's photo URL from its public t.me page
    inner class GetChannelPhoto(val ch: String?) : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Writes channelImage from the background thread and returns it; a network IOException or
         * a page without the expected elements (get(0) throws) leaves the previous value,
         * initially empty.
         */
        override fun doInBackground(vararg params: String?): String? {
            try {
                val doc = Jsoup.connect("https://t.me/$ch").get()
                val photoImages = doc.select(".tgme_page_photo_image")
                val channelInfo = doc.select(".tgme_page_extra")
                try {
                    val membersText = channelInfo.get(0).text()
                    Log.i(LOG_TAG, photoImages.get(0).attr("src"))
                    channelImage = photoImages.get(0).attr("src")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
            return channelImage
        }

        /**
         * Loads channelImage into the round image view with the background drawable as placeholder
         * and error image; any failure here, such as a fragment no longer attached, is caught and
         * printed.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                Log.i("post ex", result)
                val requestOptions = RequestOptions()
                requestOptions.placeholder(R.drawable.circle_post_background)
                requestOptions.error(R.drawable.circle_post_background)
                Glide.with(activity!!).load(channelImage)
                    .fitCenter()
                    .apply(requestOptions)
                    .into(requireView().findViewById<CircleImageView>(R.id.ivChannelImage))
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
