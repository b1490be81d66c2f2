/*
 * Robolectric checks of MainActivity's three navigation modes, its fragment transitions, back
 * handling and toolbar buttons. Each test writes what it needs into the shared AppStructure
 * singleton (action, orientation or title) before the activity is built, and launches through
 * TestApp. It then acts through clicks, back presses or replaceFragment and idles the main looper
 * before asserting on the current fragment, the toolbar title and button visibility. The private
 * helpers pair each action with TestApp.idle, so queued fragment transactions have run by the time
 * an assertion reads the screen.
 */
package fr.solrivo.smartguide.ui.activity

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.tabs.TabLayout
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.fragment.MainListFragment
import fr.solrivo.smartguide.ui.fragment.MapFragment
import fr.solrivo.smartguide.ui.fragment.PagerTabFragment
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment
import fr.solrivo.smartguide.ui.fragment.TagFilterFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Titles of the six view controllers in order. The list rows, the pager tabs and the drawer
     * rows must each match this exact order, so position 3 is Filter and position 2 is Panorama.
     */
    private val titles = listOf("Map", "Beacons", "Panorama", "Filter", "Selfie", "Selfie frame")

    private fun start(action: String?): MainActivity {
        // The action must be on the structure before TestApp.start builds the activity.
        // ListActivity gives the list screen and BurgerActivity the drawer. Any other string gives
        // the tab default, as the pager test shows.
        AppStructure.instance!!.action = action
        return TestApp.start()
    }

    /**
     * Reads the first child of the title container, which must be a TextView or the cast throws.
     */
    private fun title(a: MainActivity) = ((a.findViewById<ViewGroup>(R.id.title)).getChildAt(0) as TextView).text.toString()

    /**
     * Rows are compared by each adapter item's toString, so an item must print its title for the
     * match with titles to hold.
     */
    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }

    private fun click(a: MainActivity, id: Int) {
        a.findViewById<View>(id).performClick()
        TestApp.idle()
    }

    private fun back(a: MainActivity) {
        a.onBackPressed()
        TestApp.idle()
    }

    // The enter animation each new screen gets (package-private in androidx.fragment, read before the transition uses it)
    private fun enterAnims(a: MainActivity): List<Any?> {
        val anims = mutableListOf<Any?>()
        // getEnterAnim is not public, so it is reached by reflection and made accessible before
        // any invoke.
        val getEnterAnim = Fragment::class.java.getDeclaredMethod("getEnterAnim").apply { isAccessible = true }
        // Registered with recursive false on the nav host's child manager, so only screens swapped
        // into the nav host are recorded, not tabs nested inside a pager. The list starts empty
        // and gains one entry per attach, so callers read it only after navigating.
        a.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: Context) { anims.add(getEnterAnim.invoke(f)) }
        }, false)
        return anims
    }

    // Robolectric draws nothing, so the drawer's slide is run by hand
    private fun settle(drawer: DrawerLayout) = repeat(30) {
        drawer.computeScroll()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }

    @Test
    fun listModeShowsViewControllersAndOpensTappedOne() {
        val a = start("ListActivity")
        val list = TestApp.currentFragment(a).let { assertTrue(it is MainListFragment); it!!.requireView() as ListView }
        assertEquals(titles, rows(list))
        assertEquals("Smart Guide", title(a))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_home).visibility)
        // Item 3 of the six rows is Filter. The pushed screen changes the title and makes the home
        // button visible, while the list root keeps it invisible.
        shadowOf(list).performItemClick(3)
        TestApp.idle()
        assertTrue(TestApp.currentFragment(a) is TagFilterFragment)
        assertEquals("Filter", title(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_home).visibility)
    }

    @Test
    fun pagerTabModeIsTheDefaultAndShowsChosenTab() {
        // An action naming no known mode falls back to the pager-tab layout, whose container
        // starts on the Map tab.
        val a = start("SomethingElse")
        val pager = TestApp.currentFragment(a) as PagerTabFragment
        val tabs = pager.requireView().findViewById<TabLayout>(R.id.pager_tab_layout)
        assertEquals(titles, (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertTrue(pager.childFragmentManager.findFragmentById(R.id.pager_tab_container) is MapFragment)
        assertEquals("Map", title(a))
        // Tab 2 is Panorama. Selecting it swaps the fragment in the pager's own child container
        // and updates the activity title.
        tabs.getTabAt(2)!!.select()
        TestApp.idle()
        assertTrue(pager.childFragmentManager.findFragmentById(R.id.pager_tab_container) is PanoramaFragment)
        assertEquals("Panorama", title(a))
    }

    @Test
    fun burgerModeOpensFirstViewControllerAndDrawerOpensOthers() {
        val a = start("BurgerActivity")
        assertTrue(TestApp.currentFragment(a) is MapFragment)
        val drawer = a.findViewById<DrawerLayout>(R.id.burger_drawer)
        val list = a.findViewById<ListView>(R.id.burger_list)
        assertEquals(titles, rows(list))
        // In burger mode the home button opens the drawer. settle lets the slide finish before
        // isDrawerOpen is read.
        click(a, R.id.btn_home)
        settle(drawer)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        // Row 3 opens Filter, and choosing a row closes the drawer again.
        shadowOf(list).performItemClick(3)
        settle(drawer)
        assertTrue(TestApp.currentFragment(a) is TagFilterFragment)
        assertFalse(drawer.isDrawerOpen(Gravity.START))
        // A burger screen is a root: back asks for a second press
        back(a)
        assertEquals(a.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
    }

    @Test
    fun replaceFragmentAppliesAnimationAndOrientation() {
        val a = TestApp.start()
        val anims = enterAnims(a)
        // With orientation 2 on the structure, opening view controller 2 requests landscape and 4
        // portrait. After it is set to 0, opening 1 requests USER.
        AppStructure.instance!!.orientation = 2
        val cases = listOf(1 to FragmentAnimation.SLIDE_RIGHT, 4 to FragmentAnimation.FADE, 3 to FragmentAnimation.FLIP, 5 to FragmentAnimation.NULL)
        for ((idx, animation) in cases) {
            a.replaceFragment(getViewControllerByIdx(idx)!!, null, animation)
            TestApp.idle()
        }
        TestApp.open(a, 2)
        // The first four entries pair with the cases in order: SLIDE_RIGHT gives enter_fragment,
        // FADE enter_fade_in, FLIP card_flip_right_in and NULL 0. The fifth comes from
        // TestApp.open, which also gets enter_fragment.
        assertEquals(listOf(R.anim.enter_fragment, R.animator.enter_fade_in, R.animator.card_flip_right_in, 0, R.anim.enter_fragment), anims)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        TestApp.open(a, 4)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        AppStructure.instance!!.orientation = 0
        TestApp.open(a, 1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, a.requestedOrientation)
    }

    @Test
    fun actionWithoutDestinationShowsDialogNamingIt() {
        val a = TestApp.start()
        // The web view controller has no screen in this app. replaceFragment therefore shows the
        // not-exists dialog naming WebViewFragment and leaves the pager tab in place, and the
        // dialog button closes it.
        a.replaceFragment(StructureManager.getWebViewController(a, "https://example.org", "Web", false))
        TestApp.idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(a.getString(R.string.VIEWCONTROLLER_NOT_EXISTS, "WebViewFragment"), dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        assertTrue(TestApp.currentFragment(a) is PagerTabFragment)
        dialog.findViewById<TextView>(R.id.dialog_button).performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun backReturnsFromNestedScreenThenAsksTwiceAtRoot() {
        val a = TestApp.start()
        // View controller 4 is pushed over the root, so the first back pops it without a toast.
        // Only the second back, at the root, shows the toast.
        TestApp.open(a, 4)
        back(a)
        assertTrue(TestApp.currentFragment(a) is PagerTabFragment)
        assertEquals(null, ShadowToast.getLatestToast())
        back(a)
        assertEquals(a.getString(R.string.ANDROID_DOUBLE_TAP_TO_LEAVE), ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // After 2 s the first press is forgotten
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100))
        back(a)
        assertFalse(a.isFinishing)
        // A count of two shows the third press was taken as a new first press, not as the
        // confirming second.
        assertEquals(2, ShadowToast.shownToastCount())
        // Pressed again within 2 s, back finishes the activity.
        back(a)
        assertTrue(a.isFinishing)
    }

    @Test
    fun toolbarHomeGoesBackAndActionButtonOpensItsViewController() {
        val a = TestApp.start()
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_home).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.btn_action).visibility)
        // The action button opens the Filter screen and is hidden there. Home, invisible at the
        // root, then leads back to the pager tab.
        click(a, R.id.btn_action)
        assertTrue(TestApp.currentFragment(a) is TagFilterFragment)
        assertEquals("Filter", title(a))
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.btn_action).visibility)
        click(a, R.id.btn_home)
        assertTrue(TestApp.currentFragment(a) is PagerTabFragment)
    }

    @Test
    fun inAppRootBackReloadsBundledAppAndRestarts() {
        AppStructure.instance!!.title = "Package"
        // With the inAppIdentifier extra, home at the root starts a new MainActivity and finishes
        // this one. Afterwards the title set to Package above reads Smart Guide again.
        val intent = Intent().putExtra("inAppIdentifier", true)
        val a = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestApp.idle()
        click(a, R.id.btn_home)
        val started = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The infix and binds tighter than !=, so the flags are masked before the comparison.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(a.isFinishing)
        assertEquals("Smart Guide", AppStructure.instance!!.title)
    }
}
