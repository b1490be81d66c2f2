/*
 * Cancels its dialog on click, which also runs any cancel listener the dialog has.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.view.View

/**
 * Closes the geofence dialog.
 */
class GeofenceCancelClickListener(private val dialog: Dialog) : View.OnClickListener {

    override fun onClick(v: View) {
        this.dialog.cancel()
    }
}
