// Stands in for LovelyDialog's LovelyCustomDialog: the header above a layout of the caller's.
package com.yarolegovich.lovelydialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout

class LovelyCustomDialog(context: Context?) : LovelyDialog<LovelyCustomDialog>(context) {
    private var layoutRes = 0
    private var configurator: ((View) -> Unit)? = null
    private val listeners = ArrayList<Pair<Int, (View) -> Unit>>()

    fun setView(layoutRes: Int) = apply { this.layoutRes = layoutRes }
    fun configureView(configurator: (View) -> Unit) = apply { this.configurator = configurator }

    // A click runs the listener, then closes the dialog.
    fun setListener(viewId: Int, listener: (View) -> Unit) = apply { listeners.add(viewId to listener) }

    override fun addBody(root: LinearLayout) {
        val view = LayoutInflater.from(context).inflate(layoutRes, root, false)
        root.addView(view)
        configurator?.invoke(view)
        for ((id, listener) in listeners) view.findViewById<View>(id)!!.setOnClickListener { listener(it); dialog.dismiss() }
    }
}
