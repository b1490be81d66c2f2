/*
 * Lets a map screen hear of one detected beacon, or of none.
 */
package fr.solrivo.smartguide.data.beacon

interface BeaconMapListener {
    fun onBeaconDetected(beacon: Beacon)
    fun noBeaconDetected()
}
