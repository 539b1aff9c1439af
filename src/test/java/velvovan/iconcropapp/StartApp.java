/*
 * A single test, start, picks its first intent by asking the package manager to resolve it within
 * the app's own package. It launches that activity and then follows the explicit intents each
 * screen starts, for at most five hops. launch and settle run the main looper twenty times with a
 * short sleep between runs, so work that finishes on background threads is posted and run before
 * the next step. print then walks the final window's views depth first and skips hidden subtrees.
 */
package velvovan.iconcropapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric (README: "Start"): the launcher activity as the manifest declares it, or, with
 * -Dimage=file, OpenActivity with a VIEW intent on that file; follows the activities each one starts, lets them
 * settle and prints the screen: every shown view with its id, class and text, and the open dialog if any.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent intent;
        // An empty default selects the launcher path.
        String image = System.getProperty("image", "");
        if (image.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Uses the first activity in this package that answers MAIN and LAUNCHER; an empty
            // result makes get(0) throw.
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            intent = main.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        } else {
            // Made absolute so that a relative -Dimage path resolves against the working
            // directory.
            File file = new File(image).getAbsoluteFile();
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "image/*")
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
            // An explicit component lets launch load the class by name.
            intent.setComponent(new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
        }
        Activity top = launch(intent);
        // The five-hop limit stops screens that keep starting one another from looping forever.
        for (int hop = 0; hop < 5; hop++) {
            Intent next = null;
            // Drains every started intent; the last one with a component wins, and implicit ones
            // such as pickers are skipped because they name no class to build.
            for (Intent started; (started = shadowOf(top).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null) {
                    next = started;
                }
            }
            if (next == null) {
                break;
            }
            top = launch(next);
        }
        settle();
        System.out.println("=== screen: " + top.getClass().getName());
        print(top.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static Activity launch(Intent intent) throws Exception {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of 50 ms give background work about a second to post back to the main
        // looper.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is left out together with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getId() > 0) {
            try {
                // An id without a resource entry makes getResourceEntryName throw
                // Resources.NotFoundException, which is a RuntimeException, so the number is
                // printed instead.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof Toolbar && ((Toolbar) view).getTitle() != null) {
            line.append(" title=\"").append(((Toolbar) view).getTitle()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
