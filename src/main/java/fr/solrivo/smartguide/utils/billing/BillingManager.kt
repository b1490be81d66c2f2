package fr.solrivo.smartguide.utils.billing

import android.app.Activity

/**
 * A stand-in for in-app billing, which this app does not rebuild: nothing can be bought, so
 * every purchase answers unpaid.
 */
class BillingManager(activity: Activity) {
    /**
     * Fixed at construction, and the activity is not kept.
     */
    val isPaid: Boolean = false
}
