/*
 * Only public fields with no checks: all start at 0 or false, and nothing keeps several anchor
 * flags from being true together.
 */
package model;

/**
 * Custom crop size, offset and anchor that the alignment dialog (CropTypeDialog) edits, SettingsStore
 * keeps and ImageProcessor.cropByOptions applies to each image of a batch.
 */
public class CropSettings {
    public int width;
    public int height;
    public int xAxis;
    public int yAxis;
    public boolean center;
    public boolean top;
    public boolean bottom;
    public boolean left;
    public boolean right;
    public boolean topLeft;
    public boolean topRight;
    public boolean bottomLeft;
    public boolean bottomRight;
}
