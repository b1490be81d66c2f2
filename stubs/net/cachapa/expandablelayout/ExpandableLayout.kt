// A small stand-in for ExpandableLayout (net.cachapa:expandablelayout), which no registry here
// serves. It replaces the library's FrameLayout that expands and collapses its content: this one
// only shows or hides itself, without animation, and has only the members the app calls.
package net.cachapa.expandablelayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class ExpandableLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    // Starts expanded: the layouts give no starting state.
    private var expanded = true

    // A read-only property plus a separate setExpanded, so Kotlin callers still see setExpanded.
    val isExpanded: Boolean
        get() = this.expanded

    fun expand() {
        setExpanded(true)
    }

    fun collapse() {
        setExpanded(false)
    }

    fun toggle() {
        setExpanded(!this.expanded)
    }

    /**
     * Switches at once, unlike the library, which animates by default.
     */
    fun setExpanded(expand: Boolean) {
        this.expanded = expand
        this.visibility = if (expand) View.VISIBLE else View.GONE
    }
}
