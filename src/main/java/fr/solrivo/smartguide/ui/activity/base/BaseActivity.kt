package fr.solrivo.smartguide.ui.activity.base

import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import java.util.Locale

/**
 * Base of the app's activities: the session named by the intent's "extra_app_session_idx"
 * (session 0 when absent) and that session's asset manager.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Lazy, because the intent is not available when the activity is constructed.
     */
    protected val appSessionIdx: Int by lazy { intent.getIntExtra("extra_app_session_idx", 0) }

    /**
     * Throws when appSessionList has no session with this idx.
     */
    val appSession: AppSession by lazy { MainApp.getSession(appSessionIdx)!! }

    val assetManager: SMAAssetManager by lazy { appSession.assetManager }

    /**
     * Starts an activity of this package, named by its simple or full class name, in the given
     * session. With clearTask, the task is restarted and this activity finishes.
     */
    fun startActivitySmartGuide(className: String, bundle: Bundle, appSessionIdx: Int, clearTask: Boolean = false) {
        // A simple name is matched against the activities declared in the manifest
        val activities = packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES).activities
        // For example, "MainActivity" matches "fr.solrivo.smartguide.ui.activity.MainActivity". If
        // several activities match, the first declared wins. A name that matches nothing is used
        // as given.
        val activityName = activities?.firstOrNull { it.name == className || it.name.endsWith(".$className") }?.name ?: className
        val intent = Intent().setClassName(this, activityName)
        intent.putExtras(bundle)
        intent.putExtra("extra_app_session_idx", appSessionIdx)
        if (clearTask) {
            // CLEAR_TASK takes effect only together with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }
        startActivity(intent)
        if (clearTask) {
            finish()
        }
    }

    /**
     * Switches the app's resources to the given language code, e.g. "en".
     */
    fun updateLanguage(locale: String) {
        // The default locale also drives formatting outside the resources.
        Locale.setDefault(Locale(locale))
        // Works on a copy, so the resources' configuration changes only through
        // updateConfiguration.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(Locale(locale))
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * Whether a battery broadcast tells that the device is charging, or full on its charger.
     */
    fun isCharging(batteryIntent: Intent): Boolean {
        // -1 when the extra is absent, which counts as not charging.
        val status: Int = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    }

    /**
     * Does nothing here. Activities with a burger menu override it.
     */
    open fun openBurgerMenu() {
    }
}
