/*
 * Turns a geofence entry whose details read "poi:<id>" into a point of interest from the app
 * content and posts a GeofenceRunnable with its title. Details without that prefix, and exits, do
 * nothing.
 */
package fr.solrivo.smartguide.ui.activity

import android.os.Handler

import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.utils.geofence.GeofenceListener

class MainActivityGeofenceListener(val activity: MainActivity) : GeofenceListener {

    override fun onLocationEnter(details: String) {
        var poi: POI? = null
        if (details.startsWith("poi:")) {
            try {
                AppContent.getInstance()?.let { appContent ->
                    val poiSplit = details.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // A missing or non-numeric id throws, and the catch below drops the entry.
                    poi = appContent.getPOI(Integer.parseInt(poiSplit[1]))
                }
            } catch (e: RuntimeException) {
                e.printStackTrace()
            }
        }

        poi?.let {
            val handler = Handler(this.activity.mainLooper)
            // A Handler on the main looper runs the runnable on the UI thread, whatever thread
            // reported the entry.
            handler.post(GeofenceRunnable(this, it.title, it))
        }
    }

    override fun onLocationExit(details: String) {
    }
}
