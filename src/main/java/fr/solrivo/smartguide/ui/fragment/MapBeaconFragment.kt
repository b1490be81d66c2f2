/*
 * Shows tile images and an optional callout on the map for the beacon that the hosting
 * MainActivity reports, but only for beacons of the current tour. onCreate builds the permission
 * manager and reads the tracking mode. onStart draws the activity's candidate beacon, listens for
 * Bluetooth and location state changes, and checks whether scanning can start. The beacon listener
 * is attached only between onResume and onPause. When a permission or service is missing, a
 * tappable text view opens a dialog with one row per missing item, and granted permissions rerun
 * the check.
 */
package fr.solrivo.smartguide.ui.fragment

import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.location.LocationManager
import android.os.Bundle
import android.view.View
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.PermissionManager

class MapBeaconFragment : MapFragment(), BeaconMapListener {
    private val TAG = "BeaconMapFragment"
    /**
     * Starts as MODE_TILES (1) and may be replaced by the view controller value in initMapMode;
     * setNewTile adds a callout only when the value equals MODE_TILES_AND_CALLOUT (2), so any
     * other value gives a tile alone.
     */
    protected var beaconTracking = 1
    protected val MODE_TILES = 1
    protected val MODE_TILES_AND_CALLOUT = 2
    /**
     * Only initTile sets this to a beacon; it is cleared when no matching beacon is reported and
     * in onStop, so the next onStart redraws the candidate beacon.
     */
    protected var currentBeacon: Beacon? = null
    protected var hidePoiNotDetected = false

    private lateinit var permissionManager: PermissionManager
    private var permissionDialog : SMADialog? = null

    /**
     * Both actions rerun the permission check, so turning Bluetooth or location on while the
     * fragment is started can start the scanner with no further tap.
     */
    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothAdapter.ACTION_STATE_CHANGED == action) {
                checkPermissionsToStartScan()
            }
            if (LocationManager.PROVIDERS_CHANGED_ACTION == action) {
                checkPermissionsToStartScan()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must be created here because onStart calls checkPermissionsToStartScan, which reads this
        // lateinit field.
        permissionManager = PermissionManager(requireActivity(), this)
        initMapMode()
    }

    override fun onStart() {
        super.onStart()
        initTile()

        // One receiver is registered under two filters; the single unregisterReceiver call in
        // onStop removes both registrations.
        var stateFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        activity?.registerReceiver(broadcastReceiver, stateFilter)
        stateFilter = IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        activity?.registerReceiver(broadcastReceiver, stateFilter)

        checkPermissionsToStartScan()
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).removeBeaconMapListener(this)
    }

    override fun onStop() {
        super.onStop()
        activity?.unregisterReceiver(broadcastReceiver)
        currentBeacon = null
    }

    override fun onResume() {
        super.onResume()
        (activity as MainActivity).addBeaconMapListener(this)
    }

    /**
     * A beacon is drawn only if AppContent lists it and its tour_idx matches the current tour.
     * Tiles are removed and all pins restored first, so a previous tile or pin filter does not
     * stay on screen.
     */
    override fun onBeaconDetected(beacon: Beacon) {
        if (AppContent.instance != null && AppContent.instance!!.beacons.contains(beacon)
            && beacon.tour_idx == currentTour?.idx
        ) {
            mapView?.removeTilesView()
            mapView?.showAllPins()
            setNewTile(beacon)
        }
        else
        {
            currentBeacon = null
            mapView?.removeTilesView()
            mapView?.showAllPins()
        }
    }

    override fun noBeaconDetected() {
        currentBeacon = null
        mapView?.removeTilesView()
        mapView?.showAllPins()
    }


    //-- Tile Management ---------------------------------------------------------------------------

    fun initMapMode() {
        (activity as MainActivity).addBeaconMapListener(this)
        if (arguments != null) {
            viewController = requireArguments()
                .getSerializable("extra_view_controller") as ViewControllerDescription
        }
        // The description is cast to Int, so a tracking mode stored as another type throws here.
        if (viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode)) != null) {
            beaconTracking = (viewController?.getDescription(resourceString(R.string.map_beacon_tracking_mode)) as Int)
        }
        // hidePoiNotDetected stays false when AppStructure has no instance.
        if (AppStructure.instance != null && AppStructure.instance?.isHidePoiNotDetected!!) {
            hidePoiNotDetected = true
        }
    }

    /**
     * Looks for the first zoom level with a drawable named layer_zoom_01.png by doubling the zoom.
     * The levels tried are 6, 12, 25 (24 is swapped for 25), 50 and 100, and 200 ends the loop.
     * For example, if only "_50_01.png" exists, 6, 12 and 25 fail and 50 is added. If none exist,
     * no tile is added, but the callout and pin steps still run.
     */
    fun setNewTile(beacon: Beacon) {
        var zoom = 6
        while (zoom <= 100) {
            if (zoom == 24) zoom = 25 // there are no 24 tiles, 25 is used instead
            if (assetManager.getDrawable(beacon.map_layer_name + "_" + zoom + "_01.png") == null) {
                zoom *= 2
                continue
            }
            mapView?.addTileView(assetManager.getDrawable(beacon.map_layer_name + "_" + zoom + "_01.png"))
            break
        }
        if ((beaconTracking == MODE_TILES_AND_CALLOUT
                    && beacon.pois_idx != null && beacon.pois_idx!!.size != 0
                    && AppContent.instance != null)

        ) {
            // Only the first POI index of the beacon gets a callout, placed at that POI's point on
            // the current tour's map; it is skipped if the POI or point is missing.
            val beaconPOI = AppContent.instance?.getPOI(beacon.pois_idx!![0])
            if (beaconPOI != null && currentTour != null) {
                val point = beaconPOI.mapPoint(currentTour!!.map_idx)
                if (point != null) {
                    val callout = doubleArrayOf(point.map_x, point.map_y)
                    mapView?.showCallout(
                        beaconPOI.idx,
                        activity,
                        callout,
                        beaconPOI.titleCartel,
                        true
                    )
                }
            }

        }
        if (hidePoiNotDetected) {
            // This limits the pins to the beacon's POIs. The showAllPins call in onBeaconDetected
            // or noBeaconDetected undoes it on the next report.
            mapView?.showSomePinsOnly(beacon.pois_idx)
        }
    }

    fun initTile() {
        // The activity's candidate beacon is drawn only when nothing is shown yet and it belongs
        // to the current tour; otherwise existing tiles are just cleared.
        val candidateBeacon = (activity as MainActivity).candidateBeacon
        if (currentBeacon == null) {
            mapView?.removeTilesView()
            if (candidateBeacon != null && currentTour?.idx == candidateBeacon.tour_idx) {
                currentBeacon = candidateBeacon
                setNewTile(candidateBeacon)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Landscape is never kept here. Any switch to landscape sets the activity's orientation
        // back to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    private fun checkPermissionsToStartScan() {
        // The view is null before the layout exists, so the text view and its listener are skipped
        // then, but the scanner can still be started when all checks pass.
        val permTextView = view?.findViewById<TextView>(R.id.permission_textview)
        permTextView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                showPermissionDialog()
            }
        })

        // Scanning needs all four conditions: Bluetooth permission, Bluetooth on, location
        // permission and location on. Any one failing shows the text view instead.
        var permOk = true
        if (!permissionManager.checkBluetoothPermissions()
            || !permissionManager.isBluetoothActivated()
            || !permissionManager.checkLocationPermissions()
            || !permissionManager.isLocationActivated()
        ) {
            permOk = false
        }

        if (permOk){
            if (permTextView?.visibility == View.VISIBLE) permTextView.visibility = View.GONE
            (activity as MainActivity).initBeaconScanner()
        } else {
            permTextView?.visibility = View.VISIBLE
        }
    }

    private fun showPermissionDialog(){

        // Each row of the dialog is made visible only for a requirement that is currently missing.
        // A tap cancels the dialog before sending the matching request, so a fresh dialog is built
        // on the next tap of the text view.
        permissionDialog = SMADialog(activity)
            .cancelableOnTouchOutside(true)
            .setCustomlayout(R.layout.dialog_permissions_selection, object :
                SMADialogListener {
                override fun onCreate(dialog: Dialog) {
                    // The Bluetooth permission row appears only on Android 12 (S) and later, where
                    // Bluetooth scanning needs its own runtime permissions.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S
                        && !permissionManager.checkBluetoothPermissions()
                    ){
                        dialog.findViewById<View>(R.id.dialog_bluetooth_permission).visibility =
                            View.VISIBLE

                        dialog.findViewById<View>(R.id.dialog_bluetooth_permission).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    // The result returns through permFine, which reruns the check
                                    // only on a grant.
                                    permissionManager.requestBluetoothPermissions(::permFine)
                                }
                            })
                    }

                    if (!permissionManager.isBluetoothActivated()){
                        dialog.findViewById<View>(R.id.dialog_bluetooth).visibility = View.VISIBLE

                        dialog.findViewById<View>(R.id.dialog_bluetooth).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    // Turning services on reports no result to permFine; the
                                    // broadcast receiver reruns the check when the Bluetooth state
                                    // or location providers change.
                                    permissionManager.requestBluetoothActivation(206)
                                }
                            })
                    }

                    if (!permissionManager.checkLocationPermissions()){
                        dialog.findViewById<View>(R.id.dialog_location_permission).visibility = View.VISIBLE

                        dialog.findViewById<View>(R.id.dialog_location_permission).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    permissionManager.requestLocationPermissions(::permFine)
                                }
                            })
                    }

                    if (!permissionManager.isLocationActivated()){
                        dialog.findViewById<View>(R.id.dialog_location).visibility = View.VISIBLE

                        dialog.findViewById<View>(R.id.dialog_location).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(view: View?) {
                                    permissionDialog!!.cancel()
                                    permissionManager.requestLocationActivation(205)
                                }
                            })
                    }
                }
            })
            .show()
    }

    /**
     * Returns Void? as the callback type that the permission manager expects. A denial does
     * nothing, so the permission text view stays visible.
     */
    fun permFine(isGranted: Boolean): Void? {
        if (isGranted){
            checkPermissionsToStartScan()
        }
        return null
    }


    //-- Statics -----------------------------------------------------------------------------------

    companion object {
        /**
         * No arguments are set, so initMapMode leaves viewController as it was and beaconTracking
         * keeps its default unless the caller adds arguments.
         */
        fun newInstance(): MapBeaconFragment {
            return MapBeaconFragment()
        }
    }
}
