package fr.solrivo.smartguide.ui.components.panorama

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import fr.solrivo.smartguide.R

/**
 * The bubble shown above a panorama pin: the POI's title followed by the disclosure image
 * (`callout_view_image`), on a rounded background drawn by setDrawable.
 */
class CalloutView(context: Context) : LinearLayout(context) {
    companion object {
        // Class-level colours shared by every callout. PanoramaFragment.initDesign overrides them
        // from the style descriptions.
        var MAP_CALLOUT_BACKGROUND: String = "#FFFFFF"
        var MAP_CALLOUT_COLOR_TEXT: String = "#000000"
        var MAP_CALLOUT_COLOR_STROKE: String = "#808080"
    }

    private val titleView: TextView

    // The title shown in the bubble
    var text: String?
        get() = this.titleView.text?.toString()
        set(value) {
            this.titleView.text = value
        }

    init {
        LayoutInflater.from(context).inflate(R.layout.callout_view, this, true)
        this.titleView = findViewById(R.id.callout_view_text)
    }

    /**
     * Draws the bubble background and colours the title with the current class-level colours.
     */
    fun setDrawable() {
        val density = resources.displayMetrics.density
        val bubble = GradientDrawable()
        bubble.cornerRadius = 8 * density
        bubble.setColor(Color.parseColor(MAP_CALLOUT_BACKGROUND))
        bubble.setStroke(Math.max(1, density.toInt()), Color.parseColor(MAP_CALLOUT_COLOR_STROKE))
        this.background = bubble
        this.titleView.setTextColor(Color.parseColor(MAP_CALLOUT_COLOR_TEXT))
    }
}
