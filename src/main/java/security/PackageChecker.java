package security;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;

import com.google.android.gms.common.util.PlatformVersion;

public class PackageChecker {

    private final Context context;

    public PackageChecker(Context context) {
        this.context = context;
    }

    public int checkPermission(String permission) {
        // Granted if either the calling process or this one holds the permission.
        return context.checkCallingOrSelfPermission(permission);
    }

    public ApplicationInfo getAppInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(packageName, flags);
    }

    public PackageInfo getPackageInfo(String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName, flags);
    }

    public final String[] getPackagesForUid(int uid) {
        return context.getPackageManager().getPackagesForUid(uid);
    }

    /**
     * Returns true if the caller of this method is an Instant App context.
     *
     * <p>Calls from the own UID are checked with {@link InstantAppChecker}, other calls via
     * PackageManager.
     */
    public boolean isCallerInstantApp() {
        // Calls from this process's own uid use the cached InstantAppChecker result.
        if (Binder.getCallingUid() == Process.myUid()) {
            return InstantAppChecker.isInstantApp(context);
        }

        if (PlatformVersion.isAtLeastO()) {
            PackageManager pm = context.getPackageManager();
            // Null when the uid has no known name, and such a caller counts as not an instant app.
            final String calling = pm.getNameForUid(Binder.getCallingUid());
            if (calling != null) {
                return pm.isInstantApp(calling);
            }
        }

        // Also reached whenever isAtLeastO() is false, so other callers then always count as not
        // instant apps.
        return false;
    }

    /**
     * Returns the package info with signatures; {@code flags} and {@code myUserId} are not used.
     */
    public final PackageInfo getPackageInfoCompat(
            String packageName, int flags, int myUserId)
            throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
    }

    /**
     * Checks whether {@code packageName} belongs to {@code uid}, through AppOpsManager where
     * available and otherwise through the packages of the uid.
     */
    @TargetApi(19)
    public final boolean checkPackageForUid(int uid, String packageName) {
        boolean found = false;
        if (PlatformVersion.isAtLeastKitKat()) {
            // checkPackage throws SecurityException when the package does not belong to the uid,
            // which leaves found false.
            try {
                ((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                        .checkPackage(uid, packageName);
                found = true;
            } catch (SecurityException ignored) {
            }
        } else {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            // A null package name, or a uid with no packages, never matches.
            if (packageName == null || packageNames == null) {
                return false;
            }
            for (int i = 0; i < packageNames.length; i++) {
                if (packageName.equals(packageNames[i])) {
                    return true;
                }
            }
        }
        return found;
    }
}
