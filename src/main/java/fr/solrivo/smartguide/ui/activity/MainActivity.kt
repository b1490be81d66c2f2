/*
 * Hosts the guide's screens in one navigation host and, alongside, runs indoor beacon detection
 * and geofencing for the loaded content. onCreate picks a navigation graph and layout from
 * AppStructure's action, then sets up geofences, the toolbar and beacons, and installs a
 * destination listener that keeps the title, action button and home button in step with every
 * screen change. Screens are opened through replaceFragment, which turns a view controller's
 * action into a global navigation action id and passes the controller in the arguments the
 * listener reads back. Beacon scan results pile up per minor in mapBeaconAccuracy, and beaconCycle
 * empties that map every few seconds to report the nearest known beacon. When launched for a local
 * package, isInApp changes the back and home behaviour so that leaving the package's root screen
 * reloads the bundled assets and restarts the activity.
 */
package fr.solrivo.smartguide.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_USER
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavOptions
import androidx.navigation.findNavController

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.beacon.BeaconMapListener
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.base.BaseActivity
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.ui.components.burger.SMABurgerManager
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener
import fr.solrivo.smartguide.utils.ActionFinder
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.billing.BillingManager
import fr.solrivo.smartguide.utils.geofence.GeofenceManager
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation
import fr.solrivo.smartguide.widgetcontroller.text.SwitchTitleView
import fr.solrivo.smartguide.widgetcontroller.text.dataview.DataTitle

import java.util.Date

import kotlin.math.pow

/**
 * Shares the singletons AppStructure, AppDescription and AppContent with the rest of the app;
 * several methods read them with non-null assertions, so they must be loaded before this activity
 * is created.
 */
class MainActivity : BaseActivity() {

    private val TAG: String? = "MainActivity"

    /**
     * Set in onCreate for every layout branch; later navigation calls use safe calls, so they do
     * nothing if no nav host was found.
     */
    private var navController: NavController? = null
    /**
     * Updated by the destination listener and read by onBackPressed to tell a root screen (main
     * list or pager tab) from a deeper one.
     */
    private var currentDestination: NavDestination? = null
    /**
     * The view controller carried in the current destination's arguments, or null when the
     * destination was reached without one, such as a graph's start screen.
     */
    private var viewController: ViewControllerDescription? = null

    /**
     * Bundled asset paths reparsed by onBackPressed to restore the app's own content after leaving
     * a loaded package.
     */
    private val appContentAssetsFileName: String = "assets://app_content.json"
    private val appDescriptionAssetsFileName: String = "assets://app_description.json"
    private val appStructureAssetsFileName: String = "assets://app_structure.json"

    private val permissionManager: PermissionManager = PermissionManager(this)
    private val beaconInterface: MainActivityBeaconInterface = MainActivityBeaconInterface(this)
    var beaconSdk: Int = 1
    var beaconDialog: Dialog? = null
    var validBeacon: Beacon? = null // Beacon valide !
    var candidateBeacon: Beacon? = null // Beacon valide ! mais attention, trop tôt pour être diffusé !
    var beaconMapListenerList: ArrayList<BeaconMapListener> = ArrayList()
    var beaconZoneTimer: Date? = null // Detected beacon timer
    val secondInBeaconZone: Int = 5 // temps d'attente en secondes dans la zone avant la diffusion



    private var geofenceEnabled: Boolean = false
    private var geofenceManager: GeofenceManager? = null
    var billingManager: BillingManager? = null

    private var btnHome: ImageButton? = null
    private var btnAction: ImageButton? = null



    private var doubleBackToExitPressedOnce: Boolean = false

    private var drawerLayout: DrawerLayout? = null


    private var isBurger: Boolean = false
    private var isPagerTab: Boolean = false
    private var isInBurgerFragment: Boolean = false
    private var isInApp: Boolean = false


    private var toolbar: LinearLayout? = null
    private var switchTitleView: SwitchTitleView? = null


    private val bluetoothAdapter: android.bluetooth.BluetoothAdapter by lazy {
        val bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as android.bluetooth.BluetoothManager
        bluetoothManager.adapter
    }
    private val bleScanner: android.bluetooth.le.BluetoothLeScanner by lazy {
        bluetoothAdapter.bluetoothLeScanner
    }


    private var iBeaconReference: String = "0215" // Header : 4C000215
    private var isScanning: Boolean = false
    private var oldSdkBeaconScanStarted: Boolean = false
    /**
     * Delay in milliseconds between two beacon cycles; a scan result only counts toward the cycle
     * in which it arrives.
     */
    private var beaconTimeCycle: Long = 3000
    // Runs the beacon cycle, so that onDestroy can stop it
    private val beaconCycleHandler = Handler(Looper.getMainLooper())
    /**
     * Maps a beacon minor to the accuracy estimates gathered for it during the current cycle;
     * filled by scanCallback and replaced with an empty map by beaconCycle.
     */
    private var mapBeaconAccuracy: MutableMap<Int, MutableList<Double>> = mutableMapOf()
    /**
     * Hex UUID with dashes removed, and the major, that a scan result must carry to be kept; both
     * are taken from the first content beacon when the scan starts.
     */
    private var referenceUUID: String? = null
    private var referenceMajor: Int? = null

    // Scan BLE callback
    private val scanResults: MutableList<android.bluetooth.le.ScanResult> = mutableListOf()
    /**
     * Keeps only results whose manufacturer data for company id 0x004C passes the checks below,
     * converts each to an accuracy estimate and files it under the beacon's minor.
     */
    private val scanCallback = object : android.bluetooth.le.ScanCallback() {
        override fun onScanResult(callbackType: Int, result: android.bluetooth.le.ScanResult) {
            result.scanRecord?.getManufacturerSpecificData(0x004C)?.let { manufacturerData ->

                // Vérification de la taille des données (23 octets attendus)
                if (manufacturerData.size < 23) {
                    // The reads below go up to offset 22, so anything shorter than 23 bytes cannot
                    // be parsed.
                    return
                }

                // Vérification du iBeaconReference (2 octets)
                val actualIBeaconReference: String? = Utils.toHexString(manufacturerData.copyOfRange(0, 2))
                // The first two bytes must match iBeaconReference exactly, as a hex string.
                if (actualIBeaconReference != iBeaconReference) {
                    return
                }

                // Vérification du UUID (16 octets)
                val actualUUID: String? = Utils.toHexString(manufacturerData.copyOfRange(2, 18))
                // When referenceUUID is null its toString is the text "null", which no hex string
                // matches, so every result is dropped until startBleScan has set a UUID.
                if (actualUUID != referenceUUID.toString()) {
                    return
                }

                // Vérification du Major (2 octets)
                val actualMajor: Int? = Utils.toHexString(manufacturerData.copyOfRange(18, 20)).toInt(16) // 2 octets (4 caractères hexadécimaux)
                if (referenceMajor == null || actualMajor != referenceMajor) {
                    return
                }

                // Récupération du calcul de la distance
                val rssi: Int = result.rssi
                // Kotlin bytes are signed, so a byte such as 0xC5 reads as -59; both rssi and
                // txPower are then negative and the ratio below is positive.
                val txPower: Int = manufacturerData.copyOfRange(22, 23).first().toInt() // Power à 1 mètre exprimée en décibels milliwatts (dBm)
                // A ratio, not a distance in metres: rssi -70 with txPower -59 gives about 1.19,
                // while a stronger rssi of -50 gives about 0.85.
                val distance: Double = rssi * 1.0 / txPower

                // Estimation de la précision à partir du rapport RSSI / power
                val accuracy: Double = if (distance < 1.0) {
                    distance.pow(10.0)
                } else {
                    0.111 + distance.pow(7.7095) * 0.89976
                }
                val actualMinor: Int = Utils.toHexString(manufacturerData.copyOfRange(20, 22)).toInt(16) // 2 octets

                // Rangement du résultat dans la map en fonction du Minor
                val select = mapBeaconAccuracy.get(actualMinor)
                // Si des résultats sont déjà présents pour ce minor, on ajoute la mesure.
                if (select == null || select.isEmpty()) {
                    // A missing or empty list is replaced by a new one holding this first
                    // measurement; the return skips the add below so it is not counted twice.
                    mapBeaconAccuracy.put(actualMinor, mutableListOf(accuracy))
                    return
                }
                select.add(accuracy)
            }
        }
    }

    /**
     * Runs only while registered, which onResume does in situ; the battery-changed action is
     * sticky, so the current battery state arrives as soon as the receiver is registered.
     */
    private val powerConnectionBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (isCharging(intent)) {
                // Falls back to "en" when no locale list exists; the lock task is stopped before
                // the battery screen starts, so that screen is not held inside the pinned task.
                this@MainActivity.updateLanguage(AppDescription.instance?.locales?.get(0) ?: "en")
                this@MainActivity.stopLockTask()
                val bundle:Bundle = Bundle()
                startActivitySmartGuide(BatteryActivity::class.java.simpleName, bundle, 0, true)
            }
        }
    }

    /**
     * The when below chooses both the layout and the navigation graph; only the burger branch uses
     * the layout that contains the drawer, so openBurgerMenu has an effect only there.
     */
    protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        /**
         * Initiate the main view and the display action.
         */
        when (AppStructure.instance?.action) {

            // Case of liste
            "ListActivity" -> {
                // Set the view
                setContentView(R.layout.activity_main)

                // Set the navigation
                navController = findNavController(R.id.nav_host_fragment)
                // The billing manager exists only for list layouts whose structure enables in-app
                // loading; in every other branch billingManager stays null.
                navController?.setGraph(R.navigation.nav_graph_list)

                // Set the billingManager
                if (AppStructure.instance?.isLoadInApp!!) {
                    billingManager = BillingManager(this)
                }
            }

            // Case of tablayout
            "PagerTabActivity" -> {
                // Set the view
                setContentView(R.layout.activity_main)

                // Set the navigation
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }

            // Case of Burger menu
            "BurgerActivity" -> {
                // Set the view
                setContentView(R.layout.activity_main_burger)
                // isInBurgerFragment starts true so that the first screen shows the burger icon
                // before the destination listener runs.
                isBurger = true; isInBurgerFragment = true

                // Set the navigation
                navController = findNavController(R.id.nav_host_fragment)
                navController?.setGraph(R.navigation.nav_graph_burger)
                // addToHistory false pops the graph's start entry first, so the first ordered view
                // controller replaces it instead of stacking on top of it.
                replaceFragment(
                    StructureManager.getViewControllerByPosition(0),
                    null,
                    FragmentAnimation.NULL,
                    false
                )

                // Set the burger menu
                val smaBurgerManager : SMABurgerManager = SMABurgerManager()
                smaBurgerManager.init(
                    this,
                    appSessionIdx,
                    assetManager
                )
                // Read only by openBurgerMenu.
                drawerLayout = findViewById(R.id.burger_drawer)
            }

            // Case of default tabLayout
            else -> {
                // Set the view
                setContentView(R.layout.activity_main)

                // Set the navigation
                navController = findNavController(R.id.nav_host_fragment)
                // Any unknown or missing action falls back to the pager-tab graph, like
                // "PagerTabActivity".
                navController?.setGraph(R.navigation.nav_graph_pager_tab)
                isPagerTab = true
            }
        }


        intent.extras?.let {
            // Set true by startNewApp when it relaunches this activity for a local package; a
            // missing extra reads as false.
            isInApp = it.getBoolean("inAppIdentifier")
        }


        // Launch all the other initialiser
        initGeofence()
        // initToolbar must run before the listener below fires, because setToolbarTitle and
        // setHomeButton use the views it looks up.
        initToolbar()
        initBeacon()


        // Set the actions and destinations:
        navController?.addOnDestinationChangedListener { controller: NavController, destination: NavDestination, arguments: Bundle? ->

            // Set the destination
            this.currentDestination = destination

            // Set the viewController
            viewController = if (arguments?.getSerializable("extra_view_controller") != null) {
                // The key matches the one replaceFragment writes, so any screen opened through
                // replaceFragment brings back its view controller here.
                arguments.getSerializable("extra_view_controller") as ViewControllerDescription
            } else {
                null
            }

            // Set the title of toolbar
            if (destination.id != R.id.PagerTabFragment) {
                // The pager-tab destination is skipped here and keeps whatever title was set
                // before.
                setToolbarTitle(viewController, null)
            }

            // Set the action button
            if (viewController?.action != "FlipFragment" && destination.id != R.id.PagerTabFragment) {
                // FlipFragment screens and the pager tab keep the action button as it was; every
                // other destination gets the button of its controller's right action, or a hidden
                // button when there is none.
                initActionButton(viewController?.getRightActionViewController(applicationContext))
            }

            // Check if we are in burger menu fragment
            if (isBurger) {
                // The burger icon replaces the back icon only on screens whose controller is one
                // of the ordered top-level view controllers.
                isInBurgerFragment = StructureManager.getOrderedViewControllers(
                    this, false
                ).contains(viewController)
            }

            // Set the home button
            setHomeButton(destination)
        }


    }


    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only in situ, and only when the window gains focus, since focus changes can bring the
        // system bars back; the sticky immersive flags hide status and navigation bars again.
        if (AppDescription.instance?.isInSitu!! && hasFocus) {
            window.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }


    protected override fun onResume() {
        super.onResume()
        // In situ the screen stays on, the task is pinned and the battery receiver is registered;
        // onPause unregisters it under the same condition, so each registration is paired with one
        // removal.
        if (AppDescription.instance?.isInSitu!!) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            startLockTask()
            val batteryFilter: IntentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            registerReceiver(powerConnectionBroadcastReceiver, batteryFilter)
        }
    }

    protected override fun onPause() {
        super.onPause()
        // Resets a flag that no shown path sets back to true.
        oldSdkBeaconScanStarted = false
        if (AppDescription.instance?.isInSitu!!) {
            unregisterReceiver(powerConnectionBroadcastReceiver)
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        return findNavController(R.id.nav_host_fragment).navigateUp()
    }

    /**
     * Three outcomes: leaving a loaded package from its root screen, ordinary back navigation, or
     * the double-press exit on a root screen or top-level burger screen.
     */
    override fun onBackPressed() {
        if (isInApp) {
            if (
                currentDestination != null &&
                (currentDestination!!.id == R.id.MainListFragment || currentDestination!!.id == R.id.PagerTabFragment)
            ) {
                // Reset AppDescription, AppStructure, AppContent and the current package
                MainApp.getInstance().currentPackageHash = null
                // Replaces the package's content with the bundled assets and recomputes the active
                // tags before restarting, so the new activity starts on the app's own content.
                AppContent.instance = Utils.parseJson(appContentAssetsFileName, AppContent::class.java, assetManager) as AppContent
                AppDescription.instance = Utils.parseJson(appDescriptionAssetsFileName, AppDescription::class.java, assetManager) as AppDescription
                AppStructure.instance = Utils.parseJson(appStructureAssetsFileName, AppStructure::class.java, assetManager) as AppStructure
                AppStructure.instance?.initActiveTags()
                // The restarted activity gets an empty bundle, so isInApp is false there.
                startActivitySmartGuide(MainActivity::class.java.name, Bundle(), 0, true)
                return
            }
        }

        // Ordinary back navigation needs a screen outside the burger's top level that was opened
        // with a view controller, or a loaded package.
        if (!isInBurgerFragment && (viewController != null || isInApp)) {
            if (currentDestination != null) {
                if (
                    currentDestination!!.id == R.id.MainListFragment ||
                    currentDestination!!.id == R.id.PagerTabFragment
                ) {
                    if (isInApp) {
                        super.onBackPressed()
                        return
                    }
                } else {
                    super.onBackPressed()
                    return
                }
            } else {
                // With no destination recorded yet, back is handed to the system at once.
                super.onBackPressed()
                return
            }
        }

        // A second press within the 2000 ms window below leaves; the first only shows the toast
        // and arms the flag.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), Toast.LENGTH_SHORT).show()
        // Clears the flag after two seconds, so two presses further apart each show the toast
        // again.
        Handler(Looper.getMainLooper()).postDelayed({
           doubleBackToExitPressedOnce = false
        }, 2000)
    }

    /**
     * drawerLayout is set only in the burger branch of onCreate; elsewhere this opens nothing.
     */
    override fun openBurgerMenu() {
        super.openBurgerMenu()
        drawerLayout?.openDrawer(Gravity.START)
    }


    override fun onDestroy() {
        super.onDestroy()
        // The scan and its cycle are stopped only if they were started. The lazy scanner is not
        // created just to stop it.
        if (isScanning) {
            bleScanner.stopScan(scanCallback)
            beaconCycleHandler.removeCallbacksAndMessages(null)
            isScanning = false
        }
    }



    /**
     * Opens the screen for a view controller through a global action named after its action, or
     * shows a dialog naming the action when no such action exists in the resources.
     */
    fun replaceFragment(
        viewController: ViewControllerDescription,
        restrictedTourPOI: RestrictedTourPOI?,
        animation: FragmentAnimation?,
        addToHistory: Boolean
    ) {
        // Get the view class name
        val extraBundle: Bundle = Bundle()

        // Transform action type to class
        val viewName: String = viewController.action.split(".").last()
        // ActionFinder may map the short name to another class name, again shortened after its
        // last dot; with no finder or no mapping the short name is used as it is.
        val action: String = ActionFinder.instance?.getAction(viewName)?.split(".")?.last() ?: viewName

        // getIdentifier returns 0 when no id "action_global_<action>" exists, which sends control
        // to the dialog branch.
        val fragmentId: Int = this.resources.getIdentifier(
            "action_global_".plus(action),
            "id", this.packageName
        )
        if (fragmentId != 0) {

            // Correct the device orientation
            initOrientation(action)

            // Add the ViewController
            extraBundle.putSerializable("extra_view_controller", viewController)

            // Add the AppSession id
            extraBundle.putInt("extra_app_session_idx", appSessionIdx)

            // Add the restricted tour POI
            if (restrictedTourPOI != null) {
                extraBundle.putSerializable("extra_restricted_tour_poi", restrictedTourPOI)
            }

            // Initialise navOptions
            val navOptionsBuilder: NavOptions.Builder = NavOptions.Builder()

            // A null animation, as the shorter overloads pass, lands in the else branch and gets
            // the same slide as SLIDE_RIGHT; only NULL leaves the transition unanimated.
            when (animation) {
                FragmentAnimation.NULL -> {
                    // no animation
                }
                FragmentAnimation.SLIDE_RIGHT -> {
                    navOptionsBuilder.setEnterAnim(R.anim.enter_fragment)
                    navOptionsBuilder.setExitAnim(R.anim.exit_fragment)
                    navOptionsBuilder.setPopEnterAnim(R.anim.pop_enter)
                    navOptionsBuilder.setPopExitAnim(R.anim.pop_exit)
                }
                FragmentAnimation.FADE -> {
                    navOptionsBuilder.setEnterAnim(R.animator.enter_fade_in)
                    navOptionsBuilder.setExitAnim(R.animator.exit_fade_out)
                    navOptionsBuilder.setPopEnterAnim(R.animator.enter_fade_in)
                    navOptionsBuilder.setPopExitAnim(R.animator.exit_fade_out)
                }
                FragmentAnimation.FLIP -> {
                    navOptionsBuilder.setEnterAnim(R.animator.card_flip_right_in)
                    navOptionsBuilder.setExitAnim(R.animator.card_flip_right_out)
                    navOptionsBuilder.setPopEnterAnim(R.animator.card_flip_right_in)
                    navOptionsBuilder.setPopExitAnim(R.animator.card_flip_right_out)
                }
                else -> {
                    navOptionsBuilder.setEnterAnim(R.anim.enter_fragment)
                    navOptionsBuilder.setExitAnim(R.anim.exit_fragment)
                    navOptionsBuilder.setPopEnterAnim(R.anim.pop_enter)
                    navOptionsBuilder.setPopExitAnim(R.anim.pop_exit)
                }
            }



            // Popping first makes the new screen take the current one's place, so back will not
            // return to it.
            if (!addToHistory) {
                navController?.popBackStack()
            }
            navController?.navigate(fragmentId, extraBundle, navOptionsBuilder.build())
        } else {
            val dialog: SMADialog = SMADialog(this)
            // The custom layout must contain dialog_message and dialog_button, which are looked up
            // by id when the dialog is created.
            dialog.setCustomlayout(R.layout.dialog_1_button, object : SMADialogListener {
                override fun onCreate(currentDialog: Dialog) {

                    // Set the message
                    val mDialogMessage: TextView = currentDialog.findViewById(R.id.dialog_message)
                    mDialogMessage.text = this@MainActivity.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, action)

                    // Set the button
                    val mDialogButton: Button = currentDialog.findViewById(R.id.dialog_button)
                    mDialogButton.setText(R.string.WORDING_OK)
                    mDialogButton.setOnClickListener(View.OnClickListener { currentDialog.dismiss() })
                }
            }).show()
        }
    }


    fun replaceFragment(
        viewController: ViewControllerDescription,
        restrictedTourPOI: RestrictedTourPOI?,
        animation: FragmentAnimation
    ) {
        // Same as the full version, always adding the new screen to the back stack.
        this.replaceFragment(viewController, restrictedTourPOI, animation, true)
    }


    fun replaceFragment(viewController: ViewControllerDescription, restrictedTourPOI: RestrictedTourPOI) {
        // Passes no animation, so the slide transition is used, and always adds to the back stack.
        this.replaceFragment(viewController, restrictedTourPOI, null, true)
    }


    /**
     * Opens a screen with no POI, the default slide and a back-stack entry.
     */
    fun replaceFragment(viewController: ViewControllerDescription) {
        this.replaceFragment(viewController, null, null, true)
    }


    /**
     * Only the listed full-screen kinds follow AppStructure.orientation: 0 gives the user's
     * orientation, 1 portrait, and any other value, or no structure, landscape; every other action
     * is forced to portrait.
     */
    private fun initOrientation(action: String) {
        val actionsToRemoveScreenOrientation = listOf(
            "WebViewFragment", "VideoFragment",
            "MapboxFragment", "MapFragment", "MapGPSFragment", "MapBeaconFragment",
            "POIFullScreenFragment", "POIWebViewFragment", "POIVideoFragment"
        )
        if (action in actionsToRemoveScreenOrientation) {
            if (AppStructure.instance != null && AppStructure.instance?.orientation == 0) {
                requestedOrientation = SCREEN_ORIENTATION_USER
            } else if (AppStructure.instance != null && AppStructure.instance?.orientation == 1) {
                requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
            } else {
                requestedOrientation = SCREEN_ORIENTATION_LANDSCAPE
            }
        } else { // portrait
            requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
        }
    }




    /**
     * An explicit title wins over the view controller's title, which wins over the app title; a
     * FlipFragment controller with no explicit title leaves the current title unchanged.
     */
    fun setToolbarTitle(viewController: ViewControllerDescription?, title: String?) {
        if (title != null) {
            this.switchTitleView?.setTitle(DataTitle(title, 0, 0))
        } else if (viewController != null) {
            if (viewController.action != "FlipFragment") {
                switchTitleView?.setTitle(DataTitle(viewController.getTitle(applicationContext), 0, 0))
            }
        } else {
            switchTitleView?.setTitle(DataTitle(AppStructure.instance?.title, 0, 0))
        }
    }



    /**
     * Set the home button view and listener policy.
     */
    private fun setHomeButton(destination: NavDestination) {
        // On a root screen the home button appears only for a loaded package with a home icon; its
        // click runs onBackPressed, whose isInApp branch reloads the bundled content.
        if (destination.id == R.id.MainListFragment || (destination.id == R.id.PagerTabFragment)) {
            if (isInApp && this.assetManager.getDrawable("ic_home.png") != null) {
                btnHome?.setImageDrawable(
                    this.assetManager.getDrawable("ic_home.png")
                        ?.density(5)
                )
                btnHome?.setOnClickListener(View.OnClickListener { onBackPressed() } )
                btnHome?.setVisibility(View.VISIBLE)
            } else {
                btnHome?.setVisibility(View.INVISIBLE)
            }
        } else {
            // On top-level burger screens the button opens the drawer; the icon is tinted with
            // COLOR_TINT_ICON, and if the asset is missing the previous icon stays.
            if (isInBurgerFragment) {
                if (this.assetManager.getDrawable("ic_burger.png") != null) {
                    btnHome?.setImageDrawable(
                        this.assetManager.getDrawable("ic_burger.png")
                            ?.filter(appSession.COLOR_TINT_ICON)
                            ?.density(5)
                    )
                }
                btnHome?.setOnClickListener(View.OnClickListener {
                    openBurgerMenu()
                } )
                btnHome?.setVisibility(View.VISIBLE)
            } else {
                // Elsewhere the button is a back button; the listener is set again because the
                // root-screen branch may have left a different one.
                if (this.assetManager.getDrawable("ic_back.png") != null) {
                    btnHome?.setImageDrawable(
                        this.assetManager.getDrawable("ic_back.png")
                            ?.density(5)
                    )
                }
                btnHome?.setOnClickListener(View.OnClickListener { onBackPressed() } )
                btnHome?.setVisibility(View.VISIBLE)
            }
        }
    }





    /**
     * Set the top right action button view and listener policy.
     */
    private fun initActionButton(iconFilename: String?, onActionClickListener: View.OnClickListener?) {
        // The view is looked up on every call, so the field reflects the current layout; a layout
        // without btn_action leaves the call with no effect.
        this.btnAction = findViewById(R.id.btn_action)
        if (this.btnAction != null) {
            // Both an icon name and a listener are needed to show the button; otherwise it is
            // hidden, unclickable and cleared.
            if (iconFilename != null && onActionClickListener != null) {
                this.btnAction?.setClickable(true)
                this.btnAction?.setVisibility(View.VISIBLE)
                // Pressed, focused and selected states share the selected tint, while the normal
                // state uses the navbar background.
                this.btnAction?.setBackground(this.assetManager.getStateListDrawable()
                    .pressed(this.appSession.COLOR_TINT_SELECTED)
                    .focused(this.appSession.COLOR_TINT_SELECTED)
                    .selected(this.appSession.COLOR_TINT_SELECTED)
                    .inverse(this.appSession.BACKGROUND_NAVBAR))
                this.btnAction?.setImageDrawable(this.assetManager.getDrawable(iconFilename))
                this.btnAction?.setScaleType(ImageView.ScaleType.FIT_CENTER)
                this.btnAction?.setOnClickListener(onActionClickListener)
            } else {
                this.btnAction?.setVisibility(View.INVISIBLE)
                this.btnAction?.setClickable(false)
                this.btnAction?.setImageDrawable(null)
            }
        }
    }

    fun initActionButton(rightActionViewController: ViewControllerDescription?) {
        this.btnAction = findViewById(R.id.btn_action)
        if (this.btnAction != null && rightActionViewController != null) {
            // Clicking the button opens the right-action view controller with the default slide
            // and a back-stack entry; if getIconFile returns null the overload above hides the
            // button.
            initActionButton(rightActionViewController.getIconFile(this), View.OnClickListener { this.replaceFragment(rightActionViewController) })
        } else {
            // Also reached when btn_action is missing, where every safe call does nothing.
            this.btnAction?.setVisibility(View.INVISIBLE)
            this.btnAction?.setClickable(false)
            this.btnAction?.setImageDrawable(null)
        }
    }








    /**
     * Set the toolbar view and listener policy.
     */
    private fun initToolbar() {
        // Looks up the toolbar views the other methods rely on, styles them from appSession, and
        // gives the home button a default back icon and back action.
        this.toolbar = findViewById(R.id.toolbar)
        this.switchTitleView = toolbar?.findViewById(R.id.title)

        this.btnHome = findViewById(R.id.btn_home)
        if (this.btnHome != null) {
            this.btnHome?.setBackground(this.assetManager.getStateListDrawable()
                .pressed(this.appSession.COLOR_TINT_SELECTED)
                .focused(this.appSession.COLOR_TINT_SELECTED)
                .selected(this.appSession.COLOR_TINT_SELECTED)
                .inverse(this.appSession.BACKGROUND_NAVBAR))
            if (this.assetManager.getDrawable("ic_back.png") != null) {
                this.btnHome?.setImageDrawable(
                    this.assetManager.getDrawable("ic_back.png")
                        ?.density(5)
                )
            }
            this.btnHome?.setScaleType(ImageView.ScaleType.FIT_CENTER)
            this.btnHome?.setOnClickListener(View.OnClickListener { onBackPressed() })
        }

        // A value starting with "#" is read as a colour; anything else is a file name whose text
        // before the first dot gets an orientation suffix.
        if (this.appSession.BACKGROUND_NAVBAR.startsWith("#")) {
            this.toolbar?.setBackground(assetManager.getColorDrawable(this.appSession.BACKGROUND_NAVBAR))
        } else {
            // For example "navbar.png" gives "navbar", which becomes "navbar_portrait.png" in
            // portrait; "bg.nav.png" also keeps only "bg".
            var filename: String = appSession.BACKGROUND_NAVBAR.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            filename = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                "${filename}_landscape.png"
            } else {
                "${filename}_portrait.png"
            }
            this.toolbar?.setBackground(assetManager.getDrawable(filename))
        }

        this.switchTitleView?.initData(assetManager)
        this.switchTitleView?.setTITLE_SWITCH_TEXT_COLOR(this.appSession.COLOR_TITLE)
        this.switchTitleView?.setTITLE_SWITCH_TEXT_FONT(this.appSession.FONT_TITLE)
        this.switchTitleView?.setDROP_DOWN_TITLE_COLOR(this.appSession.COLOR_DROP_DOWN_TITLE)
        this.switchTitleView?.setBACKGROUND_DROPDOWN_COLOR(this.appSession.COLOR_BACKGROUND_DROP_DOWN_TITLE)
        this.switchTitleView?.setDROP_DOWN_COLOR_DIVIDER(this.appSession.COLOR_DIVIDER_DROP_DOWN)
        this.switchTitleView?.setDROP_DOWN_COLOR_VALIDATE(this.appSession.COLOR_DROP_DOWN_VALIDATE)
        this.switchTitleView?.setCOLOR_SPINNER_ON_OFF(this.appSession.COLOR_SPINNER_ON_OFF)
        this.switchTitleView?.setTITLE_FONT_SIZE(Utils.getCorrectedTitleFontSize(16))
        // Not done for the pager-tab layout, matching the destination listener, which also leaves
        // the pager-tab title alone.
        if (!isPagerTab) {
            this.switchTitleView?.setTitle(DataTitle(AppStructure.instance?.title, 0, 0))
        }
    }



    protected fun initDesign() {
    }

    /**
     * Gives outside callers read access to this activity's session index.
     */
    fun getSessionIdx() : Int {
        return appSessionIdx
    }


    /**
     * Geofence.
     */
    private fun initGeofence() {

        // Check if we need to activate the geofence
        for (poi in AppContent.instance?.pois!!) {
            for (mapPoint in poi.map_points) {
                if (mapPoint.geofencing_radius > 0) {
                    geofenceEnabled = true
                    break
                }
            }
            if (geofenceEnabled) {
                break
            }
        }

        // Check permissions && init geofence
        if (geofenceEnabled) {

            // Check location permissions
            if (!permissionManager.checkLocationPermissions()) {
                // Requests are made one at a time; onRequestPermissionsResult calls initGeofence
                // again on 101 or 102 when granted, so the chain moves on to the next check.
                permissionManager.requestLocationPermissions(101)
            }

            // Check the background permissions
            else if (!permissionManager.checkBackgroundLocationPermissions()) {
                permissionManager.requestBackgroundLocationPermissions(102)
            }

            // Init geofence
            else {
                // Reached only with both permissions; the shared static listener list is cleared
                // first so listeners from an earlier activity do not keep receiving events.
                geofenceManager = GeofenceManager(this)
                GeofenceManager.geofenceListenerList.clear()

                // Enter zone
                for (poi in AppContent.instance?.pois!!) {
                    for (mapPoint in poi.map_points) {
                        if (mapPoint.geofencing_radius > 0) {
                            // Each qualifying map point gets an enter geofence with id
                            // "poi:<idx>", so a POI with several qualifying points registers
                            // several geofences under the same id.
                            geofenceManager?.addGeofenceEnter(
                                "poi:${poi.idx}", mapPoint.map_lat, mapPoint.map_lng, mapPoint.geofencing_radius
                            )
                            geofenceEnabled = true
                        }
                    }
                }

                // The listener is added before init, so it is in place when the manager starts.
                geofenceManager?.addGeofenceListener(MainActivityGeofenceListener(this))
                geofenceManager?.init()
            }
        }
    }




    /**
     * Only the first entry of grantResults is checked, so a request for several permissions counts
     * as granted when its first permission is; empty results, as after a cancelled request, count
     * as refused.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            201,
            202 -> {
                // 201 and 202 come from beaconPermissionsCycle, which is re-entered to move to its
                // next check.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    beaconPermissionsCycle()
                }
            }
            101,
            102 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initGeofence()
                }
            }
            301 -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
            else -> {
                //  We have been asked for a permission we do not implement !
            }
        }
    }
    @Deprecated("Deprecated in Java")
    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            203 -> {
                if (resultCode == RESULT_OK) {
                    beaconPermissionsCycle()
                }
            }
            204 -> {
                if (resultCode == RESULT_CANCELED) {
                    beaconPermissionsCycle()
                }
            }
            else -> {
            }
        }
    }




    /**
     * Beacons from the content are used when present; otherwise the session's beacon region, if it
     * has beacons, becomes the content's beacon list; with neither, nothing is started.
     */
    private fun initBeacon() {
        if (AppDescription.instance != null && AppContent.instance != null && AppContent.instance!!.beacons.isNotEmpty()) {
            initBeaconPermissions()
        } else if (AppContent.instance != null && appSession.beaconRegion != null && appSession.beaconRegion!!.beacons.isNotEmpty()) {
            AppContent.instance!!.beacons = appSession.beaconRegion!!.beacons
            // Copy the region UUID and major to the first beacon
            if (appSession.beaconRegion!!.proximity_uuid != null) {
                // startBleScan reads its reference UUID and major from the first beacon, so the
                // region's values are put there.
                AppContent.instance!!.beacons[0].proximity_uuid = appSession.beaconRegion!!.proximity_uuid
            }
            if (appSession.beaconRegion!!.major != null) {
                AppContent.instance!!.beacons[0].major = appSession.beaconRegion!!.major
            }
            // Clearing the region means this copy is made only once for the session.
            appSession.beaconRegion = null
            initBeaconPermissions()
        }
    }



    /**
     * beaconSdk becomes 1 when the structure asks for it, else 2 when both MainApp values are set;
     * otherwise it keeps its current value, which starts at 1.
     */
    private fun initBeaconPermissions() {
        if (AppStructure.instance != null && AppStructure.instance?.beaconSdk == 1) {
            beaconSdk = 1
        } else if (
            MainApp.estimoteAppToken != null &&
            MainApp.estimoteAppId != null
        ) {
            beaconSdk = 2
        }
        beaconPermissionsCycle()
    }


    /**
     * Checks one condition per call in a fixed order, location permission, Bluetooth permission,
     * location on, Bluetooth on, and asks for the first missing one; the result callbacks call
     * back here until every check passes and scanning starts.
     */
    private fun beaconPermissionsCycle() {
        if (!permissionManager.checkLocationPermissions()) {
            permissionManager.requestLocationPermissions(201)
        }
        else if (!permissionManager.checkBluetoothPermissions()) {
            permissionManager.requestBluetoothPermissions(202)
        }
        else if (!permissionManager.isLocationActivated()) {
            permissionManager.requestLocationActivation()
        }
        else if (!permissionManager.isBluetoothActivated()) {
            permissionManager.requestBluetoothActivation()
        }
        else {
            initBeaconScanner()
        }
    }

    /**
     * The isScanning guard stops a second start while a scan runs; the scan is started on a new
     * thread, and its cycle is posted to the main looper.
     */
    fun initBeaconScanner() {
        if (!isScanning) {
            scanResults.clear()
            Thread {
                startBleScan()
            }.start()
        }
    }



    private fun startBleScan() {
        // Dashes are removed so the UUID can be compared with the hex string of the raw bytes in
        // scanCallback; with no beacons both references stay null and every result is dropped.
        referenceUUID = AppContent.instance?.beacons?.get(0)?.proximity_uuid?.replace("-","")
        referenceMajor = AppContent.instance?.beacons?.get(0)?.major
        bleScanner.startScan(scanCallback)
        isScanning = true

        // The first cycle runs one beaconTimeCycle after the scan starts, giving results time to
        // accumulate.
        beaconCycleHandler.postDelayed({
            beaconCycle()
        }, beaconTimeCycle)
    }

    /**
     * Picks the minor whose Utils.med value is lowest, reports the matching content beacon, or
     * that none is detected, to beaconInterface, then clears the map and schedules itself again.
     */
    fun beaconCycle() {
        // Calcul de la médiane pour définir le minor à valider (validBeacon)
        var minorWinner: Int? = null
        // This local hides the field of the same name, so the field is not changed by this method.
        var validBeacon: Beacon? = null
        var distanceCloser: Double = 100.0
        for (beaconResult in mapBeaconAccuracy) {
            // The first minor seen is taken as a start, then replaced by any minor whose value is
            // below the current best, which starts at 100.0; so with one minor it wins even with a
            // value of 100 or more.
            if (minorWinner == null) {
                minorWinner = beaconResult.key
            }
            // For example, if Utils.med gives 3.0 for minor 3 and 1.5 for minor 5, minor 3 first
            // lowers the best to 3.0, then minor 5 lowers it to 1.5 and wins.
            if (distanceCloser.compareTo(Utils.med(beaconResult.value)) > 0) {
                distanceCloser = Utils.med(beaconResult.value)
                minorWinner = beaconResult.key
            }
        }

        // Swapping in a new map means results arriving from now on count toward the next cycle.
        mapBeaconAccuracy = mutableMapOf()

        // Trouver le meilleur beacon !
        if (minorWinner != null) {
            // On cherche parmi la liste enregistrée le beacon qui a ce minor.
            for (beacon in AppContent.instance?.beacons ?: emptyList()) {
                // If several content beacons share the winning minor, the last one in the list is
                // kept.
                if (beacon.minor == minorWinner) {
                    validBeacon = beacon
                }
            }
            if (validBeacon != null) {
                beaconInterface.onBeaconDetected(validBeacon)
            } else {
                // A winning minor with no matching content beacon is reported like no detection at
                // all.
                beaconInterface.onBeaconNoLongerDetected(null)
            }
        } else { // No minor winner
            beaconInterface.onBeaconNoLongerDetected(null)
        }

        // Purge de la map
        mapBeaconAccuracy = mutableMapOf()

        // Relance du cycle
        beaconCycleHandler.postDelayed({
            beaconCycle()
        }, beaconTimeCycle)
    }



    /**
     * A listener already in the list is not added again, so each one is held at most once.
     */
    fun addBeaconMapListener(beaconMapListener: BeaconMapListener) {
        if (!beaconMapListenerList.contains(beaconMapListener)) {
            beaconMapListenerList.add(beaconMapListener)
        }
    }

    fun removeBeaconMapListener(beaconMapListener: BeaconMapListener) {
        if (beaconMapListenerList.contains(beaconMapListener)) {
            beaconMapListenerList.remove(beaconMapListener)
        }
    }



    /**
     * Nothing happens when the guid is null, no local list exists or no package has that guid.
     */
    fun startLocalApp(currentPackageGuid: String?) {
        if (currentPackageGuid != null) {
            val smaPackageManager: SMAPackageManager = SMAPackageManager.getInstance(this)
            val simpleLocalPackageDescriptionList: List<PackageDescription>? = smaPackageManager.simpleLocalPackageDescriptionList
            if (simpleLocalPackageDescriptionList != null) {
                val simplePackageDescription: PackageDescription = simpleLocalPackageDescriptionList.firstOrNull{ it.guid == currentPackageGuid } ?: return

                // Start app session !
                startNewApp(1, simplePackageDescription.package_unique_id!!)
            }
        }
    }

    /**
     * Any session already at this index is removed before the new one is added, so each index has
     * at most one session.
     */
    private fun startNewApp(appSessionIdx: Int, packageName: String) {
        // Here to delete session
        if (MainApp.getSession(appSessionIdx) != null) {
            MainApp.appSessionList.remove(MainApp.getSession(appSessionIdx))
        }
        val smaPackageManager: SMAPackageManager = SMAPackageManager.getInstance(this)
        // The session's path is the package folder's name and the package name joined by "/"; if
        // packageFolder is null the string "null" is used as the folder part.
        MainApp.appSessionList.add(
            MainApp.getNewSession(
                appSessionIdx,
                smaPackageManager.packageFolder?.name + "/" + packageName,
                3,
                this.getApplication()
            )
        )

        val bundle = Bundle()
        // The new activity reads this flag in onCreate as isInApp, which enables the home button
        // and the reload on back from its root screen.
        bundle.putBoolean("inAppIdentifier", true)
        startActivitySmartGuide(MainActivity::class.java.name, bundle, appSessionIdx)
    }



}
