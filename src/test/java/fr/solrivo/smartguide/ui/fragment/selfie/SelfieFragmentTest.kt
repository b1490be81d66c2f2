/*
 * Native-graphics checks of the selfie screens (view controllers 5 and 6). Permissions are either
 * granted on the shadow application up front, or the camera request is answered by finding its
 * REQUEST_PERMISSIONS intent and feeding back a result. Saved and shared pictures go to MediaHost,
 * a content provider registered for the media authority that keeps each inserted image's bytes in
 * memory, so tests can decode them and check frame pixels. The MainActivity extensions pair each
 * click with an idle, and shown and hidden read visibility across groups of camera and edit
 * controls.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.BLUETOOTH_CONNECT
import android.Manifest.permission.BLUETOOTH_SCAN
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.TestApp
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.ui.activity.MainActivity
import fr.solrivo.smartguide.utils.assets.SMAAssetManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelfieFragmentTest {

    // The host's media store: each inserted image is written into its own buffer; a full store refuses it.
    class MediaHost : ContentProvider() {
        /**
         * One buffer per accepted insert, in insert order; buffer n-1 backs the uri ending in n.
         */
        val images = ArrayList<ByteArrayOutputStream>()
        var full = false
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (full) return null
            images.add(ByteArrayOutputStream())
            val inserted = Uri.withAppendedPath(uri, images.size.toString())
            shadowOf(context!!.contentResolver).registerOutputStream(inserted, images.last())
            return inserted
        }
        /**
         * Reports one row changed for any update, while deletes and queries do nothing.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri) = "image/jpeg"
    }

    private val media = Robolectric.setupContentProvider(MediaHost::class.java, "media")

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    private fun MainActivity.answerPermissions(results: IntArray?) {
        // Started activities are drained until the permission request is found, skipping any
        // others. If no request exists, the sequence ends at null and first throws.
        val request = generateSequence { shadowOf(this).nextStartedActivityForResult }
            .first { it.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS" }.intent
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // Only CAMERA is requested, so the other permissions must already be held.
        assertEquals(listOf(CAMERA), names.toList())
        // Null results mean dismissal: RESULT_CANCELED with no data. Otherwise the reply is
        // RESULT_OK with names and results, where 0 is PERMISSION_GRANTED.
        val data = results?.let {
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", it)
        }
        shadowOf(this).receiveResult(request, if (data == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
        TestApp.idle()
    }

    private fun MainActivity.click(view: View) {
        view.performClick()
        TestApp.idle()
    }

    private fun MainActivity.click(id: Int) = click(findViewById<View>(id))

    /**
     * shown needs every id VISIBLE, while hidden needs none VISIBLE, so GONE and INVISIBLE both
     * count as hidden.
     */
    private fun MainActivity.shown(vararg ids: Int) = ids.all { findViewById<View>(it).visibility == View.VISIBLE }

    private fun MainActivity.hidden(vararg ids: Int) = ids.none { findViewById<View>(it).visibility == View.VISIBLE }

    private fun MainActivity.image(id: Int) = (findViewById<ImageView>(id).drawable as BitmapDrawable).bitmap

    /**
     * The resource id the save button's drawable was created from, read through its shadow.
     */
    private fun MainActivity.saveIcon() = shadowOf(findViewById<ImageView>(R.id.selfie_button_save).drawable).createdFromResId

    private fun decode(image: ByteArrayOutputStream) = image.toByteArray().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /**
     * The corner at (2, 2) must be strongly red with little green. The centre must be green-led
     * when the frame is drawn on the picture, or fully transparent when the frame is shown alone.
     */
    private fun assertFrame(bitmap: Bitmap, onPicture: Boolean) {
        val corner = bitmap.getPixel(2, 2)
        assertTrue(Color.red(corner) > 150 && Color.green(corner) < 80)
        val centre = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)
        assertTrue(if (onPicture) Color.green(centre) > Color.red(centre) else Color.alpha(centre) == 0)
    }

    // Location and Bluetooth already granted, so the camera request is the only one: dismissed, then granted.
    @Test
    fun cameraStartsOnlyOncePermissionGranted() {
        grant(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, BLUETOOTH_SCAN, BLUETOOTH_CONNECT)
        val activity = TestApp.start()
        TestApp.open(activity, 5)
        val camera = activity.findViewById<View>(R.id.selfie_camera_view)
        // Without a camera grant no preview background is set, and a dismissed request leaves it
        // unset.
        assertEquals(null, camera.background)
        activity.answerPermissions(null)
        assertEquals(null, camera.background)
        // Reopening asks again. The grant is made before answering, so the shadow's own permission
        // check agrees with the result.
        TestApp.open(activity, 5)
        grant(CAMERA)
        activity.answerPermissions(intArrayOf(0))
        assertTrue(activity.findViewById<View>(R.id.selfie_camera_view).background != null)
    }

    // Strip thumbnail on the camera, picture, save, share, close; the empty thumbnail then saves the picture alone.
    @Test
    fun filterPictureSaveShareAndClose() {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = TestApp.start()
        TestApp.open(activity, 5)
        val cameraControls = intArrayOf(R.id.selfie_button_take_photo, R.id.selfie_button_gallery, R.id.selfie_button_switch, R.id.selfie_button_light, R.id.selfie_button_filters)
        val editControls = intArrayOf(R.id.selfie_button_close, R.id.selfie_button_save, R.id.selfie_button_share)
        assertTrue(activity.shown(*cameraControls) && activity.hidden(*editControls))

        activity.click(R.id.selfie_button_filters)
        assertTrue(activity.shown(R.id.selfie_filters_view))
        val strip = activity.findViewById<RecyclerView>(R.id.selfie_filters_recycler)
        // The three thumbnails are told apart by the red value at pixel (1, 1). Red 233 gives a
        // framed preview, and red 255 hides the preview, acting as the empty thumbnail.
        assertEquals(3, strip.adapter!!.itemCount)
        val thumbnails = (0 until strip.childCount).map { strip.getChildAt(it) as ImageView }
        fun thumbnail(red: Int) = thumbnails.single { Color.red((it.drawable as BitmapDrawable).bitmap.getPixel(1, 1)) == red }
        activity.click(thumbnail(233))
        assertTrue(activity.shown(R.id.selfie_filter_preview))
        assertFrame(activity.image(R.id.selfie_filter_preview), false)
        activity.click(thumbnail(255))
        assertTrue(activity.hidden(R.id.selfie_filter_preview))
        activity.click(thumbnail(233))

        // Taking a photo swaps the camera controls for the edit controls and closes the strip.
        activity.click(R.id.selfie_button_take_photo)
        assertTrue(activity.shown(R.id.selfie_picture_preview, *editControls) && activity.hidden(R.id.selfie_filters_view, *cameraControls))
        assertEquals(R.drawable.selfie_save, activity.saveIcon())

        activity.click(R.id.selfie_button_save)
        // The first save is the only insert so far, so it holds the framed picture, and the icon
        // turns to done.
        assertFrame(decode(media.images.single()), true)
        assertEquals(R.drawable.selfie_save_done, activity.saveIcon())

        activity.click(R.id.selfie_button_share)
        val sent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("image/*", sent.type)
        assertEquals(Uri.parse("content://media/external/images/media/2"), sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertFrame(decode(media.images[1]), true)

        activity.click(R.id.selfie_button_close)
        assertTrue(activity.shown(*cameraControls) && activity.hidden(R.id.selfie_picture_preview, *editControls))

        // With the empty thumbnail, the third image's corner is green-led, so no frame was drawn.
        activity.click(R.id.selfie_button_filters)
        activity.click(thumbnail(255))
        activity.click(R.id.selfie_button_take_photo)
        activity.click(R.id.selfie_button_save)
        val corner = decode(media.images[2]).getPixel(2, 2)
        assertTrue(Color.green(corner) > Color.red(corner))
    }

    // A refused image: save stays to try again and share sends nothing.
    @Test
    fun refusedImageLeavesSaveToRetryAndSharesNothing() {
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val activity = TestApp.start()
        TestApp.open(activity, 5)
        activity.click(R.id.selfie_button_take_photo)
        // With the store full the insert is refused. The icon stays selfie_save, and share starts
        // no send, checked by draining every started activity.
        media.full = true
        activity.click(R.id.selfie_button_save)
        assertEquals(R.drawable.selfie_save, activity.saveIcon())
        activity.click(R.id.selfie_button_share)
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_SEND })
        media.full = false
        activity.click(R.id.selfie_button_save)
        assertEquals(R.drawable.selfie_save_done, activity.saveIcon())
        // Once the store accepts, a single image exists, so the refused attempts left nothing
        // behind.
        assertEquals(1, media.images.size)
    }

    // A local package's strip: thumbnail 12 applies its filter_12.png.
    @Test
    fun packageThumbnailTwelveAppliesFilterTwelve() {
        grant(CAMERA)
        val activity = TestApp.start()
        val app = MainApp.getInstance()
        // Package files live under the external private storage suffix plus the package hash. The
        // shipped filter 2 images are copied there under the names for 12.
        val folder = File(SMAAssetManager(app, null).getExternalPrivateStorageSuffix() + "pkg").apply { mkdirs() }
        for ((asset, name) in listOf("filter_thumbnail_2.png" to "filter_thumbnail_12.png", "filter_2.png" to "filter_12.png")) {
            activity.assets.open(asset).use { input -> File(folder, name).outputStream().use { input.copyTo(it) } }
        }
        // Set before view controller 5 opens, so its strip is built from pkg.
        app.currentPackageHash = "pkg"
        TestApp.open(activity, 5)
        activity.click(R.id.selfie_button_filters)
        activity.click(activity.findViewById<RecyclerView>(R.id.selfie_filters_recycler).getChildAt(0))
        // The preview matches filter_2.png pixel for pixel, since that file was copied as
        // filter_12.png.
        assertTrue(activity.image(R.id.selfie_filter_preview).sameAs(BitmapFactory.decodeStream(activity.assets.open("filter_2.png"))))
    }

    @Test
    fun galleryPickShowsPickedImageAsSaved() {
        grant(CAMERA, READ_EXTERNAL_STORAGE)
        val activity = TestApp.start()
        TestApp.open(activity, 5)
        activity.click(R.id.selfie_button_gallery)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The gallery button starts an ACTION_PICK on external images for a result, answered here
        // with the picked uri.
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.data)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        TestApp.idle()
        assertTrue(activity.shown(R.id.selfie_picture_preview, R.id.selfie_button_close) && activity.hidden(R.id.selfie_button_take_photo))
        assertTrue(activity.image(R.id.selfie_picture_preview).sameAs(MediaStore.Images.Media.getBitmap(activity.contentResolver, picked)))
        // A picked image shows the done icon without any save.
        assertEquals(R.drawable.selfie_save_done, activity.saveIcon())
    }

    // filter_1.png, the mask of view controller 6, is a pink frame around a clear centre.
    @Test
    fun maskViewControllerAppliesItsFilterAtOnce() {
        grant(CAMERA)
        val activity = TestApp.start()
        TestApp.open(activity, 6)
        // The mask view controller shows its filter preview at once, with the take-photo button
        // still visible.
        assertTrue(activity.shown(R.id.selfie_filter_preview, R.id.selfie_button_take_photo))
        assertFrame(activity.image(R.id.selfie_filter_preview), false)
    }
}
