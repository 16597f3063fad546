// Stands in for the loading button library's CircularProgressButton: a button with busy and done states.
package br.com.simplepass.loadingbutton.customViews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

class CircularProgressButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatButton(context, attrs) {
    private var label: CharSequence? = null
    private var fill = 0
    private var bitmap: Bitmap? = null

    private fun busy(shown: CharSequence) {
        if (label == null) label = text
        text = shown
        isEnabled = false
    }

    /**
     * Only swaps the text for an ellipsis and disables the button, while the library's button
     * shrinks into a circle with a spinning progress indicator.
     */
    fun startAnimation() = busy("…")

    fun doneLoadingAnimation(fillColor: Int, bitmap: Bitmap) {
        busy("")
        fill = fillColor
        this.bitmap = bitmap
        invalidate()
    }

    fun revertAnimation() {
        label?.let { text = it }
        label = null
        bitmap = null
        isEnabled = true
        invalidate()
    }

    fun dispose() {
        bitmap = null
    }

    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return super.onDraw(canvas)
        canvas.drawColor(fill)
        canvas.drawBitmap(b, (width - b.width) / 2f, (height - b.height) / 2f, null)
    }
}
