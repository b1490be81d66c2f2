/*
 * Builds and resumes the activity, runs the work waiting on the main thread, renders the window
 * once and walks the view tree for visible text. It asserts nothing, so it passes unless a step
 * throws.
 */
package fr.solrivo.smartguide

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import fr.solrivo.smartguide.ui.activity.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

// The start example (not a test): Robolectric hosts the app, creates MainApp and launches MainActivity as the
// manifest declares them, then the first screen is drawn to target/start.png and its texts are printed.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the tasks posted during start, so the first screen is laid out and the decor view
        // has its size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val root = activity.window.decorView
        // createBitmap throws on a zero width or height, so this needs the layout above to have
        // run.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target").mkdirs()
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Toolbar title: " + texts(activity.findViewById(R.id.title)).joinToString(" "))
        println("Texts on screen: " + texts(root).joinToString(" | "))
        println("Screenshot: target/start.png")
    }

    /**
     * Walks depth-first in child order. A view that is not shown is left out with its whole
     * subtree, and blank texts are dropped; buttons count, since they are TextViews.
     */
    private fun texts(view: View?): List<String> = when {
        view == null || !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
