package fr.solrivo.smartguide.utils

import android.graphics.Bitmap
import android.os.Environment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object Image {
    @JvmStatic
    fun saveBitmapToDisk(bitmap: Bitmap, callback: Callback) {
        // This catch covers starting the thread; run() catches its own IOException, and the
        // callback then does not fire.
        try {
            Thread(object:Runnable {
                override fun run() {
                    try {
                        val root = Environment.getExternalStorageDirectory().absolutePath + "/Pictures/Selfies"
                        val myDir = File(root)
                        myDir.mkdirs()

                        // The file name uses the current millisecond, so two saves in the same
                        // millisecond overwrite each other.
                        val fname = String.format("selfie_%d.jpg", System.currentTimeMillis())

                        val file = File(myDir, fname)
                        val out = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                        out.flush()
                        out.close()

                        // The callback fires one second after the file is closed, on the background
                        // thread, not the UI thread.
                        Thread.sleep(1000)

                        callback.onBitmapSaved()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }).start()
        }
        catch (e:IOException) {
            e.printStackTrace()
        }

    }

    @JvmStatic
    fun scaleCropToFit(original:Bitmap, targetWidth:Int, targetHeight:Int):Bitmap{

        //Get the dimensions of the original bitmap
        val originalWidth = original.width
        val originalHeight = original.height

        //Figure out what our ending width/height will be. For this, we
        //look at either the width or height, depending on which one is being cropped.
        val xScale = targetWidth.toFloat() / originalWidth.toFloat()
        val yScale = targetHeight.toFloat() / originalHeight.toFloat()

        val finalWidth:Float
        var finalHeight:Float
        var offsetX = 0
        var offsetY = 0

        // The larger scale is used so the scaled image covers both target sides; the overflow is
        // split evenly to centre the crop. Example: a 200x100 bitmap into 100x100 gives scales 0.5
        // and 1.0, scaled to 200x100, offsetX 50.
        if (xScale > yScale) {
            finalWidth = targetWidth.toFloat()
            finalHeight = originalHeight * xScale
            val difference = finalHeight - targetHeight
            offsetY = ((difference) /2).toInt()
        }
        else {
            finalHeight = targetHeight.toFloat()
            finalWidth = originalWidth * yScale
            val difference = finalWidth - targetWidth
            offsetX = ((difference) /2).toInt()
        }

        //Creates a scaled version of the bitmap
        var scaledBitmap = Bitmap.createScaledBitmap(original, finalWidth.toInt(), finalHeight.toInt(), true)

        //Crops this bitmap to the desired size, removing any extra height or width.
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, offsetX, offsetY, targetWidth,
                targetHeight)

        return scaledBitmap
    }

    interface Callback {
        fun onBitmapSaved()
    }
}
