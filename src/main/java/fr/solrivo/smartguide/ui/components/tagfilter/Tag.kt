package fr.solrivo.smartguide.ui.components.tagfilter

import android.graphics.Typeface

/**
 * A tag shown as a chip in a [TagView], drawn in its own colours.
 * @param title: the text shown.
 * @param code: the tag's code.
 * @param category: the group the tag belongs to.
 * @param typeface: the text's typeface, null for the default one.
 */
class Tag(val title: String?, val code: String?, val category: String?, val typeface: Typeface?) {
    var layoutColor: Int = TagConstants.DEFAULT_TAG_LAYOUT_COLOR
    var tagTextColor: Int = TagConstants.DEFAULT_TAG_TEXT_COLOR
    var layoutBorderColor: Int = TagConstants.DEFAULT_TAG_LAYOUT_BORDER_COLOR
    var selected: Boolean = false
}
