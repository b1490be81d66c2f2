package fr.solrivo.smartguide.data.beacon

/**
 * The beacons of a session with the UUID and major they share.
 */
class BeaconRegion {
    var proximity_uuid: String? = null
    var major: Int? = null
    /**
     * Starts empty rather than null, so it can be iterated before any beacons are set.
     */
    var beacons: List<Beacon> = mutableListOf()
}
