package fr.solrivo.smartguide.utils.assets

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Environment

import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.utils.packages.manager.SMAPackageManager

import java.io.File
import java.io.IOException
import java.io.InputStream

/**
 * Reads the app's files by name. A name is looked up as follows:
 * - `assets://<name>`: in the app's assets;
 * - `file://<absolute path>` or `/<absolute path>`: on the file system;
 * - `<name>`: in packageFolder (a local package's folder) when it holds the file, else in the assets.
 */
class SMAAssetManager(private val context: Context, private val packageFolder: File?) {

    // Without a folder given, the folder of the package the app currently runs (MainApp's
    // currentPackageHash) is used, and the plain assets when it runs none.
    constructor(context: Context) : this(context, currentPackageFolder(context))

    /**
     * Names with this prefix never reach the file system, even inside a package.
     */
    val assetsSuffix: String = "assets://"

    /**
     * Ends with "/", so a relative path can be appended to it directly.
     */
    @Suppress("DEPRECATION")
    val externalPublicStorageSuffix: String = Environment.getExternalStorageDirectory().absolutePath + "/"

    // The package folder's own name with a "/", or "" outside a package.
    val extensionDirectory: String = if (this.packageFolder != null) this.packageFolder.name + "/" else ""

    // The folder that holds the local packages, with a trailing "/"; a package's files are
    // under <suffix><package folder name>/.
    fun getExternalPrivateStorageSuffix(): String {
        return storageSuffix(this.context)
    }

    /**
     * A file found on disk wins over an asset of the same name. The result is null when neither
     * exists, and the caller closes the stream.
     */
    fun getInputStream(filename: String): InputStream? {
        val file = file(filename)
        if (file != null) {
            return file.inputStream()
        }
        return try {
            this.context.assets.open(assetName(filename))
        } catch (e: IOException) {
            null
        }
    }

    fun getDrawable(filename: String): SMADrawable? {
        // The stream is closed after decoding. A file that BitmapFactory cannot decode also gives
        // null.
        val bitmap = getInputStream(filename)?.use { BitmapFactory.decodeStream(it) } ?: return null
        return SMADrawable(this.context.resources, bitmap)
    }

    // Anything but a "#" colour (null, or an image name such as a BACKGROUND_NAVBAR file) gives a
    // transparent drawable.
    fun getColorDrawable(color: String?): Drawable {
        // A "#" value that Color.parseColor rejects, such as "#12", throws instead of giving
        // transparent.
        return ColorDrawable(if (color != null && color.startsWith("#")) Color.parseColor(color) else Color.TRANSPARENT)
    }

    fun getStateListDrawable(): StateListDrawableBuilder {
        return StateListDrawableBuilder(this)
    }

    fun getStateListColor(): StateListColorBuilder {
        return StateListColorBuilder()
    }

    // A blank name or a font file that is not found gives null.
    fun getTypeFace(fontName: String): Typeface? {
        if (fontName.isBlank()) {
            return null
        }
        val file = file(fontName)
        if (file != null) {
            return Typeface.createFromFile(file)
        }
        // Opening and closing the stream only checks that the asset exists before createFromAsset
        // is asked for it.
        getInputStream(fontName)?.close() ?: return null
        return Typeface.createFromAsset(this.context.assets, assetName(fontName))
    }

    // The file on the file system for this name, or null when the name is read from the assets.
    private fun file(filename: String): File? {
        if (filename.startsWith(this.assetsSuffix)) {
            return null
        }
        val path = filename.removePrefix("file://")
        // A relative name outside a package has no file and falls back to the assets. Inside a
        // package, "img/a.png" is read as <packageFolder>/img/a.png.
        val file = if (path.startsWith("/")) File(path) else if (this.packageFolder != null) File(this.packageFolder, path) else null
        // Directories and missing files give null, so callers then try the assets.
        return if (file != null && file.isFile) file else null
    }

    private fun assetName(filename: String): String {
        return filename.removePrefix(this.assetsSuffix)
    }

    companion object {
        private fun storageSuffix(context: Context): String {
            // packageFolder is always assigned in SMAPackageManager, so the !! does not fail.
            return SMAPackageManager.getInstance(context).packageFolder!!.absolutePath + "/"
        }

        private fun currentPackageFolder(context: Context): File? {
            // An Application other than MainApp, or no current package, means no folder is used.
            val packageHash = (context.applicationContext as? MainApp)?.currentPackageHash ?: return null
            return File(storageSuffix(context) + packageHash)
        }
    }
}
