package fr.solrivo.smartguide.utils

import android.content.Context
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription

/**
 * The structure's top screens, and the view controllers built for the screens opened from the
 * content (web page, video, media pager, map, POI player, related POIs list). The action of a
 * built view controller is the screen class name, and its description keys are the key strings.
 */
object StructureManager {

    /**
     * The structure's ordered view controllers. With onlyAvailable, those whose screen this app
     * does not hold (no "action_global_<action>" id, as MainActivity.replaceFragment looks it up)
     * are left out.
     */
    fun getOrderedViewControllers(context: Context, onlyAvailable: Boolean): List<ViewControllerDescription> {
        val orderedViewControllers = mutableListOf<ViewControllerDescription>()
        for (viewControllerIdx in AppStructure.instance?.orderedViewControllersIdx ?: listOf()) {
            val viewController = getViewControllerByIdx(viewControllerIdx) ?: continue
            val viewName = viewController.action.split(".").last()
            val action = ActionFinder.instance?.getAction(viewName)?.split(".")?.last() ?: viewName
            if (!onlyAvailable || context.resources.getIdentifier("action_global_" + action, "id", context.packageName) != 0) {
                orderedViewControllers.add(viewController)
            }
        }
        return orderedViewControllers
    }

    fun getViewControllerByPosition(position: Int): ViewControllerDescription {
        return getViewControllerByIdx(AppStructure.instance!!.orderedViewControllersIdx[position])!!
    }

    fun getWebViewController(context: Context, url: String?, title: String?, showUrlBar: Boolean): ViewControllerDescription {
        return ViewControllerDescription(
            action = "WebViewFragment",
            title = title,
            descriptions = mutableMapOf(
                context.getString(R.string.web_url) to url,
                context.getString(R.string.web_show_url_bar) to showUrlBar
            )
        )
    }

    fun getVideoViewController(context: Context, title: String?, videoPath: String): ViewControllerDescription {
        return ViewControllerDescription(
            action = "VideoFragment",
            title = title,
            descriptions = mutableMapOf(context.getString(R.string.video_path) to videoPath)
        )
    }

    // The media pager shows the medias of the POI it is opened with.
    fun getMediaPagerViewController(context: Context): ViewControllerDescription? {
        return ViewControllerDescription(action = "MediaPagerFragment")
    }

    /**
     * The map of a tour with one POI selected. The map's engine decides the screen.
     */
    fun getMapViewController(context: Context, engine: String?, title: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        val action = when (engine) {
            "panorama" -> "PanoramaFragment"
            "beacon" -> "MapBeaconFragment"
            "gps" -> "MapGPSFragment"
            "mapbox" -> "MapboxFragment"
            else -> "MapFragment"
        }
        return ViewControllerDescription(
            action = action,
            title = title,
            descriptions = mutableMapOf(
                context.getString(R.string.global_tour) to tourIdx,
                context.getString(R.string.poi_poi_idx) to poiIdx
            )
        )
    }

    fun getPOIViewController(context: Context, title: String?, playerType: String?, tourIdx: Int, poiIdx: Int): ViewControllerDescription {
        return this.getPOIViewController(context, title, playerType, tourIdx, poiIdx, false, null)
    }

    /**
     * The player of a POI. The POI's player type decides the screen. poisIdx, when given, are the
     * POIs the player pages through.
     */
    fun getPOIViewController(
        context: Context,
        title: String?,
        playerType: String?,
        tourIdx: Int,
        poiIdx: Int,
        hideMapButton: Boolean,
        poisIdx: List<Int>?
    ): ViewControllerDescription {
        val action = when (playerType) {
            "video" -> "POIVideoFragment"
            "web" -> "POIWebViewFragment"
            else -> "POIFullScreenFragment"
        }
        val descriptions = mutableMapOf<String, Any?>(
            context.getString(R.string.global_tour) to tourIdx,
            context.getString(R.string.poi_poi_idx) to poiIdx,
            context.getString(R.string.map_hide_button_player) to hideMapButton
        )
        if (poisIdx != null) {
            descriptions[context.getString(R.string.poi_pois_idx)] = ArrayList(poisIdx)
        }
        return ViewControllerDescription(action = action, title = title, descriptions = descriptions)
    }

    fun getListRelatedPOIViewController(context: Context, tourIdx: Int, title: String?, relatedPoisIdx: List<Int>?, listType: Int): ViewControllerDescription {
        return ViewControllerDescription(
            action = "ListPOIFragment",
            title = title,
            descriptions = mutableMapOf(
                context.getString(R.string.global_tour) to tourIdx,
                context.getString(R.string.poi_pois_idx) to relatedPoisIdx?.let { ArrayList(it) },
                context.getString(R.string.list_type) to listType
            )
        )
    }
}
