/*
 * Stand-in for the analytics service's FirebaseAnalytics (not served by a registry here): the members the app
 * calls, logging each event to the device log instead of sending it anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final String TAG = "Analytics";
    private static FirebaseAnalytics instance;

    /**
     * Holds only two of Firebase Analytics' many Param constants, with the same values.
     */
    public static final class Param {
        public static final String QUANTITY = "quantity";
        public static final String ITEM_NAME = "item_name";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
