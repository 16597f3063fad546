/*
 * Shows channels as rows, each with an "@"-prefixed name and a logo loaded by Glide. A tap on a
 * row reports that Channel to RecentChannelAdapterListener. The adapter keeps no state beyond the
 * list and listener given at construction. Each bound row reads its Channel straight from that
 * list, so the list's order is the display order.
 */
package com.caltezo.memberzone.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.Channel
import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.item_recent_channel.view.*

class RecentChannelsAdapter(
        val context: Context,
        private val channels: ArrayList<Channel>,
        private val listener: RecentChannelAdapterListener
) : RecyclerView.Adapter<RecentChannelsAdapter.ViewHolder>() {
    override fun getItemCount() = channels.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(context, channels[position], position, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recent_channel, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(context: Context, channel: Channel, position: Int, listener: RecentChannelAdapterListener) {
            val tvRecentChannel = itemView.tvRecentChannel
            // Prefixes the name with "@ ", so a channel value of news is shown as "@ news".
            tvRecentChannel.text = "@ ${channel.channel}"
            // Glide loads the logo asynchronously. Calling into() on a recycled ImageView replaces
            // any earlier request for that view, so a row does not end up with the previous
            // channel's logo.
            Glide.with(context).load(channel.logo).into(itemView.ivRecentChannel)
            val cvRecentChannel = itemView.cvRecentChannel
            // The click hands over the bound Channel object itself, so the listener gets the row's
            // channel whatever its position is later.
            cvRecentChannel.setOnClickListener {
                listener.onChannelClicked(channel)
            }
        }
    }

    interface RecentChannelAdapterListener {
        fun onChannelClicked(channel: Channel)
    }
}
