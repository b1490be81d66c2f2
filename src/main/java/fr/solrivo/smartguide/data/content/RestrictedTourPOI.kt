package fr.solrivo.smartguide.data.content

import java.io.Serializable

/**
 * A POI as seen inside one tour, handed to the screens that show it.
 */
class RestrictedTourPOI(private val poi: POI?, tourIdx: Int) : Serializable {
    /**
     * The same POI may appear in several tours, so the tour travels with it.
     */
    val tour_idx: Int = tourIdx

    /**
     * 0 when there is no POI.
     */
    val idx: Int
        get() = this.poi?.idx ?: 0

    val title: String?
        get() = this.poi?.title

    val player_type: String?
        get() = this.poi?.player_type

    val related_pois_idx: List<Int>
        get() = this.poi?.related_pois_idx ?: listOf()

    /**
     * Empty rather than null, so screens can show it as it is.
     */
    val long_text: String
        get() = this.poi?.long_text ?: ""

    // Throws when the POI has no video media.
    fun mainVideo(): Media {
        return AppContent.getInstance()!!.getMedia(this.poi!!.video_media_idx)!!
    }

    // Throws when the POI has no point on this map.
    fun mapPoint(mapIdx: Int): Map.MapPoint {
        return this.poi!!.mapPoint(mapIdx)!!
    }
}
