/*
 * Checks StatefulShapeDrawable, which keeps a MaterialShapeDrawable in its constant state and
 * passes drawing and shape calls on to it. In these tests drawing reaches the wrapped shape with
 * enabled and pressed together. It does not reach the shape with no state, enabled alone, or
 * pressed alone. mutate swaps in a copied state that holds its own wrapped shape.
 */
package shape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatefulShapeDrawableTest {

    private static final int[] ENABLED = {android.R.attr.state_enabled};
    private static final int[] ENABLED_PRESSED =
            {android.R.attr.state_enabled, android.R.attr.state_pressed};
    private static final int[] PRESSED = {android.R.attr.state_pressed};

    /** Counts the draws that reach the wrapped shape. */
    private static class CountingShape extends MaterialShapeDrawable {
        /**
         * Counts draw calls without painting anything, so the canvas content is never checked.
         */
        int draws;

        CountingShape(ShapeAppearanceModel model) {
            super(model);
        }

        @Override
        public void draw(Canvas canvas) {
            draws++;
        }
    }

    private static StatefulShapeDrawable.DrawableState stateOf(StatefulShapeDrawable drawable) {
        return (StatefulShapeDrawable.DrawableState) drawable.getConstantState();
    }

    @Test
    public void drawsOnlyInAStateSetThatDraws() {
        StatefulShapeDrawable drawable = new StatefulShapeDrawable(new ShapeAppearanceModel());
        CountingShape shape = new CountingShape(new ShapeAppearanceModel());
        // The wrapped shape is replaced through the state object, so its draws can be counted.
        stateOf(drawable).drawable = shape;
        Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

        drawable.draw(canvas);
        // setState returns true here because the state set changed.
        assertTrue(drawable.setState(ENABLED_PRESSED));
        drawable.draw(canvas);
        // The first draw, with no state set, did not reach the shape, so only the pressed draw is
        // counted.
        assertEquals(1, shape.draws);

        assertTrue(drawable.setState(ENABLED));
        drawable.draw(canvas);
        drawable.setState(PRESSED);
        drawable.draw(canvas);
        // Neither enabled alone nor pressed alone reaches the shape, so the count stays at 1.
        assertEquals(1, shape.draws);
    }

    @Test
    public void mutateCopiesStateAndCallsReachTheShape() {
        StatefulShapeDrawable drawable = new StatefulShapeDrawable(new ShapeAppearanceModel());
        drawable.setState(ENABLED_PRESSED);
        StatefulShapeDrawable.DrawableState before = stateOf(drawable);

        // mutate returns the same drawable but replaces its state object, so later changes go to a
        // shape the old state does not hold.
        assertSame(drawable, drawable.mutate());
        StatefulShapeDrawable.DrawableState after = stateOf(drawable);
        assertNotSame(before, after);
        assertNotSame(before.drawable, after.drawable);
        // The copy keeps checked as true after the enabled-and-pressed state set.
        assertTrue(after.checked);

        drawable.setBounds(new Rect(1, 2, 30, 40));
        drawable.setAlpha(77);
        ColorStateList tint = ColorStateList.valueOf(Color.RED);
        drawable.setTintList(tint);
        ShapeAppearanceModel model = ShapeAppearanceModel.builder().setAllCornerSizes(5f).build();
        drawable.setShapeAppearanceModel(model);

        // The checks read after.drawable, which shows that bounds, alpha and tint set on the
        // wrapper arrive on the wrapped shape in the copied state.
        assertEquals(new Rect(1, 2, 30, 40), after.drawable.getBounds());
        assertEquals(77, after.drawable.getAlpha());
        assertSame(tint, after.drawable.getTintList());
        assertSame(model, drawable.getShapeAppearanceModel());
    }
}
