package fr.solrivo.smartguide.utils.assets

import android.content.res.ColorStateList
import android.graphics.Color

/**
 * Builds a text colour list: the selected colour while pressed or selected, and the inverse
 * colour otherwise.
 */
class StateListColorBuilder {
    /**
     * Stays null until selected() is called. inverse() then uses one colour for every state.
     */
    private var selectedColor: Int? = null

    fun selected(color: String): StateListColorBuilder {
        this.selectedColor = Color.parseColor(color)
        return this
    }

    fun inverse(color: String): ColorStateList {
        val inverseColor = Color.parseColor(color)
        val selectedColor = this.selectedColor ?: inverseColor
        // The empty state set matches every state, so it comes last. Earlier entries win.
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(selectedColor, selectedColor, inverseColor))
    }
}
