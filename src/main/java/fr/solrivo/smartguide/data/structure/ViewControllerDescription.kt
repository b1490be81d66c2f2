package fr.solrivo.smartguide.data.structure

import android.content.Context
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import java.io.Serializable

/**
 * A screen of the structure: its action (the screen class name), its toolbar title and icon, the
 * screen opened by the toolbar's right button, and its settings keyed by the key strings.
 */
data class ViewControllerDescription(
    var idx: Int = 0,
    var action: String = "",
    private var title: String? = null,
    private var iconFile: String? = null,
    private var rightActionViewControllerIdx: Int = 0,
    private var descriptions: Map<String, Any?> = mutableMapOf()
) : Serializable {

    /**
     * As a data class, equality compares all constructor fields, descriptions included.
     */
    fun getTitle(context: Context): String? {
        return this.title
    }

    fun getIconFile(context: Context): String? {
        return this.iconFile
    }

    // null when the structure names no right action
    fun getRightActionViewController(context: Context): ViewControllerDescription? {
        // Looks the right action up by its idx among the structure's view controllers.
        return getViewControllerByIdx(this.rightActionViewControllerIdx)
    }

    fun getDescription(key: String): Any? {
        // Values are untyped, so callers cast them to the type they expect and get null for an
        // absent key.
        return this.descriptions[key]
    }
}
