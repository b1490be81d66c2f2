// A small stand-in for TileView (com.qozix:tileview), which no registry here serves. It replaces
// the library's TileView, a ZoomPanLayout drawing an image from tiles: this one only has detail
// levels of 256 px tiles fetched through a bitmap provider (drawn on the view, all on the main
// thread), bounds turning coordinates into pixels, and markers placed at coordinates.
package com.qozix.tileview

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import com.qozix.tileview.widgets.ZoomPanLayout
import java.util.TreeMap
import kotlin.math.ceil

open class TileView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ZoomPanLayout(context, attrs, defStyleAttr) {

    // The data of each detail level, by its scale, handed back to the bitmap provider
    private val detailLevels = TreeMap<Float, Any>()
    private var bitmapProvider: ((data: Any, column: Int, row: Int) -> Drawable?)? = null
    // Tiles of the detail level drawn last, by "<column>_<row>" (null when the provider has none)
    private val tiles = HashMap<String, Drawable?>()
    private var tilesDetailScale = 0f
    // left, top, right, bottom; null means coordinates are pixels of the content at scale 1
    protected var bounds: DoubleArray? = null
        private set
    // Each marker's coordinates and anchor: x, y, anchorX, anchorY
    private val markers = HashMap<View, DoubleArray>()

    init {
        setWillNotDraw(false)
    }

    fun setBitmapProvider(bitmapProvider: (data: Any, column: Int, row: Int) -> Drawable?) {
        this.bitmapProvider = bitmapProvider
        this.tiles.clear()
        invalidate()
    }

    // A level of detailScale is an image of the content at that scale, cut into tiles of TILE_SIZE
    // pixels (the last column and row may be smaller)
    fun addDetailLevel(detailScale: Float, data: Any) {
        this.detailLevels[detailScale] = data
        invalidate()
    }

    fun defineBounds(left: Double, top: Double, right: Double, bottom: Double) {
        this.bounds = doubleArrayOf(left, top, right, bottom)
        requestLayout()
    }

    // The anchors are fractions of the marker's size added to its place, e.g. -0.5f and -1f put the
    // bottom centre of the marker on the coordinates.
    fun addMarker(view: View, x: Double, y: Double, anchorX: Float, anchorY: Float): View {
        this.markers[view] = doubleArrayOf(x, y, anchorX.toDouble(), anchorY.toDouble())
        addView(view)
        return view
    }

    fun removeMarker(view: View) {
        this.markers.remove(view)
        removeView(view)
    }

    private fun translateX(x: Double): Double {
        val b = this.bounds ?: return x
        return (x - b[0]) / (b[2] - b[0]) * baseWidth
    }

    private fun translateY(y: Double): Double {
        val b = this.bounds ?: return y
        return (y - b[1]) / (b[3] - b[1]) * baseHeight
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        for ((view, marker) in this.markers) {
            val x = (translateX(marker[0]) * scale + marker[2] * view.measuredWidth).toInt()
            val y = (translateY(marker[1]) * scale + marker[3] * view.measuredHeight).toInt()
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val provider = this.bitmapProvider ?: return
        if (this.detailLevels.isEmpty() || scale <= 0f) return
        // The level drawn is the smallest one at or above the scale, else the largest one
        val detailScale = this.detailLevels.ceilingKey(scale) ?: this.detailLevels.lastKey()
        if (detailScale != this.tilesDetailScale) {
            this.tiles.clear()
            this.tilesDetailScale = detailScale
        }
        val data = this.detailLevels[detailScale]!!
        val columns = ceil(baseWidth * detailScale / TILE_SIZE).toInt()
        val rows = ceil(baseHeight * detailScale / TILE_SIZE).toInt()
        // Size of a tile on screen
        val tileSize = TILE_SIZE * scale / detailScale
        // Only the tiles in view are drawn
        val lastColumn = Math.min(columns - 1, ((scrollX + width) / tileSize).toInt())
        val lastRow = Math.min(rows - 1, ((scrollY + height) / tileSize).toInt())
        for (row in (scrollY / tileSize).toInt()..lastRow) {
            for (column in (scrollX / tileSize).toInt()..lastColumn) {
                val key = column.toString() + "_" + row
                if (!this.tiles.containsKey(key)) {
                    this.tiles[key] = provider(data, column, row)
                }
                val tile = this.tiles[key] ?: continue
                val right = Math.min((column + 1) * tileSize, scaledWidth.toFloat())
                val bottom = Math.min((row + 1) * tileSize, scaledHeight.toFloat())
                tile.setBounds((column * tileSize).toInt(), (row * tileSize).toInt(), right.toInt(), bottom.toInt())
                tile.draw(canvas)
            }
        }
    }

    companion object {
        const val TILE_SIZE = 256
    }
}
