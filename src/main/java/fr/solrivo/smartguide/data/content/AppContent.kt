/*
 * Holds the guide's loaded POIs, tours, media, maps and beacons in one process-wide instance, and
 * builds tag-filtered views of tours. Active tags are saved through SharedPref as one
 * comma-separated string per caller-supplied key. Each tag method that changes that string then
 * calls updateTour, so registered TourChangedListener objects can read the tours again. getTour
 * reads the tags saved under ACTIVE_TAGS_<filterIdx>, gets the FilterDescription from AppStructure
 * and runs filteringTour, which sends each tag group through execFilter to the or, and or
 * exact_and matcher and then merges the groups. A filtered tour is returned as a new Tour, and the
 * stored tour is left unchanged.
 */
package fr.solrivo.smartguide.data.content

import fr.solrivo.smartguide.data.beacon.Beacon
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.FilterDescription
import fr.solrivo.smartguide.utils.SharedPref
import java.io.Serializable

/**
 * The constructor is private, so instances come only from the companion object or from
 * deserialization, and readResolve hands back the shared instance instead.
 */
class AppContent private constructor(): Serializable {

    /**
     * Compared against SCHEMA_VERSION_APP_CONTENT by isValid; a freshly constructed instance keeps
     * 0 and is therefore not valid until this field is set to the expected value.
     */
    private var schemaVersion: Int = 0

    private var idx: Int = 0
    private var name: String? = null

    private var SCHEMA_VERSION_APP_CONTENT: Int = 3
    @JvmField var pois: List<POI> = mutableListOf<POI>()
    private var tours: List<Tour> = mutableListOf<Tour>()
    private var medias: List<Media> = mutableListOf<Media>()
    private var maps: List<Map> = mutableListOf<Map>()
    @JvmField var beacons: List<Beacon> = mutableListOf<Beacon>()

    /**
     * Alias of beacons with no separate storage, so setBeacons changes what tags returns.
     */
    val tags: List<Beacon>
        get() = this.beacons


    /**
     * Java serialization calls this after reading, and the object it returns takes the place of
     * the deserialized one, so deserializing yields whatever the companion currently holds.
     */
    private fun readResolve(): Any? {
        return instance
    }

    /**
     * Linear scan that returns the first POI whose idx matches, or null; the filter methods use it
     * for each tour entry and apply !! to the result, so each idx in a tour must exist in pois.
     */
    fun getPOI(idx: Int): POI? {
        var found: POI? = null
        for (poi in pois) {
            if (poi.idx == idx) {
                found = poi
                break
            }
        }
        return found
    }

    fun getPois(): List<POI> {
        return pois
    }

    /**
     * updateTour iterates this list directly, so a listener must not add or remove listeners from
     * inside its callback.
     */
    private var tourChangedListeners = ArrayList<TourChangedListener>()

    fun updateTour() {
        for (l in tourChangedListeners) {
            l.onTourChangedListener()
        }
    }

    fun getTour(idx: Int): Tour? {
        return this.getTour(idx, 0)
    }

    /**
     * filterIdx 0 returns the stored tour with no filtering, and so does a filter whose
     * ACTIVE_TAGS_<filterIdx> key holds no tags; in every other case a filtered copy is returned.
     * Returns null when no tour has the given idx.
     */
    fun getTour(idx: Int, filterIdx: Int): Tour? {
        var found: Tour? = null

        for (tour in tours) {
            if (tour.idx == idx) {
                if (filterIdx == 0) {
                    found = tour
                    break
                } else if (getActiveTags("ACTIVE_TAGS_${filterIdx}").isNotEmpty()) {
                    var filterDescription = AppStructure.getInstance()!!.getFilterDescription(filterIdx)!!

                    // Only idx, title, summary, map_idx and pois_idx are copied; every other Tour
                    // field keeps the default of a new Tour.
                    var tourCopy = Tour()

                    tourCopy.idx = tour.idx
                    tourCopy.title = tour.title
                    tourCopy.summary = tour.summary
                    tourCopy.map_idx = tour.map_idx
                    tourCopy.pois_idx = tour.pois_idx

                    val activeTagsList = mutableListOf<String>()
                    activeTagsList.addAll(getActiveTags("ACTIVE_TAGS_${filterIdx}"))

                    tourCopy.pois_idx = filteringTour(filterDescription, tour, activeTagsList)

                    /*
                        Filtrage combinatoire
                     */
                    if (filterDescription.includeCombinations) {
                        // Maps each group to the active tags it contains, e.g. groups A=[x,y,w]
                        // and B=[z] with active [x,y,z] give A=[x,y] and B=[z].
                        var combinatoiresFilter = mutableMapOf<String, MutableList<String>>()
                        var combinatoiresTags = mutableListOf<String>()

                        for (group in filterDescription.groups.keys) {
                            combinatoiresFilter.put(group, mutableListOf<String>())
                            for (tag in filterDescription.groups.get(group)!!) {
                                if (activeTagsList.contains(tag)) {
                                    combinatoiresFilter.get(group)!!.add(tag)
                                }
                            }
                        }

                        // Builds the cartesian product of the non-empty groups joined with "_".
                        // Continuing the example, A then B gives ["x_z","y_z"]. An empty group is
                        // skipped; if the first groups are empty, the first non-empty one seeds
                        // the list.
                        for (group in combinatoiresFilter.values) {
                            if (combinatoiresTags.isEmpty()) {
                                combinatoiresTags.addAll(group)
                            } else {
                                if (!group.isEmpty()) {
                                    var tmpListCombinaisons = mutableListOf<String>()
                                    for (mainCombinaison in combinatoiresTags) {
                                        for (secondaryCombinaison in group) {
                                            tmpListCombinaisons.add("${mainCombinaison}_${secondaryCombinaison}")
                                        }
                                    }
                                    combinatoiresTags = mutableListOf()
                                    combinatoiresTags.addAll(tmpListCombinaisons)
                                }
                            }
                        }

                        // This is a copy of tourCopy.pois_idx, so the additions below do not
                        // grow it; tourCopy.pois_idx is rebuilt from it further down.
                        var combinatoiresPoisIdx = tourCopy.pois_idx.toMutableList()
                        // The product strings are matched against POI filterTags over the whole
                        // unfiltered tour, so a POI tagged "x_z" is added back even if
                        // filteringTour dropped it. If no group holds an active tag, the list is
                        // empty, and orFilter then returns every POI of the tour.
                        var result = this.execFilter(combinatoiresTags, tour.pois_idx, "or")

                        if (result != null) {
                            for (poiIdx in result) {
                                if (!combinatoiresPoisIdx.contains(poiIdx)) {
                                    combinatoiresPoisIdx.add(poiIdx)
                                }
                            }
                        }

                        // Filtering the original index list keeps the tour's own POI order and
                        // drops duplicates, whatever order the additions above came in.
                        var oldPoilIdx = tour.pois_idx

                        tourCopy.pois_idx = oldPoilIdx.filter {
                                idx-> combinatoiresPoisIdx.toSet().toList().contains(idx)
                        }
                    }

                    found = tourCopy
                } else {
                    found = tour
                }

                break
            }
        }
        return found
    }

    /**
     * With groupsLogic set, each group is filtered on its own active tags and the groups are
     * merged by filter.logic; without it, all active tags go through one execFilter call with
     * filter.logic.
     */
    private fun filteringTour(filter: FilterDescription, tour: Tour, activeTagsList: MutableList<String>) : List<Int> {
        if (!filter.groupsLogic.isNullOrEmpty()) {
            var filters = hashMapOf<String, List<Int>?>()

            for (group in filter.groups.keys) {

                var groupActiveTags = filter.groups.get(group)!!.filter {
                    tag -> activeTagsList.contains(tag)
                }

                // A group with missing or empty logic defaults to "or". A group with no active tag
                // adds no POI to an "or" merge.
                if (groupActiveTags.isEmpty() && filter.logic == "or") {
                    filters.put(group, mutableListOf())
                } else if (filter.groupsLogic.get(group) != null && filter.groupsLogic.get(group)!!.length > 0) {
                    // A group with no active tag under an "and" merge reaches execFilter with an
                    // empty list, which returns every POI, so that group does not restrict the
                    // intersection.
                    filters.put(group, this.execFilter(groupActiveTags, tour.pois_idx, filter.groupsLogic.get(group)!!))
                } else {
                    filters.put(group, this.execFilter(groupActiveTags, tour.pois_idx, "or"))
                }
            }

            // result is seeded with the first group's list, and the loop then merges it with
            // itself; union and intersection both leave it unchanged, so the seed needs no
            // separate case.
            var result: MutableList<Int>? = null
            /*
                Le groupe 1 déclenche le filtre
             */
            for (group in filter.groups.keys) {
                if (result == null) {
                    result = filters.get(group) as MutableList<Int>?
                }

                // "or" unions the group lists and "and"/"exact_and" intersect them, e.g. group
                // lists [1,2] and [2,3] give [1,2,3] or [2]. Any other logic value keeps only the
                // first group's list.
                when (filter.logic!!) {
                    "or" -> {
                        if (filters.get(group) != null) {
                            for (value in filters.get(group)!!) {
                                if (!result!!.contains(value)) {
                                    result!!.add(value)
                                }
                            }
                        }
                    }

                    "and", "exact_and" -> {
                        if (result != null) {
                            result = result!!.filter {
                                idx -> filters.get(group)!!.contains(idx)
                            }.toMutableList()
                        }
                    }
                }
            }

            // As in getTour, filtering the original list restores tour order and removes duplicate
            // ids.
            var oldPoilIdx = tour.pois_idx

            return oldPoilIdx.filter {
                idx -> result!!.toSet().toList().contains(idx)
            }

        } else {
            return this.execFilter(activeTagsList, tour.pois_idx, filter.logic)!!
        }
    }

    /**
     * Keeps a POI if at least one of its filterTags is among tags, e.g. tags [a] keeps a POI
     * tagged [a,c] and drops one tagged [b]. Null or empty tags return pois itself, not a copy.
     */
    private fun orFilter(tags: List<String>?, pois: List<Int>?) : List<Int>? {
        if (tags == null || tags.isEmpty()) {
            return pois
        }

        // The removals go to a copy, so the loop over pois is not disturbed while entries are
        // removed.
        var resultat = pois?.toMutableList()

        if (pois != null) {
            for (pois_idx in pois) {
                val poi = getPOI(pois_idx)
                var findOr = false
                for (i in 0..(poi!!.filterTags.size -1)) {
                    if (tags.contains(poi.filterTags[i])) {
                        findOr = true
                    }
                }

                if (!findOr && resultat != null) {
                    resultat.remove(pois_idx)
                }
            }
        }

        return resultat
    }

    /**
     * Keeps a POI only if every one of its filterTags is in tags, e.g. tags [a,b] keeps [a] but
     * drops [a,c]. A POI with no filterTags is kept, because the inner loop never runs.
     */
    private fun andFilter(tags: List<String>?, pois: List<Int>?) : List<Int>? {
        if (tags == null || tags.isEmpty()) {
            return pois
        }

        var resultat = pois?.toMutableList()

        if (pois != null) {
            for (pois_idx in pois) {
                val poi = getPOI(pois_idx)
                for (i in 0..(poi!!.filterTags.size -1)) {
                    if (!tags.contains(poi.filterTags[i])) {
                        if (resultat != null && resultat.contains(pois_idx)) {
                            resultat.remove(pois_idx)
                        }
                    }
                }
            }
        }

        return resultat
    }

    /**
     * Keeps a POI only if its filterTags and tags hold the same set, e.g. tags [a,b] keeps [b,a]
     * and drops both [a] and [a,b,c]. As in andFilter, a POI with no filterTags is kept.
     */
    private fun exactAndFilter(tags: List<String>?, pois: List<Int>?) : List<Int>? {
        if (tags == null || tags.isEmpty()) {
            return pois
        }

        var resultat = pois?.toMutableList()

        if (pois != null) {
            for (pois_idx in pois) {
                val poi = getPOI(pois_idx)
                for (i in 0..(poi!!.filterTags.size -1)) {
                    for (tag in tags) {
                        // Both checks run for each pair of POI tag and active tag, so one POI tag
                        // outside tags or one active tag missing from the POI removes it.
                        if (tags.contains(poi.filterTags[i]) && poi.filterTags.contains(tag)) {

                        } else {
                            if (resultat != null && resultat.contains(pois_idx)) {
                                resultat.remove(pois_idx)
                            }
                        }
                    }
                }
            }
        }

        return resultat
    }

    /**
     * An unknown logic name returns pois unfiltered instead of failing.
     */
    private fun execFilter(tags: List<String>?, pois: List<Int>?, filter: String) : List<Int>? {
        when (filter) {
            "or" -> {
                return this.orFilter(tags, pois)
            }
            "and" -> {
                return this.andFilter(tags, pois)
            }

            "exact_and" -> {
                return this.exactAndFilter(tags, pois)
            }
            else -> return pois
        }
    }

    fun addTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.add(tourChangedListener)
    }

    fun removeTourChangedListener(tourChangedListener: TourChangedListener) {
        tourChangedListeners.remove(tourChangedListener)
    }

    fun getTours(): List<Tour> {
        return tours
    }

    fun getMedia(idx: Int): Media? {
        var found: Media? = null
        for (media in medias) {
            if (media.idx == idx) {
                found = media
                break
            }
        }
        return found
    }

    fun getMedias(): List<Media> {
        return medias
    }

    fun getMap(idx: Int): Map? {
        var found: Map? = null
        for (map in maps) {
            if (map.idx == idx) {
                found = map
                break
            }
        }
        return found
    }

    fun getMaps(): List<Map> {
        return maps
    }

    fun getBeacons(): List<Beacon> {
        return beacons
    }

    fun setBeacons(beacon: List<Beacon>) {
        this.beacons = beacon
    }

    fun addActiveTags(tags: MutableList<String>, sharedPrefKey: String) {
        for (tag in tags) {
            this.addActiveTag(tag, sharedPrefKey)
        }
    }

    /**
     * Tags are joined with commas and split on commas, so a tag that itself contains a comma would
     * be read back as several tags.
     */
    fun addActiveTag(tag: String, sharedPrefKey: String) {
        val tagsStr = SharedPref.read(sharedPrefKey, "")

        val tags = tagsStr.split(',')

        // Listeners are notified only when the tag was not already saved, so adding a duplicate
        // tag does not fire updateTour.
        if (!tags.contains(tag)) {
            if (tagsStr == "") {
                SharedPref.write(sharedPrefKey, tag)
            } else {
                SharedPref.write(sharedPrefKey, tagsStr + "," + tag)
            }
            updateTour()
        }

    }

    /**
     * Writes and notifies only if the tag is currently saved; removing an absent tag changes
     * nothing.
     */
    fun removeActiveTag(tag: String, sharedPrefKey: String) {
        var tags = mutableListOf<String>()
        tags.addAll(this.getActiveTags(sharedPrefKey))

        if (this.getActiveTags(sharedPrefKey).contains(tag)) {
            tags.remove(tag)
            SharedPref.write(sharedPrefKey, tags.joinToString(","))
            updateTour()
        }
    }

    /**
     * Always notifies listeners, even when the new list matches the one already saved; null is
     * stored the same way as an empty list.
     */
    fun setActiveTags(sharedPrefKey: String, tags: MutableList<String>?) {
        if (tags != null)
            SharedPref.write(sharedPrefKey, tags.joinToString(","))
        else
            SharedPref.write(sharedPrefKey, "")

        updateTour()
    }

    fun clearActiveTags(sharedPrefKey: String) {
        SharedPref.write(sharedPrefKey, "")
        updateTour()
    }

    /**
     * An empty saved string gives an empty list instead of a list holding one empty tag, which
     * split would otherwise produce.
     */
    fun getActiveTags(sharedPrefKey: String): MutableList<String> {
        val tagsStr = SharedPref.read(sharedPrefKey, "")

        if (tagsStr == "")
            return mutableListOf()
        else
            return tagsStr.split(',') as MutableList<String>
    }

    /**
     * Converting to a set drops any duplicate tags in the saved string.
     */
    fun getActiveTagsCode(sharedPrefKey: String): HashSet<String> {
        return this.getActiveTags(sharedPrefKey).toHashSet()
    }

    override fun toString(): String {
        var strHeader = ""

        strHeader += "schema_version : ${schemaVersion}\n"
        strHeader += "idx : ${idx}\n"
        strHeader += "name : ${name}\n"

        strHeader += "======== POI ========\n"

        for (poi in pois) {
            strHeader += poi.toString()
        }

        strHeader += "======== TOUR ========\n"

        for (tour in tours) {
            strHeader += tour.toString()
        }

        strHeader += "======== MEDIA ========\n"

        for (media in medias) {
            strHeader += media.toString()
        }

        strHeader += "======== MAP ========\n"

        for (map in maps) {
            strHeader += map.toString()
        }

        return strHeader
    }

    fun isValid(): Boolean {
        return this.schemaVersion == SCHEMA_VERSION_APP_CONTENT
    }


    companion object {
        @JvmField var instance: AppContent? = AppContent()

        /**
         * Creates a fresh, empty AppContent when the slot was cleared by setInstance(null), so
         * callers get a non-null instance unless another thread clears it between the check and
         * the return.
         */
        @JvmStatic
        fun getInstance(): AppContent? {
            if (instance == null)
                AppContent.setInstance(AppContent())

            return instance
        }

        @JvmStatic
        fun setInstance(appContent: AppContent?) {
            instance = appContent
        }
    }
}
