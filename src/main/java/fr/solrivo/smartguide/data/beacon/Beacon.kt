package fr.solrivo.smartguide.data.beacon

import java.io.Serializable

/**
 * An iBeacon of the content, found by its minor. A detected beacon shows its map layer on the
 * map of its tour and may open a message dialog with a link button.
 */
data class Beacon(
    var proximity_uuid: String? = null,
    var major: Int? = null,
    var minor: Int? = null,
    var map_layer_name: String? = null,
    var message_title: String? = null,
    var message_text: String? = null,
    var button_text: String? = null,
    var button_url: String? = null,
    var tour_idx: Int = 0,
    var pois_idx: List<Int>? = null
) : Serializable
