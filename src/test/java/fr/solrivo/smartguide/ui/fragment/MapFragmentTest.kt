/*
 * Native-graphics checks of the map screens: drawn tiles, pin placement with and without
 * calibration, the filter count, callout taps and the beacon layer. The helpers split the
 * SMAMapView's children by role. A pin is a child tagged with its POI index as an Int, the callout
 * is the only LinearLayout child and the beacon layer is the untagged ImageView. Tests change the
 * shared AppContent (active tags, calibration points, beacons) and idle the looper so the map
 * rebuilds its pins before the next assertion.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.ui.components.map.SMAMapView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapFragmentTest {
    /**
     * A getter, so each use reads AppContent.instance at that moment.
     */
    private val content get() = AppContent.instance!!

    private fun pins(map: SMAMapView) = map.children.filter { it.tag is Int }.toList()

    /**
     * singleOrNull yields null when no callout is shown, and also if more than one LinearLayout
     * child exists.
     */
    private fun callout(map: SMAMapView) = map.children.filterIsInstance<LinearLayout>().singleOrNull()

    private fun calloutText(map: SMAMapView) = (callout(map)?.getChildAt(0) as TextView?)?.text?.toString()

    private fun layer(map: SMAMapView) = map.children.filter { it is ImageView && it.tag == null }.singleOrNull() as ImageView?

    // Pins by POI, each expected with its bottom centre at (fx, fy) of the 1024x768 map shown to fit the view
    private fun assertPins(map: SMAMapView, expected: kotlin.collections.Map<Int, Pair<Double, Double>>) {
        // The map is fitted by the smaller ratio. In a 512x600 view the scale is min(0.5, 0.78) =
        // 0.5, so a pin expected at (0.2, 0.3) must be centred at x 102.4 with its bottom at y
        // 115.2, each within 1.5 px.
        val scale = minOf(map.width / 1024.0, map.height / 768.0)
        // The POI sets must match first, so a missing or extra pin fails before any position is
        // checked.
        assertEquals(expected.keys, pins(map).map { it.tag as Int }.toSet())
        for (pin in pins(map)) {
            val (fx, fy) = expected[pin.tag as Int]!!
            assertEquals(fx * 1024 * scale, (pin.left + pin.right) / 2.0, 1.5)
            assertEquals(fy * 768 * scale, pin.bottom.toDouble(), 1.5)
        }
    }

    private fun point(lng: Double, lat: Double) = Map.CalibrationPoint().also { it.lng = lng; it.lat = lat }

    @Test
    fun firstTabShowsTilesPinsAndFilterCountThatFollowTags() {
        val activity = TestApp.start()
        val map = activity.findViewById<SMAMapView>(R.id.map)
        // Map pixels become view pixels by width alone; in a 512 px wide view, map point 900 is
        // read at 450.
        val scale = map.width / 1024f
        val shot = Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)
        map.draw(Canvas(shot))
        // tile 01 (top left) and tile 12 (bottom right) of the level 100
        assertEquals(Color.rgb(200, 230, 201), shot.getPixel((100 * scale).toInt(), (100 * scale).toInt()))
        assertEquals(Color.rgb(215, 204, 200), shot.getPixel((900 * scale).toInt(), (700 * scale).toInt()))
        // Before any tag change only POIs 1 and 3 are pinned, and the count reads 2 results.
        assertPins(map, mapOf(1 to (0.2 to 0.3), 3 to (0.75 to 0.25)))
        val count = activity.findViewById<TextView>(R.id.filter_result_text)
        assertEquals("2 results", count.text.toString())

        // Choosing adults in filter 1 leaves only POI 2, and the count switches to the singular
        // form.
        content.setActiveTags("ACTIVE_TAGS_1", mutableListOf("adults"))
        TestApp.idle()
        assertPins(map, mapOf(2 to (0.5 to 0.5)))
        assertEquals("1 result", count.text.toString())

        // With no active tags all four POIs are pinned and the filter bar is hidden.
        content.clearActiveTags("ACTIVE_TAGS_1")
        TestApp.idle()
        assertEquals(setOf(1, 2, 3, 4), pins(map).map { it.tag }.toSet())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.filter_bar).visibility)
    }

    // Also when a filter change rebuilds the pins
    @Test
    fun pinsUseCalibrationBoundsElseMapXY() {
        // These three points span longitude 2.35 to 2.37 and latitude 48.846 to 48.86. With them
        // in place POI 1 moves from its map position (0.2, 0.3) to (0.1, 0.15).
        content.getMap(1)!!.calibrationPoints = listOf(point(2.35, 48.86), point(2.37, 48.86), point(2.37, 48.846))
        assertPins(TestApp.start().findViewById(R.id.map), mapOf(1 to (0.1 to 0.15), 3 to (0.375 to 0.125)))

        content.getMap(1)!!.calibrationPoints = null
        // A fresh start rebuilds the map from the uncalibrated data.
        val map = TestApp.start().findViewById<SMAMapView>(R.id.map)
        assertPins(map, mapOf(1 to (0.2 to 0.3), 3 to (0.75 to 0.25)))
        content.setActiveTags("ACTIVE_TAGS_1", mutableListOf("adults"))
        TestApp.idle()
        assertPins(map, mapOf(2 to (0.5 to 0.5)))
    }

    // The factory's fragment has no view controller: it shows an empty map
    @Test
    fun newInstanceWithoutArgumentsShowsEmptyMap() {
        val fragment = MapFragment.newInstance()
        // commitNow attaches the fragment synchronously, so its view exists for the check that
        // follows.
        TestApp.start().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        assertTrue(pins(fragment.requireView().findViewById(R.id.map)).isEmpty())
    }

    @Test
    fun calloutTapOpensPoiScreenOrRunsUrlAction() {
        val activity = TestApp.start()
        val map = activity.findViewById<SMAMapView>(R.id.map)
        // Pin 1's callout shows the POI title. Tapping the callout asks for the POI full-screen
        // view, which this app lacks, so the not-exists dialog appears and is dismissed before the
        // next pin.
        pins(map).first { it.tag == 1 }.performClick()
        assertEquals("Great Hall", calloutText(map))
        callout(map)!!.performClick()
        TestApp.idle()
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message)
        assertEquals("The screen POIFullScreenFragment does not exist in this application.", message.text.toString())
        ShadowDialog.getLatestDialog().dismiss()

        // POI 3's point runs sma://viewcontroller/3
        pins(map).first { it.tag == 3 }.performClick()
        assertEquals("Science", calloutText(map))
        callout(map)!!.performClick()
        TestApp.idle()
        assertTrue(TestApp.currentFragment(activity) is PanoramaFragment)
    }

    @Test
    fun beaconMapShowsDetectedBeaconLayerAndCalloutUntilLost() {
        // Set before start so the beacon map opened as view controller 2 reads it. shows then
        // expects only the detected beacon's POIs visible, and cleared expects all four.
        AppStructure.instance!!.isHidePoiNotDetected = true
        val activity = TestApp.start()
        val fragment = TestApp.open(activity, 2) as MapBeaconFragment
        val map = fragment.requireView().findViewById<SMAMapView>(R.id.map)
        // No location or Bluetooth permission is granted here, so the permission message is
        // visible.
        assertEquals(View.VISIBLE, fragment.requireView().findViewById<View>(R.id.permission_textview).visibility)
        val beacons = content.beacons
        fun shows(layerAsset: String, title: String, visiblePois: Set<Int>) {
            val expected = BitmapFactory.decodeStream(activity.assets.open(layerAsset))
            assertTrue((layer(map)!!.drawable as BitmapDrawable).bitmap.sameAs(expected))
            assertEquals(title, calloutText(map))
            assertEquals(visiblePois, pins(map).filter { it.visibility == View.VISIBLE }.map { it.tag }.toSet())
        }
        fun cleared() {
            assertNull(layer(map))
            assertNull(callout(map))
            assertEquals(4, pins(map).count { it.visibility == View.VISIBLE })
        }

        // Each detection replaces the previous state. Beacon 1 shows its layer, Library and pins 2
        // and 3. Beacon 0 then swaps to its own layer, Great Hall and pin 1 alone.
        fragment.onBeaconDetected(beacons[1])
        shows("beacon_layer_2_100_01.png", "Library", setOf(2, 3))
        fragment.onBeaconDetected(beacons[0])
        shows("beacon_layer_1_100_01.png", "Great Hall", setOf(1))
        fragment.noBeaconDetected()
        cleared()

        // a beacon of another tour, and one the content does not know, show nothing
        val otherTour = beacons[0].copy(minor = 9, tour_idx = 2)
        content.setBeacons(beacons + otherTour)
        for (foreign in listOf(otherTour, beacons[1].copy(minor = 10))) {
            fragment.onBeaconDetected(beacons[0])
            fragment.onBeaconDetected(foreign)
            cleared()
        }
    }
}
