package model

/**
 * One row of the settings' output format spinner: the format name and its icon.
 */
class ImageTypeItem(val name: String, val icon: Int)
