/*
 * Lists channel posts as selectable cards. A tap flips the post's selected flag and reports the
 * post and its position to SeenChannelPostListener. Selection state is stored on the ChannelPost
 * objects themselves, not in the adapter. That state survives row recycling, drives the card
 * colour in bind, and is what selectedPosts and selectedPostsCount read back from the same posts
 * list.
 */
package com.caltezo.memberzone.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.ChannelPost
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_channel_post.view.*

class SeenChannelPostAdapter(
        val context: Context,
        val posts: ArrayList<ChannelPost>,
        val listener: SeenChannelPostListener
) : RecyclerView.Adapter<SeenChannelPostAdapter.ViewHolder>() {
    // Recomputed on every read by filtering posts on the selected flag; when nothing is selected,
    // the result is empty.
    val selectedPosts: ArrayList<ChannelPost> get() = posts.filter { it.selected } as ArrayList<ChannelPost>

    // Also recounts on every read, so with three of five posts selected it returns 3.
    val selectedPostsCount get() = posts.filter { it.selected }.size

    override fun getItemCount() = posts.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(context, posts[position], position, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_channel_post, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(context: Context, post: ChannelPost, position: Int, listener: SeenChannelPostListener) {
            val cvChannelPost = itemView.cvChannelPost
            val ivSelected = itemView.ivSelected
            // Both branches set the colour and the icon because rows are recycled; a white card
            // must clear a check icon left over from a previously bound selected post.
            if (post.selected) {
                cvChannelPost.setCardBackgroundColor(context.resources.getColor(R.color.m_green))
                ivSelected.setImageResource(R.drawable.ic_done_white_24dp)
            } else {
                cvChannelPost.setCardBackgroundColor(context.resources.getColor(R.color.white))
                ivSelected.setImageDrawable(null)
            }
            // Posts without media load the placeholder into the same view instead, so the image
            // view does not keep another post's picture.
            if (post.hasMedia) {
                itemView.ivPostImage.visibility = View.VISIBLE
                Glide.with(context).load(post.media).fitCenter().into(itemView.ivPostImage)
            } else {
                Glide.with(context).load(R.drawable.image_placeholder).fitCenter().into(itemView.ivPostImage)
            }
            val tvPostContent = itemView.tvPostContent
            tvPostContent.text = post.content
            val tvPostViews = itemView.tvPostViews
            tvPostViews.text = post.postViews
            // The toggle changes only the data; the card colour and icon change when the row is
            // bound again. The listener gets the position captured when the row was bound.
            cvChannelPost.setOnClickListener {
                post.selected = !post.selected
                listener.onPostClicked(post, position)
            }
        }
    }

    interface SeenChannelPostListener {
        fun onPostClicked(post: ChannelPost, position: Int)
    }
}
