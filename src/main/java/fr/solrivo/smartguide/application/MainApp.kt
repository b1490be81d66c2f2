package fr.solrivo.smartguide.application

import android.app.Application

import com.google.firebase.FirebaseApp

import fr.solrivo.smartguide.data.config.AppDescription
import fr.solrivo.smartguide.data.content.AppContent
import fr.solrivo.smartguide.data.structure.AppStructure
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import java.io.File

/**
 * Loads the bundled content at start and keeps the sessions: session 0 is the bundled app, a
 * further session runs a local package (see getNewSession).
 */
class MainApp : Application() {

    // The folder name of the local package the app runs, or null for the bundled app.
    var currentPackageHash: String? = null

    // True while a local package runs; its files are then read from its folder.
    val isTwoStep: Boolean
        get() = this.currentPackageHash != null

    override fun onCreate() {
        super.onCreate()
        // Set first, because getInstance throws until this line has run.
        app = this
        // The push service needs the default FirebaseApp.
        FirebaseApp.initializeApp(this)
        // Geofences need the background location permission, which PermissionManager checks only
        // with this flag set.
        PermissionManager.appNeedsSpecialBackgroundPermission = true
        // The content is loaded before the session is made, because AppSession reads
        // AppDescription.instance when it is built.
        loadContent(SMAAssetManager(this, null), "assets://")
        // A new start (or a new test application) begins with the bundled session alone.
        appSessionList.clear()
        appSessionList.add(AppSession(0, SMAAssetManager(this, null)))
    }

    companion object {
        private var app: MainApp? = null

        val appSessionList: MutableList<AppSession> = mutableListOf()

        var estimoteAppToken: String? = null
        var estimoteAppId: String? = null

        fun getInstance(): MainApp {
            // Throws if MainApp.onCreate has not run yet.
            return app!!
        }

        fun getSession(appSessionIdx: Int): AppSession? {
            // null when no session has this idx. If several share it, the first one wins.
            return appSessionList.firstOrNull { it.idx == appSessionIdx }
        }

        /**
         * A session on the local package at packagePath, a folder path under the app's files dir
         * ("packages/<package_unique_id>"); storageType 3 is that files dir, the only storage
         * used. The package's JSON files replace the loaded content (a file the package lacks is
         * read from the assets), and the package becomes the current one.
         */
        fun getNewSession(appSessionIdx: Int, packagePath: String, storageType: Int, application: Application): AppSession {
            val packageFolder = File(application.filesDir, packagePath)
            // From here isTwoStep is true. For example, "packages/p1" gives the hash "p1".
            getInstance().currentPackageHash = packageFolder.name
            val assetManager = SMAAssetManager(application, packageFolder)
            loadContent(assetManager, "")
            // The session is not added to appSessionList, so getSession finds it only once the
            // caller adds it.
            return AppSession(appSessionIdx, assetManager)
        }

        // The same loading as MainActivity.onBackPressed, from "<prefix>app_….json".
        private fun loadContent(assetManager: SMAAssetManager, prefix: String) {
            // A null result from parseJson throws at the cast. A file loaded before the failure
            // keeps its new instance.
            AppContent.instance = Utils.parseJson(prefix + "app_content.json", AppContent::class.java, assetManager) as AppContent
            AppDescription.instance = Utils.parseJson(prefix + "app_description.json", AppDescription::class.java, assetManager) as AppDescription
            AppStructure.instance = Utils.parseJson(prefix + "app_structure.json", AppStructure::class.java, assetManager) as AppStructure
            // Runs after AppContent is loaded, because it reads and stores active tags through it.
            AppStructure.instance!!.initActiveTags()
        }
    }
}
