package fr.solrivo.smartguide.ui.components.map

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.qozix.tileview.TileView
import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import kotlin.math.ceil

/**
 * The tiled map: tiles of the map media at detail levels, one pin per POI placed through the
 * defined bounds, one callout at a time, and the beacon layer over the tiles.
 *
 * Tiles are assets named "<filename>_<zoom>_<NN><ext>": zoom is 6, 12, 25, 50 or 100 (the level's
 * size in percent of the full image) and NN counts the level's 256 px tiles from 01, row by row
 * from the top left, e.g. a 1024x768 image at zoom 100 has tiles 01 to 12 (4 per row).
 */
class SMAMapView(context: Context, attrs: AttributeSet?) : TileView(context, attrs) {

    /**
     * Stays 0 until init. tileName needs it to count a level's columns.
     */
    private var fullWidth = 0
    private var bitmapProvider: BitmapProviderListener? = null
    private var calloutListener: MapCalloutClickListener? = null
    /**
     * Set by addDetailLevels. Tiles asked for before that get no prefix.
     */
    private var filenamePrefix = ""
    private var extension = ""
    private val pins = ArrayList<ImageView>()
    private var callout: View? = null
    // True when the callout belongs to the beacon layer, and goes with it
    private var calloutOnTileLayer = false
    // The beacon layer
    private var tileView: ImageView? = null

    fun init(fullWidth: Int, fullHeight: Int, bitmapProvider: BitmapProviderListener, calloutListener: MapCalloutClickListener) {
        this.fullWidth = fullWidth
        this.bitmapProvider = bitmapProvider
        this.calloutListener = calloutListener
        // The detail levels' scales apply to this size.
        setSize(fullWidth, fullHeight)
        // The data of a detail level is its zoom
        setBitmapProvider { data, column, row -> bitmapProvider.getDrawable(tileName(data as Int, column, row), context) }
    }

    private fun tileName(zoom: Int, column: Int, row: Int): String {
        // For example, a 1024 px wide image at zoom 50 is 512 px wide, which gives 2 columns. Zoom
        // 6 gives ceil(61.44 / 256) = 1 column.
        val columns = ceil(this.fullWidth * (zoom / 100f) / TILE_SIZE).toInt()
        // For example, row 1, column 1 at zoom 50 of that image is 1 * 2 + 1 + 1 = 4, so
        // "<prefix>_50_04<ext>". Numbers past 99 take three digits.
        return this.filenamePrefix + "_" + zoom + "_" + (row * columns + column + 1).toString().padStart(2, '0') + this.extension
    }

    /**
     * Adds the detail levels whose first tile exists, so a map may hold only some of the zooms
     * (the level 100 alone is enough).
     */
    fun addDetailLevels(filenamePrefix: String, extension: String) {
        this.filenamePrefix = filenamePrefix
        this.extension = extension
        // Needs init first: with no bitmap provider, the check below is never true and no level is
        // added.
        for (zoom in ZOOMS) {
            // Only the level's first tile, "_<zoom>_01", is probed.
            if (this.bitmapProvider?.getDrawable(tileName(zoom, 0, 0), context) != null) {
                // The scale is a fraction, so 25 gives 0.25. The zoom is kept as the level's data,
                // which the provider casts back to Int.
                addDetailLevel(zoom / 100f, zoom)
            }
        }
    }

    fun resetPins() {
        for (pin in this.pins) {
            removeMarker(pin)
        }
        this.pins.clear()
        removeCallout()
    }

    // x and y are in the defined bounds; a tap on the pin shows its callout
    fun addPin(x: Double, y: Double, drawable: Drawable?, title: String?, poiIdx: Int) {
        val pin = ImageView(context)
        pin.setImageDrawable(drawable)
        // The tag must stay an Int poiIdx. showCallout looks pins up by it and showSomePinsOnly
        // casts it.
        pin.tag = poiIdx
        pin.setOnClickListener { showCallout(poiIdx, context, doubleArrayOf(x, y), title, false) }
        this.pins.add(pin)
        // The anchors put the pin's bottom centre on x, y.
        addMarker(pin, x, y, -0.5f, -1f)
        // The callout stays above the pins
        this.callout?.bringToFront()
    }

    /**
     * Shows the callout of poiIdx above its place, replacing any other. On the beacon layer
     * (onTileLayer), position is in fractions 0..1 of the map, like the layer, and the callout is
     * removed with the layer; otherwise position is in the defined bounds, like the pins.
     */
    fun showCallout(poiIdx: Int, context: Context?, position: DoubleArray, title: String?, onTileLayer: Boolean) {
        // Only one callout is shown at a time.
        removeCallout()
        val ctx = context ?: this.context
        // 8 dp in pixels, so density 2 gives 16 px.
        val padding = (8 * ctx.resources.displayMetrics.density).toInt()

        val callout = LinearLayout(ctx)
        callout.orientation = LinearLayout.HORIZONTAL
        callout.gravity = Gravity.CENTER_VERTICAL
        callout.setPadding(padding, padding, padding, padding)
        // parseColor throws on a string that is not a valid colour.
        callout.setBackgroundColor(Color.parseColor(BACKGROUND_MAP_CALLOUT))

        val titleView = TextView(ctx)
        titleView.text = title
        titleView.setTextColor(Color.parseColor(COLOR_MAP_CALLOUT_TEXT))
        callout.addView(titleView)

        val disclosure = ImageView(ctx)
        disclosure.setPadding(padding, 0, 0, 0)
        // Uses the asset only when it is named and found, and falls back to the listener's image
        // otherwise.
        val disclosureDrawable = if (FILE_MAP_CALLOUT_DISCLOSURE.isNotEmpty()) this.bitmapProvider?.getDrawable(FILE_MAP_CALLOUT_DISCLOSURE, ctx) else null
        disclosure.setImageDrawable(disclosureDrawable ?: this.calloutListener?.getCalloutDisclosureDrawable())
        callout.addView(disclosure)

        callout.setOnClickListener { this.calloutListener?.onCalloutClick(poiIdx) }

        var x = position[0]
        var y = position[1]
        val b = bounds
        if (onTileLayer && b != null) {
            // For example, bounds (2.0, 48.0, 3.0, 47.0) and position (0.5, 0.25) give x 2.5 and y
            // 47.75. Without bounds, the fractions are used unchanged.
            x = b[0] + x * (b[2] - b[0])
            y = b[1] + y * (b[3] - b[1])
        }
        // Above the POI's pin, whose bottom centre is on the same place
        val pin = this.pins.firstOrNull { it.tag == poiIdx }
        // Raised by the pin's height. With no matching pin or no pin image, there is no offset.
        callout.translationY = -(pin?.drawable?.intrinsicHeight ?: 0).toFloat()
        addMarker(callout, x, y, -0.5f, -1f)
        this.callout = callout
        this.calloutOnTileLayer = onTileLayer
    }

    private fun removeCallout() {
        this.callout?.let { removeMarker(it) }
        this.callout = null
    }

    // The beacon layer: the drawable stretched over the whole map, above the tiles and under the pins
    fun addTileView(drawable: Drawable?) {
        // Only one beacon layer is kept. A new one replaces the previous one.
        this.tileView?.let { removeView(it) }
        val tileView = ImageView(context)
        // FIT_XY ignores the image's aspect ratio, so the layer should have the map's proportions.
        tileView.scaleType = ImageView.ScaleType.FIT_XY
        tileView.setImageDrawable(drawable)
        // Index 0 puts it first among this view's children, so views added later draw over it.
        addView(tileView, 0)
        this.tileView = tileView
    }

    fun removeTilesView() {
        this.tileView?.let { removeView(it) }
        this.tileView = null
        // A callout opened from a pin stays when the layer goes.
        if (this.calloutOnTileLayer) {
            removeCallout()
        }
    }

    fun showAllPins() {
        for (pin in this.pins) {
            pin.visibility = View.VISIBLE
        }
    }

    // Hides the pins of the POIs not in poisIdx (all of them when it is null)
    fun showSomePinsOnly(poisIdx: List<Int>?) {
        for (pin in this.pins) {
            // A null list hides every pin.
            pin.visibility = if (poisIdx != null && poisIdx.contains(pin.tag as Int)) View.VISIBLE else View.GONE
        }
    }

    companion object {
        // The callout's look, set from the map screens' style
        var BACKGROUND_MAP_CALLOUT: String = "#FFFFFF"
        var COLOR_MAP_CALLOUT_TEXT: String = "#000000"
        // Asset name of the callout's disclosure image; empty uses the callout listener's image
        var FILE_MAP_CALLOUT_DISCLOSURE: String = ""

        /**
         * In ascending order. Each value is both a level's scale in percent and part of its tile
         * names.
         */
        private val ZOOMS = intArrayOf(6, 12, 25, 50, 100)
    }
}
