/*
 * Shows a tour's map as a zoomable tiled image with a pin for each POI, or a pin for just one POI,
 * and opens the POI player or the POI's URL action when a pin's callout is tapped. onCreateView
 * first runs initDesign, which applies styling from the class style description and then from the
 * serialized view controller in the arguments. It then runs initContentViews, which loads the
 * tour, its map and the map media, sets up the map view and places pins through addPin. The view
 * controller, tour, density and calibration points stored during setup are reused later by the
 * callout listener and by onTourChangedListener. That listener is registered only between onResume
 * and onPause.
 */
package fr.solrivo.smartguide.ui.fragment

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import com.qozix.tileview.widgets.ZoomPanLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.Media
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.content.Tour
import fr.solrivo.smartguide.data.content.TourChangedListener
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.map.SMAMapView
import fr.solrivo.smartguide.ui.components.map.listener.BitmapProviderListener
import fr.solrivo.smartguide.ui.components.map.listener.MapCalloutClickListener
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMADrawable
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

import java.net.URI

/**
 * Open, so subclasses can reuse the protected map, tour and density state; it implements
 * TourChangedListener so that AppContent tour changes redraw the pins and the result header.
 */
open class MapFragment : BaseFragment(), TourChangedListener {

    /**
     * Looked up from R.id.map in initDesign or initContentViews; later calls dereference it with
     * !!, so it must be found before any pin is added.
     */
    protected var mapView: SMAMapView? = null
    /**
     * Read from the "extra_view_controller" argument; its descriptions drive the tour, the filter,
     * single-POI mode, fill mode and colours.
     */
    protected var viewController: ViewControllerDescription? = null
    private var currentView: View? = null
    protected var currentTour: Tour? = null
    /**
     * Together with filterIdx, selects the tour through AppContent.getTour; initContentViews
     * overwrites it from the view controller whenever one is present.
     */
    private var tourIdx: Int = 0
    /**
     * Also names the active tag set, so filterIdx 2 reads the tags stored under "ACTIVE_TAGS_2";
     * it is 0 when the view controller gives no filter controller index.
     */
    private var filterIdx: Int = 0
    protected var map: Map? = null
    /**
     * Set in initContentViews to 1, 3 or 5 from the screen, and passed to every pin and disclosure
     * drawable.
     */
    protected var density: Int = 0
    /**
     * Map image media: its full_width and full_height size the map view, and its filename prefixes
     * the tile files.
     */
    private var mediaMap: Media? = null
    protected var background: RelativeLayout? = null
    /**
     * Copied from the view controller and forwarded to the POI player controller built on callout
     * taps.
     */
    internal var hideMapButtonInPlayer: Boolean = false
    /**
     * Taken from the map in initContentViews; exactly three points mark the map as calibrated, and
     * only the first and third are used as corners.
     */
    private var calibrationPoints: List<Map.CalibrationPoint>? = null
    /**
     * Colour string for the map background, white by default; initDesign may replace it before
     * initContentViews applies it with Color.parseColor.
     */
    private var BACKGROUND = "#FFFFFF"

    fun getTourIdx(): Int {
        return this.tourIdx
    }

    fun setTourIdx(tour_idx: Int) {
        this.tourIdx = tour_idx
    }

    fun getFilterIdx(): Int {
        return filterIdx
    }

    /**
     * Setting this does not refresh anything on its own; the new value is read at the next
     * onTourChangedListener call.
     */
    fun setFilterIdx(filterIdx: Int) {
        this.filterIdx = filterIdx
    }

    /**
     * Rebuilds every pin from the current tour with addPin, using map_lng/map_lat on a calibrated
     * map and map_x/map_y on the others, as initContentViews does. Pins are cleared first so that POIs
     * dropped by the new filter disappear. This relies on getTour returning a non-null tour for
     * tourIdx/filterIdx.
     */
    override fun onTourChangedListener() {
        // update results count
        currentTour = AppContent.instance?.getTour(tourIdx, filterIdx)

        mapView?.resetPins()
        val calibrated = calibrationPoints != null && calibrationPoints!!.size == 3

        for (poi_idx in currentTour!!.pois_idx) {
            addPin(poi_idx, if (calibrated) "fromStructureCalibrated" else "fromStructureOther")
        }

        val poiCount = currentTour?.pois_idx?.size
        // With filterIdx 1, for example, the tags come from "ACTIVE_TAGS_1"; the header appears
        // only when that set is non-empty.
        val activeTags = AppContent.instance!!.getActiveTags("ACTIVE_TAGS_" + filterIdx)

        // Display filter header if necessary
        if (!activeTags.isEmpty() && poiCount != null) {

            // The colours are reapplied on every change, matching what initDesign sets, so the
            // shown header keeps its configured style.
            if (viewController!!.getDescription(resourceString(R.string.list_filter_background_color)) != null) {
                background?.findViewById<RelativeLayout>(R.id.filter_bar)?.setBackgroundColor(Color.parseColor(viewController!!.getDescription(resourceString(R.string.list_filter_background_color)) as String))
            }

            if (viewController!!.getDescription(resourceString(R.string.list_filter_text_color)) != null) {
                background?.findViewById<TextView>(R.id.filter_result_text)?.setTextColor(Color.parseColor(viewController!!.getDescription(resourceString(R.string.list_filter_text_color)) as String))
            }

            background?.findViewById<View>(R.id.filter_bar)?.visibility = View.VISIBLE
            val tv = background?.findViewById<View>(R.id.filter_result_text) as TextView
            // The count is passed twice, once to pick the plural form and once to fill the
            // message, so 1 gives the singular wording and 4 the plural.
            tv.text = requireActivity().resources.getQuantityString(R.plurals.MATCHING_RESULT, poiCount, poiCount)
        } else {
            background?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
        }
    }

    /**
     * currentView must be assigned before both calls, because both find their views inside it;
     * initDesign must also run first so that the BACKGROUND it sets is what initContentViews
     * applies.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment
        currentView = inflater.inflate(R.layout.fragment_map_view, container, false)
        initDesign(javaClass.simpleName)
        initContentViews()

        return currentView
    }

    override fun onResume() {
        super.onResume()
        // Tour changes reach the fragment only while it is resumed; onResume does not reload the
        // pins, so a change made while paused is not shown until the next change.
        AppContent.instance?.addTourChangedListener(this)
    }

    override fun onPause() {
        super.onPause()
        AppContent.instance?.removeTourChangedListener(this)
    }

    /**
     * Builds the whole map screen from the view controller; with no view controller, only the
     * background colour is applied. A POI index in the description switches modes. Tour mode shows
     * every POI of the tour on the tour's map and handles callout taps. Single-POI mode shows that
     * POI on its own map, hides the filter bar and opens its callout.
     */
    override fun initContentViews() {
        val b = arguments
        if (b != null) {
            viewController = b.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        background = currentView?.findViewById(R.id.map_background)
        background?.setBackgroundColor(Color.parseColor(BACKGROUND))

        if (viewController?.getDescription(resourceString(R.string.map_hide_button_player)) != null) {
            // The description value must be a Boolean; any other type makes this cast throw.
            hideMapButtonInPlayer = viewController?.getDescription(resourceString(R.string.map_hide_button_player)) as Boolean
        }

        if (viewController != null) {

            // The tour index must be present as an Int for the rest of the setup to run.
            tourIdx = viewController!!.getDescription(resourceString(R.string.global_tour)) as Int

            if (viewController!!.getDescription(resourceString(R.string.map_filter_controller_idx)) != null) {
                filterIdx = viewController!!.getDescription(resourceString(R.string.map_filter_controller_idx)) as Int
            } else {
                filterIdx = 0
            }

            currentTour = AppContent.instance?.getTour(tourIdx, filterIdx)

            // Tour mode keeps the tour's map; the block below replaces it with the POI's own map
            // when a single POI is shown.
            map = AppContent.instance?.getMap(currentTour!!.map_idx)

            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) != null) {
                val poi_idx = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int

                val poi = AppContent.instance?.getPOI(poi_idx)

                map = if (poi != null) AppContent.instance?.getMap(poi.mapIdx) else null
            }

            // The map's media role points to the image media that sizes the view and names the
            // tiles.
            mediaMap = AppContent.instance?.getMedia(map!!.media_role.media_idx)

            val poiCount = currentTour?.pois_idx?.size
            val activeTags = AppContent.instance!!.getActiveTags("ACTIVE_TAGS_" + filterIdx)


            // Display filter header if necessary
            if (!activeTags.isEmpty() && poiCount != null) {

                // Only the count is written here; the header colours were already applied by
                // initDesign.
                val tv = background?.findViewById<View>(R.id.filter_result_text) as TextView
                tv.text = requireActivity().resources.getQuantityString(R.plurals.MATCHING_RESULT, poiCount, poiCount)
            } else {
                background?.findViewById<View>(R.id.filter_bar)?.visibility = View.GONE
            }

            // Pick the pin density from the screen density
            val dp = Utils.getDp(activity!!)
            // Utils.getDp below 2 gives 1, exactly 2 gives 3, and anything higher gives 5; for
            // example, 1.5 gives 1 and 3.0 gives 5.
            density = if (dp < 2) 1 else if (dp == 2f) 3 else 5

            mapView = currentView?.findViewById(R.id.map)

            // The map is sized in the media's full pixel dimensions. The two listeners supply pin
            // images from the asset manager and react to callout taps.
            mapView!!.init(mediaMap!!.full_width, mediaMap!!.full_height, object : BitmapProviderListener {
                override fun getDrawable(drawableName: String, context: Context): SMADrawable? {
                    return assetManager.getDrawable(drawableName)
                }
            }, object : MapCalloutClickListener {

                override fun onCalloutClick(poi_idx: Int) {
                    // Taps do nothing in single-POI mode, where the description holds a POI index.
                    if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {
                        val poi = AppContent.instance?.getPOI(poi_idx)
                        if (poi != null) {

                            // Wrapping the POI with tourIdx makes the player open it in the
                            // context of this tour.
                            val restrictedPoi = RestrictedTourPOI(poi, tourIdx)

                            val poisIdx: List<Int>? // null if no bottom bar

                            val animationStyle: FragmentAnimation

                            // animation params
                            if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) != null) {
                                // With the bottom bar enabled, the player gets the tour's POI list
                                // and fades in; otherwise it gets null and slides in from the
                                // right.
                                if (viewController?.getDescription(resourceString(R.string.display_poi_bottom_bar)) as Boolean) {
                                    poisIdx = currentTour!!.pois_idx
                                    animationStyle = FragmentAnimation.FADE
                                } else {
                                    poisIdx = null
                                    animationStyle = FragmentAnimation.SLIDE_RIGHT
                                }
                            } else {
                                poisIdx = null
                                animationStyle = FragmentAnimation.SLIDE_RIGHT
                            }

                            // poi action
                            if (restrictedPoi.mapPoint(currentTour!!.map_idx).url_action != null) {

                                // A POI with url_action goes through UrlManager instead of the
                                // player. Of these callbacks, only onLaunchViewController acts,
                                // replacing this fragment with that view controller without
                                // animation; the others are empty.
                                UrlManager.onUrlCall(getActivity()!!, URI(restrictedPoi.mapPoint(currentTour!!.map_idx).url_action), restrictedPoi.title, true, object : UrlInterface {
                                    override fun onStartDefaultAction() {}

                                    override fun onStartVideo(videoUrl: String) {}

                                    override fun onStartAudio(audioUrl: String) {}

                                    override fun onLaunchViewController(viewControllerIdx: Int) {
                                        if (getViewControllerByIdx(viewControllerIdx) != null) {
                                            (requireActivity() as MainActivity).replaceFragment(getViewControllerByIdx(viewControllerIdx)!!, null, FragmentAnimation.NULL, true)
                                        }
                                    }

                                    override fun onLaunchSlideshow() {}

                                    override fun onLaunchPoi(poiIdx: Int) {}

                                    override fun onLaunchRelatedPois() {}

                                    override fun onLaunchExternalWebPage() {}

                                    override fun onSkipIntroduction() {}

                                    override fun onLaunchTranscript() {}

                                    override fun onStartMediaImage() {}

                                    override fun onLaunchMap() {}
                                })
                            } else {

                                // Play poi
                                (activity as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireContext(),
                                        restrictedPoi.title,
                                        restrictedPoi.player_type,
                                        restrictedPoi.tour_idx,
                                        restrictedPoi.idx,
                                        hideMapButtonInPlayer,
                                        poisIdx),
                                        null, animationStyle)
                            }
                        }
                    }
                }

                override fun getCalloutDisclosureDrawable(): Drawable {
                    // Uses the same density as the pins, so the callout disclosure and the pins
                    // scale alike.
                    return assetManager.getDrawable("map_disclosure.png")!!.density(density)
                }
            })

            // ?.close() yields Unit when the stream opens and null when it does not, so this tests
            // whether the first PNG tile exists. For filename "plan" it probes "plan_100_01.png"
            // and otherwise uses JPEG tiles.
            if (assetManager.getInputStream(mediaMap!!.filename + "_100_01.png")?.close() != null) {
                mapView!!.addDetailLevels(mediaMap!!.filename, ".png")
            } else {
                mapView!!.addDetailLevels(mediaMap!!.filename, ".jpg")
            }

            // Zoom is limited to 0 through 3, and setScale(0f) below starts the map at the bottom
            // of that range.
            mapView!!.setScaleLimits(0f, 3f)

            // Check fillMode
            if (viewController != null) {
                if (viewController!!.getDescription(resourceString(R.string.map_fill_mode)) != null) {
                    val mapFillMode = viewController!!.getDescription(resourceString(R.string.map_fill_mode)) as Int
                    // Fill mode 0 fits the whole map in the view and 1 fills the view; other
                    // values leave the minimum scale mode unchanged.
                    if (mapFillMode == 0) {
                        mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
                    } else if (mapFillMode == 1) {
                        mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FILL)
                    }
                }
            } else {
                mapView!!.setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT)
            }

            mapView!!.setScale(0f)

            // Stored for onTourChangedListener, which uses the same three-point test to pick pin
            // coordinates.
            calibrationPoints = map!!.calibrationPoints

            // Set map bounds from the calibration points when available
            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) == null) {

                // On calibrated maps, the first and third points give longitude/latitude corners,
                // so pins use map_lng and map_lat; points at (2.0, 48.0) and (2.5, 47.5) bound
                // that box.
                if (calibrationPoints != null && calibrationPoints!!.size == 3) {
                    val cp0 = calibrationPoints!![0]
                    val cp2 = calibrationPoints!![2]
                    mapView!!.defineBounds(cp0.lng, cp0.lat, cp2.lng, cp2.lat)

                    for (poi_idx in currentTour!!.pois_idx) {
                        // add pins from structure
                        addPin(poi_idx, "fromStructureCalibrated")
                    }
                } else {
                    // Uncalibrated maps use a unit box, so map_x and map_y are fractions of the
                    // image: 0.5, 0.5 lands in the middle.
                    mapView!!.defineBounds(0.0, 0.0, 1.0, 1.0)

                    for (poi_idx in currentTour!!.pois_idx) {
                        // add pins from structure
                        addPin(poi_idx, "fromStructureOther")
                    }
                }
            } else {
                // Hide Filter header
                background?.findViewById<RelativeLayout>(R.id.filter_bar)?.visibility = View.GONE

                if (calibrationPoints != null && calibrationPoints!!.size == 3) {
                    val cp0 = calibrationPoints!![0]
                    val cp2 = calibrationPoints!![2]
                    mapView!!.defineBounds(cp0.lng, cp0.lat, cp2.lng, cp2.lat)

                    val poi_idx = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int
                    // add the selected POI pin
                    addPin(poi_idx, "fromPOICalibrated")

                    // Returning here skips the unit-box setup below, which applies only to
                    // uncalibrated maps.
                    return
                }

                // If clicking on one POI in a tour, do not display the tour context
                mapView!!.defineBounds(0.0, 0.0, 1.0, 1.0)
                val poi_idx = viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int
                // add the selected POI pin
                addPin(poi_idx, "fromPOIOther")
            }

        }
    }

    /**
     * The orig string decides three things. The map point comes from the tour's map for the
     * "fromStructure" values and from the POI's own map otherwise. The coordinates are
     * map_lng/map_lat for the calibrated values and map_x/map_y otherwise. The pin title is
     * titleCartel for structure pins and title for a single POI. A POI with no point on that map
     * gets no pin.
     */
    private fun addPin(poi_idx: Int, orig: String) {

        // poi is dereferenced with !! below, so every index passed in must resolve to a POI.
        val poi = AppContent.instance?.getPOI(poi_idx)

        val mapPoint: Map.MapPoint?

        when (orig) {
            "fromStructureCalibrated", "fromStructureOther" -> {
                mapPoint = poi!!.mapPoint(currentTour!!.map_idx)
            }
            else -> {
                mapPoint = poi!!.mapPoint(poi.mapIdx)
            }
        }

        if (mapPoint != null) {
            val lngLat: DoubleArray
            val tagTitle: String?

            when (orig) {
                "fromStructureCalibrated" -> {
                    lngLat = doubleArrayOf(mapPoint.map_lng, mapPoint.map_lat)
                    tagTitle = poi.titleCartel
                }
                "fromStructureOther" -> {
                    lngLat = doubleArrayOf(mapPoint.map_x, mapPoint.map_y)
                    tagTitle = poi.titleCartel
                }
                "fromPOICalibrated" -> {
                    lngLat = doubleArrayOf(mapPoint.map_lng, mapPoint.map_lat)
                    tagTitle = poi.title
                }
                else -> {
                    lngLat = doubleArrayOf(mapPoint.map_x, mapPoint.map_y)
                    tagTitle = poi.title
                }
            }

            // pin_media_idx 0 selects the default pin; any other value names an asset, so 7 loads
            // "media7.png".
            if (mapPoint.pin_media_idx == 0) {
                mapView!!.addPin(lngLat[0], lngLat[1], assetManager.getDrawable("map_pin.png")?.density(density), tagTitle, poi.idx)
            } else {
                mapView!!.addPin(lngLat[0], lngLat[1], assetManager.getDrawable("media" + mapPoint.pin_media_idx + ".png")?.density(density), tagTitle, poi.idx)
            }

            // Only single-POI pins open their callout automatically; tour pins wait for a tap.
            if (orig == "fromPOICalibrated" || orig == "fromPOIOther") {
                // Show the callout of the selected POI once the map view has handled the new pin
                mapView!!.post(object : Runnable {
                    override fun run() {
                        // The callout reads the POI index from the view controller again and shows
                        // titleCartel, although the pin was tagged with title.
                        mapView!!.showCallout(viewController!!.getDescription(getString(R.string.poi_poi_idx)) as Int, currentView?.context, lngLat, poi.titleCartel, false)
                    }
                })
            }
        }
    }

    /**
     * Applies styling in two layers: first the class style description, found by simple class name
     * and then by full class name, then the view controller, whose values are written later and so
     * win. Callout settings go to SMAMapView itself rather than to this map view. It also looks up
     * mapView and background, and colours the filter bar.
     */
    override fun initDesign(classPath: String) {
        var classStyleDescription = AppStructure.instance?.getClassStyleDescription(classPath)
        if (classStyleDescription == null) {
            classStyleDescription = AppStructure.instance?.getClassStyleDescription(javaClass.name)
        }

        if (classStyleDescription != null) {
            if (classStyleDescription.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                SMAMapView.BACKGROUND_MAP_CALLOUT = classStyleDescription.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }

            if (classStyleDescription.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                SMAMapView.COLOR_MAP_CALLOUT_TEXT = classStyleDescription.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }

            if (classStyleDescription.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = classStyleDescription.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }

            if (classStyleDescription.getDescription(resourceString(R.string.media_bkg)) != null) {
                BACKGROUND = classStyleDescription.getDescription(resourceString(R.string.media_bkg)) as String
            }
        }

        // viewcontroller
        val b = arguments

        if (b != null) {
            // Read here as well as in initContentViews, because onCreateView calls this method
            // first.
            viewController = b.getSerializable("extra_view_controller") as ViewControllerDescription
        }

        if (viewController != null) {
            if (mapView == null) {
                mapView = currentView?.findViewById(R.id.map)
            }

            if (viewController!!.getDescription(resourceString(R.string.media_bkg)) != null) {
                BACKGROUND = viewController!!.getDescription(resourceString(R.string.media_bkg)) as String
            }

            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) != null) {
                SMAMapView.BACKGROUND_MAP_CALLOUT = viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            }

            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) != null) {
                SMAMapView.COLOR_MAP_CALLOUT_TEXT = viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) as String
            }

            if (viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null) {
                SMAMapView.FILE_MAP_CALLOUT_DISCLOSURE = viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            }

            background = currentView?.findViewById(R.id.map_background)

            if (viewController!!.getDescription(resourceString(R.string.list_filter_background_color)) != null) {
                background?.findViewById<RelativeLayout>(R.id.filter_bar)?.setBackgroundColor(Color.parseColor(viewController!!.getDescription(resourceString(R.string.list_filter_background_color)) as String))
            }

            if (viewController!!.getDescription(resourceString(R.string.list_filter_text_color)) != null) {
                background?.findViewById<TextView>(R.id.filter_result_text)?.setTextColor(Color.parseColor(viewController!!.getDescription(resourceString(R.string.list_filter_text_color)) as String))
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only a change to landscape is acted on, by asking the activity to return to portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
            // force portrait mode
            requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    companion object {
        /**
         * Creates the fragment without arguments; until arguments holding "extra_view_controller"
         * are set, initContentViews only colours the background.
         */
        fun newInstance(): MapFragment {
            return MapFragment()
        }
    }


}
