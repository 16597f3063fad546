// Stands in for LovelyDialog's LovelyStandardDialog: a message dialog with up to three buttons.
package com.yarolegovich.lovelydialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat

class LovelyStandardDialog(context: Context?, private val layout: ButtonLayout = ButtonLayout.HORIZONTAL) :
        LovelyDialog<LovelyStandardDialog>(context) {

    enum class ButtonLayout { HORIZONTAL, VERTICAL }

    // Neutral, negative, positive: the order they stand in.
    private val buttons = arrayOfNulls<Pair<CharSequence, ((View) -> Unit)?>>(3)
    private var buttonsColor: Int? = null

    fun setButtonsColorRes(colorRes: Int) = apply { buttonsColor = ContextCompat.getColor(context, colorRes) }
    fun setNeutralButton(text: CharSequence, listener: ((View) -> Unit)?) = apply { buttons[0] = text to listener }
    fun setNegativeButton(text: CharSequence, listener: ((View) -> Unit)?) = apply { buttons[1] = text to listener }
    fun setPositiveButton(text: CharSequence, listener: ((View) -> Unit)?) = apply { buttons[2] = text to listener }
    fun setPositiveButton(textRes: Int, listener: ((View) -> Unit)?) = setPositiveButton(context.getString(textRes), listener)

    override fun addBody(root: LinearLayout) {
        val bar = LinearLayout(context).apply {
            orientation = if (layout == ButtonLayout.VERTICAL) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
        }
        for ((text, listener) in buttons.filterNotNull()) bar.addView(Button(context, null, android.R.attr.borderlessButtonStyle).apply {
            this.text = text
            buttonsColor?.let { setTextColor(it) }
            setOnClickListener { listener?.invoke(it); dialog.dismiss() }
        })
        root.addView(bar)
    }
}
