/*
 * Runs the main image screen: a horizontal strip of CropItem entries shown by ImageAdapter, a
 * large preview, and actions that crop, round-crop, resize, scale and save one image or the whole
 * list. Images come from the in-app FileChooserDialog, from picker intents passed up by
 * BaseImageActivity, from view or share intents at launch, and from results of activities this
 * screen starts. The add paths build CropItems, skip uris already in the list and mark one item
 * selected before the preview loads. Each long operation is an ImageProcessor stream run on the io
 * scheduler and observed on the main thread, with a non-cancelable AlertDialog, and is kept in
 * disposables until onDestroy. Observers map results back to list items by uri or by a 1-based
 * index, update the item flags, notify the adapter and reload the preview through Glide.
 */
package velvovan.iconcropapp

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import adapter.ImageAdapter

import velvovan.filemanagment.FileExplorerActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

import app.crop.ImageProcessor

import app.crop.dialog.ImageSizeDialog
import app.crop.dialog.CropTypeDialog
import app.crop.dialog.ScaleDialog
import app.crop.dialog.RoundFactorDialog

import app.filechooser.FileChooserDialog

import model.FileListSettings

import files.FileNameUtils
import files.FileUtils

import app.imagepick.BaseImageActivity

import model.CropItem
import model.CropOutput
import model.CropSettings

import app.settings.SettingsStore

import java.io.File
import java.util.ArrayList
import java.util.Locale

/**
 * Receives results from the four dialogs whose listener interfaces it implements through the
 * override methods further down, and the crop and picker callbacks from BaseImageActivity through
 * its other overrides.
 */
class ImageSelectActivity : BaseImageActivity(), ImageSizeDialog.ResizeListener,
    CropTypeDialog.CropTypeListener, ScaleDialog.ScaleListener,
    RoundFactorDialog.OnRoundFactorSetListener {
    /**
     * Spinner shown while Glide loads a preview; loadPreview hides it again through the listener
     * or at once for a null uri.
     */
    private lateinit var mImageSpinner: ProgressBar
    private lateinit var mImageView: ImageView
    /**
     * Placeholder shown when no image is previewed; hidden by loadPreview and shown again when the
     * list is emptied.
     */
    private lateinit var mImageIcon: View
    /**
     * Built in initViews from imageList; its listOfImages is the list every method below reads and
     * changes, so code must run after initViews.
     */
    private lateinit var mImageAdapter: ImageAdapter
    /**
     * Created in onCreate before initViews, because initViews can start a crop at launch.
     */
    private lateinit var mImageProcessor: ImageProcessor
    /**
     * Created in onCreate; supplies the output folder, the format index, the round corner radius,
     * custom width and height, and the file picker choices.
     */
    private lateinit var mCropFileOptionPreferences: SettingsStore

    /**
     * The three buttons are enabled only while the list holds at least one image, as set by
     * updateButtons.
     */
    private lateinit var saveFileButton: Button
    private lateinit var cropButton: Button
    private lateinit var multiplePhotoCrop: Button

    /**
     * Last batch scale factor; onCreate sets it to 100 or to the saved value, ScaleDialog starts
     * from it, and onScaleSelected copies it to every item.
     */
    private var scaleValue: Float = 0f

    /**
     * Kept as a field so cropNextImage can scroll the strip to the item being cropped.
     */
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Replaced in onCreate from saved state before initViews hands it to the adapter, and written
     * to the bundle in onSaveInstanceState.
     */
    private var imageList: ArrayList<CropItem> = ArrayList()

    /**
     * Assigned a fresh container in onCreate; every stream started here is added so onDestroy can
     * dispose them together.
     */
    private var disposables =
        CompositeDisposable()

    /**
     * Applies a crop result delivered through onCropResult. With an added uri the item is appended
     * when new or updated in place when the uri is already listed; without one the crop is
     * attached to the selected item. An empty list skips both branches and leaves position at -1.
     * When isSaved is true a result dialog is shown, with a list item passed only when the index
     * check succeeds and null otherwise.
     */
    private fun handleSelectedImage(croppedUri: Uri?, addedUri: Uri?, isSaved: Boolean) {
        var position = -1
        if (mImageAdapter.listOfImages.size > 0) {

            if (addedUri != null) {
                val addedImage = CropItem(
                    addedUri.toString(),
                    addedUri, croppedUri, null,
                    false, true, null
                )
                // containsImage picks the branch: appendImage returns the new last index,
                // replaceImage returns the index found by uri or -1.
                position = if (!containsImage(mImageAdapter, addedImage)) {
                    appendImage(addedImage)
                } else {
                    replaceImage(croppedUri, addedUri)
                }
            } else {
                // No added uri means the crop belongs to the image already selected; the result is
                // -1 when nothing is selected.
                position = attachCropToSelected(croppedUri, isSaved)
            }
        }
        if (isSaved) {
            if (position != -1) {
                if (mImageAdapter.listOfImages.size - 1 >= ++position) {
                    showResultDialog(mCropFileOptionPreferences.getAppDirectory(this), croppedUri,
                        mImageAdapter.listOfImages[position])
                    return
                }
            }

            // Reached when no item index was found or the index check fails; the dialog then gets
            // only the folder and the cropped uri.
            showResultDialog(mCropFileOptionPreferences.getAppDirectory(this), croppedUri, null)

        }
    }

    /**
     * Opens the in-app file chooser limited to png, jpeg, webp and jpg files under the root
     * directory from FileUtils. Picked paths come back through the listener to onFilesPicked, with
     * the same selectMulti flag.
     */
    private fun openFilePicker(selectMulti: Boolean) {
        val fileListSettings = FileListSettings()
        // 1 selects several files, 0 a single one
        fileListSettings.selectionMode = if (selectMulti) {
            1
        } else {
            0
        }

        val extensions: Array<String> = arrayOf("png", "jpeg", "webp", "jpg")
        fileListSettings.extensions = extensions

        // The !! throws if FileUtils returns no root directory, before any dialog is shown.
        fileListSettings.rootDirectory = FileUtils.getRootDirectory(this)!!.absoluteFile

        val fileChooserDialog = FileChooserDialog(this, fileListSettings)
        fileChooserDialog.show()
        fileChooserDialog.setOnFilesPickedListener { files ->
            onFilesPicked(this, selectMulti, files)
        }
    }

    /**
     * Turns each picked path into a file uri and passes them to addImages with recent-file saving
     * on. selectMulti becomes preloadPreview there, so a multi pick empties the list first and
     * highlights the first new image, while a single pick keeps the list and highlights the last
     * new one. An empty pick adds nothing and logs no event.
     */
    private fun onFilesPicked(
        activity: ImageSelectActivity, selectMulti: Boolean,
        files: List<String>,
    ) {
        val fileUris = ArrayList<Uri>()
        for (filePath in files) {
            val fileUri = Uri.fromFile(File(filePath))
            fileUris.add(fileUri)
        }
        if (fileUris.size > 0) {
            activity.addImages(fileUris, true, selectMulti)
            activity.logEventWithQuantity("file_explorer_selected_photos", fileUris.size)
        }
    }


    /**
     * Replaces the list with items from the recent files screen after resetting their cropped,
     * saved and selected flags. With three items, all three are reset, item 0 becomes selected and
     * its original uri is previewed; with none, the list is emptied and no preview load starts.
     */
    private fun setRecentFiles(result: List<CropItem>) {
        val updatedImages = ArrayList<CropItem>()
        for (item in result) {
            item.isCropped = false
            item.isSaved = false
            item.isSelected = false
            // refresh runs after the flags change so the item can rebuild whatever it derives from
            // them.
            item.refresh()
            updatedImages.add(item)
        }
        mImageAdapter.listOfImages.clear()
        mImageAdapter.listOfImages.addAll(updatedImages)
        if (mImageAdapter.listOfImages.size > 0) {
            mImageAdapter.listOfImages[0].isSelected = true
        }
        mImageAdapter.notifyDataSetChanged()
        if (mImageAdapter.listOfImages.size > 0) {
            loadPreview(mImageAdapter.listOfImages[0].originalUri)
        }
    }

    /**
     * Empties the list and Glide's memory cache, blanks the preview and shows the placeholder
     * icon. invalidateOptionsMenu makes onCreateOptionsMenu inflate the menu for an empty list,
     * and updateButtons disables the buttons.
     */
    private fun clearAllImages() {
        Glide.get(this).clearMemory()
        mImageAdapter.listOfImages.clear()
        mImageAdapter.notifyDataSetChanged()
        mImageView.setImageResource(android.R.color.transparent)
        mImageIcon.setVisibility(View.VISIBLE)
        // The list is already empty here, so the round factor loop changes no item.
        applyDefaultScale()
        updateButtons()
        invalidateOptionsMenu()
    }

    /**
     * Needs a selected item: the !! throws when none is passed. The dialog starts from the item's
     * roundFactor and answers through onRoundFactorSet.
     */
    private fun showRoundFactorDialog(fileToCrop: CropItem?) {
        val fragment = RoundFactorDialog.newInstance(fileToCrop!!.roundFactor)
        fragment.show(supportFragmentManager, "SetScaleFactorFragment")
    }

    /**
     * Resolves the output format by indexing the settings_default_image array with the stored
     * format index and lowercasing the entry. An index outside the array throws
     * IndexOutOfBoundsException and the resize runs with png instead; for example a stored index
     * of 5 against a two-entry array gives png. A null uri shows the resize error and starts
     * nothing.
     */
    private fun resizeImage(fileUri: Uri?, doSave: Boolean, scaleFactor: Float) {
        if (fileUri != null) {
            val currentFolder = mCropFileOptionPreferences.getAppDirectory(this)
            val resourceFormat = resources.getStringArray(R.array.settings_default_image)
            val selectedFormat: String
            try {
                selectedFormat =
                    resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                        Locale.getDefault()
                    )
            } catch (e: IndexOutOfBoundsException) {
                resizeImageWithFormat(fileUri, doSave, scaleFactor, currentFolder, "png")
                return
            }
            resizeImageWithFormat(
                fileUri,
                doSave,
                scaleFactor,
                currentFolder,
                selectedFormat
            )
        } else {

            val errorMsg: String = getString(R.string.image_resize_failed)
            showErrorDialog(errorMsg)
        }
    }

    /**
     * Resizes one image in the background and, on the main thread, stores the output as scaledUri
     * of the selected item whose original uri equals fileUri. isSaved follows doSave, the row is
     * redrawn and the scaled output previewed. When doSave is true a result dialog follows whether
     * or not an item matched.
     */
    private fun resizeImageWithFormat(
        fileUri: Uri,
        doSave: Boolean,
        scaleFactor: Float,
        currentFolder: String,
        selectedFormat: String,
    ) {
        // Non-cancelable, so the user cannot leave the dialog while the stream runs; only
        // doFinally dismisses it.
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.resizing_image))
            .setCancelable(false)
            .create()

        val disposable = mImageProcessor.resizeAsync(
            this@ImageSelectActivity,
            scaleFactor,
            fileUri,
            doSave,
            currentFolder,
            "image_crop_",
            selectedFormat
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // doOnSubscribe sits below subscribeOn, so it runs on the subscribing main thread
                // and the dialog appears before work moves to io.
                showResizeProgress(dialog, it)
            }
            .doFinally {
                // doFinally dismisses the dialog after completion, after an error, and on
                // disposal.
                dismissResizeProgress(dialog)
            }
            .subscribeWith(object : DisposableObserver<CropOutput>() {
                override fun onComplete() {
                    // no-op
                }

                override fun onError(e: Throwable) {
                    val errorMsg: String = getString(R.string.image_resize_failed)
                    showErrorDialog(errorMsg)
                }

                override fun onNext(imageInfo: CropOutput) {
                    val imgList = getImageAdapter(this@ImageSelectActivity).listOfImages
                    var i = 0
                    val size = imgList.size
                    // The index is taken before the increment so imgIndex is the current position;
                    // the loop stops at the first match.
                    while (i < size) {
                        val imgIndex = i++
                        val img = imgList[imgIndex]

                        // Both conditions must hold: a matching uri on an item that is no longer
                        // selected is left unchanged.
                        if (img.isSelected && img.originalUri.toString() == fileUri.toString()) {
                            img.isSaved = doSave
                            img.scaledUri = imageInfo.uri
                            img.refresh()
                            getImageAdapter(this@ImageSelectActivity).notifyItemChanged(imgIndex)
                            loadPreview(imageInfo.uri)
                            break
                        }
                    }
                    if (doSave) {
                        showResultDialog(
                            getCropFileOptionPreferences(this@ImageSelectActivity).getAppDirectory(
                                this@ImageSelectActivity
                            ), imageInfo.uri, null
                        )
                    }
                }
            })
        // Kept in disposables, the container that onDestroy disposes.
        disposables.add(
            disposable
        )
    }

    /**
     * Single-image saves always pass a percentage of 100.
     */
    private fun saveCroppedImage(fileName: String, fileUri: Uri?) {
        saveImage(fileName, fileUri, 100f)
    }

    /**
     * Saves one image with the given percentage, using the same format lookup as resizeImage: an
     * out-of-range format index falls back to png. A null uri shows the upload error and starts
     * nothing.
     */
    private fun saveImage(fileName: String, fileUri: Uri?, percentage: Float) {
        if (fileUri != null) {
            val currentFolder = mCropFileOptionPreferences.getAppDirectory(this)
            val resourceFormat = resources.getStringArray(R.array.settings_default_image)
            val selectedFormat: String
            try {
                selectedFormat =
                    resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                        Locale.getDefault()
                    )
            } catch (e: IndexOutOfBoundsException) {
                saveImageWithFormat(fileName, fileUri, percentage, currentFolder, "png")
                return
            }
            saveImageWithFormat(
                fileName,
                fileUri,
                percentage,
                currentFolder,
                selectedFormat
            )
        } else {

            val errorMsg = getString(R.string.upload_error)
            showErrorDialog(errorMsg)
        }
    }

    /**
     * Loads and writes the image at fileUri into currentFolder under fileName in the chosen
     * format. On success the first list item whose original, cropped or scaled uri equals fileUri
     * is marked saved and a result dialog shows fileUri. A save whose uri matches no item updates
     * nothing and shows no dialog.
     */
    private fun saveImageWithFormat(
        fileName: String,
        fileUri: Uri,
        percentage: Float,
        currentFolder: String,
        selectedFormat: String,
    ) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.loading_title))
            .setMessage(getString(R.string.saving_files))
            .setCancelable(false)
            .create()

        val disposable = mImageProcessor.loadAndSaveAsync(this@ImageSelectActivity,
            percentage, fileUri, currentFolder, fileName, selectedFormat)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Shown on the calling main thread before the io work begins; doFinally dismisses
                // it after any ending.
                showSaveProgress(dialog, it)
            }
            .doFinally { dismissSaveProgress(dialog) }
            .subscribeWith(object : DisposableObserver<String>() {
                override fun onComplete() {}

                override fun onError(e: Throwable) {
                    val errorMsg: String = getString(R.string.save_error)
                    showErrorDialog(errorMsg)
                }

                override fun onNext(path: String) {
                    val imgList = getImageAdapter(this@ImageSelectActivity).listOfImages
                    var i = 0
                    val size = imgList.size
                    while (i < size) {
                        val imgIndex = i++
                        val img = imgList[imgIndex]

                        // fileUri may be the cropped or scaled output rather than the original, so
                        // an item matches on any of these uris. Only the first match is marked saved.
                        if (img.originalUri.toString() == fileUri.toString() || img.croppedUri != null && img.croppedUri.toString() == fileUri.toString() || img.scaledUri?.toString() == fileUri.toString()) {
                            img.isSaved = true
                            getImageAdapter(this@ImageSelectActivity).notifyItemChanged(imgIndex)
                            showResultDialog(
                                getCropFileOptionPreferences(this@ImageSelectActivity).getAppDirectory(
                                    this@ImageSelectActivity
                                ), fileUri, null
                            )
                            break
                        }
                    }
                }
            })
        disposables.add(disposable)
    }

    /**
     * Saves a cropped item at once under the original's file name. An uncropped item gets a prompt
     * first; confirming saves the scaled output when there is one, else the original.
     */
    private fun saveImageOrPrompt(selectedImg: CropItem) {
        if (selectedImg.croppedUri != null) {
            val fileName = FileNameUtils.getFileName(selectedImg.originalUri.toString())
            saveCroppedImage(fileName, selectedImg.croppedUri)
        } else {
            val saveFilePrompt = AlertDialog.Builder(this)
                .setMessage(R.string.file_not_cropped)
                .setPositiveButton(
                    getString(R.string.save_photo)
                ) { dialog, which ->
                    if (selectedImg.scaledUri != null) {
                        val fileName = FileNameUtils.getFileName(selectedImg.originalUri.toString())
                        saveCroppedImage(fileName, selectedImg.scaledUri)
                    } else {
                        saveCroppedImage(
                            FileNameUtils.getFileName(selectedImg.originalUri.toString()),
                            selectedImg.originalUri
                        )
                    }
                }
                .setNeutralButton(R.string.cancel) { dialog, which -> dialog.dismiss() }
                .setIcon(R.drawable.ic_photo_library)
                .setTitle(getString(R.string.save_photo))
                .create()
            saveFilePrompt.show()
        }
    }

    /**
     * Confirmation before a save of all images; only the positive button starts saveAllImages with
     * shouldSave true.
     */
    private fun showSaveAllDialog() {
        val saveFilePrompt = AlertDialog.Builder(this)
            .setMessage(R.string.save_all_cropped_files)
            .setPositiveButton(
                getString(R.string.save_photos)
            ) { dialog, which -> saveAllImages(true) }
            .setNeutralButton(R.string.cancel
            ) { dialog, which -> dialog.dismiss() }
            .setIcon(R.drawable.ic_photo_library)
            .setTitle(getString(R.string.save_photos))
            .create()
        saveFilePrompt.show()
    }

    /**
     * Saves the first selected item, preferring its cropped output, then its scaled output, then
     * the original, always named after the original uri. With no selected item nothing happens.
     */
    private fun convertSelectedToImage() {
        val currentImages = mImageAdapter.listOfImages
        for (imgModel in currentImages) {
            if (imgModel.isSelected) {
                val fileName: String
                val fileUri: Uri?
                if (imgModel.croppedUri != null) {
                    fileName = FileNameUtils.getFileName(imgModel.originalUri.toString())
                    fileUri = imgModel.croppedUri
                } else if (imgModel.scaledUri != null) {
                    fileName = FileNameUtils.getFileName(imgModel.originalUri.toString())
                    fileUri = imgModel.scaledUri
                } else {
                    fileName = FileNameUtils.getFileName(imgModel.originalUri.toString())
                    fileUri = imgModel.originalUri
                }
                saveCroppedImage(fileName, fileUri)
                return
            }
        }
    }

    /**
     * Saves the whole list after resolving the output format, with png used when the stored index
     * is outside the format array. An empty list shows the upload error instead. shouldSave is
     * passed unchanged to saveAllWithFormat.
     */
    private fun saveAllImages(shouldSave: Boolean) {
        if (mImageAdapter.listOfImages.size > 0) {
            val currentFolder = mCropFileOptionPreferences.getAppDirectory(this)
            val resourceFormat = resources.getStringArray(R.array.settings_default_image)
            val selectedFormat: String
            try {
                selectedFormat =
                    resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                        Locale.getDefault()
                    )
            } catch (e: IndexOutOfBoundsException) {
                saveAllWithFormat(currentFolder, "png", shouldSave)
                return
            }
            saveAllWithFormat(currentFolder, selectedFormat, shouldSave)
        } else {

            val errorMsg = getString(R.string.upload_error)
            showErrorDialog(errorMsg)
        }
    }

    /**
     * Runs saveAllAsync over the whole list. Each emission is a 1-based position and a saved flag:
     * (3, true) marks the item at index 2 saved and redraws that row. Positions beyond the current
     * list size are ignored, so items removed meanwhile are skipped.
     */
    private fun saveAllWithFormat(
        currentFolder: String,
        selectedFormat: String,
        shouldSave: Boolean,
    ) {
        val progressDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.loading_title))
            .setMessage(getString(R.string.saving_files))
            .setCancelable(false)
            .create()
        val disposable = mImageProcessor.saveAllAsync(
            this@ImageSelectActivity,
            mImageAdapter.listOfImages,
            currentFolder,
            "image_crop_",
            selectedFormat, shouldSave
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                // Progress dialog appears before work starts on io.
                showSaveAllProgress(progressDialog, it)
            }
            .doFinally { dismissSaveAllProgress(progressDialog, this@ImageSelectActivity) }
            .subscribeWith(object : DisposableObserver<Pair<Int, Boolean>>() {
                override fun onComplete() {
                    // no-op
                }

                override fun onError(e: Throwable) {
                    val errorMsg: String = getString(R.string.file_explorer_error)
                    showErrorDialog(errorMsg)
                }

                override fun onNext(result: Pair<Int, Boolean>) {
                    val imgIndex = result.first - 1
                    val itemWasSaved = result.second
                    if (imgIndex < getImageAdapter(this@ImageSelectActivity).listOfImages.size) {
                        val imgInList =
                            getImageAdapter(this@ImageSelectActivity).listOfImages[imgIndex]
                        imgInList.isSaved = itemWasSaved
                        getImageAdapter(this@ImageSelectActivity).notifyItemChanged(imgIndex)
                    }
                }
            })
        disposables.add(disposable)
    }

    /**
     * Binds views, the toolbar and the adapter, installs every click handler, handles the launch
     * intent and asks for storage and phone state permissions. It must run after setContentView
     * and after imageList, mImageProcessor and the settings store are set, since it reads all of
     * them.
     */
    private fun initViews() {
        saveFileButton = findViewById(R.id.save_file)
        cropButton = findViewById(R.id.crop_file)
        multiplePhotoCrop = findViewById(R.id.multiple_crop_files)
        val addFilesButton =
            findViewById<Button>(R.id.add_files)
        val toolbar =
            findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.image_converter_label)
        toolbar.setTitleTextColor(Color.WHITE)
        toolbar.overflowIcon =
            ResourcesCompat.getDrawable(resources, R.drawable.ic_more, null)
        supportActionBar?.setTitle(R.string.image_converter_label)
        val recyclerView = findViewById<RecyclerView>(R.id.image_list)

        // The strip scrolls horizontally and is marked fixed size so content changes do not
        // relayout the RecyclerView itself.
        recyclerView.setHasFixedSize(true)
        layoutManager =
            LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.setLayoutManager(layoutManager)

        mImageAdapter =
            ImageAdapter(this, imageList)
        recyclerView.setAdapter(mImageAdapter);
        // Rebuilds the menu now that the adapter exists, so onCreateOptionsMenu can read the list
        // size.
        invalidateOptionsMenu()
        mImageSpinner = findViewById(R.id.image_spinner)
        mImageView = findViewById(R.id.image_file)
        mImageIcon = findViewById(R.id.image_file_icon)

        // The row's tag holds its uri string. The tapped item becomes selected, the others are
        // cleared, and the preview shows its cropped output, else its scaled output, else the
        // original.
        mImageAdapter.setOnImageClickListener { v ->
            val index = indexOfImageByUrl(mImageAdapter, v.tag as String)
            if (index != -1) {
                val item = mImageAdapter.listOfImages[index]
                mImageAdapter.listOfImages[index].isSelected = true
                mImageAdapter.notifyItemChanged(index)
                clearOtherSelections(mImageAdapter, index)
                loadPreview(item.croppedUri ?: item.scaledUri ?: item.originalUri)
            }
        }
        // Per-row menu; its actions work on the selected item, except delete, which uses the tag
        // of the tapped view.
        mImageAdapter.setOnMoreClickListener { v ->
            val popup = PopupMenu(this, v)
            val menu = popup.menu
            val inflater: MenuInflater = popup.menuInflater
            inflater.inflate(
                R.menu.main_menu_more_actions,
                menu
            )
            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_round_crop -> {
                        // findSelectedImage returns null when nothing is selected, and
                        // showRoundFactorDialog then throws on its !!.
                        showRoundFactorDialog(findSelectedImage(mImageAdapter))
                        true
                    }
                    R.id.action_resize_image -> {
                        logButtonPressed("Resize Single")
                        showScaleDialog()
                        true
                    }
                    R.id.action_convert_to_image -> {
                        convertSelectedToImage()
                        true
                    }
                    R.id.action_delete -> {
                        deleteImage(v.tag as String)
                        true
                    }
                    // Resets only the selected item: its flags and crop info are cleared and its
                    // original is previewed. Unlike clearCache it leaves other items and Glide's
                    // memory cache as they are.
                    R.id.clear_cache -> {
                        for (imgModel in mImageAdapter.listOfImages) {
                            val selectedImg =
                                findSelectedImage(mImageAdapter)
                            if (selectedImg == null || imgModel.originalUri.toString() != selectedImg.originalUri.toString()) {
                                continue
                            }
                            imgModel.isSaved = false
                            imgModel.isCropped = false
                            imgModel.refresh()
                            imgModel.clearCropInfo()
                            loadPreview(imgModel.originalUri)
                            break
                        }
                        mImageAdapter.notifyDataSetChanged()
                        true
                    }
                    else -> false
                }
            }
            popup.show()
        }
        mImageAdapter.setOnAddClickListener { v -> showFilePickerDialog(false) }
        // getIntent returns the same Intent after the activity is recreated, so the action is set
        // to an empty string once handled to keep the launch uri from being added again.
        val launchIntent = getIntent()
        if (Intent.ACTION_VIEW == launchIntent.action) {
            val data = launchIntent.data
            getIntent().action = ""
            if (data != null) {
                mImageAdapter.listOfImages.clear()
                mImageAdapter.notifyDataSetChanged()
                // A view intent replaces the whole list with its single uri and opens the crop
                // screen for it at once.
                val img = CropItem(data.toString(), data, null, null, false, true, null)
                mImageAdapter.listOfImages.add(img)
                mImageAdapter.notifyDataSetChanged()
                loadPreview(img.originalUri)
                cropImage(mImageAdapter.listOfImages[0], img.scaleFactor)
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == launchIntent.action || Intent.ACTION_SEND == launchIntent.action) {
            // Share intents go through the same path as added photos, which clears the list before
            // adding.
            handleIntent(launchIntent)
            getIntent().action = ""
        } else {
            // With no launch intent, the first selected item restored from saved state is
            // previewed again.
            val images = mImageAdapter.listOfImages
            if (images.size > 0) {
                for (imgModel in images) {
                    if (imgModel.isSelected) {
                        loadPreview(imgModel.originalUri)
                        break
                    }
                }
            }
        }

        // The add button asks for several files; the adapter's add cell asks for one.
        addFilesButton.setOnClickListener { v -> showFilePickerDialog(true); }
        multiplePhotoCrop.setOnClickListener { v ->
            logButtonPressed("Multiple Photo crop")
            showMultipleCropForm()
        }
        saveFileButton.setOnClickListener { v ->
            logButtonPressed("Save selected image");
            val images = mImageAdapter.listOfImages;
            for (imageItem in images) {
                if (imageItem.isSelected) {
                    saveImageOrPrompt(imageItem)
                    break
                }
            }
        }
        // Crops the first selected item with its own scale factor; with no selection the tap does
        // nothing.
        cropButton.setOnClickListener { v ->
            val images = mImageAdapter.listOfImages;
            for (imgModel in images) {
                if (imgModel.isSelected) {
                    cropImage(imgModel, imgModel.scaleFactor)
                    break
                }
            }
        }
        // Sets the buttons' enabled state for the restored or launch list.
        updateButtons()

        // Each permission is checked on its own: when the system says a rationale is due an
        // explanation dialog is shown, otherwise the permission is requested directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                ) {
                    showStoragePermissionDialog()
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ), 24
                    )
                }
            }
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        Manifest.permission.READ_PHONE_STATE
                    )
                ) {
                    showPhoneStatePermissionDialog()
                } else {
                    ActivityCompat.requestPermissions(
                        this, arrayOf(
                            Manifest.permission.READ_PHONE_STATE
                        ), 36
                    )
                }
            }
        }
    }

    /**
     * Menu action that resets every item to uncropped, unsaved and without crop info, clears
     * Glide's memory cache and previews the original of the selected item.
     */
    private fun clearCache() {
        Glide.get(this).clearMemory()
        for (img in mImageAdapter.listOfImages) {
            img.isSaved = false
            img.isCropped = false
            img.refresh()
            img.clearCropInfo()
            if (img.isSelected) {
                loadPreview(img.originalUri)
            }
        }
        mImageAdapter.notifyDataSetChanged()
    }

    /**
     * Called from onSettingsSaved; resolves the format with png as the out-of-range fallback and
     * starts the batch crop with those settings.
     */
    private fun convertImages(cropSettings: CropSettings) {
        val resourceFormat = resources.getStringArray(R.array.settings_default_image)
        val selectedFormat: String
        try {
            selectedFormat = resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                Locale.getDefault()
            )
        } catch (e: IndexOutOfBoundsException) {
            convertImagesWithFormat(cropSettings, "png")
            return
        }
        convertImagesWithFormat(cropSettings, selectedFormat)
    }

    /**
     * Crops every listed image with cropSettings into the app folder. Each emission is a 1-based
     * position and the produced item: position 2 with a cropped uri updates the item at index 1,
     * marks it saved and previews it if selected. The folder dialog is shown for every emission,
     * including ones with no cropped uri.
     */
    private fun convertImagesWithFormat(cropSettings: CropSettings, selectedFormat: String) {
        val directory = mCropFileOptionPreferences.getAppDirectory(this)
        val saveDialog = AlertDialog.Builder(this)
            .setTitle(R.string.cutting_and_saving_images)
            .setMessage(getString(R.string.loading_label))
            .setCancelable(false)
            .create()
        val disposable = mImageProcessor.cropBatchAsync(
            this@ImageSelectActivity,
            mImageAdapter.listOfImages,
            selectedFormat,
            directory,
            cropSettings
        )

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showConvertProgress(saveDialog, it)
            }
            .doFinally { onConvertFinished(saveDialog, this@ImageSelectActivity) }
            .subscribeWith(object : DisposableObserver<Pair<Int, CropItem>>() {
                override fun onComplete() {
                    // no-op
                }

                // After the error dialog item 0 is marked selected and its original previewed;
                // selections on other items stay as they were.
                override fun onError(e: Throwable) {

                    val message = getString(R.string.convert_error)
                    showErrorDialog(message)
                    val result = getImageAdapter(this@ImageSelectActivity).listOfImages
                    if (result.size > 0) {
                        result[0].isSelected = true
                        loadPreview(getImageAdapter(this@ImageSelectActivity).listOfImages[0].originalUri)
                        getImageAdapter(this@ImageSelectActivity).notifyItemChanged(0)
                    }
                }

                override fun onNext(imageInfo: Pair<Int, CropItem>) {
                    val resultIndex = imageInfo.first - 1
                    val convertedImg = imageInfo.second
                    if (resultIndex < getImageAdapter(this@ImageSelectActivity).listOfImages.size) {
                        if (convertedImg.croppedUri != null) {
                            val imageToUpdate =
                                getImageAdapter(this@ImageSelectActivity).listOfImages[resultIndex]
                            imageToUpdate.croppedUri = convertedImg.croppedUri
                            imageToUpdate.isSaved = true
                            getImageAdapter(this@ImageSelectActivity).notifyItemChanged(resultIndex)
                            if (imageToUpdate.isSelected) {
                                loadPreview(imageToUpdate.croppedUri)
                            }
                        }
                    }
                    showFolderSavedDialog(
                        getCropFileOptionPreferences(this@ImageSelectActivity).getAppDirectory(
                            this@ImageSelectActivity
                        )
                    )
                }
            })
        disposables.add(disposable)
    }

    /**
     * Batch crop started from CropTypeDialog, using the round corner radius and the custom width
     * and height from settings and the chosen crop type. isSave is copied to each updated item,
     * and the folder dialog appears only for the emission of the last position: with four images,
     * when the position is 4.
     */
    private fun convertAllImages(cropType: Int, isSave: Boolean) {
        val resourceFormat = resources.getStringArray(R.array.settings_default_image)
        // The try is an expression here: png becomes selectedFormat when the stored index is
        // outside the array.
        val selectedFormat = try {
            resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                Locale.getDefault()
            )
        } catch (e: IndexOutOfBoundsException) {
            "png"
        }
        val directory = mCropFileOptionPreferences.getAppDirectory(this)
        val progressDialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.cutting_and_saving_images))
            .setMessage(getString(R.string.cutting_images))
            .setCancelable(false)
            .create()
        val disposable = mImageProcessor.processAsync(
            this@ImageSelectActivity,
            mImageAdapter.listOfImages,
            selectedFormat,
            directory,
            isSave,
            mCropFileOptionPreferences.getRoundCornerRadius(),
            mCropFileOptionPreferences.getCustomWidth(),
            mCropFileOptionPreferences.getCustomHeight(),
            cropType
        )

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                showConvertAllProgress(progressDialog, it)
            }
            .doFinally { onConvertAllFinished(progressDialog, this@ImageSelectActivity) }
            .subscribeWith(object : DisposableObserver<Pair<Int, CropItem>>() {
                override fun onComplete() {
                    // no-op
                }

                override fun onError(e: Throwable) {
                    val message = getString(R.string.convert_error)
                    showErrorDialog(message)
                    val result = getImageAdapter(this@ImageSelectActivity).listOfImages
                    if (result.size > 0) {
                        result[0].isSelected = true
                        loadPreview(getImageAdapter(this@ImageSelectActivity).listOfImages[0].originalUri)
                        getImageAdapter(this@ImageSelectActivity).notifyItemChanged(0)
                    }
                }

                override fun onNext(imageInfo: Pair<Int, CropItem>) {
                    val resultIndex = imageInfo.first - 1
                    val convertedImg = imageInfo.second
                    if (resultIndex < getImageAdapter(this@ImageSelectActivity).listOfImages.size) {
                        if (convertedImg.croppedUri != null) {
                            val imageToUpdate =
                                getImageAdapter(this@ImageSelectActivity).listOfImages[resultIndex]
                            imageToUpdate.croppedUri = convertedImg.croppedUri
                            imageToUpdate.isSaved = isSave
                            getImageAdapter(this@ImageSelectActivity).notifyItemChanged(resultIndex)
                            if (imageToUpdate.isSelected) {
                                loadPreview(imageToUpdate.croppedUri)
                            }
                        }
                    }
                    if (isSave) {
                        // Position is compared with the current list size, so removing items while
                        // the batch runs can move or skip the dialog.
                        if (resultIndex == getImageAdapter(this@ImageSelectActivity).listOfImages.size - 1) {
                            showFolderSavedDialog(
                                getCropFileOptionPreferences(this@ImageSelectActivity).getAppDirectory(
                                    this@ImageSelectActivity
                                )
                            )
                        }
                    }
                }
            })
        disposables.add(disposable)
    }

    /**
     * Scales every image by factor, saving the outputs only when isSave is true. Each emission is
     * a 1-based position and an item with a scaled uri; the matching list item gets the new
     * scaledUri, its saved flag set from isSave and its cropped flag cleared. With three images
     * and isSave true, the folder dialog appears when the position is 3.
     */
    private fun scaleAllImages(factor: Float, isSave: Boolean) {
        val resourceFormat = resources.getStringArray(R.array.settings_default_image)
        val format = try {
            resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                Locale.getDefault()
            )
        } catch (e: IndexOutOfBoundsException) {
            "png"
        }
        val directory = mCropFileOptionPreferences.getAppDirectory(this)
        // The dialog text depends on whether the scaled outputs will also be saved.
        val progressDialog = AlertDialog.Builder(this).apply {
            setCancelable(false)
            if (isSave) {
                setMessage(getString(R.string.scaling_and_saving_images))
            } else {
                setMessage(getString(R.string.scaling_images))
            }
        }.create()
        // resetCropStates runs on the list before the batch is started.
        resetCropStates(mImageAdapter)
        val disposable =
            mImageProcessor.scaleBatchAsync(
                this@ImageSelectActivity, mImageAdapter.listOfImages, factor, format, directory, isSave)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showScaleProgress(progressDialog, it)
                }
                .doFinally { dismissScaleProgress(progressDialog, this@ImageSelectActivity) }
                .subscribeWith(object : DisposableObserver<Pair<Int, CropItem>>() {
                    override fun onComplete() {
                        // no-op
                    }

                    // After the error dialog the first item is marked selected and its original
                    // reloaded; other selections are not cleared.
                    override fun onError(e: Throwable) {
                        val message = getString(R.string.scale_error)
                        showErrorDialog(message)
                        val images = getImageAdapter(this@ImageSelectActivity).listOfImages
                        if (images.size > 0) {
                            images[0].isSelected = true
                            loadPreview(getImageAdapter(this@ImageSelectActivity).listOfImages[0].originalUri)
                            getImageAdapter(this@ImageSelectActivity).notifyItemChanged(0)
                        }
                    }

                    override fun onNext(result: Pair<Int, CropItem>) {
                        val resultIndex = result.first - 1
                        val convertedImg = result.second
                        if (resultIndex < getImageAdapter(this@ImageSelectActivity).listOfImages.size) {
                            if (convertedImg.scaledUri != null) {
                                val imageToUpdate =
                                    getImageAdapter(this@ImageSelectActivity).listOfImages[resultIndex]
                                imageToUpdate.scaledUri = convertedImg.scaledUri
                                imageToUpdate.isSaved = isSave
                                // A scaled output replaces what the item shows, so the cropped
                                // flag is cleared for it.
                                imageToUpdate.isCropped = false
                                getImageAdapter(this@ImageSelectActivity).notifyItemChanged(
                                    resultIndex
                                )
                                if (imageToUpdate.isSelected) {
                                    loadPreview(imageToUpdate.scaledUri)
                                }
                            }
                        }
                        if (isSave) {
                            if (resultIndex == getImageAdapter(this@ImageSelectActivity).listOfImages.size - 1) {
                                showFolderSavedDialog(
                                    getCropFileOptionPreferences(this@ImageSelectActivity).getAppDirectory(
                                        this@ImageSelectActivity
                                    )
                                )
                            }
                        }
                    }
                })
        disposables.add(disposable)
    }

    /**
     * Called after any change to the list size so no action can start on an empty list.
     */
    fun updateButtons() {
        val hasImages = mImageAdapter.listOfImages.size > 0
        saveFileButton.isEnabled = hasImages
        cropButton.isEnabled = hasImages
        multiplePhotoCrop.isEnabled = hasImages
    }

    /**
     * Loads the image into the preview with Glide, showing the spinner meanwhile. Disk caching and
     * the memory cache are both skipped, so an output rewritten under the same uri is decoded
     * again. Both listener methods return false, so Glide still places the bitmap or the error
     * drawable into the view. A null uri shows the upload error and loads nothing.
     */
    fun loadPreview(imgUri: Uri?) {
        mImageSpinner.setVisibility(View.VISIBLE)
        mImageIcon.setVisibility(View.GONE)
        if (imgUri != null) {
            val request = Glide.with(this).asBitmap().load(imgUri)
                .apply(RequestOptions()
                    .error(R.drawable.image_crop_broke)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true))
                .listener(object : RequestListener<Bitmap> {
                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Runs on the main thread once the bitmap is ready; the menu and buttons
                        // are refreshed to match the list.
                        getImageSpinner(this@ImageSelectActivity).setVisibility(View.INVISIBLE)
                        invalidateOptionsMenu()
                        updateButtons()
                        return false
                    }

                    override fun onLoadFailed(
                        exception: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean,
                    ): Boolean {
                        // Routes to showUploadError through the companion, which hides the spinner
                        // and shows the error dialog.
                        onLoadFailed(this@ImageSelectActivity)
                        return false
                    }
                })
            request.into(mImageView)
        } else {
            mImageSpinner.setVisibility(View.INVISIBLE)

            val message = getString(R.string.upload_error)
            showErrorDialog(message)

            invalidateOptionsMenu()
            updateButtons()
        }
    }

    /**
     * Photos from the picker keep the current list and highlight the last new item, and the list
     * is saved to recent files.
     */
    override fun onPickedPhotos(data: Intent?) {
        loadImagesFromIntent(data, shouldSave = true, preloadPreview = false)
    }

    /**
     * Photos from the add path replace the list and highlight the first new item.
     */
    override fun onAddedPhotos(data: Intent?) {
        handleIntent(data)
    }

    /**
     * Selects and scrolls to the next image before the base class crops it; a uri not in the list
     * skips the crop entirely.
     */
    override fun cropNextImage(nextImage: CropItem) {
        val index = indexOfImageByUrl(mImageAdapter, nextImage.originalUri.toString())
        if (index != -1) {
            unselectAll(mImageAdapter)
            mImageAdapter.listOfImages[index].isSelected = true
            mImageAdapter.notifyItemChanged(index)
            layoutManager.scrollToPosition(index)
            super.cropNextImage(nextImage)
        }
    }

    override fun onSettingsSaved(cropInfo: CropSettings) {
        convertImages(cropInfo)
    }

    /**
     * The chosen factor is stored on the item only when isGoldApp is true, but the round crop
     * always runs with it, even when no item is selected.
     */
    override fun onRoundFactorSet(scaleFactor: Float) {
        val selectedImg = findSelectedImage(mImageAdapter)
        if (mCropFileOptionPreferences.isGoldApp() && selectedImg != null) {
            selectedImg.roundFactor = scaleFactor
        }
        roundCropImage(selectedImg, scaleFactor)
    }

    override fun onCancel() {
        // no-op
    }

    /**
     * Copies the factor to every item so later single crops use it, then scales the whole list.
     */
    override fun onScaleSelected(factor: Float, isSave: Boolean) {
        scaleValue = factor
        for (i in 0 until mImageAdapter.listOfImages.size) {
            mImageAdapter.listOfImages[i].scaleFactor = scaleValue
        }
        scaleAllImages(factor, isSave)
    }

    override fun onCropResult(activityResult: ActivityResult) {
        // result codes of the activities started from this screen
        when (activityResult.resultCode) {
            203 -> {
                // The !! calls throw if the result carries no Intent; the crop output uri, the
                // optional added uri and the saved flag are read from it.
                handleSelectedImage(activityResult.data!!.data,
                    activityResult.data!!.getParcelableExtra("added_new_uri"),
                    activityResult.data!!
                        .getBooleanExtra("file_saved", false))
            }
            SettingsActivity.OPTIONS_SAVED -> {
                // Settings may have changed the round corner radius, so it is copied to every item
                // again.
                applyDefaultScale()
            }
            567 -> {
                // File uris from a started activity are appended to the current list, with recent
                // files saved.
                addImages(activityResult.data!!
                    .getParcelableArrayListExtra<Uri>("selected_files"), true, false)
            }
            123 -> {
                // Recent files arrive inside a bundle under the result key; a missing bundle or
                // key leaves the list unchanged.
                val bundle = activityResult.data!!.getBundleExtra("recent_files")
                if (bundle != null && bundle.containsKey("result")) {
                    val recentImages = bundle.getParcelableArrayList<CropItem>("result")
                    setRecentFiles(recentImages!!)
                }
            }
        }
    }

    /**
     * Disposes disposables, which holds every batch started from this screen.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    /**
     * Order matters: the layout is set before initViews looks up views, and imageList, scaleValue,
     * the processor and the settings store are set before initViews, which builds the adapter from
     * imageList and may start a crop.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_icon)
        disposables = CompositeDisposable()
        if (savedInstanceState != null) {
            // The !! throws when a saved bundle lacks the uri_list entry.
            imageList = savedInstanceState.getParcelableArrayList("uri_list")!!
            scaleValue = savedInstanceState.getFloat("scale_value", 100f)
        } else {
            imageList = ArrayList<CropItem>()
            scaleValue = 100f
        }
        mImageProcessor = ImageProcessor()
        mCropFileOptionPreferences = SettingsStore.create(this)
        initViews()
        logScreenOpened("Main View")
    }

    /**
     * Picks one of two menus by whether any image is loaded; invalidateOptionsMenu calls elsewhere
     * make this run again after the list changes.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.clear()
        val imageUploaded = mImageAdapter.listOfImages.size > 0
        if (imageUploaded) {
            getMenuInflater().inflate(
                R.menu.menu_main_image_uploaded, menu)
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu)
        }
        return true
    }

    /**
     * Every branch returns true, and so does an unknown item id; only the first branch with a
     * matching id runs.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (item.itemId == R.id.action_image) {
            // The menu add action allows several files; the single-photo action allows one.
            showFilePickerDialog(true)
            return true
        } else if (item.itemId == R.id.recent_files) {
            val appIntent = Intent(this, RecentFilesActivity::class.java)
            cropLauncher.launch(appIntent)
            return true
        } else if (item.itemId == R.id.clear_cache) {
            clearCache()
            return true
        } else if (item.itemId == R.id.remove_all_images) {
            clearAllImages()
            return true
        } else if (item.itemId == R.id.action_settings) {
            logScreenOpened("Settings")
            openSettings()
            return true
        } else if (item.itemId == R.id.add_single_photo) {
            showFilePickerDialog(false)
            return true
        } else if (item.itemId == R.id.save_all_files) {
            // save_all_files passes true and save_all_selected_files passes false as shouldSave to
            // the same batch save.
            saveAllImages(true)
            return true
        } else if (item.itemId == R.id.save_all_selected_files) {
            saveAllImages(false)
            return true
        } else if (item.itemId == R.id.multiple_scale) {
            logButtonPressed("Resize Multi")
            showMultipleScaleForm()
            return true
        } else if (item.itemId == R.id.file_explorer) {
            logScreenOpened("File Explorer")
            val appIntent = Intent(this, FileExplorerActivity::class.java)
            cropLauncher.launch(appIntent)
            return true
        } else if (item.itemId == R.id.action_save) {
            val images = mImageAdapter.listOfImages;
            for (imageItem in images) {
                if (imageItem.isSelected) {
                    saveImageOrPrompt(imageItem)
                    break
                }
            }
            return true
        } else if (item.itemId == R.id.save_all_files) {
            showSaveAllDialog()
            return true
        }
        return true
    }

    /**
     * Stores the list and scale factor under the keys onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArrayList("uri_list", imageList)
        outState.putFloat("scale_value", scaleValue)
    }

    override fun onStart() {
        super.onStart()
        updateTitleFromBackStack()
    }

    /**
     * Resizes the first selected item, always from its original uri, so repeated resizes start
     * from the source and not from an earlier output.
     */
    override fun onResize(scaleFactor: Float, doSave: Boolean) {
        for (img in mImageAdapter.listOfImages) {
            if (img.isSelected) {
                img.scaleFactor = scaleFactor
                resizeImage(img.originalUri, doSave, scaleFactor)
                break
            }
        }
    }

    override fun onCropTypeSelected(cropType: Int, isSave: Boolean) {
        convertAllImages(cropType, isSave)
    }

    /**
     * Sets every item's roundFactor to the round corner radius from settings; scaleFactor is left
     * untouched.
     */
    private fun applyDefaultScale() {
        for (imgModel in mImageAdapter.listOfImages) {
            imgModel.roundFactor =
                mCropFileOptionPreferences.getRoundCornerRadius()
        }
    }

    /**
     * Stores the crop output on the first selected item, marks it cropped, copies isSaved into
     * nativePick and previews the output. Returns that item's index, or -1 when nothing is
     * selected.
     */
    private fun attachCropToSelected(fileUri: Uri?, isSaved: Boolean): Int {
        val currentImages = mImageAdapter.listOfImages
        for (i in currentImages.indices) {
            val imgModel = currentImages[i]
            if (imgModel.isSelected) {
                imgModel.croppedUri = fileUri
                imgModel.isCropped = true
                imgModel.nativePick = isSaved
                mImageAdapter.notifyItemChanged(i)
                loadPreview(fileUri)
                return i
            }
        }
        return -1
    }

    /**
     * Selects the item whose uri string equals newUri, clearing other selections, and stores the
     * crop output on it. Returns -1 and changes nothing when no item matches.
     */
    private fun replaceImage(fileUri: Uri?, newUri: Uri?): Int {
        val index = indexOfImageByUrl(mImageAdapter, newUri.toString())
        if (index != -1) {
            unselectAll(mImageAdapter)
            val item = mImageAdapter.listOfImages[index]
            item.isSelected = true
            item.croppedUri = fileUri
            item.isCropped = true
            loadPreview(fileUri)
            mImageAdapter.notifyDataSetChanged()
        }
        return index
    }

    /**
     * Resolves the output format with png as the fallback for an out-of-range index, then
     * round-crops the given item.
     */
    private fun roundCropImage(fileToCrop: CropItem?, roundFactor: Float) {
        val resourceFormat = resources.getStringArray(R.array.settings_default_image)
        val selectedFormat: String
        try {
            selectedFormat = resourceFormat[mCropFileOptionPreferences.selectedFormat].lowercase(
                Locale.getDefault()
            )
        } catch (e: IndexOutOfBoundsException) {
            cropImageWithFormat(
                fileToCrop,
                roundFactor,
                "png"
            )
            return
        }
        cropImageWithFormat(
            fileToCrop,
            roundFactor,
            selectedFormat
        )
    }

    /**
     * Round-crops one item in the background without saving it. On success the row found by the
     * emitted item's original uri is redrawn, its cropped output is previewed when that item is
     * selected, and a finished toast follows.
     */
    private fun cropImageWithFormat(
        fileToCrop: CropItem?,
        roundFactor: Float,
        selectedFormat: String,
    ) {
        val directory = mCropFileOptionPreferences.getAppDirectory(this)
        val saveDialog = AlertDialog.Builder(this)
            .setTitle(R.string.loading_title)
            .setMessage(getString(R.string.cutting_images))
            .setCancelable(false)
            .create()
        val disposable =
            mImageProcessor.cropSingleAsync(
                this@ImageSelectActivity, fileToCrop, selectedFormat, directory, false,
                roundFactor)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    showCropProgress(saveDialog, it)
                }
                .doFinally { dismissCropProgress(saveDialog) }
                .subscribeWith(object : DisposableObserver<CropItem>() {
                    override fun onComplete() {
                        // no-op
                    }

                    override fun onError(e: Throwable) {
                        val message = getString(R.string.convert_error)
                        showErrorDialog(message)
                    }

                    override fun onNext(image: CropItem) {
                        val index =
                            indexOfImageByUrl(
                                getImageAdapter(this@ImageSelectActivity),
                                image.originalUri.toString())
                        getImageAdapter(this@ImageSelectActivity).notifyItemChanged(index)
                        if (image.isSelected) {
                            loadPreview(image.croppedUri)
                        }
                        Toast.makeText(this@ImageSelectActivity,
                            R.string.finished_successfully,
                            Toast.LENGTH_LONG).show()
                    }
                })
        disposables.add(disposable)
    }

    /**
     * The added item becomes the only selected one and is marked cropped; the list, now longer, is
     * written to recent files. Returns the new last index, so a list of four gives 4.
     */
    private fun appendImage(addedImage: CropItem): Int {
        unselectAll(mImageAdapter)
        addedImage.isSelected = true
        addedImage.isCropped = true
        mImageAdapter.listOfImages.add(addedImage)
        mImageAdapter.notifyDataSetChanged()
        loadPreview(addedImage.croppedUri)
        addRecentImages(mCropFileOptionPreferences,
            mImageAdapter.listOfImages)
        return mImageAdapter.listOfImages.size - 1
    }

    /**
     * Chooses between the in-app chooser and the system pickers. While the native-picker prompt
     * setting is on, a dialog offers both; ticking the checkbox turns the prompt off and remembers
     * the choice in the skip setting. Without the checkbox, the native button still sets skip to
     * true but the prompt stays on. With the prompt off, the skip setting alone picks the route.
     */
    private fun showFilePickerDialog(selectMultiple: Boolean) {
        if (mCropFileOptionPreferences.isShowNativeFilePicker()) {
            val dialogBuilder = AlertDialog.Builder(this)
            val inflater = LayoutInflater.from(this)
            val view =
                inflater.inflate(R.layout.dialog_file_select, null)
            val chooseDefaultPicker = view.findViewById<CheckBox>(R.id.skip_select)
            dialogBuilder.setTitle(R.string.add_file_using)
                .setIcon(R.drawable.ic_folder_icon)
                .setView(view)
                .setNegativeButton(getString(R.string.cancel)
                ) { dialog, which -> dialog.dismiss() }
            val dialog = dialogBuilder.create()
            dialog.show()
            view.findViewById<Button>(R.id.custom_file_picker)
                .setOnClickListener { v ->
                    if (chooseDefaultPicker.isChecked) {
                        mCropFileOptionPreferences.setSkipFilePicker(false)
                        mCropFileOptionPreferences.setShowNativeFilePicker(false)
                    }
                    openFilePicker(selectMultiple)
                    dialog.dismiss()
                }
            view.findViewById<Button>(R.id.native_file_picker)
                .setOnClickListener { v ->
                    mCropFileOptionPreferences.setSkipFilePicker(!chooseDefaultPicker.isChecked)
                    if (chooseDefaultPicker.isChecked) {
                        mCropFileOptionPreferences.setSkipFilePicker(true)
                        mCropFileOptionPreferences.setShowNativeFilePicker(false)
                    }
                    if (selectMultiple) {
                        addMultiplePhotos()
                    } else {
                        pickPhotos()
                    }
                    dialog.dismiss()
                }
        } else {
            if (mCropFileOptionPreferences.isSkipFilePicker()) {
                if (selectMultiple) {
                    addMultiplePhotos()
                } else {
                    pickPhotos()
                }
            } else {
                openFilePicker(selectMultiple)
            }
        }
    }

    /**
     * Removes the item whose uri matches url and marks the last remaining item selected,
     * previewing its cropped, scaled or original image; other selections are not cleared. Removing
     * the final item blanks the preview and disables the buttons. An unknown url changes nothing.
     */
    private fun deleteImage(url: String) {
        val index = indexOfImageByUrl(mImageAdapter, url)
        if (index != -1) {
            val images = mImageAdapter.listOfImages
            images.removeAt(index)
            if (mImageAdapter.listOfImages.size > 0) {
                // A single removal animates the row; an empty list is redrawn in full.
                mImageAdapter.notifyItemRemoved(index)
            } else {
                mImageAdapter.notifyDataSetChanged()
            }
            if (images.size > 0) {
                val lastIndex = images.size - 1
                images[lastIndex].isSelected = true
                mImageAdapter.notifyItemChanged(lastIndex)
                mImageIcon.setVisibility(View.GONE)
                val item = mImageAdapter.listOfImages[lastIndex]
                loadPreview(item.croppedUri ?: item.scaledUri ?: item.originalUri)
            } else {
                mImageView.setImageResource(android.R.color.transparent)
                mImageIcon.setVisibility(View.VISIBLE)
                applyDefaultScale()
                updateButtons()
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Shared failure path for preview loads and intents without data: hides the spinner, shows the
     * error and refreshes the menu, buttons and round factors.
     */
    private fun showUploadError() {
        mImageSpinner.setVisibility(View.INVISIBLE)
        val message = getString(R.string.upload_error)
        showErrorDialog(message)
        invalidateOptionsMenu()
        updateButtons()
        applyDefaultScale()
    }

    /**
     * Opens the size dialog for the first selected item with its original uri and scale factor;
     * nothing opens when no item is selected.
     */
    private fun showScaleDialog() {
        var fileToCrop: CropItem? = null
        for (imgModel in mImageAdapter.listOfImages) {
            if (imgModel.isSelected) {
                fileToCrop = imgModel
                break
            }
        }
        if (fileToCrop != null) {
            val fragment =
                ImageSizeDialog.newInstance(fileToCrop.originalUri, fileToCrop.scaleFactor)
            fragment.show(supportFragmentManager, "SetScaleFactorFragment")
        }
    }

    private fun showMultipleCropForm() {
        val form = CropTypeDialog()
        form.show(supportFragmentManager, "MultiplePhotoCropForm")
    }

    private fun showMultipleScaleForm() {
        val form =
            ScaleDialog.newInstance(scaleValue)
        form.show(supportFragmentManager, "MultiplePhotoScaleForm")
    }

    private fun handleIntent(intent: Intent?) {
        loadImagesFromIntent(intent, shouldSave = true, preloadPreview = true)
    }

    /**
     * Adds images from an Intent, reading its ClipData when present and its data uri otherwise.
     * With preloadPreview the list is emptied and the first new image highlighted; without it
     * selections are cleared and the last new image highlighted. Uris already listed are skipped,
     * and if the highlighted one is skipped the last item is selected instead. For three new clip
     * items with preloadPreview false and two items already listed, the last clip item is selected
     * and the list ends with five.
     */
    private fun loadImagesFromIntent(
        intent: Intent?,
        shouldSave: Boolean,
        preloadPreview: Boolean,
    ) {
        if (intent != null) {
            val clipData = intent.getClipData()
            val filteredImages = ArrayList<CropItem>()
            if (clipData != null) {
                if (preloadPreview) {
                    mImageAdapter.listOfImages.clear()
                    mImageAdapter.notifyDataSetChanged()
                } else {
                    unselectAll(mImageAdapter)
                }
                logEventWithQuantity("native_selected_photos", clipData.getItemCount())
                for (i in 0 until clipData.getItemCount()) {
                    val itemUri = clipData.getItemAt(i).getUri()
                    val image = CropItem(
                        itemUri.toString(),
                        itemUri, null, null, false, false, null
                    )
                    val isHighlighted = if (preloadPreview) {
                        i == 0
                    } else {
                        i == clipData.getItemCount() - 1
                    }
                    if (isHighlighted) {
                        image.isSelected = true
                    }
                    if (!containsImage(mImageAdapter, image)) {
                        filteredImages.add(image)
                    }
                }
                // Every clip uri was already listed: a warning toast appears and the last item is
                // selected if nothing else is.
                if (filteredImages.size == 0) {
                    Toast.makeText(this,
                        R.string.warning_images_are_present,
                        Toast.LENGTH_LONG).show()
                    if (mImageAdapter.listOfImages.size > 0) {
                        if (!hasSelectedImage(mImageAdapter)) {
                            val lastIndex = mImageAdapter.listOfImages.size - 1
                            mImageAdapter.listOfImages[lastIndex].isSelected = true
                        }
                    }
                } else {
                    mImageAdapter.listOfImages.addAll(filteredImages)
                    if (mImageAdapter.listOfImages.size > 0) {
                        if (!hasSelectedImage(mImageAdapter)) {
                            val lastIndex = mImageAdapter.listOfImages.size - 1
                            mImageAdapter.listOfImages[lastIndex].isSelected = true
                        }
                    }
                }
                mImageAdapter.notifyDataSetChanged()
                findSelectedImage(mImageAdapter)?.let { loadPreview(it.originalUri) }
                // The crop screen opens by itself only when the list ends with exactly one image
                // and preloadPreview is true.
                if (mImageAdapter.listOfImages.size == 1) {
                    if (preloadPreview) {
                        val fileToCrop = mImageAdapter.listOfImages[0]
                        cropImage(fileToCrop, fileToCrop.scaleFactor)
                    }
                }
            } else {
                if (preloadPreview) {
                    mImageAdapter.listOfImages.clear()
                    mImageAdapter.notifyDataSetChanged()
                }
                val data = intent.data
                if (data == null) {
                    // No clip data and no data uri counts as a failed upload.
                    showUploadError()
                } else {
                    logEventWithQuantity("native_selected_photos", 1)
                    val img = CropItem(data.toString(), data, null, null, false, true, null)
                    if (!containsImage(mImageAdapter, img)) {
                        if (!preloadPreview) {
                            unselectAll(mImageAdapter)
                        }
                        mImageAdapter.listOfImages.add(img)
                        mImageAdapter.notifyDataSetChanged()
                        loadPreview(img.originalUri)
                    } else {
                        Toast.makeText(this, R.string.present_images_warning, Toast.LENGTH_LONG)
                            .show()
                        mImageAdapter.notifyDataSetChanged()
                    }
                    // With preloadPreview the list was emptied above, so index 0 holds the added
                    // uri, or the list is empty after a duplicate and the index lookup throws.
                    if (preloadPreview) {
                        val fileToCrop = mImageAdapter.listOfImages[0]
                        cropImage(fileToCrop, fileToCrop.scaleFactor)
                    }
                }
            }
        }

        // Runs even for a null intent, writing the unchanged list to recent files.
        if (shouldSave) {
            val listOfImages = mImageAdapter.listOfImages
            addRecentImages(mCropFileOptionPreferences, listOfImages)
        }
    }

    /**
     * Adds file uris the same way as loadImagesFromIntent: preloadPreview decides whether the list
     * is emptied and whether the first or last new image is highlighted, and duplicates are
     * skipped. The crop screen opens whenever the list ends with exactly one image, whatever
     * preloadPreview is. The !! throws on a null list; an empty list adds nothing but still saves
     * recent files when asked.
     */
    private fun addImages(
        uris: List<Uri>?,
        shouldSave: Boolean,
        preloadPreview: Boolean,
    ) {
        val filteredImages = ArrayList<CropItem>()
        if (!uris!!.isEmpty()) {
            if (preloadPreview) {
                mImageAdapter.listOfImages.clear()
                mImageAdapter.notifyDataSetChanged()
            } else {
                unselectAll(mImageAdapter)
            }
            for (i in 0 until uris.size) {
                val selectedFile = uris[i]
                val image = CropItem(selectedFile.toString(),
                    selectedFile, null, null, false, false, null)
                val isHighlighted = if (preloadPreview) {
                    i == 0
                } else {
                    i == uris.size - 1
                }
                if (isHighlighted) {
                    image.isSelected = true
                }
                if (!containsImage(mImageAdapter, image)) {
                    filteredImages.add(image)
                }
            }
            if (filteredImages.size == 0) {
                Toast.makeText(this, R.string.warning_images_are_present, Toast.LENGTH_LONG).show()
                if (mImageAdapter.listOfImages.size > 0) {
                    if (!hasSelectedImage(mImageAdapter)) {
                        val lastIndex = mImageAdapter.listOfImages.size - 1
                        mImageAdapter.listOfImages[lastIndex].isSelected = true
                    }
                }
            } else {
                mImageAdapter.listOfImages.addAll(filteredImages)
                if (mImageAdapter.listOfImages.size > 0) {
                    if (!hasSelectedImage(mImageAdapter)) {
                        val lastIndex = mImageAdapter.listOfImages.size - 1
                        mImageAdapter.listOfImages[lastIndex].isSelected = true
                    }
                }
            }
            mImageAdapter.notifyDataSetChanged()
            findSelectedImage(mImageAdapter)?.let { loadPreview(it.originalUri) }
            if (mImageAdapter.listOfImages.size == 1) {
                val fileToCrop = mImageAdapter.listOfImages[0]
                cropImage(fileToCrop, fileToCrop.scaleFactor)
            }
        }

        if (shouldSave) {
            val listOfImages = mImageAdapter.listOfImages
            addRecentImages(mCropFileOptionPreferences, listOfImages)
        }
    }

    /**
     * Static helpers that the anonymous observers and Glide listener call with the activity to
     * reach its private fields and to show or dismiss progress dialogs from doOnSubscribe and
     * doFinally.
     */
    companion object {
        private fun getCropFileOptionPreferences(activity: ImageSelectActivity): SettingsStore {
            return activity.mCropFileOptionPreferences
        }

        private fun getImageAdapter(activity: ImageSelectActivity): ImageAdapter {
            return activity.mImageAdapter
        }

        private fun getImageSpinner(activity: ImageSelectActivity): ProgressBar {
            return activity.mImageSpinner
        }

        private fun onLoadFailed(activity: ImageSelectActivity) {
            activity.showUploadError()
        }

        private fun showResizeProgress(dialog: AlertDialog?, disposable: Disposable?) {
            dialog?.show()
        }

        private fun dismissResizeProgress(dialog: AlertDialog?) {
            dialog?.dismiss()
        }

        private fun showSaveProgress(dialog: AlertDialog?, disposable: Disposable?) {
            dialog?.show()
        }

        private fun dismissSaveProgress(dialog: AlertDialog?) {
            dialog?.dismiss()
        }

        private fun showSaveAllProgress(dialog: AlertDialog?, disposable: Disposable?) {
            dialog?.show()
        }

        /**
         * Besides dismissing the dialog, always shows the folder dialog for the app directory,
         * whatever the batch outcome.
         */
        private fun dismissSaveAllProgress(dialog: AlertDialog?, activity: ImageSelectActivity) {
            dialog?.dismiss()
            val prefs = activity.mCropFileOptionPreferences
            activity.showFolderSavedDialog(prefs.getAppDirectory(activity))
        }

        private fun showCropProgress(dialog: AlertDialog?, disposable: Disposable?) {
            dialog?.show()
        }

        private fun dismissCropProgress(dialog: AlertDialog?) {
            dialog?.dismiss()
        }

        private fun showConvertProgress(dialog: AlertDialog, disposable: Disposable) {
            dialog.show()
        }

        /**
         * Shows the finished toast after any ending of the batch crop, so it also follows an
         * error.
         */
        private fun onConvertFinished(progress: AlertDialog, activity: ImageSelectActivity) {
            progress.dismiss()
            val message = activity.getString(R.string.finished_successfully)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }

        private fun showConvertAllProgress(progressDialog: AlertDialog, disposable: Disposable) {
            progressDialog.show()
        }

        private fun onConvertAllFinished(progressDialog: AlertDialog, activity: ImageSelectActivity) {
            progressDialog.dismiss()
            val message = activity.getString(R.string.finished_successfully)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }

        private fun showScaleProgress(progress: AlertDialog?, disposable: Disposable?) {
            progress?.show()
        }

        /**
         * Shows the finished toast after any ending of the batch scale, error included.
         */
        private fun dismissScaleProgress(progress: AlertDialog?, activity: ImageSelectActivity) {
            progress?.dismiss()
            val message = activity.getString(R.string.finished_successfully)
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        }
    }
}
