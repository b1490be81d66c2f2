// A plain stand-in for the Fotoapparat camera library (io.fotoapparat:fotoapparat), which no registry
// here serves. It replaces the library's CameraView, the FrameLayout the camera preview is drawn in;
// the stand-in Fotoapparat fills it with one plain colour while the camera runs.
package io.fotoapparat.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
