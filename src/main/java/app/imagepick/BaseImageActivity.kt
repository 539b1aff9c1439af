/*
 * Serves as the shared base for image screens. It launches the system picker, the crop screen and
 * settings through three result launchers, and hands each result to an overridable hook that
 * subclasses fill in. It also builds the success, error and permission dialogs, whose button
 * handlers log the tap and then open the viewer, the file explorer, the next crop or a permission
 * request. Selection and lookup helpers walk an ImageAdapter's listOfImages, and navigation pops
 * the fragment back stack and retitles the action bar from the top entry's name. The analytics
 * instance and the recent image store are set in onCreate, so helpers that use them must run after
 * it.
 */
package app.imagepick

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentManager
import adapter.ImageAdapter
import adapters.SharedFilesAdapter
import renvarex.RecentImagesStore
import app.settings.SettingsStore
import velvovan.filemanagment.FileExplorerActivity
import velvovan.filemanagment.OpenImage
import velvovan.iconcropapp.R
import velvovan.iconcropapp.SettingsActivity
import velvovan.iconcropapp.cropper.CropImageActivity
import com.google.firebase.analytics.FirebaseAnalytics
import model.CropItem
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Subclasses override onPickedPhotos, onAddedPhotos and onCropResult to receive results; the
 * default bodies ignore them.
 */
abstract class BaseImageActivity : CropHost() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Each launcher is registered as a property initializer, so it runs at construction, before
     * the activity starts, as registerForActivityResult requires; this one passes the picker's
     * result data to onPickedPhotos.
     */
    private val pickPhotosLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        forwardPickPhotosResult(result)
    }
    /**
     * Carries the addMultiplePhotos flow to onAddedPhotos, keeping it apart from the pickPhotos
     * flow even though both launch the same picker intent.
     */
    private val addPhotosLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        forwardAddPhotosResult(result)
    }
    /**
     * Both cropImage and openSettings launch through this one launcher, so onCropResult receives
     * the settings screen's result as well as crop results.
     */
    val cropLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        forwardActivityResult(result)
    }
    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException;
     * addRecentImages depends on it.
     */
    lateinit var imageDao: RecentImagesStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every log helper reads this field, so no log call may run before this line.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_main)
        imageDao = RecentImagesStore(this)
    }

    private fun forwardActivityResult(result: ActivityResult) {
        onCropResult(result)
    }

    open fun onCropResult(result: ActivityResult) {}
    /**
     * Clears every flag, then redraws the whole list with one notifyDataSetChanged, unlike
     * clearOtherSelections, which refreshes only the rows that changed.
     */
    fun unselectAll(imageAdapter: ImageAdapter) {
        for (image in imageAdapter.listOfImages) {
            image.isSelected = false
        }
        imageAdapter.notifyDataSetChanged()
    }

    open fun showErrorDialog(errorMessage: String) {
        val dialog = AlertDialog.Builder(this)
        // The OK handler does nothing; an AlertDialog button closes its dialog on its own.
        dialog.setMessage(errorMessage)
            .setPositiveButton(getString(R.string.ok_message)) { dialog, which -> ignoreDialogClick(dialog, which) }
            .setIcon(R.drawable.ic_close)
            .setTitle(getString(R.string.error_dialog))
        val alert = dialog.create()
        alert.show()
    }

    fun showFolderSavedDialog(folder: String?) {
        val dialog = AlertDialog.Builder(this)
        // The negative button logs the tap and opens the saved folder in the file explorer; the
        // positive button has no listener and only closes the dialog.
        dialog.setMessage(R.string.operation_was_successful)
            .setNegativeButton(getString(R.string.view_folder)) { dialog, which ->
                openFolderFromMultiSelect(folder, dialog, which)
            }
            .setPositiveButton(getString(R.string.ok_message), null)
            .setIcon(R.drawable.ic_done_black)
        val alert = dialog.create()
        alert.show()
    }

    /**
     * Back takes the same path as the Up arrow: pop one fragment, or with one or no entries left
     * set RESULT_CANCELED and finish; the title is then refreshed from the new top entry.
     */
    override fun onBackPressed() {
        onSupportNavigateUp()
        updateTitleFromBackStack()
    }

    /**
     * The home item goes through navigateBack, which finishes without setting RESULT_CANCELED,
     * unlike the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            navigateBack()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    fun showResultDialog(folder: String?, imageUri: Uri?, cropItem: CropItem?) {
        val dialog = AlertDialog.Builder(this)
        // A non-null cropItem turns the positive button into crop next, and
        // openNextOrFolderFromDialog makes the same choice, so the label and the action always
        // agree.
        var openButtonText = getString(R.string.view_folder)
        if (cropItem != null) {
            openButtonText = getString(R.string.crop_next_image)
        }
        // Positive crops the next item or opens the folder, negative opens imageUri in the image
        // viewer, and neutral only closes.
        dialog.setMessage(R.string.operation_was_successful)
            .setPositiveButton(openButtonText) { dialog, which ->
                openNextOrFolderFromDialog(
                    cropItem,
                    folder,
                    dialog,
                    which
                )
            }
            .setNegativeButton(getString(R.string.view_file)) { dialog, which ->
                openPhotoFromDialog(
                    imageUri,
                    dialog,
                    which
                )
            }
            .setNeutralButton(getString(R.string.ok_message), null)
            .setIcon(R.drawable.ic_done_black)
        val alert = dialog.create()
        alert.show()
    }

    fun showStoragePermissionDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val checkboxView = inflater.inflate(R.layout.permission_checkbox, null)
        val skipPermission = checkboxView.findViewById<View>(R.id.skip) as CheckBox
        // Both permission dialogs share this preferences file but use separate keys, so skipping
        // one does not hide the other.
        val preferences = getSharedPreferences("show_permission", MODE_PRIVATE)
        // Defaults to true, so the dialog keeps appearing until a button is pressed with the skip
        // box checked.
        val showPermission = preferences.getBoolean("show_permission", true)
        builder.setMessage(getString(R.string.storage_permission))
            .setIcon(R.drawable.ic_warning)
            .setView(checkboxView)
            .setNegativeButton(
                getString(R.string.ok_string)
            ) { dialog, which -> saveStoragePermissionSkip(preferences, skipPermission, dialog, which) }
            .setPositiveButton(
                getString(R.string.set_permission)
            ) { dialog, which -> saveStoragePermissionAndRequest(preferences, skipPermission, dialog, which) }
            .setTitle(getString(R.string.permission))
        // The dialog is built on every call but shown only while the flag holds.
        val alert = builder.create()
        if (showPermission) {
            alert.show()
        }
    }

    fun showPhoneStatePermissionDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = LayoutInflater.from(this)
        val checkboxView = inflater.inflate(R.layout.permission_checkbox, null)
        val skipPermission = checkboxView.findViewById<View>(R.id.skip) as CheckBox
        val preferences = getSharedPreferences("show_permission", MODE_PRIVATE)
        // Uses its own key in the same file, independent of the storage dialog's flag.
        val showPermission = preferences.getBoolean("show_phone_state_permission", true)
        builder.setMessage(getString(R.string.phone_state_permission))
            .setIcon(R.drawable.ic_warning)
            .setView(checkboxView)
            .setNegativeButton(
                getString(R.string.ok_string)
            ) { dialog, which ->
                savePhoneStatePermissionSkip(
                    preferences,
                    skipPermission,
                    dialog,
                    which
                )
            }
            .setPositiveButton(
                getString(R.string.set_permission)
            ) { dialog, which ->
                savePhoneStatePermissionAndRequest(
                    preferences,
                    skipPermission,
                    dialog,
                    which
                )
            }
            .setTitle(getString(R.string.permission))
        val alert = builder.create()
        if (showPermission) {
            alert.show()
        }
    }

    private fun forwardPickPhotosResult(result: ActivityResult) {
        onPickedPhotos(result.data)
    }

    open fun onPickedPhotos(intent: Intent?) {}

    fun pickPhotos() {
        try {
            // The intent starts as ACTION_GET_CONTENT, but its action is replaced before launch,
            // so the document picker opens for any image type and allows several selections. The
            // flags assignment replaces any earlier flags.
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            pickPhotosLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            showErrorDialog(getString(R.string.file_explorer_error))
        }
    }

    /**
     * Builds the same intent as pickPhotos, but logs the tap and returns through addPhotosLauncher
     * to onAddedPhotos.
     */
    open fun addMultiplePhotos() {
        try {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.flags = Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
            intent.action = Intent.ACTION_OPEN_DOCUMENT
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            logButtonPressed("Add multiple photo")
            addPhotosLauncher.launch(intent)
        } catch (e: ActivityNotFoundException) {
            showErrorDialog(getString(R.string.file_explorer_error))
        }
    }

    open fun onAddedPhotos(intent: Intent?) {}

    private fun forwardAddPhotosResult(result: ActivityResult) {
        onAddedPhotos(result.data)
    }

    private fun ignoreDialogClick(dialog: DialogInterface, which: Int) {}
    private fun openFolderFromMultiSelect(folder: String?, dialog: DialogInterface?, which: Int) {
        logButtonPressed("View folder from multi select")
        openFolder(folder)
    }

    /**
     * OpenImage receives the image URI as the intent data.
     */
    private fun openImageViewer(imageUri: Uri?) {
        val viewIntent = Intent(this, OpenImage::class.java).apply {
            data = imageUri
        }
        startActivity(viewIntent)
    }

    private fun openPhotoFromDialog(imageUri: Uri?, dialog: DialogInterface, which: Int) {
        logButtonPressed("View photo")
        openImageViewer(imageUri)
    }

    /**
     * With a cropItem the crop screen opens for it at its own scale; with null the tap is logged
     * and the folder opens. which and dialog are not used.
     */
    private fun openNextOrFolderFromDialog(
        cropItem: CropItem?,
        folder: String?,
        dialog: DialogInterface,
        which: Int
    ) {
        if (cropItem != null) {
            cropNextImage(cropItem)
        } else {
            logButtonPressed("View folder")
            openFolder(folder)
        }
    }
    /**
     * FileExplorerActivity receives the folder as a file Uri in the intent data.
     */
    private fun openFolder(folder: String?) {
        val viewIntent = Intent(this, FileExplorerActivity::class.java)
        viewIntent.data = Uri.fromFile(File(folder))
        startActivity(viewIntent)
    }
    /**
     * Stores the inverse of the checkbox, so checked means never show again; this button only
     * records that choice and closes.
     */
    private fun saveStoragePermissionSkip(
        preferences: SharedPreferences,
        skipPermission: CheckBox,
        dialog: DialogInterface,
        which: Int
    ) {
        val editor = preferences.edit()
        editor.putBoolean("show_permission", !skipPermission.isChecked)
        editor.apply()
        dialog.dismiss()
    }

    private fun saveStoragePermissionAndRequest(
        preferences: SharedPreferences,
        skipPermission: CheckBox,
        dialog: DialogInterface,
        which: Int
    ) {
        val editor = preferences.edit()
        editor.putBoolean("show_permission", !skipPermission.isChecked)
        editor.apply()
        // The request code 24 returns in onRequestPermissionsResult, so the answer can be matched
        // to this request. The preference is saved first, so the skip choice stands whatever the
        // user answers.
        ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            24
        )
        dialog.dismiss()
    }

    private fun savePhoneStatePermissionSkip(
        preferences: SharedPreferences,
        skipPermission: CheckBox,
        dialog: DialogInterface,
        which: Int
    ) {
        val editor = preferences.edit()
        editor.putBoolean("show_phone_state_permission", !skipPermission.isChecked)
        editor.apply()
        dialog.dismiss()
    }

    private fun savePhoneStatePermissionAndRequest(
        preferences: SharedPreferences,
        skipPermission: CheckBox,
        dialog: DialogInterface,
        which: Int
    ) {
        val editor = preferences.edit()
        editor.putBoolean("show_phone_state_permission", !skipPermission.isChecked)
        editor.apply()
        // Uses request code 36, distinct from the storage request's 24, so the two answers can be
        // told apart.
        ActivityCompat.requestPermissions(
            this,
            arrayOf<String>(Manifest.permission.READ_PHONE_STATE),
            36
        )
        dialog.dismiss()
    }

    /**
     * Leaves the item at position untouched and clears the rest, notifying only rows whose flag
     * actually changed. A position outside the indices clears every row.
     */
    fun clearOtherSelections(imageAdapter: ImageAdapter, position: Int) {
        val imageList = imageAdapter.listOfImages
        for (i in imageList.indices) {
            if (i != position) {
                val currentItem = imageList[i]
                if (currentItem.isSelected) {
                    currentItem.isSelected = false
                    imageAdapter.notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Settings go through cropLauncher, so their result reaches onCropResult.
     */
    fun openSettings() {
        val settingsIntent = Intent(this, SettingsActivity::class.java)
        cropLauncher.launch(settingsIntent)
    }
    fun cropImage(cropItem: CropItem?, scale: Float) {
        val result: File
        val resultUri: Uri
        try {
            // createTempFile makes an empty file with a unique name under cacheDir; deleting it
            // leaves only the unused path, which the crop screen is given as the result Uri.
            result = File.createTempFile("cropped", "cropped", cacheDir)
            if (result.exists()) {
                //noinspection ResultOfMethodCallIgnored
                result.delete()
            }
            // This point is reached only after the file step succeeds; if createTempFile throws,
            // nothing is logged or launched and the catch shows an error instead.
            logScreenOpened("Crop View")
            resultUri = Uri.fromFile(result)
            val cropIntent = Intent(this, CropImageActivity::class.java)
            // The item, the target Uri and the scale travel as extras under these three keys.
            cropIntent.putExtra("CROP_IMAGE_EXTRA_SOURCE_IMAGE_ITEM", cropItem)
            cropIntent.putExtra("CROP_IMAGE_EXTRA_RESULT", resultUri)
            cropIntent.putExtra("CROP_IMAGE_EXTRA_SCALE_VALUE", scale)
            cropLauncher.launch(cropIntent)
        } catch (ex: IOException) {
            showErrorDialog(getString(R.string.upload_file_creation_error))
        }
    }

    /**
     * Returns the first selected item; with none selected it falls back to the first item, and
     * returns null only for an empty list. For example, [a, b*, c*] gives b and [a, b] gives a.
     */
    fun findSelectedImage(imageAdapter: ImageAdapter): CropItem? {
        for (image in imageAdapter.listOfImages) {
            if (image.isSelected) {
                return image
            }
        }
        return if (imageAdapter.listOfImages.size > 0) {
            imageAdapter.listOfImages[0]
        } else null
    }

    /**
     * Pops the fragment back stack, or finishes the activity when at most one entry is left.
     */
    open fun navigateBack() {
        // The test count > 1 keeps the last entry: with 3 entries one pop leaves 2 and the title
        // comes from entry index 1, while with 1 or 0 entries the activity finishes.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
            updateTitleFromBackStack()
        } else {
            finish()
        }
    }

    /**
     * Reuses the item's own scaleFactor, so each image crops at the scale stored with it.
     */
    open fun cropNextImage(nextImage: CropItem) {
        cropImage(nextImage, nextImage.scaleFactor)
    }

    /**
     * Returns true in both branches, reporting the Up event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStackImmediate()
        } else {
            setResult(RESULT_CANCELED)
            finish()
        }
        return true
    }


    /**
     * Reads the name of the top entry at index count - 1; with an empty stack or a null name the
     * current title stays.
     */
    fun updateTitleFromBackStack() {
        val stackCount: Int = supportFragmentManager.backStackEntryCount
        if (stackCount > 0) {
            val backEntry: FragmentManager.BackStackEntry = supportFragmentManager.getBackStackEntryAt(stackCount - 1)
            val title = backEntry.name
            if (title != null) {
                supportActionBar?.title = title
            }
        }
    }

    /**
     * Matches on the text form of originalUri, not on object identity, so two items built for the
     * same URI count as the same image.
     */
    fun containsImage(imageAdapter: ImageAdapter, selectedImage: CropItem): Boolean {
        for (image in imageAdapter.listOfImages) {
            if (image.originalUri.toString() == selectedImage.originalUri.toString()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns the first matching index, or -1 when none matches; items whose originalUri is null
     * never match.
     */
    fun indexOfImageByUrl(imageAdapter: ImageAdapter, imageUrl: String): Int {
        var index = -1
        for (i in imageAdapter.listOfImages.indices) {
            val currentImage = imageAdapter.listOfImages[i]
            if (currentImage.originalUri != null && currentImage.originalUri.toString() == imageUrl) {
                index = i
                break
            }
        }
        return index
    }

    /**
     * eventName must be non-null, because !! throws NullPointerException otherwise. value goes
     * under general_events, the same key logButtonPressed uses.
     */
    fun logEventWithName(eventName: String?, value: String?) {
        val bundle = Bundle()
        bundle.putString("general_events", value)
        firebaseAnalytics.logEvent(eventName!!, bundle)
    }

    /**
     * The count goes under the analytics QUANTITY parameter, with the same non-null rule for
     * eventName.
     */
    fun logEventWithQuantity(eventName: String?, quantity: Int) {
        val bundle = Bundle()
        bundle.putInt(FirebaseAnalytics.Param.QUANTITY, quantity)
        firebaseAnalytics.logEvent(eventName!!, bundle)
    }

    /**
     * Every button tap shares the one event name button_pressed and differs only by the
     * general_events value.
     */
    fun logButtonPressed(buttonName: String?) {
        val bundle = Bundle()
        bundle.putString("general_events", buttonName)
        firebaseAnalytics.logEvent("button_pressed", bundle)
    }

    /**
     * Screens share the event name opened_screen, with the screen told apart by ITEM_NAME.
     */
    fun logScreenOpened(screenName: String?) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName)
        firebaseAnalytics.logEvent("opened_screen", bundle)
    }

    /**
     * Same rule as indexOfImageByUrl, applied to a SharedFilesAdapter's items: first match, or -1.
     */
    fun indexOfSharedFileByUrl(sharedFilesAdapter: SharedFilesAdapter, imageUrl: String): Int {
        var index = -1
        for (i in sharedFilesAdapter.items.indices) {
            val currentImage = sharedFilesAdapter.items[i]
            if (currentImage.originalUri != null && currentImage.originalUri.toString() == imageUrl) {
                index = i
                break
            }
        }
        return index
    }

    fun resetCropStates(imageAdapter: ImageAdapter) {
        for (image in imageAdapter.listOfImages) {
            image.resetCropState()
        }
    }

    /**
     * Unlike findSelectedImage there is no fallback: it returns false when nothing is selected,
     * including on an empty list.
     */
    fun hasSelectedImage(imageAdapter: ImageAdapter): Boolean {
        for (image in imageAdapter.listOfImages) {
            if (image.isSelected)
                return true
        }
        return false
    }

    /**
     * Merges imagesToAdd into the stored recent list and writes the whole list back. contains
     * relies on CropItem equality, so an item equal to a stored one, or a repeat within
     * imagesToAdd, is skipped.
     */
    fun addRecentImages(
        cropFileOptionPreferences: SettingsStore,
        imagesToAdd: List<CropItem>
    ) {
        // The history limit comes from settings and is checked once for each new image below.
        val maxHistorySize: Int = cropFileOptionPreferences.getMaxValue()
        // blockingFirst blocks the calling thread until queryAll emits its first list.
        val resourcesInDb: MutableList<CropItem?>? = imageDao.queryAll().blockingFirst()

        for (image in imagesToAdd) {
            // blockingFirst waits for the stored list, so `!!` never throws. It is only reached when
            // imagesToAdd is not empty.
            if (!resourcesInDb!!.contains(image)) {
                // Only newly added images are stamped. Images already in the list keep their old
                // createdAt.
                image.createdAt = Date()
                // Trims one item from the head only when the list is already above the limit, and
                // before adding. For example, with a limit of 2, [a, b, c] plus d removes a and
                // adds d, giving [b, c, d].
                if (resourcesInDb.size > maxHistorySize) {
                    resourcesInDb.removeAt(0)
                }
                resourcesInDb.add(image)
            }
        }
        // The whole merged list is passed to insertAll, even when no image was new.
        imageDao.insertAll(resourcesInDb)
    }

    companion object
}
