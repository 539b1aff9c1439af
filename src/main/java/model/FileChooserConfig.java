/*
 * Serializable so it fits in a Bundle as one extra; folderName stays null until set.
 */
package model;

import java.io.Serializable;

/**
 * Arguments of the settings screen's folder chooser: the name of the folder it offers to create.
 */
public class FileChooserConfig implements Serializable {

    private String folderName;

    public String getFolderName() { return folderName; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
}
