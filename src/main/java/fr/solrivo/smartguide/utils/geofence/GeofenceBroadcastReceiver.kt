/*
 * Receives geofence broadcasts from Play services, decodes each into a GeofencingEvent, and passes
 * enter and exit transitions to the listeners kept in GeofenceManager's shared companion list.
 * Decode errors and any other transition type are logged to both Logcat and SLF4J, and handling
 * stops there. When one event triggers several geofences, listeners still get a single request id.
 */
package fr.solrivo.smartguide.utils.geofence

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent
import org.slf4j.LoggerFactory

class GeofenceBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            val geofencingEvent = GeofencingEvent.fromIntent(intent)
            // When the intent holds no geofencing data, the receiver returns without logging
            // anything.
            if (geofencingEvent == null) {
                return
            }
            if (geofencingEvent.hasError()) {
                // The event's error code is not included, so both loggers get the same fixed text.
                val errorMessage = "Error geofencing"
                Log.d(TAG, errorMessage)
                LoggerFactory.getLogger(GeofenceBroadcastReceiver::class.java).error(errorMessage)
                return
            }

            // Get the transition type.
            val geofenceTransition = geofencingEvent.geofenceTransition
            // Test that the reported transition was of interest.
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                // Get the geofences that were triggered. A single event can trigger multiple geofences.
                val triggeringGeofences = geofencingEvent.triggeringGeofences!!
                // Get the transition details as a String.
                getGeofenceTransitionDetails(
                    context!!,
                    geofenceTransition,
                    triggeringGeofences
                )
                // Each listener gets only the request id of the first triggering geofence. If
                // geofences "A" and "B" are entered in one event, listeners see only "A".
                when (geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> {
                        // Listeners are called in the order they were added to the shared list.
                        if (GeofenceManager.geofenceListenerList.size > 0) for (mGeofenceListener in GeofenceManager.geofenceListenerList) {
                            mGeofenceListener.onLocationEnter((geofencingEvent.triggeringGeofences?.get(0)!!.requestId))
                        }
                    }
                    Geofence.GEOFENCE_TRANSITION_EXIT -> {
                        if (GeofenceManager.geofenceListenerList.size > 0) for (mGeofenceListener in GeofenceManager.geofenceListenerList) {
                            mGeofenceListener.onLocationExit((geofencingEvent.triggeringGeofences?.get(0)!!.requestId))
                        }
                    }
                }
            } else {
                // Other transitions, such as dwell, are logged and not forwarded.
                val errorMessage = "error transition"
                Log.e(TAG, errorMessage)
                LoggerFactory.getLogger(GeofenceBroadcastReceiver::class.java)
                    .error(errorMessage)
            }
        }
    }

    companion object {
        private const val TAG = "GeofenceBroadcastReceiver"
    }

    /**
     * Builds a label from the transition and the comma-joined request ids, for example "Enter
     * geofencing zone: A, B". An unknown transition leaves the prefix empty, giving ": A".
     */
    private fun getGeofenceTransitionDetails(
        context: Context,
        geofenceTransition: Int,
        triggeringGeofences: List<Geofence>
    ): String {
        val geofenceTransitionString = when (geofenceTransition) {
            Geofence.GEOFENCE_TRANSITION_ENTER -> "Enter geofencing zone"
            Geofence.GEOFENCE_TRANSITION_EXIT -> "Exit geofencing zone"
            else -> ""
        }
        // Get the Ids of each geofence that was triggered.
        val triggeringGeofencesIdsList = ArrayList<String>()
        for (geofence in triggeringGeofences) {
            triggeringGeofencesIdsList.add(geofence.requestId)
        }
        val triggeringGeofencesIdsString = TextUtils.join(", ", triggeringGeofencesIdsList)
        return "$geofenceTransitionString: $triggeringGeofencesIdsString"
    }
}
