package fr.solrivo.smartguide.data.content

import android.content.Context
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.structure.AppStructure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContentTest {
    private val key = "ACTIVE_TAGS_1"
    /**
     * Getters are used so each call reads the instance current at that moment, including after
     * app.onCreate().
     */
    private val content get() = AppContent.getInstance()!!
    /**
     * Tests change this filter in place. Robolectric starts each test with a fresh app, so the
     * shipped values return.
     */
    private val filter get() = AppStructure.getInstance()!!.getFilterDescription(1)!!

    private fun tour1(vararg tags: String): List<Int> {
        // Stores the tags under filter 1's key, then reads tour 1 through filter 1.
        content.setActiveTags(key, tags.toMutableList())
        return content.getTour(1, 1)!!.pois_idx
    }

    // MainApp loads the shipped JSON, stores each filter's defaults, a restart keeps a choice and refills a cleared one.
    @Test
    fun startStoresDefaultTagsAndFiltersSampleTours() {
        val app = MainApp.getInstance()
        val prefs = app.getSharedPreferences(app.packageName, Context.MODE_PRIVATE)
        assertEquals("kids", prefs.getString(key, null))
        assertEquals("art", prefs.getString("ACTIVE_TAGS_2", null))
        assertEquals(listOf(1, 3), content.getTour(1, 1)!!.pois_idx)
        assertEquals(listOf(5, 7), content.getTour(2, 2)!!.pois_idx)

        content.setActiveTags(key, mutableListOf("adults"))
        content.clearActiveTags("ACTIVE_TAGS_2")
        // A second onCreate acts as a restart on the same preferences.
        app.onCreate()
        assertEquals("adults", prefs.getString(key, null))
        assertEquals("art", prefs.getString("ACTIVE_TAGS_2", null))
        // With only "adults" active, tour 1 keeps just POI 2.
        assertEquals(listOf(2), content.getTour(1, 1)!!.pois_idx)
    }

    // Sample filter 1: each group filtered with its own logic, group results merged with the filter's logic; a group
    // with no active tag adds nothing to an "or".
    @Test
    fun perGroupLogic() {
        // Off, so only the per-group results count.
        filter.includeCombinations = false
        assertEquals(listOf(3), tour1("kids", "history"))
        assertEquals(listOf(1, 3), tour1("kids", "art", "history"))
        filter.logic = "or"
        assertEquals(listOf(1, 2, 3), tour1("kids", "history"))
        assertEquals(listOf(1, 3), tour1("kids"))
        filter.logic = "and"
        filter.groupsLogic = mapOf("Audience" to "or")
        assertEquals(listOf(3), tour1("kids", "history"))
        filter.groupsLogic = mapOf("Audience" to "or", "Theme" to "and")
        assertEquals(emptyList<Int>(), tour1("kids", "history"))
    }

    // Without per-group logic all active tags are applied at once with the filter's logic.
    @Test
    fun globalOrAndExactAnd() {
        filter.groupsLogic = emptyMap()
        filter.includeCombinations = false
        content.setActiveTags(key, mutableListOf("kids", "art", "history"))
        // The logic name is the message, so a failure says which logic failed.
        for ((logic, expected) in listOf("or" to listOf(1, 2, 3), "and" to listOf(1, 3), "exact_and" to listOf(3))) {
            filter.logic = logic
            assertEquals(logic, expected, content.getTour(1, 1)!!.pois_idx)
        }
    }

    // Combinations join active tags across groups in group order and only add POIs, in tour order.
    @Test
    fun combinationsAddJoinedTags() {
        // Adds "history" to the stored "kids", which gives [3, 4]. Removing it gives back [1, 3].
        content.addActiveTag("history", key)
        assertEquals(listOf(3, 4), content.getTour(1, 1)!!.pois_idx)
        content.removeActiveTag("history", key)
        assertEquals(listOf(1, 3), content.getTour(1, 1)!!.pois_idx)
        assertEquals(listOf(3, 4), tour1("history", "kids"))
        assertEquals(listOf(1, 3, 4), tour1("kids", "art", "history"))
        assertEquals(listOf(2), tour1("adults", "art", "history"))
    }

    // filterIdx 0 or no active tags give the stored tour; filtering works on a copy and never changes it.
    @Test
    fun noFilterAndStoredTourUnchanged() {
        val stored = content.getTour(1)!!
        val filtered = content.getTour(1, 1)!!
        // A filtered tour is a new object with the same map and title.
        assertNotSame(stored, filtered)
        assertEquals(stored.map_idx, filtered.map_idx)
        assertEquals(stored.title, filtered.title)
        tour1("kids", "art", "history")
        filter.logic = "or"
        tour1("history")
        // filterIdx 0 returns the stored tour object itself.
        assertSame(stored, content.getTour(1, 0))
        // After several filtered reads, the stored tour still lists all four POIs.
        assertEquals(listOf(1, 2, 3, 4), stored.pois_idx)
        content.clearActiveTags(key)
        assertSame(stored, content.getTour(1, 1))
    }
}
