package fr.solrivo.smartguide.ui.fragment.selfie

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.provider.MediaStore
import android.util.Log
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import java.io.IOException

class SelfiePresenter {

    interface PresenterInterface {
        fun hideLoader()
        fun showLoader()
        fun hideCameraControls()
        fun showCameraControls()
        fun hideEditControls()
        fun showEditControls()
        fun loadImage(bitmap: Bitmap)
        fun showFilters()
    }

    private var view: PresenterInterface? = null
    private lateinit var galleryLauncher: ActivityResultLauncher<Intent>

    fun bind(view: PresenterInterface) {
        this.view = view
        // The view is the SelfieFragment, which receives the picked image. bind runs in its
        // onCreate, early enough to register for the activity result.
        val fragment = view as SelfieFragment
        galleryLauncher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val data = result.data
            if(result.resultCode == Activity.RESULT_OK && data != null) {
                try {
                    fragment.galleryResult(data)
                } catch (e : IOException) {
                    Log.e("Selfie error", e.toString())
                }
            }
        }
    }

    fun unbind() {
        this.view = null
    }

    // The screen opens on the camera: camera controls shown, no picture controls, no loader.
    fun init() {
        view?.hideLoader()
        view?.hideEditControls()
        view?.showCameraControls()
    }

    fun loadImageFromGallery() {
        galleryLauncher.launch(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI))
    }

    // The result has the picture's size; the whole filter is stretched over it.
    fun assemblePictureAndFilter(picture: Bitmap, filter: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(picture.width, picture.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawBitmap(picture, 0F, 0F, null)
        canvas.drawBitmap(filter, Rect(0, 0, filter.width, filter.height), Rect(0, 0, picture.width, picture.height), null)
        return result
    }
}
