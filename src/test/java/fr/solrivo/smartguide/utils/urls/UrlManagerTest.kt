package fr.solrivo.smartguide.utils.urls

import android.app.Activity
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.utils.FormattedHtmlText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class UrlManagerTest {
    private val calls = mutableListOf<String>()
    private val recorder = object : UrlInterface {
        override fun onStartDefaultAction() { calls += "default" }
        override fun onStartAudio(audioUrl: String) { calls += "audio $audioUrl" }
        override fun onStartVideo(videoUrl: String) { calls += "video $videoUrl" }
        override fun onLaunchSlideshow() { calls += "slideshow" }
        override fun onLaunchMap() { calls += "map" }
        override fun onLaunchRelatedPois() { calls += "related" }
        override fun onLaunchTranscript() { calls += "transcript" }
        override fun onLaunchPoi(poiIdx: Int) { calls += "poi $poiIdx" }
        override fun onLaunchExternalWebPage() { calls += "web" }
        override fun onLaunchViewController(viewControllerIdx: Int) { calls += "vc $viewControllerIdx" }
        override fun onSkipIntroduction() { calls += "skip" }
        override fun onStartMediaImage() { calls += "image" }
    }

    // Tapping the links of POI 1's shipped long text reaches each member; the web link also opens a web view controller.
    @Test
    fun sampleLongTextLinks() {
        val a = TestApp.start()
        val text = FormattedHtmlText(a, recorder).getFormattedHtmlText(AppContent.getInstance()!!.getPOI(1)!!.long_text!!)
        // Spans come back in no set order, so sorting them by start makes the calls follow the
        // text.
        text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }.forEach { it.onClick(View(a)) }
        // Runs the pending main-thread work before the latest dialog is read.
        TestApp.idle()
        assertEquals(listOf("audio audio_hall.wav", "video video_intro.mp4", "map", "related", "poi 2", "web"), calls)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString()
        // The web link leads to a dialog saying that the WebViewFragment view controller does not
        // exist.
        assertEquals(a.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, "WebViewFragment"), message)
    }

    // The other forms; unknown forms and non-numeric indexes give the default action.
    @Test
    fun otherFormsAndDefault() {
        // The activity is built but never created or started.
        val a = Robolectric.buildActivity(Activity::class.java).get()
        val urls = listOf("sma://viewcontroller/3", "sma://slideshow", "sma://transcript", "sma://media_image",
            "sma://skip_introduction", "http://a.b", "sma://poi/x", "sma://viewcontroller/", "sma://other", "ftp://a/b", "mailto:a@b.c")
        urls.forEach { UrlManager.onUrlCall(a, URI(it), null, false, recorder) }
        assertEquals(listOf("vc 3", "slideshow", "transcript", "image", "skip", "web") + List(5) { "default" }, calls)
    }
}
