/*
 * A tour of the content: title, summary, its map and POIs by index.
 */
package fr.solrivo.smartguide.data.content

import java.io.Serializable

class Tour : Serializable {
    var idx: Int = 0
    var title: String? = null
    var summary: String? = null
    var map_idx: Int = 0
    var pois_idx: List<Int> = mutableListOf()
}
