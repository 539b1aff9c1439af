/*
 * Stores the file explorer's display and path options in a private SharedPreferences file named
 * "file_explorer_settings", one key per option. Instances come only from fromContext; each getter
 * reads its key with a fixed default, and each setter writes one key through its own editor and
 * apply(). The object caches no values, so a getter sees a setter's write at once through the
 * shared preferences instance.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import files.FileUtils;

import java.io.File;

public class FileExplorerPreferences {
    /**
     * Held for the object's lifetime; every read and write here goes through it.
     */
    private final SharedPreferences preferences;

    /**
     * Private so fromContext is the only way to build one, which fixes the file name and mode.
     */
    private FileExplorerPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static FileExplorerPreferences fromContext(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app, and repeated calls with the same
        // name return the same preferences object, so separate instances see the same stored
        // values.
        SharedPreferences preferences = context.getSharedPreferences("file_explorer_settings", Context.MODE_PRIVATE);

        return new FileExplorerPreferences(preferences);
    }

    public boolean isArrangeStatus() {
        return this.preferences.getBoolean("arrange_status", true);
    }

    /**
     * Returns 0 when nothing is stored; what each number means is left to callers.
     */
    public int getFileArrange() {
        return this.preferences.getInt("file_arrange", 0);
    }

    public boolean isGridListView() {
        return this.preferences.getBoolean("grid_list_view", true);
    }

    /**
     * The fallback is computed on every call, so FileUtils.getRootDirectory runs even when a path
     * is already stored; the context is needed only for that fallback.
     */
    public String getPreselectedPath(Context context) {
        return this.preferences.getString("preselected_path",
                FileUtils.getRootDirectory(context).getAbsoluteFile().getAbsolutePath());
    }

    public boolean isSelectFileGridListView() {
        return this.preferences.getBoolean("select_file_grid_list_view", true);
    }

    public boolean isShowFileSize() {
        return this.preferences.getBoolean("show_file_size", true);
    }

    /**
     * With no stored "file_path" the result is the root joined to the pictures folder name, so a
     * root of /r gives /r/Pictures.
     */
    public String getFilePath(Context context) {
        String defaultPath = FileUtils.getRootDirectory(context).getAbsoluteFile()
                + File.separator + Environment.DIRECTORY_PICTURES;

        return this.preferences.getString("file_path", defaultPath);
    }

    //region Setters
    public void setArrangeStatus(boolean arrangeStatus) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // following getter already sees the new value, but a crash right after may lose it.
        this.preferences.edit().putBoolean("arrange_status", arrangeStatus).apply();
    }

    public void setDefaultFilePath(boolean defaultFilePath) {
        this.preferences.edit().putBoolean("default_file_path", defaultFilePath).apply();
    }

    public void setFileArrange(int fileArrange) {
        this.preferences.edit().putInt("file_arrange", fileArrange).apply();
    }

    public void setGridListView(boolean gridListView) {
        this.preferences.edit().putBoolean("grid_list_view", gridListView).apply();
    }

    public void setShowHiddenFiles(boolean showHidden) {
        this.preferences.edit().putBoolean("show_hidden_files", showHidden).apply();
    }

    public void setPreselectedPath(String preSelectedPath) {
        this.preferences.edit().putString("preselected_path", preSelectedPath).apply();
    }

    public void setFilePath(String filePath) {
        this.preferences.edit().putString("file_path", filePath).apply();
    }

    public void setSelectFileGridListView(boolean selectFileGridListView) {
        this.preferences.edit().putBoolean("select_file_grid_list_view", selectFileGridListView).apply();
    }

    public void setShowAllFiles(boolean showAllFiles) {
        this.preferences.edit().putBoolean("show_all_files", showAllFiles).apply();
    }

    public void setShowFileSize(boolean showFileSize) {
        this.preferences.edit().putBoolean("show_file_size", showFileSize).apply();
    }

    public void setShowPhotoSize(boolean showPhotoSize) {
        this.preferences.edit().putBoolean("show_photo_size", showPhotoSize).apply();
    }
    //endregion

    public boolean isShowAllFiles() {
        // Unlike most flags here this one defaults to false, as does show_hidden_files below.
        return this.preferences.getBoolean("show_all_files", false);
    }

    public boolean isShowFileImages() {
        return this.preferences.getBoolean("show_file_images", true);
    }

    public boolean isShowHiddenFiles() {
        return this.preferences.getBoolean("show_hidden_files", false);
    }

    public boolean showDirectories() {
        return this.preferences.getBoolean("show_directories", true);
    }

    public boolean isShowPhotoSize() {
        return this.preferences.getBoolean("show_photo_size", true);
    }

    public void setShowStatusPopup(boolean showStatusPopup) {
        this.preferences.edit().putBoolean("show_status_popup", showStatusPopup).apply();
    }

    public boolean isShowStatusPopup() {
        return this.preferences.getBoolean("show_status_popup", true);
    }

    /**
     * Defaults to true; setDefaultFilePath writes this same key.
     */
    public boolean isDefaultFilePath() {
        return this.preferences.getBoolean("default_file_path", true);
    }
}
