// A small stand-in for TileView (com.qozix:tileview), which no registry here serves. It replaces
// the library's ZoomPanLayout, a ViewGroup showing content of a base size at a scale: this one
// only has the scale with its limits and minimum scale mode, children laid out at the scaled
// size, and panning by touch (no pinch zoom, no animation).
package com.qozix.tileview.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ViewGroup

open class ZoomPanLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ViewGroup(context, attrs, defStyleAttr) {

    enum class MinimumScaleMode { FILL, FIT, NONE }

    // Size of the content at scale 1
    var baseWidth: Int = 0
        private set
    var baseHeight: Int = 0
        private set
    private var currentScale = 1f
    private var minScale = 0f
    private var maxScale = 1f
    // The higher of the lower limit and the scale the minimum scale mode needs for the view's size
    private var effectiveMinScale = 0f
    private var minimumScaleMode = MinimumScaleMode.FILL

    val scale: Float
        get() = this.currentScale
    val scaledWidth: Int
        get() = (this.baseWidth * this.currentScale).toInt()
    val scaledHeight: Int
        get() = (this.baseHeight * this.currentScale).toInt()

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            scrollBy(distanceX.toInt(), distanceY.toInt())
            return true
        }
    })

    fun setSize(width: Int, height: Int) {
        this.baseWidth = width
        this.baseHeight = height
        requestLayout()
    }

    fun setScaleLimits(min: Float, max: Float) {
        this.minScale = min
        this.maxScale = max
        setScale(this.currentScale)
    }

    fun setMinimumScaleMode(minimumScaleMode: MinimumScaleMode) {
        this.minimumScaleMode = minimumScaleMode
        requestLayout()
    }

    // Before the first layout the minimum of the scale mode is not known yet: the layout raises a
    // smaller scale to it then.
    fun setScale(scale: Float) {
        this.currentScale = Math.max(this.effectiveMinScale, Math.min(this.maxScale, scale))
        scrollTo(scrollX, scrollY)
        requestLayout()
        invalidate()
    }

    // The content is never scrolled out of view
    override fun scrollTo(x: Int, y: Int) {
        super.scrollTo(x.coerceIn(0, Math.max(0, this.scaledWidth - width)), y.coerceIn(0, Math.max(0, this.scaledHeight - height)))
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return this.gestureDetector.onTouchEvent(event)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), getDefaultSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (this.baseWidth > 0 && this.baseHeight > 0 && width > 0 && height > 0) {
            val scaleX = width.toFloat() / this.baseWidth
            val scaleY = height.toFloat() / this.baseHeight
            // FIT shows the whole content, FILL covers the whole view
            val modeScale = when (this.minimumScaleMode) {
                MinimumScaleMode.FIT -> Math.min(scaleX, scaleY)
                MinimumScaleMode.FILL -> Math.max(scaleX, scaleY)
                MinimumScaleMode.NONE -> this.minScale
            }
            this.effectiveMinScale = Math.max(this.minScale, modeScale)
            if (this.currentScale < this.effectiveMinScale) {
                this.currentScale = this.effectiveMinScale
            }
        }
        scrollTo(scrollX, scrollY)
        for (i in 0 until childCount) {
            getChildAt(i).layout(0, 0, this.scaledWidth, this.scaledHeight)
        }
    }
}
