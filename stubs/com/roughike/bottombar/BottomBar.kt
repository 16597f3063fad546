// Stands in for roughike's BottomBar: a row whose child views are the tabs.
package com.roughike.bottombar

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

class BottomBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private var selected = -1
    private var onSelect: ((Int) -> Unit)? = null
    private var onReselect: ((Int) -> Unit)? = null

    /**
     * Unlike roughike's BottomBar, which by default calls a newly set listener at once with the
     * current tab, this stub only stores it.
     */
    fun setOnTabSelectListener(listener: (tabId: Int) -> Unit) { onSelect = listener }

    fun setOnTabReselectListener(listener: (tabId: Int) -> Unit) { onReselect = listener }

    fun setDefaultTabPosition(position: Int) { if (position != selected) select(position) }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener { select(indexOfChild(it)) }
        child.alpha = 0.6f
    }

    private fun select(position: Int) {
        val tab = getChildAt(position)
        if (position == selected) {
            onReselect?.invoke(tab.id)
            return
        }
        selected = position
        for (i in 0 until childCount) getChildAt(i).run { isSelected = i == position; alpha = if (isSelected) 1f else 0.6f }
        onSelect?.invoke(tab.id)
    }
}
