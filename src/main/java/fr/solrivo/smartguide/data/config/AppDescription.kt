package fr.solrivo.smartguide.data.config

/**
 * The app's settings from app_description.json.
 */
class AppDescription {
    var locales: List<String>? = null
    var isInSitu: Boolean = false

    // The session look, keyed by AppSession's member names (BACKGROUND_NAVBAR, COLOR_TITLE, ...)
    var style: kotlin.collections.Map<String, String>? = null

    companion object {
        /**
         * null before the first load. Each MainApp.loadContent replaces it.
         */
        var instance: AppDescription? = null
    }
}
