/*
 * View saved state that carries, on top of the parent state, a map from string keys to Bundles.
 * writeToParcel writes the count, then the keys as a string array, then the bundles as a typed
 * array; the private Parcel constructor reads them back in that same order and rebuilds the map,
 * so the two must change together.
 */
package savedstate;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

import androidx.collection.SimpleArrayMap;

/**
 * Saved state that keeps a map of named sub-state bundles.
 */
public class ExtendableSavedState extends AbsSavedState {

    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return "ExtendableSavedState{"
                + Integer.toHexString(System.identityHashCode(this))
                + " states=" + states + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The count comes first so the reader can size its arrays before readStringArray and
        // readTypedArray, which fill arrays of matching length.
        final int N = states.size();
        dest.writeInt(N);

        String[] keys = new String[N];
        Bundle[] values = new Bundle[N];

        // Keys and values are copied at the same index so keys[i] pairs with values[i]; for
        // example {a→b1, c→b2} writes 2, [a, c], [b1, b2].
        for (int i = 0; i < N; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }

        dest.writeStringArray(keys);
        dest.writeTypedArray(values, 0);
    }

    private ExtendableSavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        int N = in.readInt();

        String[] keys = new String[N];
        in.readStringArray(keys);

        Bundle[] values = new Bundle[N];
        in.readTypedArray(values, Bundle.CREATOR);

        states = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            states.put(keys[i], values[i]);
        }
    }

    /**
     * As a ClassLoaderCreator it passes the given loader on to AbsSavedState for reading the
     * parent state; the plain createFromParcel passes null.
     */
    public static final Parcelable.Creator<ExtendableSavedState> CREATOR
            = new Parcelable.ClassLoaderCreator<ExtendableSavedState>() {
        @Override
        public ExtendableSavedState createFromParcel(Parcel in) {
            return new ExtendableSavedState(in, null);
        }

        @Override
        public ExtendableSavedState createFromParcel(Parcel in, ClassLoader loader) {
            return new ExtendableSavedState(in, loader);
        }

        @Override
        public ExtendableSavedState[] newArray(int size) {
            return new ExtendableSavedState[size];
        }
    };
}
