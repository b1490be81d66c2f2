/*
 * Runs a selfie screen: a Fotoapparat camera preview with front/back switching and an auto-flash
 * toggle, a picture (from the picture button's listener or the gallery) shown in an edit mode, and
 * optional PNG overlay filters picked from a horizontal list. The listeners set in onCreateView
 * act on the fragment directly or through SelfiePresenter, which calls back through the presenter
 * interface methods to toggle the loader, camera controls and edit controls. Both modes share
 * fields: currentImage holds the picture, currentFilter the chosen overlay and saveState whether
 * the picture counts as saved. Storage and camera actions first go through PermissionManager,
 * whose callbacks do the work only when permission is granted.
 */
package fr.solrivo.smartguide.ui.fragment.selfie

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fr.solrivo.smartguide.R
import fr.solrivo.smartguide.application.MainApp
import fr.solrivo.smartguide.data.structure.ViewControllerDescription
import fr.solrivo.smartguide.ui.fragment.base.BaseFragment
import fr.solrivo.smartguide.utils.Image
import fr.solrivo.smartguide.utils.PermissionManager
import fr.solrivo.smartguide.utils.assets.SMAAssetManager

import io.fotoapparat.Fotoapparat
import io.fotoapparat.configuration.CameraConfiguration
import io.fotoapparat.selector.autoFlash
import io.fotoapparat.selector.back
import io.fotoapparat.selector.front
import io.fotoapparat.selector.off
import io.fotoapparat.view.CameraView

import java.io.File
import java.io.FileInputStream
import java.io.IOException

import org.slf4j.LoggerFactory

class SelfieFragment : BaseFragment(), SelfiePresenter.PresenterInterface  {

    /**
     *
     * Constants and properties
     */

    private val selfiePresenter = SelfiePresenter()
    private var cameraState = 0
    /**
     * 0 means flash off with the plain light icon, 1 means auto flash with the selected icon; only
     * the light listener flips it.
     */
    private var lightState = 0

    /**
     * Read from the fragment arguments in initContentViews; it stays null when there are none,
     * which leaves monoFilter false.
     */
    private var viewController: ViewControllerDescription? = null

    /**
     *
     * Views
     */

    private lateinit var permissionView: RelativeLayout
    private lateinit var galleryButton : ImageView
    private lateinit var switchButton : ImageView
    private lateinit var lightButton : ImageView
    private lateinit var pictureButton : ImageView
    private lateinit var filtersButton : ImageView
    private lateinit var closeButton : ImageView
    private lateinit var saveButton : ImageView
    private lateinit var shareButton : ImageView

    private lateinit var saveLoader : ProgressBar
    private lateinit var cameraView: CameraView
    private lateinit var picturePreview: ImageView
    private lateinit var loader : ProgressBar

    /**
     *
     * Filters
     */

    private lateinit var filtersRecycler: RecyclerView
    private lateinit var filtersView : LinearLayout
    private lateinit var filterPreview : ImageView
    /**
     * True while filtersView is shown; showFilters toggles it and hideFilters clears it.
     */
    private var filtersOpened = false
    /**
     * True while a non-zero overlay is chosen, so closing the strip through showFilters keeps the
     * selected filter icon.
     */
    private var filterSelected = false

    /**
     * Parallel to filtersDrawablesId: index i holds a thumbnail and the same index there holds its
     * filter number, because addDrawableId adds exactly one id per drawable.
     */
    private var filtersDrawables : ArrayList<Drawable> = ArrayList()
    private var filtersDrawablesId : ArrayList<Int> = ArrayList()

    /**
     * 0 means not saved yet, so save may write the picture; 1 means saved or taken from the
     * gallery, so save does nothing and showEditControls shows the done icon.
     */
    private var saveState : Int = 0

    /**
     * Overlay bitmap set by setFilter; null means no filter, and save and share then use the
     * picture alone.
     */
    private var currentFilter : Bitmap? = null

    /**
     * The picture shown in edit mode; the close button clears it. share, save and
     * getImageWithFilter dereference it with !!, so they rely on a picture being loaded.
     */
    private var currentImage : Bitmap? = null
    lateinit var fotoapparat : Fotoapparat

    private lateinit var filtersLayoutManager: LinearLayoutManager
    /**
     * Set only by initCamera after the camera permission is granted; onResume restarts the camera
     * only when it is true.
     */
    private var cameraInitialized : Boolean = false
    private lateinit var filtersAdapter: SelfieAdapter
    private lateinit var permissionManager : PermissionManager

    /**
     * Set together with imageMaskName in initContentViews; when both are set, onCreateView applies
     * the filter whose number is in the mask name straight away.
     */
    private var monoFilter : Boolean = false
    private var imageMaskName : String? = null

    /**
     *
     * Override functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built here because it needs the activity, which requireActivity gives once the fragment
        // is attached.
        permissionManager =
            PermissionManager(requireActivity(), this)
        selfiePresenter.bind(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_selfie_new, container, false)
        // Reads only the arguments, setting monoFilter and imageMaskName, which the block after
        // the view lookups relies on.
        initContentViews()
        // One base configuration is shared by the switch and light listeners; both derive from it,
        // and switching camera keeps the flash that lightState shows.
        val configuration = CameraConfiguration(off())
        loader = view.findViewById(R.id.selfie_loader)
        galleryButton = view.findViewById(R.id.selfie_button_gallery)
        switchButton = view.findViewById(R.id.selfie_button_switch)
        lightButton = view.findViewById(R.id.selfie_button_light)
        pictureButton = view.findViewById(R.id.selfie_button_take_photo)
        filtersButton = view.findViewById(R.id.selfie_button_filters)
        closeButton = view.findViewById(R.id.selfie_button_close)
        saveButton = view.findViewById(R.id.selfie_button_save)
        shareButton = view.findViewById(R.id.selfie_button_share)
        saveLoader = view.findViewById(R.id.selfie_save_loader)
        picturePreview = view.findViewById(R.id.selfie_picture_preview)
        cameraView = view.findViewById(R.id.selfie_camera_view)
        permissionView = view.findViewById(R.id.selfie_permission_denied_view)
        loader.indeterminateDrawable.setColorFilter(0xFFFFFF, android.graphics.PorterDuff.Mode.ADD)
        // Bound to cameraView with its default configuration but not started; initCamera starts it
        // after the camera permission check in onStart.
        fotoapparat = Fotoapparat(
            requireActivity().applicationContext,
            cameraView
        )
        filtersView = view.findViewById(R.id.selfie_filters_view)
        filterPreview = view.findViewById(R.id.selfie_filter_preview)
        filtersRecycler = view.findViewById(R.id.selfie_filters_recycler)

        selfiePresenter.init()

        /**
         *
         * Interaction Listeners
         */

        galleryButton.setOnClickListener {
            // Without read permission a request is made and the callback opens the gallery only if
            // granted; otherwise the presenter opens it right away.
            if(!permissionManager.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionManager.requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, 0, ::loadImageFromGallery)
                return@setOnClickListener
            }
            loadImageFromGallery(true)

        }

        switchButton.setOnClickListener {
            //
            //  Switching camera
            //
            val animation = AnimationUtils.loadAnimation(requireActivity().applicationContext, R.anim.rotate)
            switchButton.startAnimation(animation)
            // cameraState 0 means the back camera is active and 1 the front; the first press goes
            // to the front camera.
            // The new camera keeps the flash mode that the light button shows.
            val switchConfiguration = if(lightState == 1) configuration.copy(flashMode = autoFlash()) else configuration
            if(cameraState == 0) {
                fotoapparat.switchTo(front(), switchConfiguration)
                cameraState = 1
                return@setOnClickListener
            }
            fotoapparat.switchTo(back(), switchConfiguration)
            cameraState = 0
        }

        lightButton.setOnClickListener {
            //
            //  Switching light
            //
            if(lightState == 0) {
                fotoapparat.updateConfiguration(configuration.copy(flashMode = autoFlash()))
                lightButton.setImageResource(R.drawable.selfie_light_selected)
                lightState = 1
                return@setOnClickListener
            }
            fotoapparat.updateConfiguration(configuration.copy(flashMode = off()))
            lightButton.setImageResource(R.drawable.selfie_light)
            lightState = 0
        }

        // Taking the photo is handled by a separate listener that receives this fragment.
        pictureButton.setOnClickListener(PictureButtonListener(this))

        // Must stay after filterPreview and loader are bound, since setFilter uses both. Example:
        // a mask name "mask_4.png" splits on underscores to "4.png", then on the dot to "4", so
        // filter 4 is applied; the piece after the first underscore must hold the number.
        if(monoFilter && imageMaskName != null) {
            val rawStringTab = imageMaskName!!.split(Regex("_"))
            val filterPart = rawStringTab[1].split(".")
            val filter = filterPart[0].toInt()
            setFilter(filter)
        }

        filtersButton.setOnClickListener {
            showFilters()
        }

        // Goes back to camera mode, drops the picture and resets saveState so the next picture can
        // be saved.
        closeButton.setOnClickListener {
            hideEditControls()
            showCameraControls()
            picturePreview.visibility = View.GONE
            currentImage = null
            saveState = 0
        }

        saveButton.setOnClickListener {
            // Asks for write and read storage together; permSave calls save only if they are
            // granted.
            if(!permissionManager.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionManager.requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), 0, ::permSave)
                return@setOnClickListener
            }
            permSave(true)
        }

        shareButton.setOnClickListener {
            // Checks read permission through the context rather than PermissionManager; a null
            // context also counts as not granted and leads to the request.
            if(this.context?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionManager.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), 0, ::permShare)
                return@setOnClickListener
            }
            permShare(true)
        }

        // loadFilters replaces filtersDrawables with a new list, so it has to run before the
        // adapter is built, which takes the list object as it is at that moment.
        loadFilters()
        filtersLayoutManager = LinearLayoutManager(requireActivity().applicationContext, LinearLayoutManager.HORIZONTAL, false)

        filtersAdapter = SelfieAdapter(filtersDrawables, filtersDrawablesId, this)
        filtersRecycler.setHasFixedSize(true)
        filtersRecycler.layoutManager = filtersLayoutManager
        filtersRecycler.adapter = filtersAdapter
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the presenter and stops the camera for good when the fragment is destroyed.
        selfiePresenter.unbind()
        fotoapparat.stop()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start; initCamera starts the preview only when granted, so a denial
        // leaves cameraInitialized false and onResume will not start it.
        if(!permissionManager.checkPermission(Manifest.permission.CAMERA)) {
            permissionManager.requestPermission(Manifest.permission.CAMERA, 0, ::initCamera)
            return
        }
        initCamera(true)
    }

    override fun onPause() {
        super.onPause()
        // The camera is stopped whenever the fragment pauses and restarted in onResume once
        // initialized.
        fotoapparat.stop()
    }

    override fun onResume() {
        super.onResume()
        if(this.cameraInitialized) {
            fotoapparat.start()
        }

    }

    /**
     *
     * Permission callbacks
     */

    fun loadImageFromGallery(isGranted : Boolean) : Void? {
        // The Void? return with null lets these functions be passed as the callback references the
        // permission requests take; the action runs only when isGranted is true.
        if(isGranted)
            selfiePresenter.loadImageFromGallery()
        return null
    }

    fun initCamera(isGranted : Boolean) : Void? {
        if(isGranted) {
            fotoapparat.start()
            // Marked after starting, so onResume's later restarts only follow a granted
            // permission.
            cameraInitialized = true
        }
        return null
    }

    fun permShare(isGranted : Boolean) : Void? {
        if(isGranted)
            share()
        return null
    }

    fun permSave(isGranted : Boolean) : Void? {
        if(isGranted)
            save()
        return null
    }

    override fun initContentViews() {
        arguments?.let {
            viewController = it.getSerializable("extra_view_controller") as ViewControllerDescription
        }
        viewController?.let {
            // The mask name description is looked up twice; its presence alone turns on
            // monoFilter.
            if(it.getDescription(resourceString(R.string.image_mask_name)) != null) {
                imageMaskName = viewController?.getDescription(resourceString(R.string.image_mask_name)) as String
                monoFilter = true
            }
        }
    }

    override fun initDesign(classPath: String) {
        TODO("Not yet implemented")
    }

    /**
     *
     * Presenter interface functions
     */

    override fun hideLoader() {
        // Presenter callbacks post their view changes with runOnUiThread so they run on the main
        // thread whatever thread calls them.
        requireActivity().runOnUiThread {
            loader.visibility = View.GONE
        }
    }

    override fun showLoader() {
        requireActivity().runOnUiThread {
            loader.visibility = View.VISIBLE
        }
    }

    override fun hideCameraControls() {
        requireActivity().runOnUiThread {
            switchButton.visibility = View.GONE
            lightButton.visibility = View.GONE
            pictureButton.visibility = View.GONE
            galleryButton.visibility = View.GONE
            filtersButton.visibility = View.GONE
            // Also collapses the filter strip, which resets the button margins and the filter
            // icon.
            hideFilters()
            filtersOpened = false
        }
    }

    override fun showCameraControls() {
        requireActivity().runOnUiThread {
            switchButton.visibility = View.VISIBLE
            lightButton.visibility = View.VISIBLE
            pictureButton.visibility = View.VISIBLE
            galleryButton.visibility = View.VISIBLE
            filtersButton.visibility = View.VISIBLE
        }
    }

    override fun hideEditControls() {
        requireActivity().runOnUiThread {
            closeButton.visibility = View.GONE
            saveButton.visibility = View.GONE
            shareButton.visibility = View.GONE
            // Resets the icon and saveState so the next picture starts unsaved.
            saveButton.setImageResource(R.drawable.selfie_save)
            saveState = 0
        }
    }

    override fun showEditControls() {
        requireActivity().runOnUiThread {
            closeButton.visibility = View.VISIBLE
            shareButton.visibility = View.VISIBLE
            saveButton.visibility = View.VISIBLE
            // Gallery pictures arrive with saveState 1, so they show the done icon at once.
            if(saveState == 1) {
                saveButton.setImageResource(R.drawable.selfie_save_done)
            }
        }
    }

    override fun loadImage(bitmap: Bitmap) {
        // Entry point for a new picture: stores it, shows it in picturePreview, then swaps camera
        // controls for edit controls.
        currentImage = bitmap
        picturePreview.setImageBitmap(currentImage)
        picturePreview.visibility = View.VISIBLE
        hideLoader()
        hideCameraControls()
        showEditControls()
    }

    /**
     *
     * Functions used by controllers
     */

    override fun showFilters() {
        // Toggles the strip by changing bottom margins on the existing ConstraintLayout params of
        // the five camera buttons.
        val pictureButtonParams = pictureButton.layoutParams as ConstraintLayout.LayoutParams
        val galleryButtonParams = galleryButton.layoutParams as ConstraintLayout.LayoutParams
        val lightButtonParams = lightButton.layoutParams as ConstraintLayout.LayoutParams
        val switchButtonParams = switchButton.layoutParams as ConstraintLayout.LayoutParams
        val filtersButtonParams = filtersButton.layoutParams as ConstraintLayout.LayoutParams

        if(filtersOpened) {
            // Closing restores the resting margins, 32 px for the picture button and 64 px for the
            // others, the same values hideFilters uses.
            pictureButtonParams.bottomMargin = 32
            galleryButtonParams.bottomMargin = 64
            lightButtonParams.bottomMargin   = 64
            switchButtonParams.bottomMargin  = 64
            filtersButtonParams.bottomMargin = 64
            filtersView.visibility = View.GONE

            if(!filterSelected) {
                filtersButton.setImageResource(R.drawable.selfie_filter)
            }

            filtersOpened = false
        } else {
            // Opening raises the picture button to 300 px and the others to 350 px while
            // filtersView is visible.
            pictureButtonParams.bottomMargin = 300
            galleryButtonParams.bottomMargin = 350
            lightButtonParams.bottomMargin   = 350
            switchButtonParams.bottomMargin  = 350
            filtersButtonParams.bottomMargin = 350

            filtersView.visibility = View.VISIBLE
            filtersButton.setImageResource(R.drawable.selfie_filter_selected)
            filtersOpened = true
        }


        // Margin changes on params already attached take effect only after requestLayout.
        pictureButton.requestLayout()
        galleryButton.requestLayout()
        lightButton.requestLayout()
        switchButton.requestLayout()
        filtersButton.requestLayout()
    }

    /**
     * Unlike the closing branch of showFilters, this always resets the filter icon, even when a
     * filter is selected.
     */
    fun hideFilters() {
        val pictureButtonParams = pictureButton.layoutParams as ConstraintLayout.LayoutParams
        val galleryButtonParams = galleryButton.layoutParams as ConstraintLayout.LayoutParams
        val lightButtonParams = lightButton.layoutParams as ConstraintLayout.LayoutParams
        val switchButtonParams = switchButton.layoutParams as ConstraintLayout.LayoutParams
        val filtersButtonParams = filtersButton.layoutParams as ConstraintLayout.LayoutParams

        pictureButtonParams.bottomMargin = 32
        galleryButtonParams.bottomMargin = 64
        lightButtonParams.bottomMargin   = 64
        switchButtonParams.bottomMargin  = 64
        filtersButtonParams.bottomMargin = 64
        filtersView.visibility = View.GONE

        filtersButton.setImageResource(R.drawable.selfie_filter)

        filtersOpened = false
    }

    @Throws(IOException::class)
    fun galleryResult(data: Intent) {
        // Set before loadImage so the edit controls treat a gallery picture as already saved and
        // save skips it. getBitmap can throw IOException, which is passed on to the caller.
        saveState = 1
        val selectedImage = data.data
        val bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, selectedImage)
        loadImage(bitmap)

    }

    fun share() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.type = "image/*"
        // Each share inserts a new MediaStore entry, using the presenter's composite when an
        // overlay is set, and sends its content URI with ACTION_SEND.
        val savedUri = if(currentFilter != null) {
            MediaStore.Images.Media.insertImage(requireActivity(). applicationContext.contentResolver, selfiePresenter.assemblePictureAndFilter(currentImage!!, currentFilter!!), "selfie", null)
        } else {
            MediaStore.Images.Media.insertImage(requireActivity(). applicationContext.contentResolver, currentImage!!, "selfie", null)

        }
        // Nothing is shared when the gallery refuses the image.
        val uri = Uri.parse(savedUri ?: return)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        requireActivity().startActivity(intent)
    }

    fun save() {
        // Writes at most once per picture: after a success saveState is 1 until the close button
        // or hideEditControls resets it. Any exception while composing or inserting is logged to
        // both the Android log and slf4j and leaves saveState at 0.
        if(saveState == 0) {
            saveButton.visibility = View.GONE
            saveLoader.visibility = View.VISIBLE
            saveLoader.indeterminateDrawable.setColorFilter(0xFFFFFF, android.graphics.PorterDuff.Mode.ADD)
            try {
                // "selfie_" plus the current time in milliseconds plus ".jpg", used as both title
                // and description of the entry.
                val name = String.format("selfie_%d.jpg", System.currentTimeMillis())
                val image : Bitmap
                if(currentFilter != null) {
                    image = selfiePresenter.assemblePictureAndFilter(currentImage!!, currentFilter!!)
                } else {
                    image = currentImage!!
                }
                Uri.parse(MediaStore.Images.Media.insertImage(requireActivity(). contentResolver, image, name, name))
                // Only a saved picture shows done; after a failure the button stays to try again.
                saveButton.setImageResource(R.drawable.selfie_save_done)
                saveState = 1
            } catch (e : Exception) {
                Log.e("Selfie error", e.toString())
                val logger = LoggerFactory.getLogger(SelfieFragment::class.java)
                logger.error("Selfie error: ${e}")
            }
            saveLoader.visibility = View.GONE
            saveButton.visibility = View.VISIBLE
        }
    }

    fun getImageWithFilter() : Bitmap {
        // Builds a fixed 1500 x 2250 ARGB_8888 composite: the picture is scale-cropped to fill it,
        // then the whole overlay is stretched onto the same rectangle. Example: a 1000 x 1500
        // overlay is scaled by 1.5 on both axes, while one of another aspect ratio is distorted.
        // Needs both currentImage and currentFilter set.
        val bmOverlay = Bitmap.createBitmap(
            1500,
            2250,
            Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(Image.scaleCropToFit(currentImage!!, 1500, 2250), 0F, 0F, null)
        val destRect = Rect(0, 0, 1500, 2250)
        val srcRectFilter = Rect(0, 0, currentFilter!!.width, currentFilter!!.height)
        canvas.drawBitmap(currentFilter!!, srcRectFilter, destRect, null)
        return bmOverlay

    }

    fun loadFilters() {
        this.filtersDrawables = ArrayList()
        // In two-step mode thumbnails come from the package folder in external private storage;
        // otherwise from the root of the app assets.
        if(MainApp.getInstance().isTwoStep) {
            val storageSuffix = SMAAssetManager(requireActivity().applicationContext).getExternalPrivateStorageSuffix()
            val assetsFilename = storageSuffix + MainApp.getInstance().currentPackageHash
            val files = File(assetsFilename).listFiles()
            if(files != null) {
                // Sorted by path, so for example filter_thumbnail_10 comes before
                // filter_thumbnail_2 in the list.
                files.sort()
                for (file in files) {
                    // filter_empty has no number and gets id 0 from addDrawableId.
                    if (file.name.contains("filter_thumbnail_") || file.name.contains("filter_empty")) {
                        val filterFilename =
                            storageSuffix + MainApp.getInstance().currentPackageHash + "/" + file.name
                        val filterFile = File(filterFilename)
                        val drawable = FileInputStream(filterFile).use { Drawable.createFromStream(it, file.name) }
                        filtersDrawables.add(drawable)
                        addDrawableId(file.name)
                    }
                }
            }
        } else {
            // Asset names are used in the order the asset manager lists them, without sorting.
            for(screen in requireActivity().assets.list("")!!) {
                if(screen.contains("filter_thumbnail_") || screen.contains("filter_empty")) {
                    val drawable = requireActivity().assets.open(screen).use { Drawable.createFromStream(it, screen) }
                    this.filtersDrawables.add(drawable)
                    addDrawableId(screen)
                }
            }
        }
    }

    fun setFilter(filter : Int) {
        // The loader is shown and hidden around the work through posted runnables.
        showLoader()
        // Filter 0 means no overlay, so save and share use the picture alone.
        if(filter == 0) {
            filterPreview.visibility = View.GONE
            this.currentFilter = null
            hideLoader()
            this.filterSelected = false
        } else {
            val smaAssetManager = SMAAssetManager(requireActivity().applicationContext)
            val drawable : Drawable?
            if(MainApp.getInstance().isTwoStep) {
                // Filter 3, for example, loads filter_3.png from the same package folder the
                // thumbnails came from.
                val filterFileName = smaAssetManager.getExternalPrivateStorageSuffix() + MainApp.getInstance().currentPackageHash + "/filter_" + filter + ".png"
                val filterFile = File(filterFileName)
                drawable = FileInputStream(filterFile).use { Drawable.createFromStream(it, "filter_" + filter + ".png") }
                filterPreview.setImageDrawable(drawable)
            } else {
                drawable = smaAssetManager.getDrawable("filter_" + filter + ".png")
                filterPreview.setImageDrawable(drawable)
            }

            filterPreview.visibility = View.VISIBLE
            // The cast expects the decoded PNG to be a BitmapDrawable; this bitmap is what save,
            // share and getImageWithFilter composite.
            this.currentFilter = (drawable as BitmapDrawable).bitmap
            this.filterSelected = true
            hideLoader()
        }
    }

    fun addDrawableId(fileName : String) {
        // Called once for every drawable loadFilters adds, so ids line up with drawables by index.
        if(fileName.indexOf("filter_thumbnail_") != -1) {
            // Takes the number between the last underscore and the extension, so
            // "filter_thumbnail_12.png" gives 12; anything else there becomes id 0.
            val tmpFilterId = fileName.substring(fileName.lastIndexOf("_")+1).substringBefore(".")
            try {
                val filterId = tmpFilterId.toInt()
                this.filtersDrawablesId.add(filterId)
            } catch( e : Exception) {
                this.filtersDrawablesId.add(0)
            }
        } else {
            // filter_empty and any other name without the thumbnail prefix get 0, which setFilter
            // treats as no overlay.
            this.filtersDrawablesId.add(0)
        }
    }


}
