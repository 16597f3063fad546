/*
 * Renders the launcher StartActivity against the local backend server, prints every visible
 * non-blank text on screen, and saves a PNG of the window to target/start.png. It asserts nothing,
 * so it fails only if something throws.
 */
package com.caltezo.memberzone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.caltezo.memberzone.ui.activities.StartActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// The start: the launcher screen against the backend replacement; prints its texts, saves target/start.png.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRun {
    @Test
    fun start() {
        TestBackend.start()
        val root = Robolectric.buildActivity(StartActivity::class.java).setup().get().window.decorView
        shadowOf(Looper.getMainLooper()).idle()
        // Walks the view tree depth-first and skips hidden views along with their children, so
        // texts print in layout order.
        fun texts(v: View): List<String> = when {
            !v.isShown -> emptyList()
            v is TextView -> listOf(v.text.toString())
            v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(root).filter { it.isNotBlank() }.forEach { println("screen: $it") }
        // NATIVE graphics mode makes draw() render real pixels into the bitmap.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
