/*
 * Shows each Int in days as a text row and passes the tapped value to
 * SelectDaysBottomSheetListener.onDayClicked. Rows are inflated from item_day and filled by
 * ViewHolder.bind, which does not use its position argument.
 */
package com.caltezo.memberzone.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.caltezo.memberzone.R

import kotlinx.android.synthetic.main.item_day.view.*

class SelectDaysBottomSheetAdapter(
        private var days: ArrayList<Int>,
        private var listener: SelectDaysBottomSheetListener
) : RecyclerView.Adapter<SelectDaysBottomSheetAdapter.ViewHolder>() {
    override fun getItemCount() = days.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(days[position], position)
    }

    // The second parameter is the view type despite its name. Every row uses the same item_day
    // layout, so the value is not read.
    override fun onCreateViewHolder(parent: ViewGroup, position: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_day, parent, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(day: Int, position: Int) {
            val tvItemDay = itemView.tvItemDay
            tvItemDay.text = day.toString()
            val rootItemDay = itemView.rootItemDay
            rootItemDay.setOnClickListener {
                // Reports the day value rather than its index, so with days [7, 14, 30] a tap on
                // the second row reports 14.
                listener.onDayClicked(day)
            }
        }
    }

    interface SelectDaysBottomSheetListener {
        fun onDayClicked(day: Int)
    }
}
