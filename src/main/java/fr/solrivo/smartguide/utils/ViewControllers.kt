package fr.solrivo.smartguide.utils

import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription

/**
 * The structure's view controller with this idx, or null when there is none.
 */
fun getViewControllerByIdx(viewControllerIdx: Int): ViewControllerDescription? {
    return AppStructure.instance?.viewControllers?.firstOrNull { it.idx == viewControllerIdx }
}
