/*
 * Shows selectable post-count options and tracks a single selected index in selectedPosition. bind
 * paints each row as selected or not by comparing its position with that index. A tap stores the
 * tapped position, rebinds every row through notifyDataSetChanged and then reports the ViewPost to
 * the listener. The host can read the index later through getCurrentViewPostPosition.
 */
package com.caltezo.memberzone.ui.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.model.ViewPost
import kotlinx.android.synthetic.main.item_view_post.view.*

import java.util.ArrayList

class ViewPostSelectorAdapter(val context: Context, private val viewPosts: ArrayList<ViewPost>, val listener: ViewPostSelectorListener) : RecyclerView.Adapter<ViewPostSelectorAdapter.ViewHolder>() {

    // -1 means no post count is selected
    var selectedPosition = -1

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(context, viewPosts[position],position,listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_post, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return viewPosts.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(context: Context, viewPost: ViewPost, position: Int, listener: ViewPostSelectorListener) {
            // Both branches set the background and both text colors, so a recycled row never keeps
            // the look of the other state.
            if (selectedPosition == position){
                itemView.lytViewPost.background = context.resources.getDrawable(R.drawable.circle_post_background_selected)
                itemView.tvViewPost.setTextColor(context.resources.getColor(R.color.white))
                itemView.tvPostTv.setTextColor(context.resources.getColor(R.color.white))
            }else{
                itemView.lytViewPost.background = context.resources.getDrawable(R.drawable.circle_post_background)
                itemView.tvViewPost.setTextColor(context.resources.getColor(R.color.colorPrimary))
                itemView.tvPostTv.setTextColor(context.resources.getColor(R.color.black))
            }

            // total is shown as a plain number, so a total of 10 gives "10".
            itemView.tvViewPost.text = viewPost.total.toString()

            itemView.lytViewPost.setOnClickListener {
                if (selectedPosition == position){
                    selectedPosition = -1
                    notifyDataSetChanged()
                }

                // However the tap began, it ends with this row selected. For example, tapping row
                // 2 while row 0 is selected sets the index to 2, and the full rebind repaints row
                // 0 as unselected.
                selectedPosition = position
                notifyDataSetChanged()
                // The listener runs after the index is stored, so calling
                // getCurrentViewPostPosition from it returns the new index.
                listener.onViewPostClicked(viewPost)
            }
        }
    }

    /**
     * Returns the selected row index, or -1 when nothing is selected.
     */
    fun getCurrentViewPostPosition() : Int {
        return selectedPosition
    }

    /**
     * The host implements this to learn which ViewPost was tapped.
     */
    interface ViewPostSelectorListener{
        fun onViewPostClicked(viewPost: ViewPost)
    }
}
