package fr.solrivo.smartguide.utils.geofence

/**
 * Receives geofence transitions; details is the geofence's request id (for example "poi:3").
 */
interface GeofenceListener {
    /**
     * details is the id as registered, for example "poi:2".
     */
    fun onLocationEnter(details: String)

    fun onLocationExit(details: String)
}
