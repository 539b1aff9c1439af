/*
 * Mutable public fields that start at single selection, no root directory and no extension filter.
 */
package model;

import java.io.File;

/**
 * What a file list shows and how it selects: selectionMode 0 selects one file, 1 several.
 */
public class FileListSettings {

    public int selectionMode = 0;
    public File rootDirectory;
    /** Extensions to show, without the dot; null shows every file. */
    public String[] extensions;
    public int listMode = 0;
    public int checkBoxState = 0;
}
