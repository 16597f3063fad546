/*
 * Small stateless helpers shared by screens: the device description, turning any Drawable into a
 * Bitmap, and fading a view in or out by animating its alpha.
 */
package com.caltezo.memberzone.utility

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View

object Utilities {

    // The device's maker and model, sent with sign-in.
    fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL}"

    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // A BitmapDrawable that already holds a bitmap returns that same object.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth.coerceAtLeast(1),
            drawable.intrinsicHeight.coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun showWithFade(view: View) {
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f)
    }

    fun hideWithFade(view: View) {
        // GONE is set only when the fade ends, so the view keeps its space while it fades.
        view.animate().alpha(0f).withEndAction { view.visibility = View.GONE }
    }
}
