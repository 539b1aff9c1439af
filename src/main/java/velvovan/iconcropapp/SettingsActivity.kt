/*
 * Runs the crop settings screen. onCreate fills each control from SettingsStore. The file chooser,
 * round-factor and max-size dialogs report back through the listener callbacks. Apart from the
 * custom width and height, nothing is written to the store until the save menu item runs
 * saveSettings. The picked folder and round factor live in fields and survive recreation through
 * the instance state bundle, while checkboxes and the spinner are read straight from the views at
 * save time. The round-corner and custom-size buttons are enabled only while isGoldApp is true,
 * and onResume re-checks this so they can unlock without reopening the screen.
 */
package velvovan.iconcropapp

import adapter.ImageTypeAdapter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import app.imagepick.BaseImageActivity
import app.crop.dialog.MaxSizeDialogFragment
import app.crop.dialog.RoundFactorDialog
import filechooser.FileChooserDialog
import kotlin.math.roundToInt
import model.FileChooserConfig
import model.ImageTypeItem
import app.settings.SettingsStore

class SettingsActivity : BaseImageActivity(), FileChooserDialog.Listener,
    RoundFactorDialog.OnRoundFactorSetListener, MaxSizeDialogFragment.MaxSizeListener {

    /**
     * Read in onCreate and written in saveSettings; onSizeSelected also writes to it at once.
     */
    private lateinit var cropFileOptionPreferences: SettingsStore

    private lateinit var textSpinner: Spinner
    private lateinit var squareImageCrop: CheckBox
    private lateinit var lockedGoldItemContainer: View
    private lateinit var showSizeInfo: CheckBox
    private lateinit var showRoundCropFactor: CheckBox
    private lateinit var changeRoundCornerButton: Button
    private lateinit var roundCornersInfo: TextView
    private lateinit var lockedFeaturesLabel: TextView
    private lateinit var changeImageSizeButton: Button
    private lateinit var customSizeCrop: TextView
    private lateinit var pathInfo: TextView
    private lateinit var dialog: FileChooserDialog
    private lateinit var showPopupFilePicker: CheckBox
    private lateinit var useDefaultFilePath: CheckBox

    /**
     * Folder reported by the file chooser during this screen's lifetime; null means none was
     * picked.
     */
    private var selectedPath: String? = null
    /**
     * Whole-number corner radius that is shown and later saved; it comes from the store, the
     * restored bundle or onRoundFactorSet.
     */
    private var roundCornerFactor: Int = 0
    companion object {
        private const val SAVE_PARAM_KEY = "path"
        private const val SAVE_PARAM_ROUND_KEY ="param_round_factor"

        /**
         * Result code passed to setResult when the user saves, so the caller can tell a save from
         * a plain back.
         */
        const val OPTIONS_SAVED = 250

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_settings)

        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString(SAVE_PARAM_KEY)
            roundCornerFactor = savedInstanceState.getInt(SAVE_PARAM_ROUND_KEY)
        }

        cropFileOptionPreferences = SettingsStore.create(this@SettingsActivity)

        showPopupFilePicker = findViewById(R.id.show_popup_file_picker)
        useDefaultFilePath = findViewById(R.id.use_default_path)
        lockedGoldItemContainer = findViewById(R.id.gold_item_container)
        val buyRoundCornerItem: View = findViewById(R.id.buy_golden_app)
        val basicInfoContainer: View = findViewById(R.id.basic_info_container)
        val pathChooser: View = findViewById(R.id.path_chooser)

        squareImageCrop = findViewById(R.id.square_image_crop)
        showSizeInfo = findViewById(R.id.show_crop_info)
        showRoundCropFactor = findViewById(R.id.show_round_crop_factor)
        pathInfo = findViewById(R.id.path_info)
        roundCornersInfo = findViewById(R.id.info_round_corner_label)
        changeRoundCornerButton = findViewById(R.id.set_round_corner_button)
        textSpinner = findViewById(R.id.text_spinner)
        lockedFeaturesLabel = findViewById(R.id.locked_features_label)
        changeImageSizeButton = findViewById(R.id.set_custom_size_btn)
        customSizeCrop = findViewById(R.id.info_custom_size_label)

        // The stored radius is a Float, shown and edited as a whole number, e.g. 7.4 is shown as
        // 7. On recreation the unsaved value restored above stays.
        if (savedInstanceState == null) roundCornerFactor = cropFileOptionPreferences.getRoundCornerRadius().roundToInt()

        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.ic_keyboard_arrow_left)
            it.setTitle(R.string.settings_label)
        }

        showPopupFilePicker.isChecked = cropFileOptionPreferences.isSkipFilePicker()
        useDefaultFilePath.isChecked = cropFileOptionPreferences.isSkipFilePickerGlobal()

        roundCornersInfo.text = getString(R.string.corner_radius, roundCornerFactor.toString())

        // Locks or unlocks the premium controls, which are the buttons that open the round-factor
        // and custom-size dialogs.
        if (cropFileOptionPreferences.isGoldApp()) {
            lockedGoldItemContainer.visibility = View.GONE
            lockedFeaturesLabel.visibility = View.GONE
            changeRoundCornerButton.isEnabled = true
            changeImageSizeButton.isEnabled = true
        } else {
            lockedGoldItemContainer.visibility = View.VISIBLE
            lockedFeaturesLabel.visibility = View.VISIBLE
            changeRoundCornerButton.isEnabled = false
            changeImageSizeButton.isEnabled = false
        }

        customSizeCrop.text = getString(R.string.custom_size_crop,
            cropFileOptionPreferences.getCustomWidth(),
            cropFileOptionPreferences.getCustomHeight())

        buyRoundCornerItem.setOnClickListener {
            launchPurchase(purchaseItem)
        }

        // Icons are picked by comparing each name with the array's second and third entries. A
        // name equal to entry 1 gets ic_select_two, one equal to entry 2 gets ic_select_three, and
        // any other gets ic_select_one. The array needs at least three entries or the indexing
        // throws.
        val imageTypeNames = resources.getStringArray(R.array.settings_default_image).toList()
        val imageTypes: MutableList<ImageTypeItem> = ArrayList()
        imageTypeNames.forEach {
            var iconImageId: Int = R.drawable.ic_select_one
            if (it == imageTypeNames[1]) {
                iconImageId = R.drawable.ic_select_two
            }
            if (it == imageTypeNames[2]) {
                iconImageId = R.drawable.ic_select_three
            }

            imageTypes.add(ImageTypeItem(it, iconImageId))
        }

        basicInfoContainer.visibility = View.INVISIBLE

        val imageTypeAdapter = ImageTypeAdapter(this@SettingsActivity, imageTypes)
        basicInfoContainer.visibility = View.VISIBLE
        textSpinner.adapter = imageTypeAdapter

        pathInfo.text = cropFileOptionPreferences.getAppDirectory(this@SettingsActivity)
        // The stored format is a spinner position, and saveSettings writes it back from
        // selectedItemPosition.
        textSpinner.setSelection(cropFileOptionPreferences.getSelectedFormat())
        squareImageCrop.isChecked = cropFileOptionPreferences.isSquareImageCrop()
        showSizeInfo.isChecked = cropFileOptionPreferences.isShowSizeInfo()
        // Each checkbox is bound to the store getter of its paired setter in saveSettings, e.g.
        // showRoundCropFactor to isSkipPopupRoundSet and setSkipPopupRoundSet.
        showRoundCropFactor.isChecked = cropFileOptionPreferences.isSkipPopupRoundSet()

        // The chooser is built once and reused. Its listener is attached on every click before
        // showing, and both onPathSelected and onDialogClosed dismiss it.
        val config = FileChooserConfig()
        config.setFolderName("photo_crop_files")
        dialog = FileChooserDialog.newInstance(config)

        pathChooser.setOnClickListener {
            dialog.setListener(this@SettingsActivity)
            dialog.show(supportFragmentManager, null)
        }

        invalidateOptionsMenu()

        changeRoundCornerButton.setOnClickListener {
            // The dialog is seeded with the stored Float radius, not the possibly newer unsaved
            // roundCornerFactor; its answer arrives in onRoundFactorSet.
            val dialogRoundSet = RoundFactorDialog.newInstance(cropFileOptionPreferences.getRoundCornerRadius())
            dialogRoundSet.show(supportFragmentManager, "SetRoundCropFactorDialog")
        }

        changeImageSizeButton.setOnClickListener {
            // The chosen size comes back through onSizeSelected.
            val dialogMaxSize = MaxSizeDialogFragment()
            dialogMaxSize.show(supportFragmentManager, "SetCustomCropArea")
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings_items, menu)
        return true

    }

    /**
     * super runs first for every item, and true is returned whatever was tapped; only action_save
     * gets handling here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        if (item.itemId == R.id.action_save) {
            saveSettings()
        }

        return true
    }

    /**
     * Only ever unlocks; the locked state is set once in onCreate and never applied again here.
     */
    override fun onResume() {
        super.onResume()
        if (cropFileOptionPreferences.isGoldApp()) {
            lockedFeaturesLabel.visibility = View.GONE
            lockedGoldItemContainer.visibility = View.GONE
            changeRoundCornerButton.isEnabled = true
            changeImageSizeButton.isEnabled = true
        }
    }

    /**
     * Keeps the two values that are not yet persisted, so a recreation before saving does not lose
     * them.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SAVE_PARAM_KEY, selectedPath)
        outState.putInt(SAVE_PARAM_ROUND_KEY, roundCornerFactor)
    }

    public override fun onStart() {
        super.onStart()
        updateTitleFromBackStack()
    }

    /**
     * Rounds to a whole number, e.g. 12.6 becomes 13. The value is only shown here and is stored
     * when the user saves.
     */
    override fun onRoundFactorSet(newFactor: Float) {
        roundCornerFactor = newFactor.roundToInt()
        roundCornersInfo.text = getString(R.string.corner_radius, roundCornerFactor.toString())
    }

    override fun onDialogClosed() {
        dialog.dismiss()
    }

    /**
     * Unlike the other settings, this writes to the store at once, so the custom size stays even
     * if the user leaves without saving.
     */
    override fun onSizeSelected(width: Int, height: Int) {
        cropFileOptionPreferences.setCustomWidth(width)
        cropFileOptionPreferences.setCustomHeight(height)
        customSizeCrop.text = getString(R.string.custom_size_crop, width, height)
    }

    /**
     * The path is only held and shown here; saveSettings persists it.
     */
    override fun onPathSelected(path: String) {
        selectedPath = path
        pathInfo.text = path
        dialog.dismiss()
    }

    private fun saveSettings() {
        // Each save clears this flag whatever the controls show.
        cropFileOptionPreferences.setPlayStoreImageCrop(false)
        // selectedPath is still null if no folder was picked during this screen's lifetime, and
        // the stored folder is then kept.
        selectedPath?.let { cropFileOptionPreferences.setAppDirectory(it) }
        cropFileOptionPreferences.setSelectedFormat(textSpinner.selectedItemPosition)
        cropFileOptionPreferences.setSquareImageCrop(squareImageCrop.isChecked)
        cropFileOptionPreferences.setShowSizeInfo(showSizeInfo.isChecked)
        cropFileOptionPreferences.setSkipPopupRoundSet(showRoundCropFactor.isChecked)
        cropFileOptionPreferences.setRoundCornerRadius(roundCornerFactor.toFloat())
        cropFileOptionPreferences.setSkipFilePicker(showPopupFilePicker.isChecked)
        // The use_default_path checkbox was filled from isSkipFilePickerGlobal and is written back
        // through setDefaultFlag.
        cropFileOptionPreferences.setDefaultFlag(useDefaultFilePath.isChecked)
        invalidateOptionsMenu()
        finishWithSavedResult()
    }

    private fun finishWithSavedResult() {
        // The result is set before finish so the calling activity receives OPTIONS_SAVED.
        setResult(OPTIONS_SAVED)
        finish()
        Toast.makeText(this, R.string.settings_saved_label, Toast.LENGTH_LONG).show()
    }

    /**
     * Pops only while more than one entry is on the back stack, so the first fragment is never
     * popped; with zero or one entry the activity finishes instead.
     */
    override fun navigateBack() {
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
            updateTitleFromBackStack()
        } else {
            finish()
        }
    }

}
