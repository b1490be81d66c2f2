/*
 * Shows a panorama image as a horizontally scrolling strip that seems endless, with points of
 * interest pinned on it and a title callout over a tapped pin. The layout holds the same image
 * twice side by side. Every pin is placed in both copies, and a scroll listener jumps by half the
 * strip whenever the view nears either end. onCreate reads the view controller from the arguments
 * and picks the mode: either all pins of the tour with tappable callouts, or, when a POI index is
 * given, only that POI with its callout opened and scrolled to. onCreateView then runs initDesign,
 * initContentViews and init, and pins and scroll position are set only after the first layout,
 * once the strip's measured size is known.
 */
package fr.solrivo.smartguide.ui.fragment

import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.ui.components.panorama.CalloutView
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.getViewControllerByIdx
import fr.solrivo.smartguide.utils.urls.UrlInterface
import fr.solrivo.smartguide.utils.urls.UrlManager
import fr.solrivo.smartguide.widgetcontroller.layout.enumeration.FragmentAnimation

import java.net.URI

class PanoramaFragment : BaseFragment() {

    /**
     * Description passed in the arguments under "extra_view_controller". It holds the tour index,
     * the optional POI index and settings that override the class style.
     */
    private var viewController: ViewControllerDescription? = null
    private var calloutView: CalloutView? = null
    /**
     * True when every POI of the tour is pinned and a callout tap navigates. It is false in
     * single-POI mode, which onCreate selects.
     */
    private var calloutActive: Boolean = true
    /**
     * Indices of the POI and tour whose pin was tapped last. 0 means none, and the callout's click
     * handler acts only when both are above 0.
     */
    private var currentPoi: Int = 0
    private var currentTour: Int = 0

    /**
     * Whether calloutView is attached to the container, so a tap on the background or on another
     * pin removes it first.
     */
    private var calloutVisible: Boolean = false

    private var scrollView: HorizontalScrollView? = null

    /**
     * Read from the view controller in initContentViews and passed on to the POI player screen
     * opened from a callout.
     */
    private var hideMapButtonInPlayer: Boolean = false
    /**
     * Filter index passed with the tour index to getTour.
     */
    private var filterIdx: Int = 0

    /**
     * Asset names for the callout's disclosure image and the pin image. These defaults are
     * replaced in initDesign, first by the class style and then by the view controller.
     */
    private var FILE_MAP_CALLOUT_DISCLOSURE = "map_disclosure.png"
    private var FILE_MAP_PIN = "map_pin.png"

    /**
     * Root of the inflated layout. It is set in onCreateView and read by init, initPOIs and
     * showCallout.
     */
    private var view : LinearLayout? = null

    /**
     * Runs from onCreateView after initDesign, so viewController has already been read from the
     * arguments. A key missing from the description leaves the field at its default, and a present
     * value must be a Boolean or an Int respectively.
     */
    override fun initContentViews() {
        if (arguments != null) {
            if (viewController!!.getDescription(resourceString(R.string.map_hide_button_player)) != null) {
                hideMapButtonInPlayer = viewController?.getDescription(resourceString(R.string.map_hide_button_player)) as Boolean
            }
            if (viewController!!.getDescription(resourceString(R.string.map_filter_controller_idx)) != null)
                filterIdx = viewController?.getDescription(resourceString(R.string.map_filter_controller_idx)) as Int
        }
    }

    /**
     * Applies style values in two layers: the class style for classPath (falling back to the
     * runtime class name), then the view controller's own description, so a key set in both ends
     * with the view controller's value. Callout colours are written to CalloutView's class-level
     * properties rather than to one instance, so they stay set for callouts created afterwards.
     */
    override fun initDesign(classPath: String) {
        val description = AppStructure.instance?.getClassStyleDescription(classPath) ?: AppStructure.instance?.getClassStyleDescription(javaClass.name)
        description?.let {
            if (it.getDescription(resourceString(R.string.map_color_callout_bkg)) != null)
                CalloutView.MAP_CALLOUT_BACKGROUND = it.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            if (it.getDescription(resourceString(R.string.map_color_callout_text)) != null)
                CalloutView.MAP_CALLOUT_COLOR_TEXT = it.getDescription(resourceString(R.string.map_color_callout_text)) as String
            if (it.getDescription(resourceString(R.string.map_color_pin_stroke)) != null)
                CalloutView.MAP_CALLOUT_COLOR_STROKE = it.getDescription(resourceString(R.string.map_color_pin_stroke)) as String

            if (it.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null)
                FILE_MAP_CALLOUT_DISCLOSURE = it.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            if (it.getDescription(resourceString(R.string.map_file_pin_pano)) != null)
                FILE_MAP_PIN = it.getDescription(resourceString(R.string.map_file_pin_pano)) as String
        }
        // The current viewController description overrides the class style
        arguments?.let {
            // Get arguments of the ViewController
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        viewController?.let {
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) != null)
                CalloutView.MAP_CALLOUT_BACKGROUND = viewController!!.getDescription(resourceString(R.string.map_color_callout_bkg)) as String
            if (viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) != null)
                CalloutView.MAP_CALLOUT_COLOR_TEXT = viewController!!.getDescription(resourceString(R.string.map_color_callout_text)) as String
            if (viewController!!.getDescription(resourceString(R.string.map_color_pin_stroke)) != null)
                CalloutView.MAP_CALLOUT_COLOR_STROKE = viewController!!.getDescription(resourceString(R.string.map_color_pin_stroke)) as String

            if (viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) != null)
                FILE_MAP_CALLOUT_DISCLOSURE = viewController!!.getDescription(resourceString(R.string.map_file_callout_disclosure)) as String
            if (viewController!!.getDescription(resourceString(R.string.map_file_pin_pano)) != null)
                FILE_MAP_PIN = viewController!!.getDescription(resourceString(R.string.map_file_pin_pano)) as String
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // /!\ Callout active by default
        calloutActive = true

        // Any value stored under the POI index key selects single-POI mode, whatever that value
        // is.
        arguments?.let {
            // Get arguments of the ViewController
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription?
            if (viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) != null)
                calloutActive = false
        }
    }

    /**
     * Setup runs only when a view controller was given and the tour's map has a media entry;
     * otherwise the bare layout is returned. The tour and its map must be found, as the !! calls
     * throw on null.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val panoramaView = inflater.inflate(R.layout.fragment_panorama, container, false) as LinearLayout
        view = panoramaView
        viewController?.let {
            val tourIdx = it.getDescription(resourceString(R.string.global_tour)) as Int
            val tour = AppContent.instance!!.getTour(tourIdx, filterIdx)
            val map = AppContent.instance!!.getMap(tour!!.map_idx)
            val media = AppContent.instance!!.getMedia(map!!.media_role.media_idx)
            media?.let {
                // Runs before init schedules the pins, so the pin and disclosure file names are
                // already final when pins are drawn.
                initDesign(javaClass.simpleName)
                initContentViews()
                init(media.filename)
            }
        }

        return view
    }

    /**
     * Wraps the scroll position into the other copy of the image. Orientation 0 (past three
     * quarters) jumps to one quarter, and 1 (before one quarter) jumps to three quarters. With
     * totalX 4000, scrolling to 3100 lands on 1000 and scrolling to 900 lands on 3000. The landing
     * spots sit exactly on the thresholds, and the listener's strict comparisons keep the scroll
     * change made here from wrapping again.
     */
    private fun loop(orientation: Int, totalX: Int) {
        when (orientation) {
            0 -> scrollView!!.scrollX = totalX / 4
            1 -> scrollView!!.scrollX = totalX - totalX / 4
        }
    }

    /**
     * Pins and the start position need the container's measured size, so they are deferred to a
     * one-shot global layout listener. The images and the tap-to-close handler are set up right
     * away.
     */
    private fun init(filename: String) {
        val view = view!!
        view.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Removed before doing the work, so later layout passes, including those caused by
                // adding pins and callouts, do not run initPanorama again.
                this@PanoramaFragment.view!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val relativeLayout = this@PanoramaFragment.view!!.findViewById<View>(R.id.fragment_panorama_container) as RelativeLayout
                initPanorama(relativeLayout.measuredWidth, relativeLayout.measuredHeight)
            }
        })

        scrollView = view.findViewById<View>(R.id.fragment_panorama_scroll_view) as HorizontalScrollView
        val relativeLayout = view.findViewById<View>(R.id.fragment_panorama_container) as RelativeLayout

        // A tap on empty panorama closes the open callout. Pins handle their own taps.
        relativeLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) { //Close callout
                if (calloutVisible) {
                    relativeLayout.removeView(calloutView)
                    calloutVisible = false
                }
            }
        })

        val imageViewLeft = view.findViewById<View>(R.id.imageLeft) as ImageView
        val imageViewRight = view.findViewById<View>(R.id.imageRight) as ImageView

        // Both halves show the same drawable, which is what lets loop swap halves without a
        // visible change.
        val imageNameToLoad = Utils.getImageNameToLoad(filename, 5, assetManager)
        val drawable = assetManager.getDrawable(imageNameToLoad)
        imageViewLeft.setImageDrawable(drawable!!)
        imageViewRight.setImageDrawable(drawable)

        // Lets each ImageView resize to keep the image's aspect ratio.
        imageViewLeft.adjustViewBounds = true
        imageViewRight.adjustViewBounds = true
    }

    /**
     * totalX is the width of the whole strip (both copies), so one copy spans totalX / 2.
     */
    private fun initPanorama(totalX: Int, totalY: Int) {
        initPOIs(totalX, totalY)

        // In the default mode the view starts at the left edge of the right copy, for example 2000
        // when totalX is 4000.
        if (calloutActive)
            scrollView!!.scrollX = totalX / 2
        else {
            // In single-POI mode it scrolls so the POI's first map point sits near the screen
            // centre. It uses the copy whose position falls in the middle half of the strip, away
            // from the wrap thresholds.
            val poi = AppContent.instance!!.getPOI(viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int)
            val mapPoint = poi!!.map_points[0]
            val mapX = mapPoint.map_x
            val wm = activity!!.windowManager
            val display = wm.defaultDisplay
            val size = Point()
            display.getSize(size)
            // With totalX 4000 and a 1000 px screen, mapX 0.3 gives 2000 + 600 - 500 + 25 = 2125
            // in the right copy, and mapX 0.8 gives 1600 - 500 + 25 = 1125 in the left copy.
            if (mapX <= 0.5)
                scrollView!!.scrollX = ((totalX / 2).toDouble() + mapX * (totalX / 2).toDouble()).toInt() - size.x / 2 + 25
            else
                scrollView!!.scrollX = (totalX / 2 * mapX).toInt() - size.x / 2 + 25
        }

        scrollView!!.isSmoothScrollingEnabled = true

        // View.setOnScrollChangeListener exists only from API 23, so older versions listen on the
        // ViewTreeObserver and read scrollX themselves. Both paths run the same wrap check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            scrollView!!.setOnScrollChangeListener { _, scrollX, _, _, _ ->
                if (scrollX > totalX - totalX / 4) {
                    loop(0, totalX)
                } else if (scrollX < totalX / 4) {
                    loop(1, totalX)
                }
            }
        } else scrollView!!.viewTreeObserver.addOnScrollChangedListener(object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val scrollX = scrollView!!.scrollX
                if (scrollX > totalX - totalX / 4) {
                    loop(0, totalX)
                } else if (scrollX < totalX / 4) {
                    loop(1, totalX)
                }
            }
        })
    }

    /**
     * For each POI of the tour (or only the selected one in single-POI mode) and each of its map
     * points on the tour's map, adds two 25 dp pins, one per copy. Margins place each pin's
     * top-left corner at x = map_x * (totalX / 2), plus totalX / 2 for the right copy, and y =
     * map_y * totalY. With totalX 4000, totalY 1000 and point (0.5, 0.2), the pins go to (1000,
     * 200) and (3000, 200).
     */
    private fun initPOIs(totalX: Int, totalY: Int) {
        val tourIdx = viewController!!.getDescription(resourceString(R.string.global_tour)) as Int
        val tour = AppContent.instance!!.getTour(tourIdx, filterIdx)

        val view = view!!
        val relativeLayout = view.findViewById<View>(R.id.fragment_panorama_container) as RelativeLayout

        for (poiIdx in tour!!.pois_idx) {
            if (calloutActive || (!calloutActive && poiIdx == viewController!!.getDescription(resourceString(R.string.poi_poi_idx)) as Int)) {
                val poi = AppContent.instance!!.getPOI(poiIdx)!!
                if (poi.map_points.size > 0)
                    for (poiPoint in poi.map_points)
                        // Points on other maps are skipped, so a POI with no point on this map
                        // gets no pin.
                        if (poiPoint.map_idx == tour.map_idx) {
                            val poiPinLeft = ImageView(activity!!.applicationContext)
                            val layoutParamsLeft = RelativeLayout.LayoutParams(Utils.dpToPx(activity!!.applicationContext, 25f), Utils.dpToPx(activity!!.applicationContext, 25f))
                            poiPinLeft.setImageDrawable(assetManager.getDrawable(FILE_MAP_PIN))
                            layoutParamsLeft.setMargins(
                                    (poiPoint.map_x * (totalX / 2)).toInt(),
                                    (poiPoint.map_y * totalY).toInt(),
                                    0,
                                    0
                            )
                            poiPinLeft.layoutParams = layoutParamsLeft

                            val poiPinRight = ImageView(activity!!.applicationContext)
                            val layoutParamsRight = RelativeLayout.LayoutParams(Utils.dpToPx(activity!!.applicationContext, 25f), Utils.dpToPx(activity!!.applicationContext, 25f))
                            poiPinRight.setImageDrawable(assetManager.getDrawable(FILE_MAP_PIN))
                            layoutParamsRight.setMargins(
                                    (poiPoint.map_x * (totalX / 2) + totalX / 2).toInt(),
                                    (poiPoint.map_y * totalY).toInt(),
                                    0,
                                    0
                            )
                            poiPinRight.layoutParams = layoutParamsRight

                            relativeLayout.addView(poiPinLeft)
                            relativeLayout.addView(poiPinRight)

                            // In single-POI mode the callout opens on its own. It uses the right
                            // pin when map_x <= 0.5 and the left pin otherwise, the copy that
                            // initPanorama scrolls to.
                            if (!calloutActive) {
                                if (poiPoint.map_x <= 0.5)
                                    showCallout(poiPinRight)
                                else
                                    showCallout(poiPinLeft)
                            }

                            // Both pin handlers close any open callout, store this POI and tour
                            // for the callout's click handler, then open a callout over the tapped
                            // copy.
                            poiPinLeft.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    //Close callout
                                    if (calloutVisible) {
                                        relativeLayout.removeView(calloutView)
                                        calloutVisible = false
                                    }
                                    currentPoi = poi.idx
                                    currentTour = tour.idx
                                    showCallout(v)
                                }
                            })

                            poiPinRight.setOnClickListener(object : View.OnClickListener {
                                override fun onClick(v: View) {
                                    //Close callout
                                    if (calloutVisible) {
                                        relativeLayout.removeView(calloutView)
                                        calloutVisible = false
                                    }
                                    currentPoi = poi.idx
                                    currentTour = tour.idx
                                    showCallout(v)
                                }
                            })
                        }
            }
        }
    }

    /**
     * Builds a new CalloutView with the POI's title above the given pin and keeps it in
     * calloutView; callers remove any previous callout first. It is added invisible and is placed
     * and shown only after its first layout, when its width is known, so it never appears at the
     * wrong spot.
     */
    private fun showCallout(view: View) {
        calloutVisible = true
        val wm = activity!!.windowManager
        val display = wm.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x

        // In single-POI mode the POI always comes from the view controller, whichever pin was
        // passed.
        if (!calloutActive)
            currentPoi = viewController?.getDescription(resourceString(R.string.poi_poi_idx)) as Int

        val poi = AppContent.instance!!.getPOI(currentPoi)

        // Centres the screen on the pin's left edge. When initPOIs calls this in single-POI mode,
        // initPanorama sets scrollX again right after initPOIs returns.
        scrollView!!.scrollX = view.x.toInt() - width / 2

        val relativeLayout = this.view!!.findViewById<View>(R.id.fragment_panorama_container) as RelativeLayout

        //Create CalloutView
        calloutView = CalloutView(activity!!.applicationContext)

        // Height is fixed at 35 dp. The left and top margins are filled in later from the pin's
        // margins.
        val layoutParams = RelativeLayout.LayoutParams(Utils.dpToPx(activity!!.applicationContext, FrameLayout.LayoutParams.WRAP_CONTENT), Utils.dpToPx(activity!!.applicationContext, 35f))

        val layoutParamsPoiPin = view.layoutParams as RelativeLayout.LayoutParams
        val imageViewDisclosure = calloutView!!.findViewById<View>(R.id.callout_view_image) as ImageView
        // Without callout navigation the disclosure image is hidden and given zero width, so it
        // takes no room in the callout.
        if (calloutActive)
            imageViewDisclosure.setImageDrawable(assetManager.getDrawable(FILE_MAP_CALLOUT_DISCLOSURE))
        else {
            imageViewDisclosure.visibility = View.INVISIBLE
            imageViewDisclosure.layoutParams.width = 0
        }
        calloutView!!.visibility = View.INVISIBLE
        calloutView!!.setDrawable()
        calloutView!!.text = poi!!.title
        relativeLayout.addView(calloutView)
        val context = activity!!.applicationContext
        calloutView!!.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Runs once, on the first layout that has measured the callout with its title.
                calloutView!!.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Centres the callout over the pin and lifts it 30 dp above the pin's top. With a
                // pin margin of 1000, a pin width of 50 px and a callout width of 300 px, the left
                // margin is 1000 - 150 + 25 = 875.
                layoutParams.setMargins(
                        layoutParamsPoiPin.leftMargin - calloutView!!.width / 2 + view.width / 2,
                        layoutParamsPoiPin.topMargin - Utils.dpToPx(context, 30f),
                        0,
                        0
                )
                calloutView!!.layoutParams = layoutParams
                calloutView!!.visibility = View.VISIBLE
            }
        })

        calloutView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Acts only after a pin tap has set both indices above 0, so in single-POI mode
                // the auto-opened callout ignores clicks until a pin is tapped. Even then, with
                // calloutActive false, a click only closes the callout.
                if (currentPoi > 0 && currentTour > 0) {
                    if (calloutActive) {
                        val tour = AppContent.instance!!.getTour(currentTour, filterIdx)

                        //Click on Pano callout for launching an URL action if any
                        val poiMapPoint = poi!!.mapPoint(tour!!.map_idx)
                        if (poiMapPoint != null && poiMapPoint.url_action != null) {
                            // Of the UrlInterface callbacks, only onLaunchViewController acts
                            // here. It replaces the fragment with the view controller of that
                            // index when one is found.
                            UrlManager.onUrlCall(activity!!, URI(poiMapPoint.url_action), poi.title, true, object : UrlInterface {
                                override fun onStartMediaImage() {}    // Nothing to do

                                override fun onStartVideo(videoUrl: String) {}    // Nothing to do

                                override fun onStartAudio(audioUrl: String) {}    // Nothing to do

                                override fun onStartDefaultAction() {}    // Nothing to do
                                override fun onSkipIntroduction() {}    // Nothing to do

                                override fun onLaunchSlideshow() {}    // Nothing to do

                                override fun onLaunchExternalWebPage() {}    // Nothing to do

                                override fun onLaunchTranscript() {}    // Nothing to do

                                override fun onLaunchPoi(poiIdx: Int) {}    // Nothing to do
                                override fun onLaunchMap() {}    // Nothing to do

                                override fun onLaunchRelatedPois() {}   // Nothing to do

                                override fun onLaunchViewController(vcIdx: Int) {
                                    getViewControllerByIdx(vcIdx)?.let {
                                        (requireActivity() as MainActivity).run {
                                            replaceFragment(getViewControllerByIdx(vcIdx)!!, null, FragmentAnimation.NULL, true)
                                        }
                                    }
                                }
                            })

                        } else {
                            (activity as MainActivity).replaceFragment(StructureManager.getPOIViewController(activity!!.applicationContext, poi.title,
                                    poi.player_type, tour.idx, poi.idx, hideMapButtonInPlayer, null))
                        }
                    }
                    //Close callout
                    relativeLayout.removeView(calloutView)
                    // The callout is removed after the action in either mode.
                    calloutVisible = false
                }
            }
        })
    }
}
