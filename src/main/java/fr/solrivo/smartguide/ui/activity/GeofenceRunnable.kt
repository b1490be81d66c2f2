package fr.solrivo.smartguide.ui.activity

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.POI
import fr.solrivo.smartguide.ui.components.dialog.SMADialog

/**
 * Shows the geofence dialog of a POI on the thread it is posted to.
 */
class GeofenceRunnable(val listener: MainActivityGeofenceListener, val dialogDescription: String?, val poi: POI) : Runnable {

    override fun run() {
        // This builds and shows a dialog, so it must run on the main thread. A tap outside leaves
        // the dialog open.
        SMADialog(this.listener.activity)
            .cancelableOnTouchOutside(false)
            .setCustomlayout(R.layout.dialog_2_buttons, GeofenceDialogListener(this))
            .show()
    }
}
