/*
 * Shows each ViewNumber as a row holding only its total. A tap passes that ViewNumber to
 * SelectNumberBottomSheetListener.onItemClicked. The adapter keeps just the list and the listener,
 * and rows are inflated from item_view_number.
 */
package com.caltezo.memberzone.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R
import com.caltezo.memberzone.data.entity.ViewNumber

import kotlinx.android.synthetic.main.item_view_number.view.*

class SelectNumberBottomSheetAdapter(
        private var viewNumbers: List<ViewNumber>,
        private var listener: SelectNumberBottomSheetListener
) : RecyclerView.Adapter<SelectNumberBottomSheetAdapter.ViewHolder>() {
    override fun getItemCount() = viewNumbers.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(viewNumbers[position], position)
    }

    // The second parameter is the view type despite its name. All rows share one layout, so the
    // value is not used.
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_view_number, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(viewNumber: ViewNumber, position: Int) {
            val tvItemDay = itemView.tvItemDay
            // Only the total field is displayed, so a ViewNumber with total 500 shows "500" in the
            // layout's tvItemDay text view.
            tvItemDay.text = viewNumber.total.toString()
            val rootViewNumber = itemView.rootViewNumber
            rootViewNumber.setOnClickListener {
                // Passes the whole ViewNumber object, not just the total shown, so the listener
                // can read its other fields.
                listener.onItemClicked(viewNumber)
            }
        }
    }

    interface SelectNumberBottomSheetListener {
        fun onItemClicked(viewNumber: ViewNumber)
    }
}
