package drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import k2.c_2;

import t2.j_2;

import z1.r_2;
import z1.v_2;

/**
 * An abstract resource wrapping a {@link Drawable}.
 *
 * @param <T> The specific subclass being wrapped within this class.
 */
public abstract class DrawableResource<T extends Drawable> implements v_2<T>, r_2 {
    protected final T drawable;

    public DrawableResource(T drawable) {
        // This instance is kept as the original, and get() hands out copies of it where possible.
        this.drawable = (T) j_2.d(drawable);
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
    public void a() {
        final Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof c_2) {
            bitmap = ((c_2) drawable).e();
        } else {
            return;
        }
        bitmap.prepareToDraw();
    }
}
