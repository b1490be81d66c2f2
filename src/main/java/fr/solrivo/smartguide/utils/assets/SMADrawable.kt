package fr.solrivo.smartguide.utils.assets

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable

/**
 * A bitmap read by SMAAssetManager, drawn 1 image pixel to 1 screen pixel until density() is called.
 */
class SMADrawable(private val res: Resources, bitmap: Bitmap) : BitmapDrawable(res, bitmap) {

    /**
     * The same image drawn as made for a screen density class: 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi,
     * 5 xxxhdpi (160 to 640 dpi). For example, a 100 px image at density 5 is 25 dp wide.
     */
    fun density(density: Int): SMADrawable {
        // Values outside 1..5 are clamped, so 0 reads as mdpi and 9 as xxxhdpi. The density is set
        // on the bitmap that the new drawable also holds.
        this.bitmap.density = DENSITIES[(density - 1).coerceIn(0, DENSITIES.size - 1)]
        // A new drawable measures the bitmap again; the colour filter carries over.
        val drawable = SMADrawable(this.res, this.bitmap)
        drawable.colorFilter = this.colorFilter
        return drawable
    }

    // Tints the opaque pixels with the colour ("#RRGGBB" or "#AARRGGBB").
    fun filter(color: String): SMADrawable? {
        // Tints this drawable in place and returns it. A colour Color.parseColor rejects throws.
        this.colorFilter = PorterDuffColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
        return this
    }

    companion object {
        /**
         * Index 0 holds density class 1, which is 160 dpi.
         */
        private val DENSITIES = intArrayOf(160, 240, 320, 480, 640)
    }
}
