package fr.solrivo.smartguide

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Shared steps of the tests: start the app as its launcher does, open a screen of the structure, let the main
// thread run, and find the screen on show.
object TestApp {
    fun start(): MainActivity {
        // setup() runs create, start, resume and the first layout.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun open(activity: MainActivity, viewControllerIdx: Int): Fragment? {
        // The !! fails the test at once when the structure has no screen with that index.
        activity.replaceFragment(getViewControllerByIdx(viewControllerIdx)!!)
        idle()
        return currentFragment(activity)
    }

    fun currentFragment(activity: MainActivity): Fragment? {
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        // The child added last is taken as the screen on show. The result is null before any
        // screen.
        return host.childFragmentManager.fragments.lastOrNull()
    }
}
