/*
 * Collects circular, enter-only geofences and registers them with Play services. Their transitions
 * are delivered to GeofenceBroadcastReceiver through one PendingIntent. Callers must call
 * addGeofenceEnter at least once before init, because geofencingRequest dereferences geofenceList
 * with !!. Listeners live in a companion list shared by every instance, and the receiver reads
 * that list when a transition arrives.
 */
package fr.solrivo.smartguide.utils.geofence

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

class GeofenceManager(context: Context) : OnCompleteListener<Void> {

    private var geofencingClient: GeofencingClient? = null

    /**
     * Stays null until the first addGeofenceEnter call. It is public, so callers can also replace
     * it.
     */
    var geofenceList: MutableList<Geofence>? = null
    private var locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {}
    }

    // Registers the stored geofences, provided the fine location permission is granted.
    fun init() {
        // The client is created before the permission check, so it is set even when registration
        // is skipped.
        geofencingClient = LocationServices.getGeofencingClient(context)
        if (ActivityCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location permission, no geofence is registered and nothing is reported.
            return
        }
        val geofenceRequest: GeofencingRequest = geofencingRequest()
        geofencingClient?.addGeofences(geofenceRequest, geofencePendingIntent)?.run {
            addOnSuccessListener() {
            }
            addOnFailureListener {
            }
        }
    }


    private fun geofencingRequest(): GeofencingRequest {
        val builder = GeofencingRequest.Builder()
        // With INITIAL_TRIGGER_ENTER, a geofence fires at once if the device is already inside it
        // when it is registered.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
        builder.addGeofences(geofenceList!!)
        return builder.build()
    }

    /**
     * A null requestId falls back to an empty string. The integer radius is passed to Play
     * services as float metres.
     */
    fun addGeofenceEnter(
        requestId: String?,
        latitude: Double,
        longitude: Double,
        radiusInMeter: Int
    ) {
        if (geofenceList == null) {
            geofenceList = ArrayList()
        }
        val geofence = Geofence.Builder()
            .setRequestId(requestId ?: "")
            .setCircularRegion(latitude, longitude, radiusInMeter.toFloat())
            .setExpirationDuration(GEOFENCE_EXPIRATION_IN_MILLISECONDS)
            .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
            .build()
        geofenceList!!.add(geofence)
    }

    companion object {
        /**
         * Twelve hours gives 12 * 60 * 60 * 1000 = 43,200,000 ms. After that time Play services
         * drops the geofence.
         */
        private const val GEOFENCE_EXPIRATION_IN_HOURS: Long = 12
        const val GEOFENCE_EXPIRATION_IN_MILLISECONDS =
            GEOFENCE_EXPIRATION_IN_HOURS * 60 * 60 * 1000

        /**
         * Shared across all instances; MainActivity clears it before adding its own listener.
         */
        var geofenceListenerList = ArrayList<GeofenceListener>()
    }

    /**
     * Built once, on first use in init. Request code 0 with FLAG_UPDATE_CURRENT makes every
     * manager instance resolve to the same broadcast. From API 31 an explicit mutability flag is
     * required, and FLAG_MUTABLE lets the location service fill in the event extras.
     */
    private val geofencePendingIntent: PendingIntent by lazy {
        val intent = Intent(context, GeofenceBroadcastReceiver::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
        } else {
            PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
    }

    override fun onComplete(task: Task<Void>) {

    }

    /**
     * The listener goes into the companion list, so it outlives this instance, and duplicates are
     * not filtered.
     */
    fun addGeofenceListener(geofenceListener: GeofenceListener) {
        geofenceListenerList.add(geofenceListener)
    }

    /**
     * Declared after the lazy PendingIntent. This works because the lazy body reads context only
     * on first access, after construction has finished.
     */
    private var context: Context = context

}
