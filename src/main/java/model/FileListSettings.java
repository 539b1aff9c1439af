package model;

import java.io.File;

/**
 * What a file list shows and how it selects. selectMode, selectionMode and selectionType are one
 * value (0 one file, 1 several); startDirectory, root and rootDirectory are one directory.
 */
public class FileListSettings {

    public int selectionMode = 0;
    public File rootDirectory;
    /** Extensions to show, without the dot; null shows every file. */
    public String[] extensions;
    public int listMode = 0;
    public int checkBoxState = 0;

    public int getSelectMode() { return selectionMode; }
    public void setSelectMode(int selectMode) { selectionMode = selectMode; }

    public int getSelectionType() { return selectionMode; }
    public void setSelectionType(int selectionType) { selectionMode = selectionType; }

    public File getStartDirectory() { return rootDirectory; }
    public void setStartDirectory(File startDirectory) { rootDirectory = startDirectory; }

    public File getRoot() { return rootDirectory; }
    public void setRoot(File root) { rootDirectory = root; }
}
