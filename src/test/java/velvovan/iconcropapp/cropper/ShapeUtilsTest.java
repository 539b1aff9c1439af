package velvovan.iconcropapp.cropper;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The shapes cut in real pixels, which needs Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShapeUtilsTest {

    @Test
    public void ovalAndHeartAreTransparentOutsideTheShape() {
        Bitmap red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        Bitmap oval = ShapeUtils.toOval(red);
        assertEquals(0, Color.alpha(oval.getPixel(1, 1)));
        assertEquals(Color.RED, oval.getPixel(20, 20));
        assertEquals(Color.RED, oval.getPixel(20, 1));

        Bitmap heart = ShapeUtils.toHeart(red, RuntimeEnvironment.getApplication());
        assertEquals(0, Color.alpha(heart.getPixel(20, 4)));
        assertEquals(0, Color.alpha(heart.getPixel(2, 38)));
        assertEquals(Color.RED, heart.getPixel(10, 10));
        assertEquals(Color.RED, heart.getPixel(20, 30));
        assertEquals(Color.RED, red.getPixel(1, 1));
    }
}
