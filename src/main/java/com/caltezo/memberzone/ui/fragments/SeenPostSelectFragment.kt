/*
 * Shows a channel's posts and lets the user pick some of them, keeping a running count and coin
 * cost. Arguments are read once the view exists, and posts come from apiService over RxJava, with
 * the MultiStateView showing loading, content or error. The static
 * MainActivity.LOAD_SEEN_SELECT_POST flag is set after a successful load and cleared in onDestroy,
 * so a view rebuilt while this instance lives keeps the posts already fetched. The adapter owns
 * the selection; each click recomputes the totals, and the close button hands the selection to
 * SeenConfirmFragment.selectedPosts before popping.
 */
package com.caltezo.memberzone.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.ChannelPost
import com.caltezo.memberzone.data.source.network.response.ChannelPostsResponse
import com.caltezo.memberzone.ui.adapters.SeenChannelPostAdapter
import com.caltezo.memberzone.ui.base.BaseFragment
import com.caltezo.memberzone.ui.main.MainActivity
import com.bumptech.glide.Glide
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.kennyc.view.MultiStateView
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import kotlin.math.roundToInt

class SeenPostSelectFragment : BaseFragment(), SeenChannelPostAdapter.SeenChannelPostListener {

    private var channel: String? = null
    private var channelImage : String? = null
    /**
     * The adapter is built around this same list, so responses are appended here and then
     * announced with notifyDataSetChanged.
     */
    private lateinit var channelPosts: ArrayList<ChannelPost>
    private var lastPost: String? = null
    private var calcedCoin: Int? = null
    private var postCount: Int? = null
    private var viewMethod: String? = null
    private var viewNumber: Int? = null
    private lateinit var bundle: Bundle
    private lateinit var adapter: SeenChannelPostAdapter
    lateinit var  selectedPosts : ArrayList<ChannelPost>

    private fun getChannelPosts(channel: String) {
        val messageStateView = requireView().findViewById<MultiStateView>(R.id.msvChannelPosts)
        messageStateView.viewState = MultiStateView.VIEW_STATE_LOADING

        // The request runs on the io scheduler and results are delivered on the main thread, where
        // the views are touched; the subscription is kept in the composite disposable.
        disposable?.add(
            apiService.getChannelPosts(channel)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                    { this.handleChannelPostResponse(it) },
                    { this.handleChannelPostError(it) }
                )
        )
    }

    private fun handleChannelPostError(error: Throwable) {
        // The error can arrive after the view is gone, and requireView then throws
        // IllegalStateException; the catch keeps that from crashing the app.
        try {
            val messageStateView = requireView().findViewById<MultiStateView>(R.id.msvChannelPosts)
            messageStateView.viewState = MultiStateView.VIEW_STATE_ERROR
            Log.e("handle err", error.localizedMessage ?: error.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Posts are appended, not replaced; the flag set here stops onViewCreated from fetching again,
     * so a rebuilt view does not list them twice.
     */
    private fun handleChannelPostResponse(response: ChannelPostsResponse) {
        if (response.success) {
            MainActivity.LOAD_SEEN_SELECT_POST = true
            val messageStateView = requireView().findViewById<MultiStateView>(R.id.msvChannelPosts)
            messageStateView.viewState = MultiStateView.VIEW_STATE_CONTENT
            channelPosts.addAll(response.posts)
            adapter.notifyDataSetChanged()
        } else {
            val messageStateView = requireView().findViewById<MultiStateView>(R.id.msvChannelPosts)
            messageStateView.viewState = MultiStateView.VIEW_STATE_ERROR
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_seen_post_select
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.rvChannelPosts).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rvChannelPosts).adapter = adapter
        // Zero change duration keeps rows from cross-fading each time a selection calls
        // notifyDataSetChanged.
        requireView().findViewById<RecyclerView>(R.id.rvChannelPosts).itemAnimator?.changeDuration = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disposable = CompositeDisposable()
        // Throws if the fragment was added without an arguments bundle.
        bundle = arguments!!
        channelPosts = ArrayList()
        selectedPosts = ArrayList()
        // The adapter must exist here because onActivityCreated attaches it and responses notify
        // it.
        adapter = SeenChannelPostAdapter(activity!!, channelPosts, this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag makes the next instance fetch posts again.
        MainActivity.LOAD_SEEN_SELECT_POST = false
    }

    /**
     * The clicked post and position are not used; every row is redrawn, and both totals are
     * recomputed from the adapter's own selected count.
     */
    override fun onPostClicked(post: ChannelPost, position: Int) {
        adapter.notifyDataSetChanged()
        updateCoin(adapter.selectedPostsCount)
        updatePostSeen(adapter.selectedPostsCount)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        channel = bundle.getString("channel")
        channelImage = bundle.getString("channel_image")
        // getInt gives 0 for a missing key, so these Int fields are non-null after this point,
        // which updateCoin's viewNumber!! relies on.
        postCount = bundle.getInt("post_count")
        calcedCoin = bundle.getInt("calced_coin")
        viewNumber = bundle.getInt("view_number")
        lastPost = bundle.getString("last_post")
        viewMethod = bundle.getString("view_method")

        // Posts are fetched only if they haven't been loaded yet
        if (!MainActivity.LOAD_SEEN_SELECT_POST) getChannelPosts(channel!!)

        requireView().findViewById<TextView>(R.id.tvSelectPostChannel).text = channel
        Glide.with(activity!!).load(channelImage).fitCenter().into(requireView().findViewById<CircleImageView>(R.id.ivSelecPostChannelImage))

        requireView().findViewById<FloatingActionButton>(R.id.fabCloseSelectPostFragment)
            .setOnClickListener {
                // The selection is passed back through a shared list on SeenConfirmFragment and
                // added to what it already holds.
                SeenConfirmFragment.selectedPosts.addAll(adapter.selectedPosts)
                mFragmentNavigation.popFragment()
            }
    }

    companion object {
        fun newInstance(someInt: Int): SeenPostSelectFragment {
            val fragment = SeenPostSelectFragment()
            val args = Bundle()
            // Only someInt is stored; the keys read in onViewCreated are not set here.
            args.putInt("someInt", someInt)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Cost is selected posts times the seen_fee setting times viewNumber, rounded to the nearest
     * coin as the order is charged; e.g. 3 posts, fee 2 and viewNumber 100 show "600".
     */
    fun updateCoin(seenCount : Int) {
        // roundToInt rounds halves up, so for example 3 posts at fee 0.5 with viewNumber 25 gives
        // 37.5, shown as "38".
        requireView().findViewById<TextView>(R.id.tvSelectedCoin).text =
            ((seenCount.toDouble() * preferencesTools.getSetting("seen_fee").toDouble()) * viewNumber!!.toDouble()).roundToInt().toString()
    }

    /**
     * The parameter hides the postCount field; the text shows the selected count, not the
     * channel's post total.
     */
    fun updatePostSeen(postCount : Int) {
        requireView().findViewById<TextView>(R.id.tvSelectedPost).text = postCount.toString()
    }
}
