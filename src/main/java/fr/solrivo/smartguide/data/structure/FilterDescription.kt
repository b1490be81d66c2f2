package fr.solrivo.smartguide.data.structure

/**
 * A tag filter. Its active tags are stored under "ACTIVE_TAGS_<idx>". Groups keep their JSON
 * order, which is also the order of the joined combination tags.
 */
class FilterDescription {
    var idx: Int = 0
    // "or", "and" or "exact_and"
    var logic: String = "or"
    /**
     * When set, the joined combination tags follow the groups' order.
     */
    var includeCombinations: Boolean = false
    /**
     * Maps a group name to its tags.
     */
    var groups: Map<String, List<String>> = linkedMapOf()
    var groupsLogic: Map<String, String> = linkedMapOf()
    var groupsSelectionMin: Map<String, Int> = linkedMapOf()
    var groupsSelectionMax: Map<String, Int> = linkedMapOf()
    /**
     * Flattened into the filter's active tags when none are stored yet.
     */
    var groupsSelectionDefault: Map<String, List<String>> = linkedMapOf()
    var tagsTitle: Map<String, String> = linkedMapOf()
}
