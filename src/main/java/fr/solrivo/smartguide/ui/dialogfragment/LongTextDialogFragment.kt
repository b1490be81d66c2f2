/*
 * Shows a point of interest's title and long HTML text in a full-screen dialog, styled from the
 * app session and an optional class style taken from the arguments. onCreateView inflates the
 * layout and runs initDesign, then initContentViews reads the arguments and runs initDesign again,
 * so the class style only takes effect on the second pass. The HTML formatter receives a
 * UrlInterface whose handlers either play audio in place or dismiss the dialog and hand a new
 * screen to MainActivity built by StructureManager. The single audio player is shared by the audio
 * link handler and onDestroy.
 */
package fr.solrivo.smartguide.ui.dialogfragment

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.AppSession
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.content.Map
import fr.solrivo.smartguide.data.content.RestrictedTourPOI
import fr.solrivo.smartguide.data.structure.ClassStyleDescription
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.FormattedHtmlText
import fr.solrivo.smartguide.utils.StructureManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayer
import fr.solrivo.smartguide.utils.assets.audio.SMAAudioPlayerListener
import fr.solrivo.smartguide.utils.urls.UrlInterface

import org.slf4j.LoggerFactory

class LongTextDialogFragment : DialogFragment() {
    companion object {
        const val TAG = "LongTextDialogFragment"
    }

    /**
     * Root of the inflated layout; null until onCreateView, which is why every view lookup in
     * initDesign goes through a safe call.
     */
    private var currentView: View? = null

    /**
     * Arguments, session and POI are filled by initContentViews; the POI stays null when the
     * session index resolves to no session.
     */
    private var bundle: Bundle? = null
    private var appSession: AppSession? = null
    private var poi: RestrictedTourPOI? = null

    /**
     * Recreated on every initDesign pass; used for the text font, link audio and stripping storage
     * prefixes from video paths.
     */
    private var assetManager: SMAAssetManager? = null
    /**
     * Optional per-class styling read from the arguments; still null during the first initDesign
     * pass, so background, text color and text size are only applied on the second.
     */
    private var classStyleDescription: ClassStyleDescription? = null
    private var longTextView: TextView? = null
    private var titleView: TextView? = null
    // The audio of the last tapped link, stopped by the next tap and when the dialog goes
    private var audioPlayer: SMAAudioPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The full-screen theme is set in onCreate, before the dialog is built from it.
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        currentView = inflater.inflate(R.layout.dialogfragment_long_text, container, false)
        // First styling pass: the arguments are not parsed yet, so classStyleDescription is still
        // null here.
        initDesign()
        initContentViews()
        return currentView
    }

    override fun onStart() {
        super.onStart()
        // Done in onStart because the dialog's window is available by then; stretches it to the
        // whole screen.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroy() {
        super.onDestroy()
        audioPlayer?.stop()
    }

    private fun initContentViews() {
        bundle = arguments
        if (bundle != null) {
            // A missing key gives 0, so session 0 is asked for by default.
            appSession = MainApp.getSession(bundle!!.getInt("extra_app_session_idx"))
            if (appSession != null) {
                // Read only when the session resolves; the non-null cast throws if the key is
                // missing.
                poi = bundle!!.getSerializable("extra_restricted_tour_poi") as RestrictedTourPOI
            }

            if (poi != null) {
                // Nullable cast: the class style may be absent.
                classStyleDescription = bundle!!.getSerializable("extra_class_style") as ClassStyleDescription?
            }
        }

        // Second styling pass, now with classStyleDescription set; it also reassigns titleView and
        // longTextView used below.
        initDesign()

        if (poi != null) {
            if (titleView != null) {
                titleView!!.text = poi!!.title
            }

            if (longTextView != null) {
                // Lets link spans in the text receive taps so they reach the handlers below.
                longTextView!!.movementMethod = LinkMovementMethod.getInstance()

                // Stays null without a session, which leaves the text view empty.
                var htmlText: SpannableStringBuilder? = null

                if (appSession != null) {
                    val urlInterface: UrlInterface = object : UrlInterface {
                        override fun onStartDefaultAction() {
                            // Not used in longtext dialog fragment
                        }

                        // The audio plays while the dialog stays open, one link at a time. The
                        // listener ignores progress and completion.
                        override fun onStartAudio(audio_file_pathname: String) {
                            if (audio_file_pathname != null) {
                                if (assetManager != null) {
                                    audioPlayer?.stop()
                                    audioPlayer = SMAAudioPlayer(assetManager!!, audio_file_pathname, object : SMAAudioPlayerListener {
                                        override fun onSongProgress(currentPosition: Int, duration: Int) {}
                                        override fun onSongFinish(duration: Int) {}
                                    })
                                    audioPlayer!!.start()
                                }
                            }
                        }

                        override fun onStartVideo(video_file_pathname: String) {
                            // The dialog is dismissed before the video screen replaces the
                            // content.
                            dismiss()
                            // With no asset manager, the else branch plays the POI's main video
                            // instead of the linked one.
                            if (video_file_pathname != null && assetManager != null) {
                                // Strips the private, public, assets and extension prefixes plus
                                // the file scheme so only a relative path is passed on; a path
                                // made of the private prefix followed by videos/a.mp4 becomes
                                // videos/a.mp4.
                                var file_path = video_file_pathname.replace(assetManager!!.getExternalPrivateStorageSuffix()!!, "")
                                file_path = file_path.replace(assetManager!!.externalPublicStorageSuffix, "")
                                file_path = file_path.replace(assetManager!!.assetsSuffix, "")
                                file_path = file_path.replace(assetManager!!.extensionDirectory!!, "")
                                file_path = file_path.replace("file://","")
                                (activity as MainActivity).replaceFragment(StructureManager.getVideoViewController(activity!!, poi?.title, file_path))
                            } else if (poi != null) {
                                (activity as MainActivity).replaceFragment(StructureManager.getVideoViewController(activity!!.applicationContext, poi!!.title, poi!!.mainVideo().filename))
                            }
                        }

                        override fun onLaunchSlideshow() {
                            // Opens the media pager for the POI shown in this dialog.
                            dismiss()
                            (activity as MainActivity).replaceFragment(StructureManager.getMediaPagerViewController(requireActivity())!!, poi!!)
                        }

                        override fun onLaunchMap() {
                            if (poi != null) {
                                dismiss()

                                // The map is found through the POI's tour: the tour index gives
                                // the tour, whose map index gives the map; its engine plus the
                                // POI's title, tour and index build the map screen.
                                var mapContent: Map? = null
                                val appContent = AppContent.getInstance()
                                if (appContent != null) {
                                    mapContent = appContent.getMap(
                                        AppContent.getInstance()?.getTour(poi!!.tour_idx)!!.map_idx)
                                }

                                (activity as MainActivity).replaceFragment(
                                    StructureManager.getMapViewController(
                                        requireContext(),
                                        mapContent!!.engine,
                                        poi!!.title, poi!!.tour_idx, poi!!.idx))
                            }
                        }

                        override fun onLaunchRelatedPois() {
                            dismiss()

                            // With no related POIs the dialog closes and nothing else opens.
                            if (poi!!.related_pois_idx.isNotEmpty()) {
                                // Exactly one related POI opens it directly; two or more open a
                                // list of them.
                                if (poi!!.related_pois_idx.size == 1) {
                                    val relatedPoi = AppContent.getInstance()?.getPOI(poi!!.related_pois_idx[0])
                                    val restrictedTourPOI: RestrictedTourPOI
                                    // Both branches wrap the related POI with the current tour
                                    // index, once via the tour object's idx and once directly.
                                    if (relatedPoi?.mapIdx != null) {
                                        restrictedTourPOI = RestrictedTourPOI(relatedPoi, AppContent.getInstance()?.getTour(poi!!.tour_idx)!!.idx)
                                    } else {
                                        restrictedTourPOI = RestrictedTourPOI(relatedPoi, poi!!.tour_idx)
                                    }

                                    (activity as MainActivity).replaceFragment(StructureManager.getPOIViewController(requireContext(), restrictedTourPOI.title,
                                        restrictedTourPOI.player_type, restrictedTourPOI.tour_idx, restrictedTourPOI.idx))
                                } else {
                                    (activity as MainActivity).replaceFragment(StructureManager.getListRelatedPOIViewController(
                                        activity!!.applicationContext,
                                        poi!!.tour_idx,
                                        poi?.title,
                                        poi?.related_pois_idx,
                                        1
                                    ))
                                }
                            }
                        }

                        override fun onLaunchTranscript() {
                            // Not used in longtext dialog fragment
                        }

                        override fun onLaunchPoi(poi_idx: Int) {
                            try {
                                // Shadows the poi field; looks up the linked POI by index and
                                // opens it with tour index 0.
                                val poi = AppContent.getInstance()?.getPOI(poi_idx)
                                if (poi != null) {
                                    (activity as MainActivity).replaceFragment(
                                        StructureManager.getPOIViewController(
                                            requireContext(), poi.title, poi.player_type,0, poi_idx))
                                    // Unlike the other handlers, the dialog closes after the new
                                    // screen is set, and only when the POI exists; an unknown
                                    // index leaves it open.
                                    dismiss()
                                }
                            } catch (e: NumberFormatException) {
                                // The error is only logged, not rethrown, so a bad link leaves the
                                // dialog as it was.
                                val logger = LoggerFactory.getLogger(LongTextDialogFragment::class.java)
                                logger.error("Url parse exception : wrong format exception")
                            }
                        }

                        override fun onLaunchExternalWebPage() {
                            // Only closes the dialog here.
                            dismiss()
                        }

                        override fun onLaunchViewController(identifier: Int) {
                            // Not used in longtext dialog fragment
                        }

                        override fun onSkipIntroduction() {
                            // Not used in longtext dialog fragment
                        }

                        override fun onStartMediaImage() {
                            // Not used in longtext dialog fragment
                        }
                    }

                    // Turns the POI's long text into spans, passing the session's title font and
                    // the link handler above.
                    htmlText = FormattedHtmlText(requireActivity(), urlInterface).getFormattedHtmlText(poi!!.long_text, appSession!!.FONT_TITLE)
                }
                longTextView!!.text = htmlText
            }
        }
    }

    private fun initDesign() {
        // Re-reads the session itself so it is available on the first pass, before
        // initContentViews has run.
        val bundle = arguments
        if (bundle != null) {
            appSession = MainApp.getSession(bundle.getInt("extra_app_session_idx"))
        }
        if (appSession != null && currentView != null) {
            val navbarView = currentView!!.findViewById<LinearLayout>(R.id.long_text_navbar)
            // A value starting with # is a color; anything else names an image file.
            if (appSession?.BACKGROUND_NAVBAR!!.startsWith("#")) {
                val colorDrawable = appSession?.assetManager?.getColorDrawable(appSession?.BACKGROUND_NAVBAR)
                navbarView.background = colorDrawable
            } else {
                // Keeps the part before the first dot and adds an orientation suffix: navbar.png
                // becomes navbar_landscape.png in landscape and navbar_portrait.png in portrait.
                val res = appSession?.BACKGROUND_NAVBAR!!.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                val suffixFileName = (if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "_landscape.png" else "_portrait.png")
                val smaDrawable =
                    appSession?.assetManager?.getDrawable(res[0] + suffixFileName)
                navbarView.background = smaDrawable
            }
        }

        // "close" button
        val btnCross = currentView?.findViewById<ImageButton>(R.id.btn_cross)
        if (btnCross != null) {
            // Shows the session's selected tint when the button is pressed, focused or selected,
            // and a fully transparent background otherwise.
            btnCross.background =
                appSession?.assetManager?.getStateListDrawable()?.pressed(appSession?.COLOR_TINT_SELECTED)?.focused(appSession?.COLOR_TINT_SELECTED)?.
                selected(appSession?.COLOR_TINT_SELECTED)?.inverse("#00000000")
        }
        if (btnCross != null) {
            btnCross.setImageDrawable(appSession?.assetManager?.getDrawable("ic_close.png")?.density(5))
        }

        if (btnCross != null) {
            btnCross.scaleType = ImageView.ScaleType.FIT_CENTER
        }

        if (btnCross != null) {
            // Closing only dismisses the dialog; onDestroy then stops any link audio.
            btnCross.setOnClickListener {
                dismiss()
            }
        }

        // title
        titleView = currentView?.findViewById(R.id.poi_title)
        // The non-null assertion throws if no session was found.
        titleView?.setTextColor(Color.parseColor(appSession!!.COLOR_TITLE))

        val titleTypeface = appSession?.assetManager?.getTypeFace(appSession?.FONT_TITLE!!)
        if (titleTypeface != null) {
            titleView?.typeface = titleTypeface
        }

        // The base size of 16 is adjusted by Utils before use.
        titleView?.textSize = Utils.getCorrectedTitleFontSize(16).toFloat()

        val backgroundView = currentView?.findViewById<LinearLayout>(R.id.long_text_background)
        if (backgroundView != null) {
            // Applied only when the class style has a value for the background key.
            if (classStyleDescription?.getDescription(getString(R.string.poi_bkg)) != null) {
                val backgroundColor = classStyleDescription?.getDescription(getString(R.string.poi_bkg)) as String
                backgroundView.setBackgroundColor(Color.parseColor(backgroundColor))
            }
        }

        // Built before the text setup below, which needs it for the typeface.
        assetManager = SMAAssetManager(requireActivity())

        longTextView = currentView?.findViewById(R.id.poi_long_text)
        if (longTextView != null) {
            // The color is applied only when the stored value is a String, so a value of another
            // type is ignored.
            if (classStyleDescription?.getDescription(getString(R.string.poi_text_color)) != null && classStyleDescription?.getDescription(getString(R.string.poi_text_color)) is String) {
                if (longTextView != null) {
                    val textColor = classStyleDescription?.getDescription(getString(R.string.poi_text_color)) as String
                    longTextView?.setTextColor(Color.parseColor(textColor))
                }
            }

            // The size is used only when it is an Int; otherwise a default of 15 is corrected and
            // applied instead.
            if (classStyleDescription?.getDescription(getString(R.string.poi_text_size)) != null && classStyleDescription?.getDescription(getString(R.string.poi_text_size)) is Int) {
                if (longTextView != null) {
                    val textSize = classStyleDescription?.getDescription(getString(R.string.poi_text_size)) as Int
                    longTextView?.textSize = Utils.getCorrectedDefaultFontSize(textSize).toFloat()
                }
            } else {
                if (longTextView != null) {
                    longTextView?.textSize = Utils.getCorrectedDefaultFontSize(15).toFloat()
                }
            }

            // The session's text font is applied only when its name is not blank.
            if (appSession != null && !appSession!!.TEXT_FONT.isBlank()) {
                if (longTextView != null) {
                    longTextView?.typeface = assetManager!!.getTypeFace(appSession!!.TEXT_FONT)
                }
            }
        }
    }
}
