package fr.solrivo.smartguide.ui.components.map.listener

import android.graphics.drawable.Drawable

interface MapCalloutClickListener {
    // A tap on the callout of the POI poi_idx
    fun onCalloutClick(poi_idx: Int)

    // The callout's disclosure image when the style names no other
    fun getCalloutDisclosureDrawable(): Drawable
}
