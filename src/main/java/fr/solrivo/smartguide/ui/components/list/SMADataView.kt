package fr.solrivo.smartguide.ui.components.list

/**
 * One row of an [SMAListView]: the layout the row is inflated from, a title, and the row's values
 * by key.
 * @param layoutResId: the row's layout resource.
 */
class SMADataView(val layoutResId: Int) : HashMap<String, Any?>() {
    /**
     * equals and hashCode come from HashMap, so title and layout are not compared.
     */
    var title: String? = null
}
