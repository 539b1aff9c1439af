/*
 * Passes no data, so a listener reads the new selection from its source.
 */
package listener;

/**
 * Told by the chooser's FileListAdapter each time its selection changes.
 */
public interface SelectionListener {
    void onSelectionChanged();
}
