/*
 * Checks the panorama screen (view controller 3) and the long-text dialog (view controller 7). The
 * panorama is drawn twice side by side in a container inside a HorizontalScrollView. Pins are
 * id-less ImageViews placed by leftMargin, and scrolling into an outer quarter jumps back toward
 * the middle. Pin and callout taps are followed frame by frame with a paused Choreographer, and
 * sound playback is observed through ShadowMediaPlayer.
 */
package fr.solrivo.smartguide.ui.fragment

import android.media.MediaPlayer
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.view.children
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.ui.components.panorama.CalloutView
import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PanoramaFragmentTest {
    /**
     * Four 16 ms steps give 64 ms of looper time. With the Choreographer paused and its frame
     * delay at 16 ms, each step delivers about one frame.
     */
    private fun frames() = repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }

    // Two copies, a pin pair per filtered POI, endless scroll, callout title and its url_action tap.
    @Test
    fun panoramaShowsPinsLoopsAndCalloutRunsUrlAction() {
        val activity = TestApp.start()
        val root = TestApp.open(activity, 3)!!.requireView()
        val left = root.findViewById<ImageView>(R.id.imageLeft)
        val right = root.findViewById<ImageView>(R.id.imageRight)
        val container = root.findViewById<RelativeLayout>(R.id.fragment_panorama_container)
        val scroll = root.findViewById<HorizontalScrollView>(R.id.fragment_panorama_scroll_view)
        assertNotNull(left.drawable)
        assertSame(left.drawable, right.drawable)
        val total = container.width
        // Both copies share one drawable, so the container is exactly twice an image's width and
        // the right copy starts where the left one ends.
        assertEquals(total, left.width * 2)
        assertEquals(left.width, right.left)
        val pins = container.children.filter { it is ImageView && it.id == View.NO_ID }.toList()
        val half = total / 2
        // Each POI fraction gives one pin per copy. With half at 1000 the expected margins are
        // 150, 1150, 800 and 1800, sorted so child order does not matter.
        val expected = listOf(0.15, 0.8).flatMap { listOf((it * half).toInt(), (it * half + half).toInt()) }
        assertEquals(expected.sorted(), pins.map { (it.layoutParams as RelativeLayout.LayoutParams).leftMargin }.sorted())
        // The view opens at the start of the second copy.
        assertEquals(half, scroll.scrollX)

        // With total 4000, scrolling to 3005 lands exactly on 1000 and scrolling to 995 lands on
        // 3000. Both show the same picture, so the scroll never reaches an edge.
        scroll.scrollTo(total - total / 4 + 5, 0)
        TestApp.idle()
        assertEquals(total / 4, scroll.scrollX)
        scroll.scrollTo(total / 4 - 5, 0)
        TestApp.idle()
        assertEquals(total - total / 4, scroll.scrollX)

        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Matches the margin of the first copy only, so pin(x) is the left-half pin.
        fun pin(x: Double) = pins.first { (it.layoutParams as RelativeLayout.LayoutParams).leftMargin == (x * half).toInt() }
        pin(0.15).performClick()
        frames()
        pin(0.8).performClick()
        frames()
        // After two pin taps a single CalloutView remains, showing the second POI and centred over
        // its pin within 1 px. isLayoutRequested being false shows its layout has settled.
        val callout = container.children.filterIsInstance<CalloutView>().single()
        assertEquals("The Hills", callout.text)
        assertEquals(View.VISIBLE, callout.visibility)
        assertEquals(pin(0.8).left + pin(0.8).width / 2.0, callout.left + callout.width / 2.0, 1.0)
        assertFalse(callout.isLayoutRequested)
        // The callout's url_action opens the map.
        callout.performClick()
        frames()
        assertTrue(TestApp.currentFragment(activity) is MapFragment)
    }

    // The long text dialog shows the title and formatted text; the Listen link plays the shipped sound (the host's
    // player is given its media info), a second tap restarts it; a POI link opens the POI and closes the dialog,
    // which stops the sound.
    @Test
    fun longTextShowsFormattedTextAndPoiLinkOpensPoi() {
        val activity = TestApp.start()
        // RestrictedTourPOI pairs POI 1 with tour 1 as the argument, and view controller 7 opens
        // the long-text dialog as the current fragment.
        activity.replaceFragment(getViewControllerByIdx(7)!!, RestrictedTourPOI(AppContent.instance!!.getPOI(1), 1))
        TestApp.idle()
        val dialog = TestApp.currentFragment(activity) as LongTextDialogFragment
        val view = dialog.requireView()
        assertEquals("The Great Hall", view.findViewById<TextView>(R.id.poi_title).text.toString())
        val body = view.findViewById<TextView>(R.id.poi_long_text)
        val text = body.text as Spanned
        assertTrue(text.toString().startsWith("The Great Hall"))
        val bold = text.getSpans(0, text.length, StyleSpan::class.java).single()
        assertEquals("The Great Hall", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())
        // There are two superscript 1 markers, and the link texts are ClickableSpans rather than
        // URLSpans. associateBy keeps one span per text, so 6 means six distinct link texts.
        assertEquals(listOf("1", "1"), text.getSpans(0, text.length, SuperscriptSpan::class.java).map { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() })
        assertEquals(0, text.getSpans(0, text.length, URLSpan::class.java).size)
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).associateBy { text.subSequence(text.getSpanStart(it), text.getSpanEnd(it)).toString() }
        assertEquals(6, links.size)

        val players = mutableListOf<MediaPlayer>()
        // Every source reports a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        repeat(2) {
            links.getValue("Listen").onClick(body)
            TestApp.idle()
        }
        // The second tap ends the first player and starts a new one, which is why two players are
        // recorded.
        assertEquals(listOf(ShadowMediaPlayer.State.END, ShadowMediaPlayer.State.STARTED), players.map { shadowOf(it).state })

        // The POI link fails with the not-exists dialog but still removes the long-text dialog,
        // and the running player ends with it.
        links.getValue("Next: the library").onClick(body)
        TestApp.idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString()
        assertEquals(activity.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, "POIFullScreenFragment"), message)
        assertFalse(dialog.isAdded)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players[1]).state)
    }
}
