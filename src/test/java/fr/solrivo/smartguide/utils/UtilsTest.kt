/*
 * Robolectric tests of the utility layer, run against the shipped sample data that MainApp and the
 * AppStructure and AppContent singletons load. They cover the median and hex helpers, the
 * StructureManager builders and ordering, asset lookup in a package session, and the formatted
 * HTML text. Some tests change shared singletons in place, such as the structure's view
 * controllers and order or the session opened on a package folder, so each assertion holds for the
 * state its own test sets up. Fragment checks start an activity with TestApp.start and call
 * TestApp.idle before reading the current fragment.
 */
package fr.solrivo.smartguide.utils

import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.fragment.MapFragment
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.utils.urls.UrlInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class UtilsTest {
    /**
     * This is read on each access, so a session opened later in a test is picked up rather than an
     * instance cached when the test class was built.
     */
    private val app get() = MainApp.getInstance()

    /**
     * Reads the description values for the keys in the order given, so a whole list can be
     * compared with one assertEquals.
     */
    private fun keys(vc: ViewControllerDescription, vararg k: String) = k.map { vc.getDescription(it) }

    // Median of beacon readings, and the hex the beacon parser compares with the sample UUID and parses as major.
    @Test
    fun medianAndBeaconHex() {
        assertEquals(2.0, Utils.med(mutableListOf(3.0, 1.0, 2.0)), 0.0)
        val even = mutableListOf(4.0, 1.0, 3.0, 2.0)
        // Sorted, the values are 1, 2, 3, 4, so the two middle values give (2 + 3) / 2 = 2.5.
        assertEquals(2.5, Utils.med(even), 0.0)
        // The input list keeps its order, so med does not sort the caller's list in place.
        assertEquals(listOf(4.0, 1.0, 3.0, 2.0), even)
        assertTrue(Utils.med(mutableListOf()).isNaN())
        val uuid = UUID.fromString(AppContent.getInstance()!!.getBeacons()[0].proximity_uuid)
        // The buffer is 20 bytes: two prefix bytes, the UUID as two big-endian longs (16 bytes),
        // then 0x01 and 0xF4 as the major.
        val bytes = ByteBuffer.allocate(20).put(0x02).put(0x15).putLong(uuid.mostSignificantBits)
            .putLong(uuid.leastSignificantBits).put(0x01).put(0xF4.toByte()).array()
        assertEquals("0215", Utils.toHexString(bytes.copyOfRange(0, 2)))
        assertEquals("B9407F30F5F8466EAFF925556B57FE6D", Utils.toHexString(bytes.copyOfRange(2, 18)))
        // 0x01F4 read as hexadecimal is 1 × 256 + 244 = 500.
        assertEquals(500, Utils.toHexString(bytes.copyOfRange(18, 20)).toInt(16))
    }

    // Shipped JSON: whole numbers as Int, decimals as Double; ordered view controllers follow the structure.
    @Test
    fun shippedStructureTypingAndOrder() {
        // assertEquals on lists uses equals, so an Int 1 read back as Double 1.0 would fail.
        assertEquals(listOf(1, 0.5, true), listOf(getViewControllerByIdx(4)!!.getDescription("filter_idx"),
            getViewControllerByIdx(4)!!.getDescription("filter_alpha_switch_off"), getViewControllerByIdx(1)!!.getDescription("display_poi_bottom_bar")))
        val s = AppStructure.getInstance()!!
        s.viewControllers = s.viewControllers + ViewControllerDescription(9, "x.y.VideoFragment") + ViewControllerDescription(10, "x.y.MapFragment")
        // Index 42 has no view controller, so it is dropped from both results.
        s.orderedViewControllersIdx = listOf(3, 9, 1, 10, 42)
        assertEquals(listOf(3, 9, 1, 10), StructureManager.getOrderedViewControllers(app, false).map { it.idx })
        // With true, the VideoFragment entry 9 is left out while the MapFragment entry 10 stays.
        assertEquals(listOf(3, 1, 10), StructureManager.getOrderedViewControllers(app, true).map { it.idx })
        // Position 1 counts in the unfiltered order 3, 9, 1, 10.
        assertEquals(9, StructureManager.getViewControllerByPosition(1).idx)
    }

    // Built view controllers name the screen and carry their arguments under the key strings the screens read.
    @Test
    fun builtViewControllers() {
        val poi = StructureManager.getPOIViewController(app, "T", "video", 2, 5, true, listOf(5, 6))
        assertEquals("POIVideoFragment", poi.action)
        // The positional arguments land as tour 2, POI 5, hidden player button true and the POI
        // list 5, 6.
        assertEquals(listOf(2, 5, true, listOf(5, 6)), keys(poi, "global_tour", "poi_poi_idx", "map_hide_button_player", "poi_pois_idx"))
        assertEquals("POIWebViewFragment", StructureManager.getPOIViewController(app, null, "web", 1, 1).action)
        // A null type falls back to the full screen POI screen.
        assertEquals("POIFullScreenFragment", StructureManager.getPOIViewController(app, null, null, 1, 1).action)
        val web = StructureManager.getWebViewController(app, "https://a.b", "W", true)
        assertEquals(listOf("WebViewFragment", "https://a.b", true), listOf(web.action) + keys(web, "web_url", "web_show_url_bar"))
        val rel = StructureManager.getListRelatedPOIViewController(app, 2, "R", listOf(3), 1)
        assertEquals(listOf("ListPOIFragment", 2, listOf(3), 1), listOf(rel.action) + keys(rel, "global_tour", "poi_pois_idx", "list_type"))
        assertEquals(listOf("PanoramaFragment", "MapBeaconFragment"), listOf("panorama", "beacon").map { StructureManager.getMapViewController(app, it, null, 1, 1).action })
        val a = TestApp.start()
        a.replaceFragment(StructureManager.getMapViewController(a, null, "M", 1, 3))
        TestApp.idle()
        // The description reaches the fragment serialized in its arguments under
        // extra_view_controller.
        val vc = (TestApp.currentFragment(a) as MapFragment).requireArguments().getSerializable("extra_view_controller") as ViewControllerDescription
        assertEquals(listOf(1, 3), keys(vc, "global_tour", "poi_poi_idx"))
    }

    // A package session reads its own files before the assets; assets:// and absolute paths bypass the folder.
    @Test
    fun packageFolderBeforeAssets() {
        val dir = File(app.filesDir, "packages/p1").apply { mkdirs() }
        File(dir, "app_structure.json").writeText("{\"title\":\"Pkg\"}")
        File(dir, "panorama_density5.png").writeText("x")
        val session = MainApp.getNewSession(1, "packages/p1", 3, app)
        assertEquals("Pkg", AppStructure.getInstance()!!.title)
        // The package holds no content file, yet POI 1 is still found.
        assertNotNull(AppContent.getInstance()!!.getPOI(1))
        val am = SMAAssetManager(app)
        fun text(name: String) = am.getInputStream(name)!!.reader().use { it.readText() }
        assertEquals("{\"title\":\"Pkg\"}", text("app_structure.json"))
        assertTrue(text("assets://app_structure.json").contains("Smart Guide"))
        val abs = File(app.cacheDir, "abs.txt").apply { writeText("abs") }
        // With null as the second argument, the absolute path is opened directly as a file.
        assertEquals("abs", SMAAssetManager(app, null).getInputStream(abs.absolutePath)!!.reader().use { it.readText() })
        assertNull(am.getInputStream("missing.json"))
        // parseJson gives null for a missing asset rather than throwing.
        assertNull(Utils.parseJson("missing.json", AppStructure::class.java, am))
        // panorama_density5.png exists in the package, so density 5 picks it. No density-4 file
        // was written, and density 4 gets the plain name.
        assertEquals("panorama_density5.png", Utils.getImageNameToLoad("panorama.png", 5, session.assetManager))
        assertEquals("panorama.png", Utils.getImageNameToLoad("panorama.png", 4, session.assetManager))
    }

    // Each title is styled alone, also after a paragraph closes; a tap on a malformed link does nothing.
    @Test
    fun formattedTextTitlesAndMalformedLink() {
        val activity = TestApp.start()
        val calls = ArrayList<String>()
        // A dynamic proxy records the name of every UrlInterface method called, so any callback at
        // all would show up in calls.
        val urls = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UrlInterface::class.java)) { _, method, _ -> calls.add(method.name) } as UrlInterface
        // The href contains a space, so it is not a valid URI. The first title sits inside a
        // paragraph and the second comes after that paragraph closes.
        val text = FormattedHtmlText(activity, urls).getFormattedHtmlText("<p><h2>One</h2>first</p><h2>Two</h2>second <a href=\"sma://poi/1 2\">bad</a>")
        assertEquals(listOf("One", "Two"), text.getSpans(0, text.length, StyleSpan::class.java).map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        // single also asserts that there is exactly one clickable span.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(View(activity))
        assertEquals(emptyList<String>(), calls)
    }
}
