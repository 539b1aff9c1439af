/*
 * Keeps the app's settings in a private SharedPreferences file named "settings" and exposes them
 * as typed getters and setters under fixed key strings, with the file directory and default-path
 * flag held in a FileExplorerPreferences object instead. A read of a key that was never written
 * returns the built-in default, e.g. 1000 for crop width and height or 32 for the corner radius.
 * Each setter opens its own editor and calls apply(), so the new value is seen by later reads here
 * while the disk write happens in the background. Instances come only from create(Context), as the
 * constructor is private.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import model.CropSettings;
import settings.FileExplorerPreferences;

public class SettingsStore {
    private final SharedPreferences prefs;
    private final FileExplorerPreferences appConfig;

    /**
     * The preferences file is passed in, while the path settings are loaded from the context once,
     * here.
     */
    private SettingsStore(Context context, SharedPreferences prefs) {
        this.prefs = prefs;
        this.appConfig = FileExplorerPreferences.fromContext(context);
    }

    public static SettingsStore create(Context context) {
        return new SettingsStore(context, context.getSharedPreferences("settings", Context.MODE_PRIVATE));
    }

    public boolean isShowNativeFilePicker() {
        return prefs.getBoolean("show_native_file_picker", false);
    }

    public boolean isSkipPopupRoundSet() {
        return prefs.getBoolean("skip_popup_round_set", true);
    }

    /**
     * Reads the default-path flag that setDefaultFlag writes, not the "skip_file_picker" key used
     * by isSkipFilePicker and setSkipFilePicker.
     */
    public boolean isSkipFilePickerGlobal() {
        return appConfig.isDefaultFilePath();
    }

    /**
     * Builds a new object on each call, so changing it has no effect until it is passed to
     * saveCropSettings. With nothing saved, the result is a 1000 by 1000 crop at (0, 0) with only
     * center alignment set.
     */
    public CropSettings getCropSettings() {
        CropSettings settings = new CropSettings();
        settings.width = prefs.getInt("custom_width", 1000);
        settings.height = prefs.getInt("custom_height", 1000);
        settings.xAxis = prefs.getInt("x_coordinate", 0);
        settings.yAxis = prefs.getInt("y_coordinate", 0);
        settings.center = prefs.getBoolean("center_alignment", true);
        settings.bottom = prefs.getBoolean("bottom_alignment", false);
        settings.top = prefs.getBoolean("top_alignment", false);
        settings.left = prefs.getBoolean("left_alignment", false);
        settings.right = prefs.getBoolean("right_alignment", false);
        settings.bottomLeft = prefs.getBoolean("bottom_left", false);
        settings.bottomRight = prefs.getBoolean("bottom_right", false);
        settings.topLeft = prefs.getBoolean("top_left", false);
        settings.topRight = prefs.getBoolean("top_right", false);
        return settings;
    }

    /**
     * Reads the same key as getCropSettings, so setCustomHeight or saveCropSettings changes both
     * results.
     */
    public int getCustomHeight() {
        return prefs.getInt("custom_height", 1000);
    }

    public int getCustomWidth() {
        return prefs.getInt("custom_width", 1000);
    }

    public boolean isGoldApp() {
        return prefs.getBoolean("gold_app", false);
    }


    public int getMaxValue() {
        return 100;
    }

    public String getAppDirectory(Context context) {
        return appConfig.getFilePath(context);
    }

    public float getRoundCornerRadius() {
        return prefs.getFloat("round_corner_all_files", 32f);
    }

    public int getSelectedFormat() {
        return prefs.getInt("selectedFormat", 0);
    }

    public boolean isShowSizeInfo() {
        return prefs.getBoolean("show_size_info", true);
    }

    public boolean isSquareImageCrop() {
        return prefs.getBoolean("hasSquareImageCrop", false);
    }

    /**
     * The keys here must match those read in getCropSettings, or saved values come back as
     * defaults. For example, width 0 and height 800 leave the stored width as it was (1000 if
     * never set) and store 800. The alignment flags are written as given, with no check that only
     * one is true.
     */
    public void saveCropSettings(CropSettings settings) {
        // Only positive sizes are stored; others keep the previous value
        if (settings.width > 0) {
            prefs.edit().putInt("custom_width", settings.width).apply();
        }
        if (settings.height > 0) {
            prefs.edit().putInt("custom_height", settings.height).apply();
        }
        prefs.edit().putInt("x_coordinate", settings.xAxis).apply();
        prefs.edit().putInt("y_coordinate", settings.yAxis).apply();
        prefs.edit().putBoolean("center_alignment", settings.center).apply();
        prefs.edit().putBoolean("bottom_alignment", settings.bottom).apply();
        prefs.edit().putBoolean("top_alignment", settings.top).apply();
        prefs.edit().putBoolean("left_alignment", settings.left).apply();
        prefs.edit().putBoolean("right_alignment", settings.right).apply();
        prefs.edit().putBoolean("bottom_left", settings.bottomLeft).apply();
        prefs.edit().putBoolean("bottom_right", settings.bottomRight).apply();
        prefs.edit().putBoolean("top_left", settings.topLeft).apply();
        prefs.edit().putBoolean("top_right", settings.topRight).apply();
    }

    /**
     * Unlike saveCropSettings, this writes any value, including zero or negative ones.
     */
    public void setCustomHeight(int height) {
        prefs.edit().putInt("custom_height", height).apply();
    }

    public void setCustomWidth(int width) {
        prefs.edit().putInt("custom_width", width).apply();
    }

    /**
     * Stored by FileExplorerPreferences and read back through isSkipFilePickerGlobal.
     */
    public void setDefaultFlag(boolean isDefault) {
        appConfig.setDefaultFilePath(isDefault);
    }

    public void setGoldApp(boolean isGold) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("gold_app", isGold);
        editor.apply();
    }

    public void setShowNativeFilePicker(boolean show) {
        prefs.edit().putBoolean("show_native_file_picker", show).apply();
    }

    public void setAppDirectory(String directory) {
        appConfig.setFilePath(directory);
    }

    public void setPlayStoreImageCrop(boolean crop) {
        prefs.edit().putBoolean("playStoreImageCrop", crop).apply();
    }

    /**
     * Stored as a float under the key that getRoundCornerRadius reads, which falls back to 32 when
     * unset.
     */
    public void setRoundCornerRadius(float radius) {
        prefs.edit().putFloat("round_corner_all_files", radius).apply();
    }

    public void setSelectedFormat(int position) {
        prefs.edit().putInt("selectedFormat", position).apply();
    }

    public void setSkipFilePicker(boolean skip) {
        prefs.edit().putBoolean("skip_file_picker", skip).apply();
    }

    public void setShowSizeInfo(boolean show) {
        prefs.edit().putBoolean("show_size_info", show).apply();
    }

    public void setSkipPopupRoundSet(boolean value) {
        prefs.edit().putBoolean("skip_popup_round_set", value).apply();
    }

    public void setSquareImageCrop(boolean crop) {
        prefs.edit().putBoolean("hasSquareImageCrop", crop).apply();
    }

    /**
     * Defaults to true when the key is unset, so the picker is skipped until
     * setSkipFilePicker(false) is called.
     */
    public boolean isSkipFilePicker() {
        return prefs.getBoolean("skip_file_picker", true);
    }
}
