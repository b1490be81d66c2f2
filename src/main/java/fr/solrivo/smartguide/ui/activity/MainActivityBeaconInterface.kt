/*
 * Decides when a detected beacon counts as the current zone. Each detection either restarts a
 * dwell timer for a new candidate or lets the existing candidate age. Once the candidate differs
 * from the activity's valid beacon and has dwelt long enough, it becomes valid, its message dialog
 * is shown and the map listeners are told. Losing the beacon clears the candidate, and after the
 * same wait the valid beacon too.
 */
package fr.solrivo.smartguide.ui.activity

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.utils.beacons.BeaconInterface

import java.util.Date
import java.util.concurrent.TimeUnit

class MainActivityBeaconInterface(val activity: MainActivity) : BeaconInterface {

    override fun onBeaconDetected(beacon: Beacon) {
        // Restart the zone timer when a different beacon becomes the candidate
        if ((this.activity.candidateBeacon?.map_layer_name != null && beacon.map_layer_name != null && this.activity.candidateBeacon?.map_layer_name != beacon.map_layer_name)
                || (this.activity.candidateBeacon?.map_layer_name == null && beacon.map_layer_name == null && this.activity.candidateBeacon?.minor != beacon.minor)
                || this.activity.candidateBeacon == null) {
            // Beacons match by map_layer_name when both have one and by minor when neither does;
            // if only one has a layer name, the candidate is kept and its timer runs on.
            activity.candidateBeacon = beacon
            activity.beaconZoneTimer = Date()
        }

        val inBeaconZone = activity.beaconZoneTimer?.let {
            // Whole seconds since the timer was set, truncated: 12,800 ms gives 12; with no timer
            // the dwell counts as 0.
            TimeUnit.MILLISECONDS.toSeconds(Date().time - it.time)
        } ?: 0L

        // Go on only when the candidate differs from the current valid beacon
        if (!((this.activity.validBeacon?.map_layer_name != null && this.activity.candidateBeacon?.map_layer_name != null && this.activity.validBeacon?.map_layer_name != this.activity.candidateBeacon?.map_layer_name)
                        || (this.activity.validBeacon?.map_layer_name == null && this.activity.candidateBeacon?.map_layer_name == null && this.activity.validBeacon?.minor != this.activity.candidateBeacon?.minor)
                        || (this.activity.validBeacon == null && this.activity.candidateBeacon?.map_layer_name != null)
                        || (this.activity.validBeacon == null && this.activity.candidateBeacon?.minor != null))) {
            // Returning here stops a beacon that is already valid from raising its dialog and
            // listener calls again.
            return
        }

        // When beaconSdk equals 2, the dwell time is skipped and the candidate is accepted on its
        // first detection.
        if ((AppStructure.getInstance()?.beaconSdk == 2) || inBeaconZone >= this.activity.secondInBeaconZone) {
            this.activity.validBeacon = this.activity.candidateBeacon

            beacon.message_text?.let {
                if (it.isNotEmpty()) {
                    val smaDialog = SMADialog(activity)
                    smaDialog.cancelableOnTouchOutside(false)
                    smaDialog.setCustomlayout(R.layout.dialog_2_buttons,
                            BeaconDialogListener(this, beacon))

                    smaDialog.show()
                }
            }

            for (listener: BeaconMapListener in this.activity.beaconMapListenerList) {
                listener.onBeaconDetected(beacon)
            }
        }
    }

    override fun onBeaconNoLongerDetected(beacon: Beacon?) {
        if (activity.candidateBeacon != null) {
            activity.candidateBeacon = null
            // The timer restarts only when a candidate is dropped, so later calls measure the time
            // since the beacon was lost.
            activity.beaconZoneTimer = Date()
        }

        val beaconNotInRange = activity.beaconZoneTimer?.let {
            TimeUnit.MILLISECONDS.toSeconds(Date().time - it.time)
        } ?: 0L

        if (beaconNotInRange >= this.activity.secondInBeaconZone) {
            // The candidate is always null here, so this clears the valid beacon; the out-of-range
            // wait reuses secondInBeaconZone as its threshold.
            this.activity.validBeacon = this.activity.candidateBeacon
            for (listener: BeaconMapListener in this.activity.beaconMapListenerList) {
                listener.noBeaconDetected()
            }
        }
    }
}
