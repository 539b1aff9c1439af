/*
 * Exercises Glide's DrawableDecoder, the Resource it returns and DrawableLoader on drawables built
 * in the test. The resource hands out copies made through a drawable's constant state when it has
 * one; otherwise it returns the same instance every time. Its size is width times height times
 * four bytes, with a floor of 1.
 */
package drawable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DrawableTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A drawable without a constant state, 10 x 20 in size. */
    private static class PlainDrawable extends Drawable {
        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public int getIntrinsicWidth() { return 10; }
        @Override public int getIntrinsicHeight() { return 20; }
    }

    @Test
    public void decoderWrapsAnyDrawableAndNullGivesNull() {
        DrawableDecoder decoder = new DrawableDecoder();
        ColorDrawable color = new ColorDrawable(0xFFFF0000);

        assertTrue(decoder.handles(color, new Options()));
        Resource<Drawable> resource = decoder.decode(color, 1, 1, new Options());
        assertEquals(0xFFFF0000, ((ColorDrawable) resource.get()).getColor());
        // A null source gives a null resource rather than a wrapper.
        assertNull(decoder.decode(null, 1, 1, new Options()));
    }

    @Test
    public void resourceCopiesDrawablesWithConstantStateAndSharesOthers() {
        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(),
                Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888));
        // BitmapDrawable has a constant state, so each get() builds a new drawable from it that
        // still shares the same Bitmap.
        Resource<Drawable> copied = new DrawableDecoder().decode(bitmapDrawable, 0, 0, new Options());
        Drawable first = copied.get();
        assertNotSame(bitmapDrawable, first);
        assertNotSame(first, copied.get());
        assertSame(bitmapDrawable.getBitmap(), ((BitmapDrawable) first).getBitmap());
        // The resource class is the drawable's runtime class, not Drawable.
        assertEquals(BitmapDrawable.class, copied.getResourceClass());
        // initialize prepares the drawable's bitmap for drawing, which a recycled bitmap refuses.
        ReflectionHelpers.setField(bitmapDrawable.getBitmap(), "mRecycled", true);
        // The flag is set on the bitmap that the copies share, so the drawable the resource holds
        // sees it as recycled too.
        assertThrows(IllegalStateException.class, ((Initializable) copied)::initialize);

        PlainDrawable plain = new PlainDrawable();
        Resource<Drawable> shared = new DrawableDecoder().decode(plain, 0, 0, new Options());
        assertSame(plain, shared.get());
        // Here get() returns the same instance, and the size is 10 * 20 * 4 = 800.
        assertEquals(800, shared.getSize());

        // Without an intrinsic width (-1) the product is negative, and it becomes 1.
        Drawable oneSided = new PlainDrawable() {
            @Override public int getIntrinsicWidth() { return -1; }
        };
        // Here the product is -1 * 20 * 4 = -80.
        assertEquals(1, new DrawableDecoder().decode(oneSided, 0, 0, new Options()).getSize());
    }

    @Test
    public void loaderLoadsByIdWithAndWithoutTheme() {
        int id = android.R.drawable.ic_delete;
        // ic_delete is a platform drawable, so both calls resolve it without any app resource.
        Drawable themed = DrawableLoader.load(context, id, context.getTheme());
        Drawable plain = DrawableLoader.loadWithoutTheme(context, context, id);

        assertNotNull(themed);
        assertNotNull(plain);
        // Both calls load the same resource, so the intrinsic widths match whether or not a theme
        // is applied.
        assertEquals(plain.getIntrinsicWidth(), themed.getIntrinsicWidth());
    }
}
