package fr.solrivo.smartguide.ui.components.map.listener

import android.content.Context
import fr.solrivo.smartguide.utils.assets.SMADrawable

/**
 * Loads the map's images by asset name: tiles, and the callout's disclosure image when one is
 * named in the style.
 */
interface BitmapProviderListener {
    fun getDrawable(drawableName: String, context: Context): SMADrawable?
}
