// Stands in for MultiStateView: a FrameLayout that shows only the child tagged with the current state.
package com.kennyc.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class MultiStateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var viewState = VIEW_STATE_CONTENT
        set(value) { field = value; update() }

    fun getView(state: Int): View? = (0 until childCount).map { getChildAt(it) }.firstOrNull { stateOf(it) == state }

    /**
     * Takes each child's state from its tag, while the library takes its state views from its msv_
     * layout attributes.
     */
    private fun stateOf(view: View) = when (view.tag) {
        "loading" -> VIEW_STATE_LOADING
        "error" -> VIEW_STATE_ERROR
        "empty" -> VIEW_STATE_EMPTY
        else -> VIEW_STATE_CONTENT
    }

    private fun update() {
        for (i in 0 until childCount) getChildAt(i).let { it.visibility = if (stateOf(it) == viewState) VISIBLE else GONE }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        update()
    }

    companion object {
        const val VIEW_STATE_CONTENT = 0
        const val VIEW_STATE_ERROR = 1
        const val VIEW_STATE_EMPTY = 2
        const val VIEW_STATE_LOADING = 3
    }
}
