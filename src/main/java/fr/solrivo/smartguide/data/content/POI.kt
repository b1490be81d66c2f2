package fr.solrivo.smartguide.data.content

import java.io.Serializable

/**
 * A point of interest, with its points on the maps and the tags the filters match.
 */
class POI : Serializable {
    var idx: Int = 0
    var title: String? = null
    // The short title shown on map pins and callouts
    var titleCartel: String? = null
    /**
     * Matched against a filter's active tags.
     */
    var filterTags: List<String> = mutableListOf()
    var map_points: List<Map.MapPoint> = mutableListOf()
    var player_type: String? = null
    var long_text: String? = null
    var related_pois_idx: List<Int> = mutableListOf()
    var video_media_idx: Int = 0

    // The POI's own map is the map of its first point, or 0 when it has none.
    val mapIdx: Int
        get() = if (this.map_points.isEmpty()) 0 else this.map_points[0].map_idx

    /**
     * null when the POI has no point on that map. If several points share the map, the first one
     * wins.
     */
    fun mapPoint(mapIdx: Int): Map.MapPoint? {
        return this.map_points.firstOrNull { it.map_idx == mapIdx }
    }
}
