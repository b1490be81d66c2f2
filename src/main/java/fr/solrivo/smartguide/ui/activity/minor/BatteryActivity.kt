/*
 * Listens to battery broadcasts only while in the foreground, and restarts the guide in a new task
 * on session 0 as soon as one shows no charging.
 */
package fr.solrivo.smartguide.ui.activity.minor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.activity.base.BaseActivity

/**
 * The screen shown in situ while the device is charging. Once it no longer charges, the guide
 * starts again on session 0.
 */
class BatteryActivity : BaseActivity() {

    private val powerConnectionBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!isCharging(intent)) {
                // With clearTask, the old task is cleared and this screen finishes.
                startActivitySmartGuide(MainActivity::class.java.name, Bundle(), 0, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery)
    }

    override fun onResume() {
        super.onResume()
        // ACTION_BATTERY_CHANGED is sticky, so this delivers the current state at once: unplugged
        // already means an immediate restart.
        registerReceiver(powerConnectionBroadcastReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so the receiver is never registered twice.
        unregisterReceiver(powerConnectionBroadcastReceiver)
    }
}
