package fr.solrivo.smartguide.ui.components.list

import android.view.View

/**
 * Fills a row of an [SMAListView] from its [SMADataView].
 */
interface SMAListListener {
    /**
     * Called once per row, when its view is made, not on every bind.
     */
    fun onBindViewHolder(itemView: View, dataView: SMADataView)
}
