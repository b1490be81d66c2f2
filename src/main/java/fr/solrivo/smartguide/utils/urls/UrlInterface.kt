package fr.solrivo.smartguide.utils.urls

/**
 * What a screen does with each link form that UrlManager recognises.
 */
interface UrlInterface {
    /**
     * The fallback for links that are unrecognised or carry an index that is not a number.
     */
    fun onStartDefaultAction()

    fun onStartAudio(audioUrl: String)

    fun onStartVideo(videoUrl: String)

    fun onLaunchSlideshow()

    fun onLaunchMap()

    fun onLaunchRelatedPois()

    fun onLaunchTranscript()

    fun onLaunchPoi(poiIdx: Int)

    fun onLaunchExternalWebPage()

    fun onLaunchViewController(viewControllerIdx: Int)

    fun onSkipIntroduction()

    fun onStartMediaImage()
}
