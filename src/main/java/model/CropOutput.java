/*
 * A plain holder filled by setters: the uri stays null and both sizes 0 until set, and nothing
 * checks that they match the file.
 */
package model;

import android.net.Uri;

/**
 * The file that a resize produced, with the size it was written at.
 */
public class CropOutput {

    private Uri uri;
    private int width;
    private int height;

    public Uri getUri() { return uri; }
    public void setUri(Uri uri) { this.uri = uri; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }

    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}
