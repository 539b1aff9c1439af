/*
 * Saves crop settings twice through a SettingsStore and reads them back. A zero or negative width
 * or height leaves the earlier positive size in place, while the offset and the corner flag are
 * replaced, a negative offset included.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import model.CropSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {

    @Test
    public void cropSettingsKeepTheLastPositiveSizeButAnyOffset() {
        SettingsStore store = SettingsStore.create(RuntimeEnvironment.getApplication());
        CropSettings settings = new CropSettings();
        settings.width = 300;
        settings.height = 200;
        store.saveCropSettings(settings);
        // The same object is saved again, so only the fields changed here differ between the two
        // saves.
        settings.width = 0;
        settings.height = -5;
        settings.xAxis = -3;
        settings.topLeft = true;
        store.saveCropSettings(settings);

        CropSettings read = store.getCropSettings();
        assertEquals(300, read.width);
        assertEquals(200, read.height);
        assertEquals(-3, read.xAxis);
        assertTrue(read.topLeft);
    }
}
