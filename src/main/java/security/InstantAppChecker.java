/*
 * Decides whether the app runs as an Instant App and caches the answer in static fields for the
 * application context it was computed for, with the synchronized method guarding both fields.
 */
package security;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppChecker {
    private static Context appContext;
    private static Boolean cachedResult;

    /**
     * Checks if the app is running in an Instant App context. The result is cached for the
     * application context it was computed for.
     */
    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        // The answer is recomputed when nothing is cached yet or a different application context
        // is passed, compared by identity.
        if (InstantAppChecker.appContext == null
                || InstantAppChecker.cachedResult == null
                || InstantAppChecker.appContext != applicationContext) {
            // Cleared first so a lookup that throws leaves no cached answer behind.
            InstantAppChecker.cachedResult = null;
            if (PlatformVersion.isAtLeastO()) {
                InstantAppChecker.cachedResult =
                        applicationContext.getPackageManager().isInstantApp();
            } else {
                // Before Android O, an Instant App is recognized by whether the instant apps
                // runtime class can be loaded.
                try {
                    context.getClassLoader()
                            .loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    InstantAppChecker.cachedResult = Boolean.TRUE;
                } catch (ClassNotFoundException e) {
                    InstantAppChecker.cachedResult = Boolean.FALSE;
                }
            }

            InstantAppChecker.appContext = applicationContext;
        }
        return InstantAppChecker.cachedResult;
    }
}
