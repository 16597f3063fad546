/*
 * Shows a list of orders in a RecyclerView, one item_user_order row per element of the orders
 * list. onCreateViewHolder inflates a row, and onBindViewHolder hands the element at that position
 * to ViewHolder.bind. bind fills the row from the Order and wires a tap that passes the order to
 * the listener. The list is held by reference, and getItemCount reads its size on each call, so
 * changes the caller makes show only after the adapter is notified.
 */
package com.caltezo.memberzone.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.Order
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.item_user_order.view.*

import java.util.ArrayList

class UserOrderAdapter(
    val context: Context,
    private val orders: ArrayList<Order>,
    val listener: UserOrderAdapterListener
) : RecyclerView.Adapter<UserOrderAdapter.ViewHolder>() {

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The position indexes orders directly, so it must be below orders.size, which
        // RecyclerView keeps to by asking only for positions under getItemCount.
        holder.bind(context, orders[position], position, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The row is inflated against parent to get its layout params but is not attached, because
        // RecyclerView adds the row itself.
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_user_order, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return orders.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(
            context: Context,
            order: Order,
            position: Int,
            listener: UserOrderAdapterListener
        ) {

            // Rows are recycled, so each branch sets the visibility of all four layouts. A type
            // other than "member" or "seen" matches neither branch, which leaves visibility and
            // the icon as the reused row last had them.
            when (order.type) {
                "member" -> {

                    itemView.lytSeenCount.visibility = View.GONE
                    itemView.lytSeenPost.visibility = View.GONE
                    itemView.lytMemberCount.visibility = View.VISIBLE
                    itemView.lytChannelMembers.visibility = View.VISIBLE

                    // The number keeps a trailing space, so a memberOrdered of 500 shows as "500
                    // ".
                    itemView.tvMemberCount.text = "${order.memberOrdered} "
                    itemView.tvChannelMembers.text = "${order.channelMembers} Member"
                    Glide.with(context).load(R.drawable.ic_members_black_24dp)
                        .into(itemView.ivOrderType)
                }

                "seen" -> {
                    itemView.lytSeenCount.visibility = View.VISIBLE
                    itemView.lytSeenPost.visibility = View.VISIBLE
                    itemView.lytMemberCount.visibility = View.GONE
                    itemView.lytChannelMembers.visibility = View.GONE

                    itemView.tvSeenCount.text = order.viewOrdered.toString()
                    itemView.tvSeenPost.text = "${order.postCount} Post"
                    Glide.with(context).load(R.drawable.ic_remove_red_eye_black_24dp)
                        .into(itemView.ivOrderType)
                }
            }

            itemView.tvOrderCoin.text = "${order.coin} Coin"
            itemView.tvOrderDate.text = order.date
            itemView.chpOrderChannel.text = "@${order.channel}"
            itemView.tvOrderTag.text = " Order Number : ${order.orderId} "
            // As with the type, a status other than "done" or "processing" leaves the text, color
            // and icon from the row's previous binding.
            when (order.status) {
                "done" -> {
                    itemView.tvOrderStatus.text =
                        context.resources.getString(R.string.order_status_done)
                    itemView.tvOrderStatus.setTextColor(context.resources.getColor(R.color.order_done))
                    // This puts the icon at the start only, since the zeros are resource ids
                    // meaning no drawable on the other three sides.
                    itemView.tvOrderStatus.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_check_icon_green,
                        0,
                        0,
                        0
                    )

                }
                "processing" -> {
                    itemView.tvOrderStatus.text =
                        context.resources.getString(R.string.order_status_processing)
                    itemView.tvOrderStatus.setTextColor(context.resources.getColor(R.color.order_processing))
                    itemView.tvOrderStatus.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.ic_processing_24dp,
                        0,
                        0,
                        0
                    )
                }
            }

            // The listener is set again on every bind so that a recycled card reports the order it
            // now shows, not the one it held before.
            itemView.cvItemUserOrder.setOnClickListener {
                listener.onOrderClicked(order)
            }
        }
    }

    /**
     * The host implements this to react to taps on a row's card, and it receives the bound Order.
     */
    interface UserOrderAdapterListener {
        fun onOrderClicked(order: Order)
    }
}
