/*
 * Fills in the two-button dialog shown when a beacon zone is confirmed. It styles the background,
 * optional title and message from the activity's asset manager and session settings. It then wires
 * a cancel button and, when the beacon carries both a button label and a URL, a second button that
 * opens that URL in a web view fragment. The activity holds the live beacon dialog in one field,
 * and both buttons close whatever dialog that field points to when tapped.
 */
package fr.solrivo.smartguide.ui.activity

import android.app.Dialog
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.StructureManager

class BeaconDialogListener(private val beaconInterface: MainActivityBeaconInterface,
                           private val beacon: Beacon) : SMADialogListener {

    override fun onCreate(dialog: Dialog) {
        // Closing any earlier beacon dialog before storing this one keeps at most one on screen;
        // the click handlers below cancel through this field rather than through the local dialog.
        this.beaconInterface.activity.beaconDialog?.cancel()
        this.beaconInterface.activity.beaconDialog = dialog

        // Background
        val background = dialog.findViewById<LinearLayout>(R.id.dialog_background)
        background.background = this.beaconInterface.activity.assetManager.getColorDrawable(this.beaconInterface.activity.appSession.BACKGROUND_DIALOG_BACKGROUND)

        // Title
        beacon.message_title?.let {
            // A null or empty title leaves the title view untouched, so only a non-empty title is
            // made visible and styled.
            if (it.isNotEmpty()) {
                val title = dialog.findViewById<TextView>(R.id.dialog_title)
                title.visibility = View.VISIBLE
                title.text = beacon.message_title
                title.typeface = this.beaconInterface.activity.assetManager.getTypeFace(this.beaconInterface.activity.appSession.FONT_DIALOG_TEXT)
                // Color.parseColor throws IllegalArgumentException if the session colour string is
                // not a valid colour, which aborts dialog setup at this point.
                title.setTextColor(Color.parseColor(this.beaconInterface.activity.appSession.COLOR_DIALOG_TEXT))
            }
        }

        // Message
        val message = dialog.findViewById<TextView>(R.id.dialog_message)
        message.text = beacon.message_text
        message.typeface = this.beaconInterface.activity.assetManager.getTypeFace(this.beaconInterface.activity.appSession.FONT_DIALOG_TEXT)
        message.setTextColor(Color.parseColor(this.beaconInterface.activity.appSession.COLOR_DIALOG_TEXT))

        // Buttons
        val buttonLeft = dialog.findViewById<Button>(R.id.dialog_button_left)
        buttonLeft.text = this.beaconInterface.activity.getString(R.string.WORDING_CANCEL)
        buttonLeft.setTextColor(this.beaconInterface.activity.assetManager.getStateListColor().selected(this.beaconInterface.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(this.beaconInterface.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
        buttonLeft.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                beaconInterface.activity.beaconDialog?.cancel()
            }
        })

        val buttonRight = dialog.findViewById<Button>(R.id.dialog_button_right)
        // Both label and URL are needed; if either is null the right button is set to GONE, so the
        // cancel button stands alone.
        if (beacon.button_text != null && beacon.button_url != null) {
            buttonRight.setTextColor(this.beaconInterface.activity.assetManager.getStateListColor().selected(this.beaconInterface.activity.appSession.COLOR_DIALOG_BUTTON_TEXT_SELECTED).inverse(this.beaconInterface.activity.appSession.COLOR_DIALOG_BUTTON_TEXT))
            buttonRight.text = beacon.button_text
            buttonRight.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Open URL
                    val controller = StructureManager.getWebViewController(beaconInterface.activity, beacon.button_url, "", false)
                    // The web view fragment is swapped in before the dialog is cancelled, so the
                    // page is already showing when the dialog closes.
                    this@BeaconDialogListener.beaconInterface.activity.replaceFragment(controller)

                    beaconInterface.activity.beaconDialog?.cancel()
                }
            })
        } else {
            buttonRight.visibility = View.GONE
        }


    }
}
