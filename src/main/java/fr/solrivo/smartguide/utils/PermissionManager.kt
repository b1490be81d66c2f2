package fr.solrivo.smartguide.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.components.dialog.SMADialog
import fr.solrivo.smartguide.ui.components.dialog.SMADialogListener

/**
 * An helper class to deal with permissions
 *
 * @property activityContext The activity to display dialogs
 */
class PermissionManager(private var activityContext: Activity){

    /**
     * Set only by requestPermissions on the fragment path; it is read solely by the launcher
     * registered in the secondary constructor.
     */
    private lateinit var callback: (isGranted:Boolean) -> Void?
    private lateinit var requestPermissionLauncher: ActivityResultLauncher<Array<String>>
    private var fragmentContext: Fragment? = null

    /**
     * An secondary constructor that take the fragment context to register the request permission launcher
     *
     * @param activityContext
     * @param fragmentContext
     * @constructor
     */
    constructor(activityContext: Activity, fragmentContext: Fragment) : this(activityContext){
        this.fragmentContext = fragmentContext
        // The launcher is registered here, at construction, because the AndroidX result API
        // requires registration before the fragment is started, not at request time.
        this.requestPermissionLauncher =
            this.fragmentContext!!.registerForActivityResult(
                ActivityResultContracts.RequestMultiplePermissions()) { isGranted ->

                var result = isGranted.isNotEmpty()
                // The combined result is true only if every requested permission was granted; an
                // empty result map (a dismissed or cancelled request) yields false.
                isGranted.values.forEach {
                    result = result && it
                }
                callback(result)
            }
    }

    //region Generic Permissions

    /**
     * Check if the permission is granted
     *
     * @param permission the permission to check
     * @return true if the permission is granted
     */
    fun checkPermission(permission: String):Boolean{
        return checkPermissions(arrayOf(permission))
    }

    /**
     * Check if the permissions are granted
     *
     * @param permissions the permissions to check
     * @return true if all the permissions are granted
     */
    fun checkPermissions(permissions: Array<String>):Boolean{

        for (permission in permissions) {
            // Stops at the first permission not granted; an empty array returns true.
            if (ContextCompat.checkSelfPermission(activityContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Request a permission
     *
     * @param permission the permission to ask
     * @param requestCode the default activityRequest code
     * @param permissionCallback the callback kotlin closure
     */
    fun requestPermission(permission: String, requestCode: Int = 0, permissionCallback: (isGranted:Boolean) -> Void?){
        requestPermissions(arrayOf(permission), requestCode, permissionCallback)
    }

    /**
     * Request permissions
     *
     * @param permissions the permissions to ask
     * @param requestCode the default activityRequest code
     * @param permissionCallback the callback kotlin closure
     */
    fun requestPermissions(permissions: Array<String>, requestCode: Int = 0, permissionCallback: (isGranted:Boolean) -> Void?){
        // Without a fragment the result goes to the activity's onRequestPermissionsResult under
        // requestCode; permissionCallback is neither stored nor called on this path.
        if (fragmentContext == null){
            ActivityCompat.requestPermissions(activityContext, permissions, requestCode)
        }
        else{
            // The callback is stored before launching so the launcher's result lambda calls the
            // one for the latest request; a second request made before the first returns replaces
            // it.
            callback = permissionCallback
            requestPermissionLauncher.launch(permissions)
        }
    }

    //endregion

    //region BLE

    /**
     * Check if the bluetooth is activated
     *
     * @return true if the bluetooth is activated
     */
    fun isBluetoothActivated():Boolean{
        val bluetoothAdapter = ContextCompat.getSystemService(activityContext, BluetoothManager::class.java)?.adapter

        // A device with no Bluetooth adapter counts as not activated, so
        // requestBluetoothActivation will still fire the enable intent there.
        if (bluetoothAdapter == null
            || !bluetoothAdapter.isEnabled){
            return false
        }
        return true
    }

    /**
     * Request the activation of the bluetooth
     *
     */
    fun requestBluetoothActivation(){
        // 203 is the default code callers should match in onActivityResult.
        requestBluetoothActivation(203)
    }

    /**
     * Request the activation of the bluetooth
     *
     * @param requestCode the request code to be returned if necessary in callback
     */
    fun requestBluetoothActivation(requestCode: Int){
        if (!isBluetoothActivated()) {
            val enableBtIntent =
                Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            // The user's answer comes back to the activity's onActivityResult under requestCode,
            // 203 when the default overload is used.
            ActivityCompat.startActivityForResult(activityContext, enableBtIntent, requestCode, null)
        }
    }
    //endregion

    //region GPS

    /**
     * Check if the GPS is activated
     *
     * @return true if the GPS is activated
     */
    fun isLocationActivated():Boolean{
        val manager = activityContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Only the GPS provider is checked; a device with network location enabled but GPS off
        // still reports false.
        if (!manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
        ) {
            return false
        }
        return true
    }

    /**
     * Request the activation of the localisation through a dialog
     *
     */
    fun requestLocationActivation(){
        // 301 is the default code callers should match in onActivityResult.
        requestLocationActivation(301)
    }

    /**
     * Request the activation of the localisation through a dialog
     *
     * @param requestCode the request code to be returned if necessary in callback
     */
    fun requestLocationActivation(requestCode: Int){
        if (!isLocationActivated()){

            val dialog = SMADialog(activityContext)

            // Tapping outside dismisses the dialog with no request made, just like the cancel
            // button.
            dialog.cancelableOnTouchOutside(true)
                .setCustomlayout(R.layout.dialog_enable_gps, object : SMADialogListener {

                    @SuppressLint("SetTextI18n")
                    override fun onCreate(dialog: Dialog) {
                        //display elements
                        dialog.findViewById<TextView>(R.id.dialog_title).text =
                            activityContext.getString(R.string.GPS_ENABLE)
                        dialog.findViewById<TextView>(R.id.dialog_message).text =
                            activityContext.getString(R.string.GPS_ENABLE_DIALOG)

                        val buttonOk = dialog.findViewById<Button>(R.id.button_ok)
                        buttonOk.text = activityContext.getString(R.string.ANDROID_SETTINGS)

                        buttonOk.setOnClickListener {
                            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            // The settings screen returns to the activity's onActivityResult under
                            // requestCode; the dialog is cancelled after launching so it is not
                            // left behind.
                            activityContext.startActivityForResult(intent, requestCode)
                            dialog.cancel()
                        }

                        val buttonCancel = dialog.findViewById<Button>(R.id.button_cancel)
                        buttonCancel.text = activityContext.getString(R.string.WORDING_CANCEL)

                        buttonCancel.setOnClickListener {
                            dialog.cancel()
                        }
                    }
                })
                .show()
        }
    }

    //endregion

    //region Location Permissions

    /**
     * Check if the localisation permission is granted
     *
     * @return true if the permission is granted
     */
    fun checkLocationPermissions():Boolean{

        return checkPermissions(arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ))
    }

    /**
     * Run request location permissions
     *
     * With a non-zero request code the result goes through the activity and
     * the given callback is not used.
     *
     * @param requestCode the activityRequest code to be returned to callback
     * @param permissionCallback the callback a kotlin closure
     */
    fun requestLocationPermissions(requestCode: Int,
                                   permissionCallback: (isGranted:Boolean) -> Void?){

        // Any non-zero code replaces permissionCallback with emptyCallback, so the caller's
        // closure is never called; with a fragment the code itself is not used by the launcher
        // either.
        if (requestCode != 0) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), requestCode, ::emptyCallback)
        }
        else {
            requestPermissions(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ), 0, permissionCallback)
        }
    }

    /**
     * Run request location permissions
     *
     */
    fun requestLocationPermissions(){
        requestLocationPermissions(0, ::emptyCallback)
    }

    /**
     * Run request location permissions
     *
     * @param requestCode the activityRequest code to be returned to callback
     */
    fun requestLocationPermissions(requestCode: Int){
        requestLocationPermissions(requestCode, ::emptyCallback)
    }

    /**
     * Run request location permissions
     *
     */
    fun requestLocationPermissions(permissionCallback: (isGranted: Boolean) -> Void?){
        requestLocationPermissions(0, permissionCallback)
    }

    //endregion

    //region Bluetooth Permissions

    /**
     * Check if bluetooth permission is granted
     *
     * @return true if the bluetooth permission is granted
     */
    fun checkBluetoothPermissions():Boolean{
       // Before Android 12 (S) the scan and connect permissions are not runtime permissions, so
       // they are reported as granted.
       return if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            checkPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
        }
        else true
    }

    /**
     * Run request bluetooth permissions
     *
     * @param requestCode the request code to be returned to callback
     */
    fun requestBluetoothPermissions(requestCode: Int){

        // Below S nothing is requested and no result comes back to the activity.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), requestCode, ::emptyCallback)
        }
    }

    /**
     * Run request bluetooth permissions
     *
     * @param permissionCallback the callback a kotlin closure
     */
    fun requestBluetoothPermissions(permissionCallback: (isGranted:Boolean) -> Void?){
        // Below S nothing is requested and permissionCallback is never called, so callers should
        // not wait for it there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 0, permissionCallback)
        }
    }

    //endregion

    //region Background Permissions

    companion object {
        /**
         * A flag that indicates if the app needs the special background permission
         */
        var appNeedsSpecialBackgroundPermission = false

        /**
         * Returns null to satisfy the Void? callback type; used wherever the result is delivered
         * to the activity instead of a closure.
         */
        fun emptyCallback(isGranted:Boolean): Void? {
            return null
        }
    }

    /**
     * Check if the background localisation permission is granted
     *
     * @return true if the permission is granted
     */
    fun checkBackgroundLocationPermissions():Boolean{

        // While appNeedsSpecialBackgroundPermission is false this returns false even if the
        // permission is actually granted.
        var result = false
        if (appNeedsSpecialBackgroundPermission) {
            // Before Q there is no separate background location permission, so the check passes.
            result = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                checkPermissions(arrayOf(
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                ))
            } else true
        }

        return result
    }

    /**
     * Run request background location permissions
     *
     * @param requestCode the activityRequest code to be returned to callback
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun requestBackgroundLocationPermissions(requestCode: Int){

        // When the flag is false the call does nothing: no dialog and no request.
        if (appNeedsSpecialBackgroundPermission) {

            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){

                val dialog = SMADialog(activityContext)

                dialog.cancelableOnTouchOutside(true)
                    .setCustomlayout(R.layout.dialog_enable_gps, object : SMADialogListener{

                        @SuppressLint("SetTextI18n")
                        override fun onCreate(dialog: Dialog) {
                            //display elements
                            dialog.findViewById<TextView>(R.id.dialog_title).text =
                                activityContext.getString(R.string.BACKGROUND_ENABLE)
                            dialog.findViewById<TextView>(R.id.dialog_message).text =
                                activityContext.getString(R.string.BACKGROUND_ENABLE_DIALOG)

                            val buttonOk = dialog.findViewById<Button>(R.id.button_ok)
                            buttonOk.text = activityContext.getString(R.string.ANDROID_SETTINGS)

                            buttonOk.setOnClickListener {
                                // The request runs from the dialog button; with a fragment it goes
                                // through the launcher with emptyCallback, otherwise to the
                                // activity under requestCode.
                                requestPermissions(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), requestCode, ::emptyCallback)
                                dialog.cancel()
                            }

                            val buttonCancel = dialog.findViewById<Button>(R.id.button_cancel)
                            buttonCancel.text = activityContext.getString(R.string.WORDING_CANCEL)

                            buttonCancel.setOnClickListener {
                                dialog.cancel()
                            }
                        }
                    })
                    .show()
            }
        }
    }
    //endregion
}
