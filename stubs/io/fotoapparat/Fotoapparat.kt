// A plain stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat), which no registry
// here serves. It replaces the camera itself: the preview is the CameraView filled with one plain
// colour per lens while the camera runs, and a picture is a bitmap of that colour at the view's size.
package io.fotoapparat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.view.CameraView

class Fotoapparat(context: Context, private val view: CameraView) {

    private var lensPosition = back()
    private var started = false

    fun start() {
        this.started = true
        this.view.setBackgroundColor(previewColor())
    }

    fun stop() {
        this.started = false
        this.view.background = null
    }

    fun switchTo(lensPosition: String, cameraConfiguration: CameraConfiguration) {
        this.lensPosition = lensPosition
        if(this.started) {
            this.view.setBackgroundColor(previewColor())
        }
    }

    // The stand-in has no flash: the configuration is accepted and changes nothing.
    fun updateConfiguration(newConfiguration: CameraConfiguration) {
    }

    // Synchronous, unlike the library's pending result. A view not laid out yet gives a 480 x 640 picture.
    fun takePicture(): Bitmap {
        val width = if(this.view.width > 0) this.view.width else 480
        val height = if(this.view.height > 0) this.view.height else 640
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(previewColor())
        return bitmap
    }

    private fun previewColor(): Int {
        return if(this.lensPosition == front()) Color.rgb(70, 130, 180) else Color.rgb(85, 107, 47)
    }
}
