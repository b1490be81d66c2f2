package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.view.View

import fr.solrivo.smartguide.utils.StructureManager

/**
 * Opens the view controller of the geofence dialog's POI, then closes the dialog.
 */
class GeofenceDiscoverClickListener(private val dialogListener: GeofenceDialogListener, private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View) {
        val runnable = this.dialogListener.runnable
        // The activity is reached through the runnable that showed the dialog.
        val activity = runnable.listener.activity
        // The dialog knows no tour, so tour index 0 is passed
        activity.replaceFragment(StructureManager.getPOIViewController(activity, runnable.poi.title, runnable.poi.player_type, 0, runnable.poi.idx))
        // The dialog closes after the fragment is replaced.
        this.dialog.cancel()
    }
}
