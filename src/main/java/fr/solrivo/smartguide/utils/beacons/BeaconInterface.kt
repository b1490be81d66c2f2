package fr.solrivo.smartguide.utils.beacons

import fr.solrivo.smartguide.data.beacon.Beacon

/**
 * Receives the beacon scan's results: the nearest beacon of the content, or null when none is.
 */
interface BeaconInterface {
    fun onBeaconDetected(beacon: Beacon)

    /**
     * Null when no beacon of the content is in range any more.
     */
    fun onBeaconNoLongerDetected(beacon: Beacon?)
}
