package drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.res.ResourcesCompat;

/**
 * Loads {@link Drawable}s by resource id, falling back to loading them from the
 * {@link Resources} when the themed loader fails.
 */
public final class DrawableLoader {

    /**
     * Only ever changes from true to false, after the first NoClassDefFoundError. It is volatile
     * so other threads see the change without locking.
     */
    private static volatile boolean USE_RESOURCES = true;

    /**
     * Obtains a drawable object associated with a particular resource ID, for the given theme.
     *
     * @param context Context to load the drawable from
     * @param id The desired resource identifier
     * @param theme Theme used to resolve theme attributes
     * @return Drawable An object that can be used to draw this resource
     */
    public static Drawable load(final Context context, int id,
                                Resources.Theme theme) {
        return loadInternal(context, context, id, theme);
    }

    /**
     * Obtains a drawable object associated with a particular resource ID, without an explicit theme.
     *
     * @param appContext Context whose package name is compared with the one of
     *                   {@code resourceContext} when loading fails.
     * @param resourceContext A context to retrieve the resources from.
     * @param id The desired resource identifier.
     * @return Drawable An object that can be used to draw this resource.
     */
    public static Drawable loadWithoutTheme(
            final Context appContext, Context resourceContext, int id) {
        return loadInternal(appContext, resourceContext, id, null);
    }

    /**
     * Tries the context loader first. It falls back to the resources on NoClassDefFoundError or
     * Resources.NotFoundException, and at once while USE_RESOURCES is false.
     */
    private static Drawable loadInternal(final Context appContext,
                                         Context resourceContext, int id,
                                         Resources.Theme theme) {
        try {
            if (USE_RESOURCES) {
                return loadFromContext(resourceContext, id, theme);
            }
        } catch (NoClassDefFoundError e) {
            // Stop using the themed loader from now on.
            USE_RESOURCES = false;
        } catch (IllegalStateException e) {
            // Both contexts belong to the same package, so there is nothing to fall back to.
            if (appContext.getPackageName().equals(resourceContext.getPackageName())) {
              throw e;
            }

            // The packages differ, so the drawable is loaded from the resource context through
            // ContextCompat, and the theme is ignored.
            return ContextCompat.getDrawable(resourceContext, id);
        } catch (Resources.NotFoundException e) {
            // Fall through to loading from the resources.
        }

        // Without a given theme, the resource context's own theme is used.
        return loadFromResources(resourceContext, id,
                theme != null ? theme : resourceContext.getTheme());
    }

    private static Drawable loadFromResources(
            final Context context, int id, Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), id, theme);
    }

    private static Drawable loadFromContext(
            final Context context, int id, Resources.Theme theme) {
        Context baseContext = context;
        // With a null theme the context is used as it is, so its own theme applies.
        if (theme != null) {
            baseContext = new ContextThemeWrapper(context, theme);
        }
        return AppCompatResources.getDrawable(baseContext, id);
    }
}
