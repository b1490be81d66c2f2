package fr.solrivo.smartguide.ui.components.tagfilter

import android.graphics.Color

/**
 * Defaults for new tags and tag views. The tag filter screen overwrites them with its described
 * "off" look before it builds its tags.
 */
object TagConstants {
    // Colours a new Tag starts with.
    var DEFAULT_TAG_LAYOUT_COLOR: Int = Color.parseColor("#FBFBFB")
    var DEFAULT_TAG_TEXT_COLOR: Int = Color.parseColor("#BABABA")
    var DEFAULT_TAG_LAYOUT_BORDER_COLOR: Int = Color.parseColor("#BABABA")
    // Text size in sp, read by each TagView when it is created.
    var DEFAULT_TAG_TEXT_SIZE: Int = 16
}
