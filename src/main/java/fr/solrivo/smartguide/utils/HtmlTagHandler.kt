package fr.solrivo.smartguide.utils

import android.app.Activity
import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.Spannable
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.text.style.SuperscriptSpan
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import org.xml.sax.XMLReader
import unnamed.CustomTypefaceSpan

/**
 * Styles the placeholder tags produced by FormattedHtmlText; one instance is meant for a single
 * fromHtml call because the start queues persist.
 */
class HtmlTagHandler(_activity: Activity, _altFont: String) : Html.TagHandler {

    val assetManager: SMAAssetManager = SMAAssetManager(_activity)
    val titleFont: String = _altFont
    val startingIndexesTitle: MutableList<Int> = mutableListOf<Int>()
    val startingIndexesExposant: MutableList<Int> = mutableListOf<Int>()

    override fun handleTag(opening: Boolean, tag: String?, output: Editable?, xmlReader: XMLReader?) {
        if(output !== null) {
            // Only opening events count: the parser also closes these unknown tags later, for
            // example when an enclosing paragraph ends.
            if (tag == "titlein" && opening) {
                startingIndexesTitle.add(output.length)
            }
            // Titles are matched first-in first-out: the oldest open start is closed, so nested
            // titles pair outer-with-inner rather than innermost-first. An empty title, with the
            // start equal to the current length, gets no span and its start is dropped.
            if (tag == "titleout" && opening && startingIndexesTitle.isNotEmpty()) {
                if (startingIndexesTitle[0] != output.length) {
                    // An empty _altFont means no custom typeface; only size and bold are applied.
                    if (titleFont != "") {
                        // Throws if the asset manager returns null for the font name.
                        val typeFace: Typeface = assetManager.getTypeFace(titleFont)!!
                        output.setSpan(CustomTypefaceSpan(typeFace), startingIndexesTitle[0], output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    output.setSpan(RelativeSizeSpan(1.4f), startingIndexesTitle[0], output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    output.setSpan(StyleSpan(Typeface.BOLD), startingIndexesTitle[0], output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                startingIndexesTitle.removeAt(0)
            }
            if (tag == "exposantin" && opening) {
                startingIndexesExposant.add(output.length)
            }
            // Same first-in first-out pairing as titles; the superscript is also drawn at half
            // size.
            if (tag == "exposantout" && opening && startingIndexesExposant.isNotEmpty() && startingIndexesExposant[0] != output.length) {
                output.setSpan(SuperscriptSpan(), startingIndexesExposant[0], output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                output.setSpan(RelativeSizeSpan(0.5f), startingIndexesExposant[0], output.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                startingIndexesExposant.removeAt(0)
            }
        }
    }



}
