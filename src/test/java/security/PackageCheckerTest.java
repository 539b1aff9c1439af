/*
 * Runs PackageChecker and InstantAppChecker against the test package manager, installing fake
 * packages and setting calling uids to steer their answers. PackageChecker answers permission,
 * package-info and uid questions for the context it wraps. It decides whether the current binder
 * caller is an instant app from the package of the calling uid. InstantAppChecker keeps one answer
 * per application context, so a later change to that app's package is not seen.
 */
package security;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PackageCheckerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());

    /**
     * The instant flag sits on applicationInfo, so that object is created and given the same
     * package name.
     */
    private void installInstantApp(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.privateFlags = ApplicationInfo.PRIVATE_FLAG_INSTANT;
        packages.installPackage(info);
    }

    @Test
    public void answersPermissionPackageAndUidQuestionsForThisApp() throws Exception {
        PackageChecker checker = new PackageChecker(app);
        String name = app.getPackageName();
        int uid = Process.myUid();

        // CAMERA starts out not granted in the test environment, so the first check gives
        // PERMISSION_DENIED.
        assertEquals(PERMISSION_DENIED, checker.checkPermission(Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertEquals(PERMISSION_GRANTED, checker.checkPermission(Manifest.permission.CAMERA));

        assertEquals(name, checker.getAppInfo(name, 0).packageName);
        assertEquals(name, checker.getPackageInfo(name, 0).packageName);
        assertEquals(name, checker.getPackageInfoCompat(name, 0, 0).packageName);

        // The uid is mapped to this package first, so both uid lookups have a package to find.
        packages.setPackagesForUid(uid, name);
        assertArrayEquals(new String[] {name}, checker.getPackagesForUid(uid));
        assertTrue(checker.checkPackageForUid(uid, name));
        assertFalse(checker.checkPackageForUid(uid, "other.package"));
    }

    @Test
    public void callerIsInstantAppOnlyWhenItsPackageIs() {
        PackageChecker checker = new PackageChecker(app);
        // With no calling uid set, the caller is this app itself, which is not installed as
        // instant.
        assertFalse(checker.isCallerInstantApp());

        int otherUid = Process.myUid() + 1;
        ShadowBinder.setCallingUid(otherUid);
        // A uid with no package name behind it is not reported as an instant app.
        assertFalse(checker.isCallerInstantApp());

        installInstantApp("other.instant");
        packages.setNameForUid(otherUid, "other.instant");
        assertTrue(checker.isCallerInstantApp());
    }

    @Test
    public void instantAppAnswerIsCachedPerApplicationContext() {
        // This first answer is stored for the application context.
        assertFalse(InstantAppChecker.isInstantApp(app));

        installInstantApp(app.getPackageName());
        // Still false, because the stored answer is returned instead of checking the newly
        // installed flag.
        assertFalse(InstantAppChecker.isInstantApp(app));

        // Because getApplicationContext returns the wrapper itself, it becomes a separate cache
        // key, so this lookup checks the package again and sees the instant flag.
        Context otherApplication = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        assertTrue(InstantAppChecker.isInstantApp(otherApplication));
    }
}
