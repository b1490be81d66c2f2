package tmpissue8

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.panorama.CalloutView
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Issue8TmpCheck {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun all(f: androidx.fragment.app.FragmentManager): List<Fragment> = f.fragments.flatMap { listOf(it) + all(it.childFragmentManager) }
    private fun shot(v: View, name: String) {
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888); v.draw(Canvas(b))
        File("target-8").mkdirs(); File("target-8/$name.png").outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun panorama() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.replaceFragment(getViewControllerByIdx(3)!!)
        idle()
        val frag = all(activity.supportFragmentManager).filterIsInstance<PanoramaFragment>().first()
        val root = frag.requireView()
        val container = root.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
        val scroll = root.findViewById<HorizontalScrollView>(R.id.fragment_panorama_scroll_view)
        println("container " + container.width + "x" + container.height + " children " + container.childCount + " scrollX " + scroll.scrollX)
        val pins = (0 until container.childCount).map { container.getChildAt(it) }.filter { it.id == View.NO_ID && it is ImageView }
        println("pins " + pins.size + " tour " + AppContent.instance!!.getTour(2, 0)!!.pois_idx + " " + (0 until container.childCount).map { container.getChildAt(it).let { c -> c.javaClass.simpleName + "@" + c.left + "," + c.top } })
        val pin = pins[pins.size - 1]
        shot(activity.window.decorView, "pano")
        org.robolectric.shadows.ShadowChoreographer.setPaused(true)
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16))
        pin.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
        val callout = (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<CalloutView>().first()
        println("callout text=" + callout.text + " vis=" + callout.visibility + " w=" + callout.width + " h=" + callout.height + " scrollX " + scroll.scrollX)
        shot(activity.window.decorView, "pano_callout")
        val w = container.width
        scroll.scrollX = w - w / 8
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        println("after loop scrollX " + scroll.scrollX + " (total " + w + ")")
        callout.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        println("after callout click: " + all(activity.supportFragmentManager).map { it.javaClass.simpleName })
    }

    @Test
    fun longText() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        val poi = AppContent.instance!!.getPOI(1)
        activity.replaceFragment(getViewControllerByIdx(7)!!, RestrictedTourPOI(poi, 1))
        idle()
        val frag = all(activity.supportFragmentManager).filterIsInstance<LongTextDialogFragment>().first()
        val v = frag.requireView()
        println("title=" + v.findViewById<TextView>(R.id.poi_title).text)
        val tv = v.findViewById<TextView>(R.id.poi_long_text)
        println("text=" + tv.text + " size " + v.width + "x" + v.height)
        shot(frag.dialog!!.window!!.decorView, "longtext")
        val sp = tv.text as android.text.Spanned
        val links = sp.getSpans(0, sp.length, android.text.style.ClickableSpan::class.java)
        println("links " + links.size)
        links[4].onClick(tv)
        idle()
        println("after poi link: " + all(activity.supportFragmentManager).map { it.javaClass.simpleName })
    }
}
