package fr.solrivo.smartguide.utils

import fr.solrivo.smartguide.ui.dialogfragment.LongTextDialogFragment
import fr.solrivo.smartguide.ui.fragment.MapBeaconFragment
import fr.solrivo.smartguide.ui.fragment.MapFragment
import fr.solrivo.smartguide.ui.fragment.PanoramaFragment
import fr.solrivo.smartguide.ui.fragment.TagFilterFragment
import fr.solrivo.smartguide.ui.fragment.selfie.SelfieFragment

/**
 * Finds the screen class of this app for an action name of the structure.
 */
class ActionFinder {

    private val actions: Map<String, String> = listOf(
        MapFragment::class.java,
        MapBeaconFragment::class.java,
        PanoramaFragment::class.java,
        TagFilterFragment::class.java,
        SelfieFragment::class.java,
        LongTextDialogFragment::class.java
    ).associate { it.simpleName to it.name }

    // The fully qualified class name of the screen, or null when this app has no such screen.
    fun getAction(viewName: String): String? {
        return this.actions[viewName]
    }

    companion object {
        val instance: ActionFinder? = ActionFinder()
    }
}
