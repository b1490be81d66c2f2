/*
 * Checks the tag filter screen through chip taps on TagView groups. Selections are read back in
 * three places: SharedPref under ACTIVE_TAGS_ plus the filter index as a comma-separated list, the
 * affected tour's pois_idx, and, after returning to the map, its result count. Each tap idles the
 * looper so the store and the tours are updated before they are read.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.ui.components.tagfilter.TagView
import fr.solrivo.smartguide.utils.SharedPref
import net.cachapa.expandablelayout.ExpandableLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TagFilterFragmentTest {
    /**
     * An empty string is both the default and what a cleared filter stores, so "" covers either
     * case.
     */
    private fun stored(filterIdx: Int) = SharedPref.read("ACTIVE_TAGS_$filterIdx", "")

    /**
     * Pre-order walk that includes the root itself. Results follow child order, which lets the
     * first test destructure the two TagViews as audience and then theme.
     */
    private fun <T : View> all(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it), type) } else emptyList()

    private fun tap(tagView: TagView, i: Int) {
        tagView.getChildAt(i).performClick()
        TestApp.idle()
    }

    /**
     * Text colour of a chip: white for Kids at first, #BABABA once Adults replaces it.
     */
    private fun chipColor(tagView: TagView, i: Int) = (tagView.getChildAt(i) as TextView).currentTextColor

    // From the map's action button: min, radio and max rules per group; the stored tags and the map's count follow.
    @Test
    fun tapsFollowGroupRulesAndTheMapFollows() {
        val activity = TestApp.start()
        val result = activity.findViewById<TextView>(R.id.filter_result_text)
        assertEquals("2 results", result.text.toString())
        activity.findViewById<View>(R.id.btn_action).performClick()
        TestApp.idle()
        val fragment = TestApp.currentFragment(activity) as TagFilterFragment
        assertEquals(View.GONE, fragment.requireView().findViewById<View>(R.id.fab_cleaner).visibility)
        val (audience, theme) = all(fragment.requireView(), TagView::class.java)
        assertEquals(listOf("Kids", "Adults"), audience.tags.map { it.title })
        assertEquals(Color.WHITE, chipColor(audience, 0))

        // Audience takes one choice. Choosing Adults drops Kids, so the store holds adults alone.
        tap(audience, 0)
        assertEquals("kids", stored(1))
        tap(audience, 1)
        assertEquals("adults", stored(1))
        assertEquals(listOf(false, true), audience.tags.map { it.selected })
        assertEquals(Color.parseColor("#BABABA"), chipColor(audience, 0))

        tap(theme, 0)
        tap(theme, 1)
        tap(theme, 2)
        // Here theme takes at most two. The third tap is refused, and a later tap on art removes
        // it, leaving adults,history in audience-then-theme order.
        assertEquals("adults,art,history", stored(1))
        assertEquals(false, theme.tags[2].selected)
        tap(theme, 0)
        assertEquals("adults,history", stored(1))
        // Tour (1, 1) now holds only POI 2.
        assertEquals(listOf(2), AppContent.instance!!.getTour(1, 1)!!.pois_idx)

        // Back returns to the map, whose count follows with one result.
        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.idle()
        assertEquals("1 result", activity.findViewById<TextView>(R.id.filter_result_text).text.toString())
    }

    // Filter 2 (no minimum) shows the reset button, which brings back the default tag alone.
    @Test
    fun resetRestoresTheDefaults() {
        val activity = TestApp.start()
        // View controller 8 is filter 2, whose single group comes with a visible cleaner.
        val view = TestApp.open(activity, 8)!!.requireView()
        val cleaner = view.findViewById<View>(R.id.fab_cleaner)
        assertEquals(View.VISIBLE, cleaner.visibility)
        val theme = all(view, TagView::class.java).single()
        // Tapping history then art leaves history alone. The cleaner then restores art by itself,
        // and tour (2, 2) goes back to POIs 5 and 7.
        tap(theme, 1)
        tap(theme, 0)
        assertEquals("history", stored(2))
        cleaner.performClick()
        TestApp.idle()
        assertEquals("art", stored(2))
        assertEquals(listOf(true, false), theme.tags.map { it.selected })
        assertEquals(listOf(5, 7), AppContent.instance!!.getTour(2, 2)!!.pois_idx)
    }

    // Switching off clears the tags, collapses the groups, dims the frame and ignores taps; on re-expands.
    @Test
    fun switchOffClearsAndDimsOnReExpands() {
        val activity = TestApp.start()
        val view = TestApp.open(activity, 4)!!.requireView()
        val switch = view.findViewById<Switch>(R.id.switch1)
        val frame = view.findViewById<View>(R.id.filter_frame)
        val groups = all(view, ExpandableLayout::class.java)
        val audience = all(view, TagView::class.java).first()
        assertTrue(switch.isChecked)

        // Switching off empties the store, sets the frame to half alpha, collapses and hides every
        // group and unselects every chip. A later tap on Adults changes nothing, and tour (1, 1)
        // lists all four POIs.
        switch.performClick()
        TestApp.idle()
        assertEquals("", stored(1))
        assertEquals(0.5f, frame.alpha)
        assertTrue(groups.isNotEmpty() && groups.none { it.isExpanded || it.visibility == View.VISIBLE })
        assertEquals(listOf(false, false), audience.tags.map { it.selected })
        tap(audience, 1)
        assertEquals("", stored(1))
        assertEquals(listOf(1, 2, 3, 4), AppContent.instance!!.getTour(1, 1)!!.pois_idx)

        // Switching on again restores full alpha and expanded groups but stores no tags, so the
        // earlier selection does not come back.
        switch.performClick()
        TestApp.idle()
        assertEquals(1f, frame.alpha)
        assertTrue(groups.all { it.isExpanded && it.visibility == View.VISIBLE })
        assertEquals("", stored(1))
    }
}
