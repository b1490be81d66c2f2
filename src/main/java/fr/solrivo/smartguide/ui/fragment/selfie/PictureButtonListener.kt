package fr.solrivo.smartguide.ui.fragment.selfie

import android.view.View

// Takes a picture with the fragment's camera and shows it with the picture controls.
class PictureButtonListener(private val fragment: SelfieFragment) : View.OnClickListener {

    override fun onClick(v: View?) {
        fragment.loadImage(fragment.fotoapparat.takePicture())
    }
}
