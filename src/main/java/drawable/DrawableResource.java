package drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.Preconditions;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

/**
 * An abstract resource wrapping a {@link Drawable}.
 *
 * @param <T> The specific subclass being wrapped within this class.
 */
public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {
    protected final T drawable;

    public DrawableResource(T drawable) {
        // This instance is kept as the original, and get() hands out copies of it where possible.
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    @Override
    public final T get() {
        Drawable.ConstantState constantState = drawable.getConstantState();
        // A drawable without a constant state can't be copied, so every caller gets this same
        // instance and shares its state.
        if (constantState == null) {
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

    // Prepares the bitmap behind the drawable, if there is one, for drawing.
    @Override
    public void initialize() {
        final Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof GifDrawable) {
            bitmap = ((GifDrawable) drawable).getFirstFrame();
        } else {
            return;
        }
        bitmap.prepareToDraw();
    }
}
