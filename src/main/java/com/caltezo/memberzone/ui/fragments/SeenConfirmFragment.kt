/*
 * Confirms a view ("seen") order for one channel. The user enters a view count, the screen prices
 * it in coins, and Next pushes SeenOrderFragment with the order details. The "select_post_type"
 * argument picks one of two modes. In "select_post", view-post options load into a horizontal
 * list, and a tapped option sets postCount. In "load_post", the user opens SeenPostSelectFragment
 * after the companion list selectedPosts is cleared; onResume then reads that list's size. RxJava
 * calls fill userCoins, lastPost, channelMembers and postCount on the main thread, and an
 * AsyncTask reads the channel photo. MainActivity.LOAD_CONFIRM_CHANNEL is set once view posts load
 * and cleared in onDestroy; while it is true, onViewCreated skips its first loads.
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
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.ChannelPost
import com.caltezo.memberzone.data.model.ViewPost
import com.caltezo.memberzone.data.source.network.response.UserCoinsResponse
import com.caltezo.memberzone.data.source.network.response.ViewPostResponse
import com.caltezo.memberzone.ui.adapters.ViewPostSelectorAdapter
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.caltezo.memberzone.utility.Utilities
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.textfield.TextInputLayout
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.fragment_confirm_seen.*
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Implements ViewPostSelectorListener so that taps in the view-post list reach onViewPostClicked
 * and change the price basis.
 */
class SeenConfirmFragment : BaseFragment(), ViewPostSelectorAdapter.ViewPostSelectorListener {
    private var LOG_TAG = "ChannelConfirmFragment"
    /**
     * Holds the arguments captured in onCreate; arguments!! there throws if the fragment was
     * created without a bundle.
     */
    private lateinit var globalBundle: Bundle
    /**
     * Trimmed text from the last-post request; it is forwarded as "last_post" and is still null if
     * Next is pressed before the request returns.
     */
    var lastPost: String? = null
    /**
     * Stays null until the view-post response or a tap sets it; the watcher shows no price while
     * it is null and no selectedPosts exist.
     */
    var postCount: Int? = null
    var channel: String? = null
    /**
     * Stays empty until GetChannelPhoto finds a photo src, and is forwarded as "channel_image"
     * either way.
     */
    var channelImage: String = ""
    var viewNumber: Int? = null
    /**
     * Sent unchanged as "view_method" in a "select_post" order.
     */
    var viewMethod: String? = "lastpost"
    private var calcedCoin: Int? = null
    /**
     * Is 0 until the coins response arrives, so an early Next shows the not-enough-coins error for
     * any nonzero price.
     */
    private var userCoins: Int = 0
    /**
     * Holds the mode from the arguments; calcCoins can price only "select_post" and "load_post".
     */
    private var selectPostType: String? = null
    private lateinit var viewPostAdapter: ViewPostSelectorAdapter
    private lateinit var viewPosts : ArrayList<ViewPost>
    @JvmField
    var channelMembers: Int? = null
    companion object {
        /**
         * Lives in the companion object, so it is shared by every instance and outlives a single
         * view. It is cleared in onDetach and before post selection opens.
         */
        var selectedPosts: ArrayList<ChannelPost> = ArrayList()
        /**
         * Stores only "someInt". The keys that onViewCreated reads must also be present in the
         * arguments; otherwise getString yields null and channel!! later throws.
         */
        fun newInstance(someInt: Int): SeenConfirmFragment {
            val fragment = SeenConfirmFragment()
            val args = Bundle()
            args.putInt("someInt", someInt)
            fragment.arguments = args
            return fragment
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_confirm_seen
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The adapter already exists because onCreate builds it, so it can be attached here.
        val rvViewPosts = requireView().findViewById<RecyclerView>(R.id.rvViewPost)
        rvViewPosts.layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.HORIZONTAL, false
        )
        rvViewPosts.adapter = viewPostAdapter
        val itemAnimator = rvViewPosts.itemAnimator
        // Setting the change duration to 0 makes the selection rebind after notifyDataSetChanged
        // happen without a crossfade.
        itemAnimator?.changeDuration = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
        globalBundle = arguments!!
        viewPosts = ArrayList()
        // The adapter shares the viewPosts list, so handleGetViewPostsResponse only has to add to
        // it and notify.
        viewPostAdapter = ViewPostSelectorAdapter(activity!!,viewPosts,this)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets the next instance of this screen run its first loads again.
        MainActivity.LOAD_CONFIRM_CHANNEL = false
    }

    override fun onDetach() {
        super.onDetach()
        selectedPosts.clear()
    }
    override fun onResume() {
        super.onResume()
        // Coins and member count are refreshed every time the screen resumes, including on return
        // from the post-selection screen.
        getUserCoins(preferencesTools.user.token)
        getChannelMembers()
        Log.i("selected post: ",selectedPosts.size.toString())
        // After posts are picked, both texts are rebuilt from the count. For example, 3 posts with
        // a fee of 0.5 and 200 views show "300 Coin needs to order."
        if (selectedPosts.size > 0){
            updateCoin(selectedPosts.size)
            updatePostSeen(selectedPosts.size)
        }
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        selectPostType = globalBundle.getString("select_post_type")
        Log.i("spt",selectPostType.toString())
        channel = globalBundle.getString("channel")
        Log.i("channel seen rec",channel.toString())
        // getInt returns 0 when the key is missing, and 0 fails the member check on Next.
        channelMembers = globalBundle.getInt("channel_members")
        requireView().findViewById<Chip>(R.id.chpChannel).text = "@$channel"
        requireView().findViewById<TextView>(R.id.tvChannelMembers).text = "$channelMembers Member"

        requireView().findViewById<View>(R.id.incNext)
            .setOnClickListener {
                // toIntOrNull gives null for text such as "abc", and null is not in the range. So
                // "abc", "99" and "10001" all get the view-count error.
                if (edtViewNumber.text.toString().isNotEmpty() &&
                    edtViewNumber.text.toString().toIntOrNull() in 100..10000){
                    requireView().findViewById<TextInputLayout>(R.id.inputViewNumber).clearFocus()
                    inputViewNumber.error = null
                    // The coin check runs before the mode checks. In "select_post" with postCount
                    // still null, calcCoins prices 0 posts and the check passes; the postCount
                    // test below then stops the order.
                    if (userCoins >= calcCoins(
                            edtViewNumber.text.toString()
                                .toInt()
                        )
                    ) {
                        // select_post also needs the post count from the view-post response.
                        if (channelMembers != 0 && channelMembers != null &&
                            (postCount != null || selectPostType != "select_post")) {
                            if (selectPostType == "select_post") {
                                calcedCoin = calcCoins(
                                    edtViewNumber.text.toString()
                                        .toInt()
                                )
                                viewNumber = edtViewNumber.text.toString().toInt()
                                val confirmAdvertiseFragment: Fragment =
                                    SeenOrderFragment.newInstance(mInt + 1)
                                val args = Bundle()
                                args.putString("channel", channel)
                                args.putString("channel_image", channelImage)
                                args.putString("view_method", viewMethod)
                                args.putString("last_post", lastPost)
                                // postCount is set only by the view-post response or a tap on a
                                // view post, and the check above needs it.
                                args.putInt("post_count", postCount!!)
                                args.putInt("calced_coin", calcedCoin!!)
                                args.putInt("view_number", viewNumber!!)
                                args.putString("order_type", selectPostType!!)
                                confirmAdvertiseFragment.arguments = args
                                mFragmentNavigation.pushFragment(confirmAdvertiseFragment)
                            } else if (selectPostType == "load_post") {
                                // A "load_post" order needs at least one picked post; the count
                                // comes from the companion list.
                                if (selectedPosts.size < 1){
                                    Toast.makeText(
                                        activity!!,
                                        "Please Select Your Posts To Seen.",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }else{
                                    calcedCoin = calcCoins(edtViewNumber.text.toString().toInt())
                                    viewNumber = edtViewNumber.text.toString().toInt()
                                    val confirmAdvertiseFragment: Fragment =
                                        SeenOrderFragment.newInstance(mInt + 1)
                                    val args = Bundle()
                                    args.putString("channel", channel)
                                    args.putString("channel_image", channelImage)
                                    args.putInt("calced_coin", calcedCoin!!)
                                    args.putInt("view_number", viewNumber!!)
                                    args.putString("order_type", selectPostType!!)
                                    // The shared companion list itself is put into the bundle as
                                    // the post selection.
                                    args.putSerializable("selected_posts", selectedPosts)
                                    confirmAdvertiseFragment.arguments = args
                                    mFragmentNavigation.pushFragment(confirmAdvertiseFragment)
                                }
                            }
                        } else {
                            Toast.makeText(
                                activity!!,
                                resources.getString(R.string.error_fill_fields),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        Toast.makeText(
                            activity!!,
                            resources.getString(R.string.error_coins_not_enough),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }else{
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.error_fill_view_count),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        requireView().findViewById<View>(R.id.incPrev)
            .setOnClickListener {
                // Returns to the previous screen through the activity's navigation controller.
                MainActivity.mNavController!!.popFragment()
            }

        // Recomputes the shown price on every edit of the view count; the watcher looks its views
        // up again each time.
        edtViewNumber.addTextChangedListener(ViewNumberTextWatcher(edtViewNumber.text.toString(),tvCalcCoins))

        // Runs only when the shared flag is false (this fragment sets it after view posts load)
        // and the fragment is visible. It loads the photo, switches the mode layout and asks for
        // the last post.
        if (!MainActivity.LOAD_CONFIRM_CHANNEL && userVisibleHint) {
            GetChannelPhoto(channel).execute()
            if (selectPostType == "select_post"){
                cvSelectPostCount.visibility = View.VISIBLE
                lytLoadPost.visibility = View.GONE
                // Only "select_post" shows the view-post picker and loads its options; any other
                // mode shows the load-post layout.
                getViewPosts()
            }else{
                cvSelectPostCount.visibility = View.GONE
                lytLoadPost.visibility = View.VISIBLE
            }
            // Throws if the "channel" argument was missing.
            getChannelLastPost(channel!!)
        }
        requireView().findViewById<MaterialButton>(R.id.btnLoadPosts)
            .setOnClickListener {
                if (edtViewNumber.text.toString().isNotEmpty() &&
                    edtViewNumber.text.toString().toIntOrNull() in 100..10000){
                    // Earlier picks are cleared so that the next selection starts empty.
                    selectedPosts.clear()
                    val postSelectFragment: Fragment =
                        SeenPostSelectFragment.newInstance(mInt + 1)
                    val args = Bundle()
                    args.putString("channel", channel)
                    args.putString("channel_image", channelImage)
                    // The range check above ensures this toInt succeeds.
                    args.putInt("view_number", edtViewNumber.text.toString().toInt())
                    postSelectFragment.arguments = args
                    mFragmentNavigation.pushFragment(postSelectFragment)
                }else{
                    Toast.makeText(
                        activity,
                        resources.getString(R.string.error_fill_view_count),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

    }

    override fun onViewPostClicked(v: ViewPost) {
        Log.i("view post total : ",v.total.toString())
        // Sets the price basis to the tapped option's total, then reprices the text already
        // entered.
        postCount = v.total
        updateCalcCoinsText()
    }

    inner class ViewNumberTextWatcher(
        private val viewNumber: String,
        private val textView: TextView
    ) : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            try {
                // No cost is shown until a post count is known or posts are picked. Text that does
                // not parse as Int is caught below.
                if (s.isNotEmpty() && (postCount != null || selectedPosts.size > 0)) {
                    if (requireView().findViewById<LinearLayout>(R.id.lytShowCalcCoins).visibility != View.VISIBLE)
                        Utilities.showWithFade(requireView().findViewById(R.id.lytShowCalcCoins))

                    requireView().findViewById<TextView>(R.id.tvCalcCoins).text =
                        java.lang.String.format(
                            resources.getString(R.string.viewnumber_costs_coin),
                            calcCoins(s.toString().toInt())
                        )
                    // In "load_post" mode the order-cost line is updated too, using the same
                    // calcCoins value.
                    if (selectPostType == "load_post"){
                        requireView().findViewById<TextView>(R.id.tvConfirmSeenCoin).text = "${calcCoins(s.toString().toInt())} Coin needs to order."
                    }

                } else {
                    Utilities.hideWithFade(requireView().findViewById(R.id.lytShowCalcCoins))
                }
            } catch (e: NumberFormatException) {
                e.printStackTrace()
            }

        }

        override fun afterTextChanged(s: Editable) {

        }
    }

    /**
     * Price is seen_fee × views × number of posts, rounded to the nearest coin. Example: fee 0.5,
     * 200 views, 3 posts gives 300. Only "select_post" (uses postCount, 0 until it is known) and
     * "load_post" (uses selectedPosts.size) are priced; any other type throws at the !!.
     */
    fun calcCoins(viewNumber: Int): Int {
        return when (selectPostType) {
            "select_post" -> {
                ((preferencesTools.getSetting("seen_fee")
                    .toDouble() * viewNumber) * (postCount ?: 0)).roundToInt()
            }
            "load_post" -> {
              ((preferencesTools.getSetting("seen_fee")
                  .toDouble() * viewNumber) * selectedPosts.size).roundToInt()
            }
            else -> null
        }!!
    }

    /**
     * The request runs on the io scheduler and delivers to the main thread; the subscription joins
     * the disposable created in onCreate.
     */
    private fun getUserCoins(userToken: String) {
        disposable?.add(
            apiService.getUserCoins(userToken)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { onGetUserCoinsResponse(it) },
                    { onGetUserCoinsError(it) }
                ))
    }

    private fun onGetUserCoinsResponse(response: UserCoinsResponse) {
        // An unsuccessful response keeps the previous value, which is 0 on first load.
        if (response.success) {
            userCoins = response.coins
        } else {
            Log.e(LOG_TAG, "failed to get coins")
        }
    }

    private fun onGetUserCoinsError(error: Throwable) {
        Toast.makeText(activity, "Oops, Something wrong, getCoins", Toast.LENGTH_SHORT).show()
        Log.e(LOG_TAG, error.localizedMessage ?: error.toString())
    }

    private fun getChannelLastPost(channel: String) {
        disposable?.add(
            apiService.getChannelLastPost(channel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { handleGetChannelLastPostResponse(it) },
                    { handleGetChannelLastPostError(it) }
                ))
    }

    private fun handleGetChannelLastPostError(error: Throwable) {
        Toast.makeText(activity, "Oops, Something wrong :getLastChannel", Toast.LENGTH_SHORT).show()
        Log.e("handle err", error.localizedMessage ?: error.toString())
    }

    private fun handleGetChannelLastPostResponse(response: String) {
        // Whitespace around the response body is removed before it is stored.
        lastPost = response.trim()
    }


    private fun getViewPosts() {
        disposable?.add(
            apiService.getViewPosts()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { handleGetViewPostsResponse(it) },
                    { handleGetViewPostsError(it) }
                ))
    }

    private fun handleGetViewPostsError(error: Throwable) {
        Toast.makeText(activity, "Oops, Something wrong.", Toast.LENGTH_SHORT).show()
        Log.e("handle err", error.localizedMessage ?: error.toString())
    }

    /**
     * On success the shared flag is set, so a later onViewCreated skips its first loads.
     */
    private fun handleGetViewPostsResponse(response: ViewPostResponse) {
        if (response.success) {
            MainActivity.LOAD_CONFIRM_CHANNEL = true
            // The options are appended to the list. This assumes the response holds at least one
            // view post, since index 0 is read next.
            viewPosts.addAll(response.viewPosts)
            viewPostAdapter.selectedPosition = 0
            // The first option is preselected, and its total becomes the price basis until the
            // user taps another.
            postCount = viewPosts[viewPostAdapter.selectedPosition].total
            viewPostAdapter.notifyDataSetChanged()
        }else{
            Toast.makeText(activity,response.message,Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Replaces channelMembers with the checked count and shows it as a bare number. Throws at
     * channel!! if no channel argument was given.
     */
    fun getChannelMembers(){
        disposable?.add(
            apiService.checkChannel(channel!!)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    Consumer { response ->
                        channelMembers = response.channelMembers
                        requireView().findViewById<TextView>(R.id.tvChannelMembers).text = channelMembers.toString()
                    }
                ) { error ->
                    Log.e("getChannelMembers", error.localizedMessage ?: error.toString())
                })
    }

    // Reads the channel's public page to find its profile photo URL
    inner class GetChannelPhoto constructor(val ch: String?) : AsyncTask<String, String, String>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * On a connection failure the current channelImage is returned unchanged.
         */
        override fun doInBackground(vararg params: String): String? {

            val doc: Document
            try {
                doc = Jsoup.connect("https://t.me/$ch").get()
            } catch (e: IOException) {
                e.printStackTrace()

                return channelImage
            }

            // The photo element's src attribute becomes the image URL. If the element is missing,
            // indexing throws, the exception is caught, and the image stays as it was.
            val photoImages = doc.select(".tgme_page_photo_image")
            val channelInfo = doc.select(".tgme_page_extra")
            try {
                val membersText = channelInfo[0].text()
                Log.i(LOG_TAG, photoImages[0].attr("src"))
                channelImage = photoImages[0].attr("src")
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return channelImage
        }

        /**
         * Loads channelImage rather than result; both are the same value once doInBackground
         * returns. The placeholder drawable is used while loading and on error, and exceptions
         * (for example a detached fragment) are caught.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            try {
                Log.i("post ex", result)
                val options = RequestOptions()
                options.placeholder(R.drawable.circle_post_background)
                options.error(R.drawable.circle_post_background)
                Glide.with(activity!!)
                    .load(channelImage)
                    .fitCenter()
                    .apply(options)
                    .into(requireView().findViewById<CircleImageView>(R.id.ivChannelImage))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Does nothing while the field is empty, so a tap before any input leaves the price text
     * alone.
     */
    private fun updateCalcCoinsText(){
        if (!edtViewNumber.text.isNullOrEmpty()){
            requireView().findViewById<TextView>(R.id.tvCalcCoins).text = java.lang.String.format(
                resources.getString(R.string.viewnumber_costs_coin),
                calcCoins(edtViewNumber.text.toString().toInt())
            )
        }
    }

    /**
     * Computes count × seen_fee × views, rounded. For example, 2 posts, a fee of 0.25 and 150
     * views give 75. An empty view field throws inside the try, and the exception is caught.
     */
    fun updateCoin(seenCount : Int){
        try {
            requireView().findViewById<TextView>(R.id.tvConfirmSeenCoin)
                .text = "${(seenCount.toDouble() * preferencesTools.getSetting("seen_fee").toDouble() * edtViewNumber.text.toString().toInt()).roundToInt()} Coin needs to order."
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
    /**
     * Shows how many posts the order covers; the try catches a view lookup that fails.
     */
    fun updatePostSeen(postCount : Int){
        try {
            requireView().findViewById<TextView>(R.id.tvConfirmSeenPostCount)
                .text = "$postCount Post will seen in this order"
        }catch (e: Exception){
            e.printStackTrace()
        }
    }
}
