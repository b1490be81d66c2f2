package fr.solrivo.smartguide.ui.components.tagfilter

/**
 * Called when a tag of a [TagView] is tapped.
 */
interface OnTagClickListener {
    fun onTagClick(position: Int, tag: Tag?)
}
