package fr.solrivo.smartguide.data.structure

import fr.solrivo.smartguide.data.content.AppContent

/**
 * The app's screens and look from app_structure.json.
 */
class AppStructure {
    // The main screen: "ListActivity", "PagerTabActivity" or "BurgerActivity"
    var action: String? = null
    var title: String? = null
    var isLoadInApp: Boolean = false
    // 0 user, 1 portrait, anything else landscape (for the map and media screens)
    var orientation: Int? = null
    var beaconSdk: Int = 1
    var isHidePoiNotDetected: Boolean = false
    var viewControllers: List<ViewControllerDescription> = mutableListOf()
    // The top screens (tabs or burger entries), in order
    var orderedViewControllersIdx: List<Int> = mutableListOf()
    private var filterDescriptions: List<FilterDescription> = mutableListOf()
    private var classStyleDescriptions: List<ClassStyleDescription> = mutableListOf()

    /**
     * A filter with no stored active tags gets its groups' default tags, so a choice made by the
     * user is kept over a restart.
     */
    fun initActiveTags() {
        for (filterDescription in this.filterDescriptions) {
            val sharedPrefKey = "ACTIVE_TAGS_${filterDescription.idx}"
            // The key is the same one FilterDescription names, so the stored choice and the filter
            // stay paired.
            if (AppContent.getInstance()!!.getActiveTags(sharedPrefKey).isEmpty()) {
                // For example, defaults {"age": ["kids"], "theme": ["art", "food"]} give ["kids",
                // "art", "food"]. A filter with no defaults stays empty and is reset at every
                // start.
                AppContent.getInstance()!!.setActiveTags(sharedPrefKey, filterDescription.groupsSelectionDefault.values.flatten().toMutableList())
            }
        }
    }

    // A filterIdx of 0 names no filter, and the first filter description is returned for it.
    fun getFilterDescription(filterIdx: Int): FilterDescription? {
        if (filterIdx == 0) {
            return this.filterDescriptions.firstOrNull()
        }
        return this.filterDescriptions.firstOrNull { it.idx == filterIdx }
    }

    fun getClassStyleDescription(classPath: String): ClassStyleDescription? {
        // The name must match exactly in the form the JSON uses. null when no entry names
        // classPath.
        return this.classStyleDescriptions.firstOrNull { it.className == classPath }
    }

    companion object {
        @JvmField
        var instance: AppStructure? = null

        @JvmStatic
        fun getInstance(): AppStructure? {
            // null until MainApp has loaded the content.
            return instance
        }
    }
}
