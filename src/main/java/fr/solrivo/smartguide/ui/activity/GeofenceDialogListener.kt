/*
 * Fills in the dialog raised for a geofence point of interest, reading styles, fonts and colours
 * through the runnable's listener activity. The message puts a fixed alert string above the
 * runnable's description. The left button gets a cancel label and handler, and the right button
 * gets a discover label with a handler that receives this listener and the dialog. The dialog is
 * not stored on the activity, so each handler is given it directly.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener

class GeofenceDialogListener(val runnable: GeofenceRunnable) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {

        // Background
        val background = dialog.findViewById<LinearLayout>(R.id.dialog_background)
        background.background = this.runnable.listener.activity.assetManager.getColorDrawable(this.runnable.listener.activity.appSession.BACKGROUND_DIALOG_BACKGROUND)

        // Message
        val message = dialog.findViewById<TextView>(R.id.dialog_message)
        // For example, an alert string "Nearby:" and a description "Old Mill" give two lines,
        // "Nearby:" then "Old Mill".
        val messageStr = this.runnable.listener.activity.getString(R.string.GEOFENCING_ALERT) + "\n" + runnable.dialogDescription
        message.text = messageStr
        message.typeface = this.runnable.listener.activity.assetManager.getTypeFace(this.runnable.listener.activity.appSession.FONT_DIALOG_TEXT)
        message.setTextColor(Color.parseColor(this.runnable.listener.activity.appSession.COLOR_DIALOG_TEXT))

        // Buttons
        val buttonLeft = dialog.findViewById<Button>(R.id.dialog_button_left)
        buttonLeft.setOnClickListener(GeofenceCancelClickListener(dialog))
        val cancel = this.runnable.listener.activity.getString(R.string.WORDING_CANCEL)
        buttonLeft.text = cancel
        buttonLeft.setTextColor(this.runnable.listener.activity.assetManager.getStateListColor().selected(this.runnable.listener.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(this.runnable.listener.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))

        val buttonRight = dialog.findViewById<Button>(R.id.dialog_button_right)
        // The discover handler gets this listener as well as the dialog, which gives it a path
        // back to the runnable and its activity.
        buttonRight.setOnClickListener(GeofenceDiscoverClickListener(this, dialog))
        val discover = this.runnable.listener.activity.getString(R.string.GEOFENCING_DISCOVER)
        buttonRight.text = discover
        buttonRight.setTextColor(this.runnable.listener.activity.assetManager.getStateListColor().selected(this.runnable.listener.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(this.runnable.listener.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))

    }
}
