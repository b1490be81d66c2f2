package fr.solrivo.smartguide.ui.activity.minor

import android.os.Bundle
import android.view.View

import fr.solrivo.smartguide.ui.activity.base.BaseActivity

/**
 * The plain screen shown in situ while the device is charging.
 */
class BatteryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View(this))
    }
}
