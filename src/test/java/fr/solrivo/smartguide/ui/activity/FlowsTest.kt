/*
 * Runs whole flows of the app as Robolectric builds it from the manifest: beacon detection on the
 * map, entering a geofence, push notifications, the in-situ battery screen and a local package.
 * Each test sets system state through shadows before it builds the activity. It then moves the
 * main looper on with idle or idleFor and reads the results from dialogs, view trees and the
 * intents an activity started. Robolectric only records the activities the app starts, so the
 * tests build them from those intents.
 */
package fr.solrivo.smartguide.ui.activity

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.RemoteMessage
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.activity.minor.BatteryActivity
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment
import fr.solrivo.smartguide.utils.notifications.CustomFirebaseMessagingService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FlowsTest {
    // Play services' part: keeps the geofence requests the app makes
    @Implements(LocationServices::class)
    class PlayServices {
        companion object {
            /**
             * Each addGeofences call stores its request with the PendingIntent the app passed, so
             * a test can read what was registered and fire that intent itself.
             */
            val requests = ArrayList<Pair<GeofencingRequest, PendingIntent>>()

            @Implementation @JvmStatic
            fun getGeofencingClient(context: Context) = Proxy.newProxyInstance(context.classLoader, arrayOf(GeofencingClient::class.java)) { _, method, args ->
                if (method.name == "addGeofences") requests.add(Pair(args[0] as GeofencingRequest, args[1] as PendingIntent))
                // Every proxied call gets a task that has already finished with a null result, so
                // the app's success listeners run at once.
                Tasks.forResult(null)
            } as GeofencingClient
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Called before the activity is built, so the permissions are in place when it starts.
     */
    private fun grantLocation() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id).text.toString()

    /**
     * Moves the main looper's clock forward and runs each task that falls due in that span, so
     * delayed posts fire without real waiting.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    // Two scan cycles at least the dwell apart (measured in real time) show the beacon's dialog and layer; a
    // destroyed activity leaves no cycle behind
    @Test
    fun beaconScanShowsDialogAndMapLayer() {
        // Permissions, an enabled GPS provider and an enabled adapter are all set before setup,
        // when the activity starts scanning.
        grantLocation()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = controller.get()
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // Polls up to 300 times, 10 ms apart (about 3 s), until the scanner holds a callback, then
        // waits another 100 ms.
        repeat(300) { if (scanner.scanCallbacks.isEmpty()) Thread.sleep(10) }
        Thread.sleep(100)
        // In the sample structure, view controller 2 is the beacon map screen; the cast fails on
        // any other screen.
        val map = TestApp.open(a, 2) as MapBeaconFragment
        val mapView = map.requireView().findViewById<ViewGroup>(R.id.map)
        val uuid = "B9407F30F5F8466EAFF925556B57FE6D".chunked(2).map { it.toInt(16).toByte() }
        // The platform's ScanRecord parses these bytes, so the app receives the record in the same
        // form a real scan would give it.
        val record = byteArrayOf(26, -1, 0x4C, 0, 2, 0x15) + uuid + byteArrayOf(0, 1, 0, 1, -59)
        val result = ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -59, 0)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        advance(3000)
        // After one cycle the beacon is not yet taken: the map's first child is not a FIT_XY layer
        // image.
        assertFalse((mapView.getChildAt(0) as? ImageView)?.scaleType == ImageView.ScaleType.FIT_XY)
        // This waits in real time, not looper time, because the dwell between the two cycles is
        // measured on the clock.
        Thread.sleep(5000)
        scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        advance(3000)
        assertEquals("You are in the Great Hall.", dialogText(R.id.dialog_message))
        assertEquals("More", dialogText(R.id.dialog_button_right))
        assertEquals(ImageView.ScaleType.FIT_XY, (mapView.getChildAt(0) as ImageView).scaleType)
        controller.pause().stop().destroy()
        // Ten seconds of looper time would run any delayed scan cycle that is still posted. A
        // next-task time of zero means the queue is empty.
        advance(10000)
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).nextScheduledTaskTime)
    }

    // Play services fires the registered geofence's intent twice: Cancel closes the dialog, Discover opens the POI;
    // ids with no POI number show nothing
    @Test
    @Config(shadows = [PlayServices::class])
    fun geofenceEnterShowsDialogWhoseButtonsDiscoverOrCancel() {
        // Permissions come first, so that starting the app registers its geofences through the
        // shadowed client.
        grantLocation()
        TestApp.start()
        val (request, pending) = PlayServices.requests.single()
        // The sample content registers one geofence: request id "poi:2" with a radius of 50 m.
        assertEquals(listOf("poi:2 50.0"), request.geofences.map { "${it.requestId} ${it.radius}" })
        // Marshals the geofence into a parcel and sends the app's PendingIntent with the
        // transition and geofence-list extras that GeofencingEvent.fromIntent reads. It then idles
        // so the resulting dialog can show.
        fun enter(geofence: Geofence) {
            val parcel = Parcel.obtain().apply { (geofence as Parcelable).writeToParcel(this, 0) }
            pending.send(app, 0, Intent().putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall())))
            TestApp.idle()
        }
        val before = ShadowDialog.getLatestDialog()
        // In "poi:x" and "poi:", the part after "poi:" is not a number, so no dialog shows and the
        // latest dialog stays the one from before.
        for (id in listOf("poi:x", "poi:")) {
            enter(Geofence.Builder().setRequestId(id).setCircularRegion(48.8, 2.3, 50f).setExpirationDuration(60000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER).build())
        }
        assertSame(before, ShadowDialog.getLatestDialog())
        // The same entry is fired once for each button, left then right, and each click must close
        // its dialog.
        for (button in listOf(R.id.dialog_button_left, R.id.dialog_button_right)) {
            enter(request.geofences[0])
            assertEquals("You are near a point of interest:\nThe Old Library", dialogText(R.id.dialog_message))
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<Button>(button).performClick()
            TestApp.idle()
            assertFalse(dialog.isShowing)
        }
        // Discover tries to open the POI full-screen screen, which this app lacks, so the app's
        // own error dialog is the last one shown.
        assertEquals("The screen POIFullScreenFragment does not exist in this application.", dialogText(R.id.dialog_message))
    }

    // A push message as the Firebase client delivers it; a data-only message posts nothing
    @Test
    fun pushMessagePostsNotification() {
        val service = Robolectric.buildService(CustomFirebaseMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("news", "garden") }))
        // Setting "gcm.n.e" to "1" marks a notification message; RemoteMessage reads its title and
        // body from "gcm.n.title" and "gcm.n.body".
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "News"); putString("gcm.n.body", "The garden is open")
        }))
        // single() also proves that the data-only message above posted nothing.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("News", shadowOf(notification).contentTitle)
        assertEquals("The garden is open", shadowOf(notification).contentText)
    }

    // The system's battery broadcasts in situ: charging shows the battery screen, unplugging brings the guide back
    @Test
    fun chargingInSituShowsBatteryScreenUntilUnplugged() {
        // Set before start, so the activity starts in in-situ mode and reacts to battery
        // broadcasts.
        AppDescription.instance!!.isInSitu = true
        val a = TestApp.start()
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        TestApp.idle()
        // MainActivity answers the charging broadcast by starting BatteryActivity, which is built
        // here from the recorded intent.
        val battery = Robolectric.buildActivity(BatteryActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(a.getString(R.string.BATTERY_CHARGING), (battery.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING))
        TestApp.idle()
        // The discharging broadcast finishes the battery screen, which starts MainActivity again;
        // the guide comes back on its Map screen.
        assertTrue(battery.isFinishing)
        val guide = Robolectric.buildActivity(MainActivity::class.java, shadowOf(battery).nextStartedActivity).setup().get()
        TestApp.idle()
        assertEquals("Map", (guide.findViewById<ViewGroup>(R.id.title).getChildAt(0) as TextView).text.toString())
    }

    // A local package runs in session 1 in in-app mode; back at its root reloads the bundled app
    @Test
    fun localPackageRunsInAppAndBackReturnsToBundledApp() {
        // Follows the SMAPackageManager layout: one folder per package under filesDir/packages,
        // named by package_unique_id. Its package_description.json gives the guid that
        // startLocalApp("g1") looks up.
        val folder = File(app.filesDir, "packages/pkg1").apply { mkdirs() }
        File(folder, "package_description.json").writeText("""{"guid":"g1","package_unique_id":"pkg1"}""")
        File(folder, "app_content.json").writeText("{}")
        File(folder, "app_structure.json").writeText("""{"action":"ListActivity","title":"Package",
            "viewControllers":[{"idx":1,"action":"MapFragment","title":"P1"}],"orderedViewControllersIdx":[1]}""")
        val a = TestApp.start()
        a.startLocalApp("g1")
        // The package runs in a new MainActivity, started with the in-app flag set and session
        // index 1.
        val intent = shadowOf(a).nextStartedActivity
        assertTrue(intent.getBooleanExtra("inAppIdentifier", false))
        assertEquals(1, intent.getIntExtra("extra_app_session_idx", -1))
        val inApp = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestApp.idle()
        // The title comes from the package's structure, and the empty app_content.json leaves no
        // POIs.
        assertEquals("Package", (inApp.findViewById<ViewGroup>(R.id.title).getChildAt(0) as TextView).text.toString())
        assertEquals(View.VISIBLE, inApp.findViewById<View>(R.id.btn_home).visibility)
        assertEquals(0, AppContent.instance!!.pois.size)
        // Back at the package's root starts MainActivity with session index 0 and finishes the
        // in-app activity.
        inApp.onBackPressed()
        TestApp.idle()
        val back = shadowOf(inApp).nextStartedActivity
        assertEquals(MainActivity::class.java.name to 0, back.component!!.className to back.getIntExtra("extra_app_session_idx", -1))
        assertTrue(inApp.isFinishing)
        // The bundled app is loaded again, with its own structure title and 7 POIs. With
        // currentPackageHash cleared, SMAAssetManager(context) reads plain names from the assets
        // again.
        assertEquals("Smart Guide" to 7, AppStructure.instance!!.title to AppContent.instance!!.pois.size)
        assertNull(MainApp.getInstance().currentPackageHash)
    }
}
