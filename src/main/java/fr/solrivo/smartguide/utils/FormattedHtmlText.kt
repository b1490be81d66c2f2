/*
 * Converts an HTML string into a styled SpannableStringBuilder. It keeps runs of spaces and CRLF
 * line breaks, renames h2 and sup tags so that HtmlTagHandler styles them, then replaces every
 * URLSpan with a ClickableSpan. A click goes to UrlManager when a UrlInterface was given, and
 * otherwise opens a web view fragment.
 */
package fr.solrivo.smartguide.utils

import android.app.Activity
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import androidx.core.text.HtmlCompat
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager
import java.net.URI
import java.net.URISyntaxException

class FormattedHtmlText {

    lateinit var activity : Activity
    /**
     * Set only by the two-argument constructor; when null, clicks take the MainActivity branch.
     */
    var urlInterface : UrlInterface ? = null

    constructor(_activity : Activity ) {
        activity = _activity
    }

    constructor(_activity : Activity, _urlInterface : UrlInterface) {
        activity = _activity
        urlInterface = _urlInterface
    }

    fun getFormattedHtmlText(_text: String): SpannableStringBuilder
    {
        // Passes an empty title font, which HtmlTagHandler treats as no custom typeface for
        // titles.
        return getFormattedHtmlText(_text, "")
    }

    fun getFormattedHtmlText(_text: String, _altFont: String): SpannableStringBuilder
    {
        // Three spaces are replaced before two, so five spaces become three then two non-breaking
        // spaces; HTML would otherwise collapse the run.
        var text : String = _text.replace("   ", "&nbsp;&nbsp;&nbsp;").replace("  ", "&nbsp;&nbsp;").replace("\r\n","<br/>")

        // h2 and sup tags, raw or escaped as &lt; &gt;, are renamed to unknown tags so fromHtml
        // passes them to HtmlTagHandler instead of applying its own styling.
        text = text.replace("&lt;h2&gt;", "<titlein>")
            .replace("<h2>", "<titlein>")
            .replace("&lt;/h2&gt;", "<titleout>")
            .replace("</h2>", "<titleout>")
            .replace("&lt;sup&gt;", "<exposantin>")
            .replace("<sup>", "<exposantin>")
            .replace("&lt;/sup&gt;", "<exposantout>")
            .replace("</sup>", "<exposantout>")

        val handler = HtmlTagHandler(activity, _altFont)
        val formattedText = HtmlCompat.fromHtml(text, 0, null, handler)
        val ssb = SpannableStringBuilder(formattedText)
        // getSpans returns an array, so removing spans inside the loop does not change what is
        // iterated.
        val spans = ssb.getSpans(0, formattedText.length, URLSpan::class.java)
        for (span in spans) {
            val clickable = object:ClickableSpan() {
                override fun onClick(widget: View) {
                    /* Urls scheme */
                    val _urlInterface = urlInterface
                    if (_urlInterface != null) {
                        // URI(span.url) throws URISyntaxException for a malformed href, and that
                        // happens at click time, not while formatting: such a link does nothing.
                        try {
                            UrlManager.onUrlCall(activity, URI(span.url), span.url, true, _urlInterface)
                        } catch (e: URISyntaxException) {
                            e.printStackTrace()
                        }
                    }else{
                        (activity as MainActivity).replaceFragment(StructureManager.getWebViewController(activity as MainActivity, span.url, span.url, true))
                    }
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    // Hides the underline that link spans draw by default.
                    ds.isUnderlineText = false
                }
            }
            // Copying the start, end and flags makes the new span cover exactly the link text, and
            // removing the URLSpan leaves one click handler.
            ssb.setSpan(clickable, ssb.getSpanStart(span), ssb.getSpanEnd(span), ssb.getSpanFlags(span))
            ssb.removeSpan(span)
        }

        return ssb
    }

}
