/*
 * Writes an ExtendableSavedState into a Parcel and reads it back through CREATOR. The check is
 * that the superState bundle and each named bundle in states come back under their own keys.
 */
package savedstate;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtendableSavedStateTest {

    @Test
    public void keepsNamedBundlesThroughParcel() {
        Bundle superState = new Bundle();
        superState.putString("view", "top");
        ExtendableSavedState saved = new ExtendableSavedState(superState);
        Bundle first = new Bundle();
        first.putInt("count", 3);
        Bundle second = new Bundle();
        second.putString("name", "crop");
        saved.states.put("first", first);
        saved.states.put("second", second);

        Parcel parcel = Parcel.obtain();
        saved.writeToParcel(parcel, 0);
        // After writing, the position sits at the end of the data, so it is rewound to 0 before
        // createFromParcel reads it.
        parcel.setDataPosition(0);
        ExtendableSavedState restored = ExtendableSavedState.CREATOR.createFromParcel(parcel);
        // The parcel is returned to the pool only after createFromParcel has read it.
        parcel.recycle();

        assertEquals(2, restored.states.size());
        assertEquals(3, restored.states.get("first").getInt("count"));
        assertEquals("crop", restored.states.get("second").getString("name"));
        assertEquals("top", ((Bundle) restored.getSuperState()).getString("view"));
    }
}
