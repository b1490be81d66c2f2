package fr.solrivo.smartguide.data.content

import java.io.Serializable

/**
 * A map drawn from one media, either tiles calibrated in longitude/latitude or a panorama.
 */
class Map : Serializable {
    var idx: Int = 0
    // The screen that shows the map: "tiles", "panorama", "beacon", "gps" or "mapbox"
    var engine: String? = null
    var media_role: MediaRole = MediaRole()
    /**
     * The calibration points in longitude/latitude, used by the tiles engine.
     */
    var calibrationPoints: List<CalibrationPoint>? = null

    class MediaRole : Serializable {
        /**
         * The idx of the Media the map is drawn from.
         */
        var media_idx: Int = 0
    }

    class CalibrationPoint : Serializable {
        var lng: Double = 0.0
        var lat: Double = 0.0
    }

    /**
     * The place of a POI on one map: longitude/latitude on a calibrated map, and x/y from 0 to 1
     * of the image's width and height.
     */
    class MapPoint : Serializable {
        var map_idx: Int = 0
        var map_lat: Double = 0.0
        var map_lng: Double = 0.0
        /**
         * For example, map_x 0.5 and map_y 0.5 put the POI at the image's centre.
         */
        var map_x: Double = 0.0
        var map_y: Double = 0.0
        // 0 for the default pin, else the pin image "media<pin_media_idx>.png"
        var pin_media_idx: Int = 0
        var url_action: String? = null
        // In meters; 0 for no geofence
        var geofencing_radius: Int = 0
    }
}
