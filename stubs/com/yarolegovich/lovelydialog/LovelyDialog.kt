// Stands in for LovelyDialog's shared part: an AlertDialog under a coloured header with icon and title.
package com.yarolegovich.lovelydialog

import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

abstract class LovelyDialog<T : LovelyDialog<T>>(context: Context?) {
    protected val context: Context = context!!
    protected val pad = (16 * this.context.resources.displayMetrics.density).toInt()
    protected lateinit var dialog: AlertDialog
    private var topColor = 0
    private var icon = 0
    private var title: CharSequence? = null
    private var message: CharSequence? = null
    private var cancelable = true

    @Suppress("UNCHECKED_CAST")
    private fun self(block: () -> Unit) = (this as T).also { block() }

    fun setTopColorRes(colorRes: Int) = self { topColor = ContextCompat.getColor(context, colorRes) }
    fun setIcon(iconRes: Int) = self { icon = iconRes }
    fun setTitle(title: CharSequence?) = self { this.title = title }
    fun setMessage(message: CharSequence?) = self { this.message = message }
    fun setCancelable(cancelable: Boolean) = self { this.cancelable = cancelable }

    protected abstract fun addBody(root: LinearLayout)

    fun show(): AlertDialog {
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(context).apply {
            text = title
            textSize = 18f
            setTextColor(Color.WHITE)
            setBackgroundColor(topColor)
            setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            compoundDrawablePadding = pad
            setPadding(pad, pad, pad, pad)
        })
        message?.let { root.addView(TextView(context).apply { text = it; setPadding(pad, pad, pad, 0) }) }
        addBody(root)
        dialog = AlertDialog.Builder(context).setView(root).setCancelable(cancelable).create()
        dialog.show()
        return dialog
    }
}
