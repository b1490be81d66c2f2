package fr.solrivo.smartguide.utils.packages.manager

import android.content.Context

import fr.solrivo.smartguide.data.config.PackageDescription
import fr.solrivo.smartguide.utils.Utils
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import java.io.File

/**
 * The local packages: the folder "packages" of the app's files dir holds one folder per package,
 * named by its package_unique_id, with the package's files (app_content.json, app_description.json,
 * app_structure.json, images…) and its description "package_description.json"
 * ({"guid": …, "package_unique_id": …}).
 */
class SMAPackageManager private constructor(private val context: Context) {

    /**
     * Never null here, but the folder may not exist on disk yet.
     */
    val packageFolder: File? = File(this.context.filesDir, "packages")

    // The descriptions of the package folders, in folder name order; null without a packages folder.
    val simpleLocalPackageDescriptionList: List<PackageDescription>?
        get() {
            // No package folder is used: each description path is absolute and is read from the
            // file system.
            val assetManager = SMAAssetManager(this.context, null)
            // Only sub-folders count. A folder whose description parses to null is left out, so
            // the list can be shorter than the folder count.
            return this.packageFolder?.listFiles()?.filter { it.isDirectory }?.sorted()?.mapNotNull {
                Utils.parseJson(File(it, "package_description.json").absolutePath, PackageDescription::class.java, assetManager) as PackageDescription?
            }
        }

    companion object {
        // Holds no state but the files dir, so each call makes a new one for that context.
        fun getInstance(context: Context): SMAPackageManager {
            return SMAPackageManager(context.applicationContext ?: context)
        }
    }
}
