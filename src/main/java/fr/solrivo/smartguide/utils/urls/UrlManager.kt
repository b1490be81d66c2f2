package fr.solrivo.smartguide.utils.urls

import android.app.Activity

import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.StructureManager

import java.net.URI

/**
 * Maps a link of the content (a long text link, a map point's url_action) to a UrlInterface call.
 *
 * Link forms:
 * - `sma://audio/<file>`: onStartAudio("<file>"), for example `sma://audio/guide.mp3`
 * - `sma://video/<file>`: onStartVideo("<file>")
 * - `sma://poi/<poiIdx>`: onLaunchPoi(poiIdx)
 * - `sma://viewcontroller/<viewControllerIdx>`: onLaunchViewController(viewControllerIdx)
 * - `sma://map`, `sma://related_pois`, `sma://slideshow`, `sma://transcript`, `sma://media_image`,
 *   `sma://skip_introduction`: onLaunchMap, onLaunchRelatedPois, onLaunchSlideshow,
 *   onLaunchTranscript, onStartMediaImage, onSkipIntroduction
 * - `http://…`, `https://…`: onLaunchExternalWebPage, then the page opens in a web view controller
 * - anything else (for example `sma://default`, or an index that is not a number): onStartDefaultAction
 */
object UrlManager {
    private const val SCHEME = "sma"

    fun onUrlCall(activity: Activity, uri: URI, title: String?, b: Boolean, urlInterface: UrlInterface) {
        // The scheme is compared without case, so "HTTPS" and "SMA" match. A link with no scheme
        // gets the default action.
        val scheme = uri.scheme?.lowercase()
        if (scheme == "http" || scheme == "https") {
            // The interface call comes first, so a dialog can close before the page opens.
            urlInterface.onLaunchExternalWebPage()
            if (activity is MainActivity) {
                // Outside MainActivity, only the interface call happens and no page opens.
                activity.replaceFragment(StructureManager.getWebViewController(activity, uri.toString(), title, b))
            }
            return
        }
        // The host names the action (read as the authority, since "related_pois" is not a valid
        // host name) and the path, without its leading "/", is its argument.
        val action = if (scheme == SCHEME) uri.authority?.lowercase() else null
        val argument = (uri.path ?: "").removePrefix("/")
        when (action) {
            "audio" -> urlInterface.onStartAudio(argument)
            "video" -> urlInterface.onStartVideo(argument)
            "poi" -> argument.toIntOrNull()?.let { urlInterface.onLaunchPoi(it) } ?: urlInterface.onStartDefaultAction()
            "viewcontroller" -> argument.toIntOrNull()?.let { urlInterface.onLaunchViewController(it) } ?: urlInterface.onStartDefaultAction()
            "map" -> urlInterface.onLaunchMap()
            "related_pois" -> urlInterface.onLaunchRelatedPois()
            "slideshow" -> urlInterface.onLaunchSlideshow()
            "transcript" -> urlInterface.onLaunchTranscript()
            "media_image" -> urlInterface.onStartMediaImage()
            "skip_introduction" -> urlInterface.onSkipIntroduction()
            else -> urlInterface.onStartDefaultAction()
        }
    }
}
