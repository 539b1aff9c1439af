/*
 * Runs one crop session for a single image: onCreate takes a CropItem and a scale value from the
 * launching intent, or from the saved bundle, and hands the source Uri to cropImageView, while
 * loadImage reads the full pixel size through Glide. The toolbar handlers and the dialog callbacks
 * change the crop shape, the aspect ratio or the crop rectangle on that view. The Done and Save
 * buttons start an async crop, onCropImageComplete saves the bitmap through ImageProcessor on an
 * io thread, and finishWithResult returns the saved Uri. Pickers, the photo editor and the resize
 * dialog all replace the image the same way: they update the item's edited Uri, reload
 * cropImageView and read the size again. imageParam, imageWidth/imageHeight and the two remembered
 * rectangles are the state that these paths share.
 */
package velvovan.iconcropapp.cropper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import velvovan.iconcropapp.R
import velvovan.iconcropapp.SettingsActivity
import app.crop.ImageProcessor
import app.crop.dialog.CustomCropDialogFragment
import app.crop.dialog.CustomRatioDialogFragment
import app.crop.dialog.ImageSizeDialog
import app.crop.dialog.RoundFactorDialog
import app.imagepick.BaseImageActivity
import model.CropItem
import model.CropOutput
import app.settings.SettingsStore
import model.FileListSettings
import app.filechooser.FileChooserDialog
import files.FileUtils
import util.UriNames
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.velvovan.android.photocrop.PhotoCrop
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The class is the listener for its own dialogs and for cropImageView. The two CropImageView
 * listeners are attached only between onStart and onStop.
 */
class CropImageActivity : BaseImageActivity(), CustomCropDialogFragment.CropDialogListener, CustomRatioDialogFragment.RatioListener,
    CropImageView.OnSetImageUriCompleteListener,
    CropImageView.OnCropImageCompleteListener, ImageSizeDialog.ResizeListener, RoundFactorDialog.OnRoundFactorSetListener {

    /**
     * Full pixel size of the current image, written by the Glide listener in loadImage. Both stay
     * 0 until the first load finishes, and max size and custom crop do nothing while either is 0.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0

    /**
     * A progress dialog that can't be cancelled, built once in onCreate. It is shown when a crop
     * starts and hidden when an image load or the save finishes.
     */
    private lateinit var progressDialog: AlertDialog
    /**
     * The rectangle last centred by applyCropSize. onCustomCropClick offers it in place of the
     * view's rectangle whenever its height is above 0, and it survives recreation through the
     * bundle.
     */
    private lateinit var croppedRect: Rect
    /**
     * The crop rectangle captured when an image finished loading. It is put back when the max-size
     * or custom radio loses its check, but only if it has a positive width and height.
     */
    private lateinit var initialRect: Rect
    /**
     * Set by whichever button started the crop, true for Save and false for Done. It is read again
     * when the crop result arrives and is returned as "file_saved".
     */
    private var saveFileOnHard: Boolean = false
    /**
     * The item being edited. getSourceUri prefers its edited Uri over the original one, and most
     * handlers dereference it with !!, so they assume onCreate found one.
     */
    private var imageParam: CropItem? = null
    /**
     * Set only when the user picks a different image here. finishWithResult passes it back as
     * "added_new_uri".
     */
    private var newUri: Uri? = null
    private lateinit var imageProcessor: ImageProcessor

    private lateinit var cropFileOptionPreferences: SettingsStore
    /**
     * Holds the save and resize subscriptions, so onDestroy can dispose them and their callbacks
     * don't reach a destroyed activity.
     */
    private var disposables = CompositeDisposable()
    /**
     * Scale handed to the resize dialog. It starts at 100 and goes back to 100 whenever a picked
     * or edited image arrives.
     */
    private var scaleValue = 0F

    private lateinit var imageInfo: TextView
    private lateinit var cropImageInfo: TextView
    private lateinit var imageInfoContainer: View
    private var setCropArea = false
    /**
     * The last custom ratio, 1:1 on a fresh start. It is passed back into the ratio dialog so that
     * the dialog opens with it.
     */
    private var widthRatio: Int = 0
    private var heightRatio: Int = 0
    /**
     * Comes from settings on a fresh start. It feeds the overlay, the round-factor dialog and
     * saveShapedAsync.
     */
    private var roundCornerValue = 0F
    private lateinit var cropImageView:CropImageView
    /**
     * A GetContent picker whose result goes to onImageSelected. A cancelled pick gives null, which
     * leaves the image as it is and only resets the scale.
     */
    private val onPickImage = registerForActivityResult(ActivityResultContracts.GetContent()){
        uri: Uri? ->
        onImageSelected(uri)
    }
    /**
     * Shared by the settings screen and the photo editor. handleActivityResult tells them apart by
     * result code, and like every launcher it is registered while the activity is being
     * constructed.
     */
    private val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ::handleActivityResult)

    /**
     * An error dialog with a single OK button that only closes it.
     */
    override fun showErrorDialog(errorMessage: String) {
        val dialog = AlertDialog.Builder(this)
        dialog.setMessage(errorMessage)
            .setPositiveButton(getString(R.string.ok_message)
            ) { _, _ -> }.setIcon(R.drawable.ic_close).setTitle(getString(R.string.error_dialog))
        dialog.create().show()
    }

    /**
     * The value is kept for saving and for the next dialog even if the overlay view is null and
     * can't show it yet.
     */
    override fun onRoundFactorSet(roundValue: Float) {
        roundCornerValue = roundValue
        cropImageView.cropOverlayView?.apply {
            roundCornerFactor = roundValue
        }
    }

    private fun showProgressDialog(progress: AlertDialog, disposable: Disposable){
        progress.show()
    }

    private fun dismissProgressDialog(progress: AlertDialog) {
        progress.dismiss()
    }

    /**
     * Needs cropFileOptionPreferences, imageInfoContainer, cropImageInfo and cropImageView already
     * set, which onCreate does before calling it. The settings are read only once, here.
     */
    private fun setupViews() {
        val backDropResId = R.drawable.backdrop
        findViewById<ImageView>(R.id.resultImageView).setBackgroundResource(backDropResId)

        val squareRatio = cropFileOptionPreferences.isSquareImageCrop()
        cropImageView.setFixedAspectRatio(squareRatio)

        val buttonRotateLeft: ImageButton = findViewById(R.id.buttonRotateLeft)
        val buttonRotateRight: ImageButton = findViewById(R.id.buttonRotateRight)
        imageInfoContainer.visibility = if (cropFileOptionPreferences.isShowSizeInfo()) View.VISIBLE else View.GONE
        if (cropFileOptionPreferences.isShowSizeInfo()) {
            // Returning false leaves the touch to cropImageView, so the crop size label is
            // refreshed on every touch event without blocking dragging.
            cropImageView.imageView.setOnTouchListener { _, _ -> updateCropInfoText(cropImageInfo); false }
        }

        buttonRotateLeft.setOnClickListener { rotateLeft(it) }
        buttonRotateRight.setOnClickListener { rotateRight(it) }

        val buttonDone: ImageButton = findViewById(R.id.buttonDone)
        buttonDone.setOnClickListener { onEditOnlyClick(it) }

        val buttonSave: ImageButton = findViewById(R.id.buttonSave)
        buttonSave.setOnClickListener { onSaveClick(it) }

        val customCropRatio = findViewById<RadioButton>(R.id.custom_value)

        customCropRatio.setOnClickListener { onCustomCropClick(it) }

        val resizeButton = findViewById<Button>(R.id.resize_image)
        resizeButton.setOnClickListener { onResizeClick(it) }
        // When this radio loses its check, onCustomCheckedChanged drops the custom rectangle and
        // puts back the one from load time.
        customCropRatio.setOnCheckedChangeListener { buttonView, isChecked ->
            onCustomCheckedChanged(
                buttonView,
                isChecked
            )
        }

        val squareCropRatio = findViewById<RadioButton>(R.id.button_square)
        squareCropRatio.setOnClickListener { onSquareCropClick(it) }

        val ovalCropRatio = findViewById<RadioButton>(R.id.buttonOval)
        ovalCropRatio.setOnClickListener { onRoundCropClick(it) }

        val heartRatio = findViewById<RadioButton>(R.id.buttonHeart)
        heartRatio.setOnClickListener { onHeartCropClick(it) }

        val freeRatio = findViewById<RadioButton>(R.id.buttonFree)
        freeRatio.setOnClickListener { onFreeCropClick(it) }

        // The radio checked at start matches the fixed-ratio flag set above from the same setting.
        if (squareRatio) squareCropRatio.isChecked =
            true else freeRatio.isChecked = true

        findViewById<Button>(R.id.settings_button).setOnClickListener { onSettingsClick(it) }
        findViewById<ImageButton>(R.id.button_close).setOnClickListener { onCloseClick(it) }
        findViewById<RadioButton>(R.id.custom_ratio).setOnClickListener { onRatioPopupClick(it) }
        findViewById<ImageView>(R.id.button_select_image).setOnClickListener { onAddPhotoClick(it) }
        findViewById<RadioButton>(R.id.round_corner).setOnClickListener { onRoundCornerClick(it) }
        val maxSizeButton = findViewById<RadioButton>(R.id.max_size_button)
        maxSizeButton.setOnClickListener { onMaxSizeClick(it)  }
        maxSizeButton.setOnCheckedChangeListener { buttonView, isChecked ->
            onMaxSizeCheckedChanged(
                buttonView,
                isChecked
            )
        }

        findViewById<Button>(R.id.buttonZoomCrop).setOnClickListener {
            onZoomClick(it)
        }
    }

    /**
     * Oval crops are forced to 1:1. The ratio is set first and then fixed, so the shape starts out
     * as a circle.
     */
    private fun onRoundCropClick(view: View) {
        logEventWithName("crop_screen_events", "Round Crop")
        cropImageView.setAspectRatio(1, 1)
        cropImageView.cropShape = CropImageView.CropShape.OVAL
        cropImageView.setFixedAspectRatio(true)
        updateCropInfoText(cropImageInfo)
    }

    /**
     * Same as the oval crop but with the heart shape.
     */
    private fun onHeartCropClick(view: View) {
        cropImageView.setAspectRatio(1, 1)
        cropImageView.cropShape = CropImageView.CropShape.HEART
        cropImageView.setFixedAspectRatio(true)
        updateCropInfoText(cropImageInfo)
    }

    /**
     * Only the shape and the fixed flag change, so the current rectangle stays where it is and can
     * be resized freely.
     */
    private fun onFreeCropClick(view: View) {
        logEventWithName("crop_screen_events", "Free Crop")
        cropImageView.cropShape = CropImageView.CropShape.RECTANGLE
        cropImageView.setFixedAspectRatio(false)
        updateCropInfoText(cropImageInfo)
    }

    private fun onSettingsClick(view: View) {
        logEventWithName("crop_screen_events", "Settings from crop")
        openSettingsFromCrop()
    }

    private fun onCloseClick(view: View) {
        finish()
    }

    /**
     * The dialog opens with the current widthRatio:heightRatio, and its choice comes back through
     * onRatioSelected.
     */
    private fun onRatioPopupClick(view: View) {
        logEventWithName("crop_screen_events", "Ratio Popup")
        val localUri = imageParam!!.originalUri
        CustomRatioDialogFragment.newInstance(
            localUri,
            widthRatio, heightRatio)
            .show(supportFragmentManager, "SetCustomAspectRatioFragment")

    }

    private fun onAddPhotoClick(view: View) {
        logEventWithName("crop_screen_events", "Add photo from crop")
        pickImage()
    }

    /**
     * Sets the crop to the whole image in image pixels, for example (0,0,1200,800) for a 1200×800
     * image. Auto zoom is off while the rectangle is replaced and back on afterwards, which is the
     * same bracket every rectangle change here uses. Nothing happens until the view has a crop
     * rectangle and the size is known.
     */
    private fun onMaxSizeClick(view: View) {
        logEventWithName("crop_screen_events", "Max Size")
        cropImageView.cropRect?.let {
            if (imageHeight > 0  && imageWidth > 0) {
                cropImageView.isAutoZoomEnabled = false
                val rect: Rect = cropImageView.cropRect
                rect.set(0, 0, imageWidth, imageHeight)
                cropImageView.cropRect = rect
                cropImageView.isAutoZoomEnabled = true
                updateCropInfoText(this.cropImageInfo)
            }
        }
    }
    private fun onRoundCornerClick(view: View) {
        logEventWithName("crop_screen_events", "Round Corner")
        applyRoundCorner()
    }

    /**
     * When the max-size radio loses its check, the crop goes back to a rectangle, the view is
     * reset, and then the load-time rectangle is applied if it has positive size.
     */
    private fun onMaxSizeCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (!isChecked) {
            cropImageView.isAutoZoomEnabled = false
            cropImageView.cropShape = CropImageView.CropShape.RECTANGLE
            cropImageView.resetCropRect()
            if (initialRect.width() > 0 && initialRect.height() > 0) {
                cropImageView.cropRect = initialRect
            }
            cropImageView.isAutoZoomEnabled = true
        }
    }

    /**
     * Rotates the image 90 degrees to the left and refreshes the size label, since width and
     * height trade places.
     */
    private fun rotateLeft(view: View) {
        cropImageView.rotateImage(-90)
        updateCropInfoText(this.cropImageInfo)
    }

    /**
     * Sends the item's original Uri to the photo editor through zoomView. The edited copy is not
     * used here.
     */
    private fun onZoomClick(view: View) {
        logScreenOpened("Zoom View")
        val localUri = imageParam!!.originalUri
        zoomView(localUri)
    }

    private fun rotateRight(view: View) {
        cropImageView.rotateImage(90)
        updateCropInfoText(this.cropImageInfo)
    }

    /**
     * Starts an async crop that is returned without saving to the app folder. The result arrives
     * in onCropImageComplete, which hides the progress dialog.
     */
    private fun onEditOnlyClick(view: View) {
        logEventWithName("crop_screen_events", "Edit only")
        saveFileOnHard = false
        showProgress(true)
        cropImageView.getCroppedImageAsync()
    }

    /**
     * Same crop as Done, but the flag makes onCropImageComplete save to the app folder and show a
     * toast.
     */
    private fun onSaveClick(view: View) {
        logEventWithName("crop_screen_events", "Save cropped image")
        saveFileOnHard = true
        showProgress(true)
        cropImageView.getCroppedImageAsync()
    }

    /**
     * Auto zoom turned off here is turned back on by applyCropSize or by onCancel.
     */
    private fun onCustomCropClick(view: View) {
        logEventWithName("crop_screen_events", "Custom Crop")
        cropImageView.cropRect?.let {
            // Prefers the last centred size, so the dialog reopens with the size the user set
            // before.
            val cropRect = if (croppedRect.height() > 0) croppedRect else cropImageView.cropRect
            cropImageView.isAutoZoomEnabled = false
            // The dialog opens only once an item exists and its size is known. Auto zoom is still
            // turned off above, and onCancel turns it back on.
            if (imageParam != null && imageHeight > 0  && imageWidth > 0) {
                val sourceUri = getSourceUri(imageParam!!)
                CustomCropDialogFragment.newInstance(sourceUri, cropRect).show(
                    supportFragmentManager,
                    "SetCustomCropDataFragment"
                )
            }
        }
    }

    /**
     * Resizing works from the original Uri, so each resize starts again from the picked file.
     */
    private fun onResizeClick(view: View) {
        logEventWithName("crop_screen_events", "Resize from crop")
        // A negative scale is reset to 100 before the dialog opens.
        if (scaleValue < 0F) {
            scaleValue = 100F
        }
        val localUri = imageParam!!.originalUri
        ImageSizeDialog.newInstanceWithSaveButton(localUri, false, scaleValue).show(
            supportFragmentManager,
            "SetScaleFactorFragment"
        )
    }

    private fun onCustomCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        if (!isChecked) {
            cropImageView.isAutoZoomEnabled = false
            cropImageView.cropShape = CropImageView.CropShape.RECTANGLE
            cropImageView.resetCropRect()
            if (initialRect.width() > 0 && initialRect.height() > 0) {
                cropImageView.cropRect = initialRect
            }
            cropImageView.isAutoZoomEnabled = true
        }
    }

    private fun onSquareCropClick(view: View) {
        logEventWithName("crop_screen_events", "Square Crop")
        cropImageView.setAspectRatio(1, 1)
        cropImageView.cropShape = CropImageView.CropShape.RECTANGLE
        cropImageView.setFixedAspectRatio(true)
        updateCropInfoText(this.cropImageInfo)
    }


    /**
     * The ratio is stored so the next ratio dialog opens with it. Fixing the ratio and setting it
     * makes the crop keep that ratio.
     */
    override fun onRatioSelected(width: Int, height: Int) {
        widthRatio = width
        heightRatio = height
        cropImageView.setFixedAspectRatio(true)
        cropImageView.setAspectRatio(widthRatio, heightRatio)
        updateCropInfoText(this.cropImageInfo)
    }

    /**
     * A confirmed crop size is only applied when isGoldApp() is true; otherwise the dialog result
     * is dropped.
     */
    override fun onCropConfirmed(width: Int, height: Int, shape: CropImageView.CropShape) {
        if (cropFileOptionPreferences.isGoldApp()) {
            applyCropSize(width, height, shape)
        }
    }

    // Centers a crop rectangle of the given size on the image.
    private fun applyCropSize(xSize: Int, ySize: Int, shape: CropImageView.CropShape) {
        cropImageView.isAutoZoomEnabled = false
        cropImageView.setFixedAspectRatio(false)
        cropImageView.cropShape = shape

        // Example: a 1001×600 image with a 300×201 request gives halves 501 and 300 (roundToInt
        // rounds 500.5 up) and increments 150 and 100 (integer division). That yields
        // Rect(351,200,651,400), which is 300×200, so an odd size loses one pixel.
        val halfWidth = (imageWidth / 2f).roundToInt()
        val halfHeight = (imageHeight / 2f).roundToInt()
        val widthIncrement = xSize / 2
        val heightIncrement = ySize / 2

        croppedRect = Rect(
            halfWidth - widthIncrement,
            halfHeight - heightIncrement,
            halfWidth + widthIncrement,
            halfHeight + heightIncrement
        )
        cropImageView.cropRect = croppedRect
        cropImageView.isAutoZoomEnabled = true
        updateCropInfoText(this.cropImageInfo)
    }

    /**
     * Called after the settings screen reports a save, so the size info can be turned on or off
     * without recreating the screen.
     */
    private fun updateImageInfoVisibility() {
        imageInfoContainer.visibility = if (cropFileOptionPreferences.isShowSizeInfo()) View.VISIBLE else View.GONE
    }

    /**
     * Uses whatever size is stored at the moment, either the one restored from the bundle or the
     * one Glide just read.
     */
    private fun updateImageInfoLabel() {
        val info = getString(R.string.photo_info_label, imageWidth, imageHeight)
        runOnUiThread { setImageInfoText(info) }
    }

    private fun setImageInfoText(text: String) {
        imageInfo.text = text
    }

    private fun finishWithoutResult() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Shows the crop rectangle's width and height. It does nothing when size info is off in
     * settings, when no label is given, or before the view has a crop rectangle.
     */
    private fun updateCropInfoText(view: TextView?) {
        if (!cropFileOptionPreferences.isShowSizeInfo() || view == null) return
        cropImageView.cropRect?.let {
            val formatArguments = arrayOf(
                cropImageView.cropRect.width(),
                cropImageView.cropRect.height()
            )
            val info = getString(R.string.crop_label, *formatArguments)
            view.text = info
        }
    }

    private fun openSettingsFromCrop() {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        // The settings screen answers with SettingsActivity.OPTIONS_SAVED, which
        // handleActivityResult uses to refresh the size info.
        resultLauncher.launch(settingsIntent)
    }

    private fun pickImage() {
        // The chooser dialog appears only while isSkipFilePicker() is true; otherwise the
        // remembered picker opens directly.
        if (cropFileOptionPreferences.isSkipFilePicker()) {
            val dialogBuilder =  AlertDialog.Builder(this)
            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_file_select, null)
            val checkBox = dialogView.findViewById<CheckBox>(R.id.skip_select)
            dialogBuilder.setTitle(R.string.add_file_using)
                .setIcon(R.drawable.ic_folder_icon)
                .setView(dialogView)
                .setNegativeButton(getString(R.string.cancel)) { dialog, _ ->
                    dialog.dismiss()
                }
            val alertDialog = dialogBuilder.create()
            alertDialog.show()
            // With the box checked, the custom picker is remembered: both flags are cleared, so
            // later calls reach the final else and open it directly.
            dialogView.findViewById<Button>(R.id.custom_file_picker).setOnClickListener {
                if (checkBox.isChecked) {
                    cropFileOptionPreferences.setSkipFilePicker(false)
                    cropFileOptionPreferences.setShowNativeFilePicker(false)
                }
                showFilePicker()
                alertDialog.dismiss()
            }
            // With the box checked, the native picker is remembered: skipping is switched off and
            // the native flag on, so later calls reach the middle branch.
            dialogView.findViewById<Button>(R.id.native_file_picker).setOnClickListener {
                cropFileOptionPreferences.setSkipFilePicker(!checkBox.isChecked)
                if (checkBox.isChecked) {
                    cropFileOptionPreferences.setSkipFilePicker(false)
                    cropFileOptionPreferences.setShowNativeFilePicker(true)
                }
                pickPhotos()
                alertDialog.dismiss()
            }
        } else if (cropFileOptionPreferences.isShowNativeFilePicker()) {
            pickPhotos()
        } else {
            showFilePicker()
        }
    }

    /**
     * All crop progress goes through this one dialog, so showing it twice and hiding it once still
     * leaves it hidden.
     */
    private fun showProgress(show: Boolean) {
        if (show) {
            progressDialog.show()
        } else {
            progressDialog.dismiss()
        }
    }

    /**
     * Hides the progress dialog, shows a toast and finishes without calling setResult itself.
     */
    fun onCropFailed() {
        showProgress(false)
        Toast.makeText(this, R.string.failed_crop, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * The fixed-ratio flag follows the square setting, not the radio chosen before. The
     * round-factor dialog opens only while isSkipPopupRoundSet() is true, and otherwise the stored
     * roundCornerValue applies.
     */
    private fun applyRoundCorner() {
        val squareRatio = cropFileOptionPreferences.isSquareImageCrop()
        cropImageView.setFixedAspectRatio(squareRatio)
        cropImageView.cropShape = CropImageView.CropShape.ROUND_CORNER
        if(cropFileOptionPreferences.isSkipPopupRoundSet()) {
            RoundFactorDialog.newInstance(roundCornerValue)
                .show(supportFragmentManager, "SetRoundFactorWithOptionsDialog")
        }
    }

    private fun zoomView(uri: Uri) {
        try {
            // createTempFile makes a unique name in the cache folder. The file is then deleted so
            // only its path is left to hand the editor as the output Uri. Any exception here shows
            // the error dialog instead of opening the editor.
            val outputFile = File.createTempFile("cropped", "cropped", cacheDir)
            if (outputFile.exists()) {
                outputFile.delete()
            }
            val outputUri = Uri.fromFile(outputFile)
            launchPhotoEditor(uri, outputUri)
        } catch (e: Exception) {
            showErrorDialog(getString(R.string.upload_file_creation_error))
        }
    }

    // 69 comes back from the photo editor, 250 from the settings screen.
    private fun handleActivityResult(result: ActivityResult) {
        if (result.resultCode == 69) {
            val data = result.data
            // An edited image from the editor becomes the item's edited Uri. The scale is reset,
            // and the image is reloaded into the view, after which its size is read again.
            val editedImageUri: Uri? = data!!.getParcelableExtra(
                "com.example.android.photocrop.OutputUri"
            )
            scaleValue = 100F
            if (editedImageUri != null) {
                val imageItem = this@CropImageActivity.imageParam
                imageItem!!.setEditedUri(editedImageUri)
                this@CropImageActivity.cropImageView.setImageUriAsync(editedImageUri)
                this@CropImageActivity.loadImage(this@CropImageActivity.imageParam)
            }
        } else if (result.resultCode == SettingsActivity.OPTIONS_SAVED) {
            updateImageInfoVisibility()
        }
    }
    
    // The native pick from this screen (pickPhotos) lands here; its first image replaces the current one.
    override fun onPickedPhotos(intent: Intent?) {
        // Takes the single-item data Uri first and otherwise the first clip item, so a
        // multi-select pick still gives one image.
        onImageSelected(intent?.data ?: intent?.clipData?.getItemAt(0)?.uri)
    }

    /**
     * A new pick replaces both the original and the edited Uri. Because of that, getSourceUri and
     * the resize and ratio dialogs all use it from now on.
     */
    private fun onImageSelected(uri: Uri?) {
        scaleValue = 100F
        uri?.also {
            val imageItem = this@CropImageActivity.imageParam
            imageItem!!.setEditedUri(uri)
            imageItem.setOriginalUri(uri)
            this@CropImageActivity.newUri = uri
            this@CropImageActivity.cropImageView.setImageUriAsync(uri)
            this@CropImageActivity.loadImage(this@CropImageActivity.imageParam)
        }
    }

    /**
     * Packs the view's current image, points, rectangle, rotation and whole-image rectangle into a
     * CropImage.ActivityResult under "CROP_IMAGE_EXTRA_RESULT". The only caller is the
     * load-failure path, with a sample size of 1.
     */
    private fun buildResultIntent(uri: Uri?, error: Exception?, sampleSize: Int): Intent {
        val originalUri = cropImageView.imageUri
        val cropPoints = cropImageView.cropPoints
        val cropRect = cropImageView.cropRect
        val rotation = cropImageView.rotatedDegrees
        val wholeImageRect = cropImageView.wholeImageRect
        val activityResult = CropImage.ActivityResult(originalUri, uri, error, cropPoints, cropRect, rotation, wholeImageRect, sampleSize)
        return Intent().apply { putExtra("CROP_IMAGE_EXTRA_RESULT", activityResult) }

    }


    /**
     * An edited copy, from the editor or from a resize, takes precedence over the original.
     */
    private fun getSourceUri(imageParam: CropItem): Uri {
        return imageParam.editedUri ?: imageParam.originalUri
    }

    /**
     * The custom crop dialog was closed without a size, so this turns back on the auto zoom that
     * onCustomCropClick turned off.
     */
    override fun onCancel() {
        cropImageView.isAutoZoomEnabled = true

    }

    /**
     * On success, the freshly loaded rectangle becomes initialRect for later restores. On failure,
     * the activity returns result code 204 with the error packed by buildResultIntent and
     * finishes.
     */
    override fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?) {
        if (error == null) {
            initialRect = cropImageView.cropRect
            updateCropInfoText(cropImageInfo)
            showProgress(false)
        } else {
            showProgress(false)
            setResult(204, buildResultIntent(uri, error, 1))
            finish()
        }
    }

    /**
     * Finishing again here makes sure the canceled result is set even though the default back
     * handling already runs first.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finishWithoutResult()
    }

    /**
     * Order matters here: settings and the label views come before setupViews, and imageParam must
     * be set before loadImage, which dereferences it with !!.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.crop_image_activity)

        disposables = CompositeDisposable()
        imageInfo = findViewById(R.id.original_picture_size)
        cropImageInfo = findViewById(R.id.picture_size_crop)
        imageInfoContainer = findViewById(R.id.file_size_container)
        imageInfo.isSelected = true
        cropImageInfo.isSelected = true

        cropFileOptionPreferences = SettingsStore.create(this)
        imageProcessor = ImageProcessor()

        // Colours the status bar on API 21 and above, where statusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.argb(255, 28, 28, 28)
        }

        // On a fresh start, every field gets its default, and the round-corner radius comes from
        // settings.
        if (savedInstanceState == null) {
            croppedRect = Rect()
            initialRect = Rect()
            imageWidth = 0
            imageHeight = 0
            saveFileOnHard = false
            scaleValue = 100F
            setCropArea = false
            widthRatio = 1
            heightRatio = 1
            roundCornerValue = cropFileOptionPreferences.getRoundCornerRadius()
        } else {
            scaleValue = savedInstanceState.getFloat(SCALE_FLOAT_VALUE, 100F)
            imageParam = savedInstanceState.getParcelable("IMAGE_PARAM")
            // Both rectangles are read with !! because onSaveInstanceState always writes them.
            croppedRect = savedInstanceState.getParcelable("edited_rectangle_size")!!
            initialRect = savedInstanceState.getParcelable("initial_rectangle")!!
            imageWidth = savedInstanceState.getInt(SCALE_FACTOR_WIDTH)
            imageHeight = savedInstanceState.getInt(SCALE_FACTOR_HEIGHT)
            saveFileOnHard = savedInstanceState.getBoolean("save_file_on_hard", false)
            newUri = savedInstanceState.getParcelable("new_uri")
            setCropArea = savedInstanceState.getBoolean(SET_CROP_AREA)
            widthRatio = savedInstanceState.getInt(WIDTH_RATIO, 1)
            heightRatio = savedInstanceState.getInt(HEIGHT_RATIO, 1)
            roundCornerValue = savedInstanceState.getFloat(ROUND_CORNER_VALUE)
            // Shows the restored size at once, before any new Glide load finishes.
            updateImageInfoLabel()
        }

        progressDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.loading_title))
            .setMessage(getString(R.string.cutting_images))
            .setCancelable(false)
            .create()

        cropImageView = findViewById(R.id.cropImageView)

        val intent = this@CropImageActivity.intent
        // The CropItem and scale value come from the launching intent on a fresh start; on
        // recreation the ones restored from the bundle stay.
        if (savedInstanceState == null) {
        imageParam = intent.getParcelableExtra<CropItem>("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM")
        scaleValue = intent.getFloatExtra("CROP_IMAGE_EXTRA_SCALE_VALUE", 100F)
        }

        setupViews()
        // The image is handed to cropImageView only on a fresh start; on recreation
        // setImageUriAsync is not called here, as the view loads its saved image again.
        if (savedInstanceState == null) {
            imageParam?.let {paramImage ->
                val sourceUri= if (paramImage.editedUri != null) paramImage.editedUri!! else paramImage.originalUri
                cropImageView.setImageUriAsync(sourceUri)
            }
        }
        // Runs on every create, so the size label is read again after recreation too.
        loadImage(imageParam)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing ends any save or resize still running, and their observers are never called
        // afterwards.
        disposables.dispose()
    }

    /**
     * The keys here must match the ones read back in onCreate. Restoring depends on both
     * rectangles being written every time.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putParcelable("IMAGE_PARAM", imageParam)
        outState.putParcelable("edited_rectangle_size", croppedRect)
        outState.putParcelable("initial_rectangle", initialRect)
        outState.putInt(SCALE_FACTOR_WIDTH, imageWidth)
        outState.putInt(SCALE_FACTOR_HEIGHT, imageHeight)
        outState.putBoolean("save_file_on_hard", saveFileOnHard)
        outState.putParcelable("new_uri", newUri)
        outState.putFloat(SCALE_FLOAT_VALUE, scaleValue)
        outState.putBoolean(SET_CROP_AREA, setCropArea)
        outState.putInt(WIDTH_RATIO, widthRatio)
        outState.putInt(HEIGHT_RATIO, heightRatio)
        outState.putFloat(ROUND_CORNER_VALUE, roundCornerValue)
    }

    /**
     * Results that arrive while the activity is stopped have no listener and are not delivered
     * here.
     */
    override fun onStart() {
        super.onStart()
        cropImageView.setOnSetImageUriCompleteListener(this)
        cropImageView.setOnCropImageCompleteListener(this)
    }

    override fun onStop() {
        super.onStop()
        cropImageView.setOnSetImageUriCompleteListener(null)
        cropImageView.setOnCropImageCompleteListener(null)
    }

    /**
     * Stores the chosen scale for the next dialog and resizes from the original Uri.
     */
    override fun onResize(scaleValue: Float, maxSize: Boolean) {
        this.scaleValue = scaleValue
        resizeImage(imageParam!!.originalUri, scaleValue)
    }

    // Reads the full size of the current image to show it in the info label.
    fun loadImage(cropItem: CropItem?) {
        val sourceUri = getSourceUri(cropItem!!)
        // Loading at SIZE_ORIGINAL gives the real pixel size instead of a view-scaled one.
        // Returning false lets Glide finish normally, and a failed load leaves the previous size
        // as it was.
        Glide.with(this).asBitmap().load(sourceUri).listener(object : RequestListener<Bitmap> {
            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                this@CropImageActivity.imageWidth = resource.width
                this@CropImageActivity.imageHeight = resource.height
                // The listener runs on Glide's worker thread; the label is set on the main thread.
                runOnUiThread { this@CropImageActivity.updateImageInfoLabel() }
                return false
            }

            override fun onLoadFailed(
                e: GlideException?,
                model: Any,
                target: Target<Bitmap>,
                isFirstResource: Boolean
            ): Boolean {
                return false
            }
        }).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
    }

    override fun onCropImageComplete(
        view: CropImageView,
        result: CropImageView.CropResult
    ) {
        // The output Uri is read from the launching intent's "CROP_IMAGE_EXTRA_RESULT" extra. The
        // crop result is saved only when the crop succeeded and that Uri exists.
        val outputUri = intent.getParcelableExtra<Uri?>("CROP_IMAGE_EXTRA_RESULT")
        if (result.isSuccessful && outputUri != null) {
            val file = File(outputUri.path!!)
            val context = applicationContext
            val imageItem = imageParam
            val originalName = UriNames.getFileName(context, imageItem!!.originalUri)
            val appDirectory = cropFileOptionPreferences.getAppDirectory(this)
            val settingsDefaultImage = resources.getStringArray(R.array.settings_default_image)
            var fileExtension: String?
            try {
                val selectedFormat = cropFileOptionPreferences.getSelectedFormat()
                // The format index from settings picks an entry in the settings_default_image
                // array, and that entry is lowercased, so an entry such as "WEBP" becomes "webp".
                // An index outside the array falls back to "png".
                fileExtension = settingsDefaultImage[selectedFormat].lowercase(Locale.getDefault())
            } catch (e: IndexOutOfBoundsException) {
                fileExtension = "png"
            }
            val bitmap = result.bitmap

            val cropShape = cropImageView.cropShape
            // The shape and corner radius go along so the saved file matches the overlay. Work
            // runs on an io thread, results come back on the main thread, and the progress dialog
            // is shown on subscribe and hidden in doFinally whatever the outcome.
            disposables.add(imageProcessor.saveShapedAsync(
                this, saveFileOnHard, appDirectory, originalName, fileExtension, file, bitmap, cropShape, roundCornerValue
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable ->
                    showProgressOnSubscribe(
                        disposable
                    )
                }
                .doFinally {
                    hideProgress()
                }
                .subscribeWith(object : DisposableObserver<Uri>() {
                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        onCropFailed()
                    }

                    // Any save ends the activity with the saved Uri. A toast is shown only when
                    // the file went to the app folder.
                    override fun onNext(savedUri: Uri) {

                        if (saveFileOnHard) {
                            Toast.makeText(
                                this@CropImageActivity,
                                R.string.file_was_saved,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        finishWithResult(savedUri, saveFileOnHard)

                    }
                }))
        } else {
            onCropFailed()
        }
    }


    /**
     * Called from doOnSubscribe and shows the progress dialog when the save starts.
     */
    private fun showProgressOnSubscribe(disposable: Disposable) {
        showProgress(true)
    }

    /**
     * Called from doFinally, so the dialog closes after success and after an error.
     */
    private fun hideProgress() {
        showProgress(false)
    }

    /**
     * The chooser is limited to png, jpeg, webp and jpg files under the app's root directory,
     * which is dereferenced with !! and so assumed to exist.
     */
    private fun showFilePicker() {
        val properties = FileListSettings()
        properties.selectionMode = 0
        properties.extensions = arrayOf(
            "png",
            "jpeg", "webp",
            "jpg"
        )
        properties.rootDirectory = FileUtils.getRootDirectory(this)!!.absoluteFile
        val fileList = FileChooserDialog(this, properties)
        fileList.show()
        fileList.setOnFilesSelectedListener { files: List<String> ->
            val uris: MutableList<Uri> = ArrayList()
            for (filePath in files) {
                val fileUri = Uri.fromFile(
                    File(
                        filePath
                    )
                )
                uris.add(fileUri)
            }
            // Only the first selected file is used. It replaces the current image as a native
            // pick does.
            if (uris.size > 0) {
                onImageSelected(uris[0])
            }
        }
    }

    /**
     * The editor's answer comes back through resultLauncher to handleActivityResult.
     */
    private fun launchPhotoEditor(inputUri: Uri, outputUri: Uri) {
        val options = PhotoCrop.Options()
        options.setEnabled(true)
        val intent = PhotoCrop
            .create(inputUri, outputUri)
            .withOptions(options)
            .getIntent(this)
        resultLauncher.launch(intent)
    }

    /**
     * Returns result code 203 with the saved file as the data Uri and the save flag.
     * "added_new_uri" is added only if the user picked a different image during this session.
     */
    fun finishWithResult(uri: Uri, saveOnHard: Boolean) {
        val resultIntent = Intent()
        resultIntent.putExtra("file_saved", saveOnHard)
        if (newUri != null) {
            resultIntent.putExtra("added_new_uri", newUri)
        }
        resultIntent.setData(uri)
        setResult(203, resultIntent)
        finish()
    }

    /**
     * A null Uri shows the error dialog at once. Otherwise the resize uses its own progress dialog
     * with the "image_crop_" name prefix and the same extension rule as saving.
     */
    private fun resizeImage(resourceUri: Uri?, value: Float) {
        if (resourceUri != null) {
            val appDirectory = cropFileOptionPreferences.getAppDirectory(this)
            val settingsDefaultImage = resources.getStringArray(R.array.settings_default_image)
            var fileExtension: String
            try {
                val selectedFormat = cropFileOptionPreferences.getSelectedFormat()
                fileExtension = settingsDefaultImage[selectedFormat].lowercase(Locale.getDefault())
            } catch (e: IndexOutOfBoundsException) {
                fileExtension = "png"
            }
            val progress = AlertDialog.Builder(this).setTitle(getString(R.string.loading_title))
                .setMessage(getString(R.string.resizing_image)).setCancelable(false).create()
            disposables.add(imageProcessor.resizeAsync(
                this,
                value,
                resourceUri,
                false,
                appDirectory,
                "image_crop_",
                fileExtension
            )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { disposable: Disposable -> showProgressDialog(progress, disposable) }
                .doFinally { dismissProgressDialog(progress) }
                .subscribeWith(object : DisposableObserver<CropOutput>() {
                    override fun onComplete() {

                    }

                    override fun onError(e: Throwable) {
                        showErrorDialog(getString(R.string.image_resize_failed))
                    }

                    // The resized file becomes the edited Uri, so the crop view, the size label
                    // and later crops all use it, while the next resize still starts from the
                    // original.
                    override fun onNext(output: CropOutput) {
                        val imageItem = this@CropImageActivity.imageParam
                        imageItem!!.setEditedUri(output.uri)

                        this@CropImageActivity.cropImageView.setImageUriAsync(output.uri)
                        loadImage(this@CropImageActivity.imageParam)

                        Toast.makeText(this@CropImageActivity, R.string.finished_successfully, Toast.LENGTH_SHORT).show()
                    }
                }))
        } else {
            showErrorDialog(getString(R.string.image_resize_failed))
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Changing one on only one side loses
     * that value after recreation.
     */
    companion object {

        private const val SCALE_FLOAT_VALUE = "scale_value"

        private const val SET_CROP_AREA = "SET_CROP_AREA"

        private const val WIDTH_RATIO = "WIDTH_RATIO"

        private const val HEIGHT_RATIO = "HEIGHT_RATIO"

        private const val ROUND_CORNER_VALUE = "ROUND_CORNER_VALUE"

        const val SCALE_FACTOR_WIDTH = "scale_factor"

        private const val SCALE_FACTOR_HEIGHT = "scale_factor_height"
    }
}
