/*
 * Builds one StateListDrawable of plain colours, one entry per state, and returns it once
 * inverse() adds the fallback. Each colour goes through SMAAssetManager.getColorDrawable, so a
 * null colour or one that does not start with "#" gives a transparent layer. For example,
 * pressed("#FF0000").selected(null).inverse("#FFFFFF") is red while pressed, see-through while
 * selected and white otherwise.
 */
package fr.solrivo.smartguide.utils.assets

import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable

/**
 * Builds a background of plain colours by state; inverse() adds the colour of every other state
 * and ends the build.
 */
class StateListDrawableBuilder(private val assetManager: SMAAssetManager) {
    private val drawable = StateListDrawable()

    fun pressed(color: String?): StateListDrawableBuilder {
        return add(android.R.attr.state_pressed, color)
    }

    fun focused(color: String?): StateListDrawableBuilder {
        return add(android.R.attr.state_focused, color)
    }

    fun selected(color: String?): StateListDrawableBuilder {
        return add(android.R.attr.state_selected, color)
    }

    /**
     * The empty state set matches every state, and StateListDrawable uses the first entry that
     * matches in the order added. So this entry must come last: a state added after it never
     * shows.
     */
    fun inverse(color: String): Drawable {
        this.drawable.addState(intArrayOf(), this.assetManager.getColorDrawable(color))
        return this.drawable
    }

    private fun add(state: Int, color: String?): StateListDrawableBuilder {
        this.drawable.addState(intArrayOf(state), this.assetManager.getColorDrawable(color))
        return this
    }
}
