/*
 * Draws a Material shape only while the state set calls for a highlight, keeping the shape and a
 * checked flag in a DrawableState that doubles as the ConstantState. State sets arrive through
 * onStateChange, which forwards them to the inner shape and recomputes the flag; draw consults
 * only the flag. Bounds, tint, alpha, color filter and shape model pass straight to the inner
 * shape, so they live in whichever DrawableState is current. mutate and newDrawable each build a
 * new DrawableState whose inner shape is a fresh copy made from its own constant state.
 */
package shape;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

/**
 * Wraps a MaterialShapeDrawable built from the shape model and draws it only while the checked flag is set. All
 * other calls forward to the wrapped drawable.
 */
public class StatefulShapeDrawable extends Drawable implements Shapeable, androidx.core.graphics.drawable.TintAwareDrawable {

    /**
     * Not final: mutate swaps it for a copy, after which this drawable no longer shares its inner
     * shape with others.
     */
    private DrawableState state;

    public StatefulShapeDrawable(ShapeAppearanceModel shapeAppearanceModel) {
        // The new state starts with checked false, so nothing is drawn until a matching state set
        // arrives.
        this(new DrawableState(new MaterialShapeDrawable(shapeAppearanceModel)));
    }

    private StatefulShapeDrawable(DrawableState drawableState) {
        this.state = drawableState;
    }

    @Override
    public StatefulShapeDrawable mutate() {
        // Each call copies again, carrying over the current checked flag; returns this as mutate
        // requires.
        state = new DrawableState(this.state);

        return this;
    }

    @Override
    public void draw(Canvas canvas) {
        DrawableState state = this.state;
        // While unchecked, draw paints nothing, leaving whatever lies beneath visible.
        if (state.checked) {
            state.drawable.draw(canvas);
        }
    }

    @Override
    public ConstantState getConstantState() {
        return state;
    }

    @Override
    public int getOpacity() {
        return state.drawable.getOpacity();
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework deliver state sets to onStateChange.
        return true;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Keeps the inner shape filling the same rectangle as this drawable.
        state.drawable.setBounds(bounds);
    }

    @Override
    protected boolean onStateChange(int[] stateSet) {
        boolean superStateChange = super.onStateChange(stateSet);
        boolean drawableChange = this.state.drawable.setState(stateSet);
        boolean shouldInvalidate = superStateChange || drawableChange;
        // The flag comes from RippleUtils.shouldDrawRippleCompat on the same state set given to
        // the inner shape.
        boolean checked = com.google.android.material.ripple.RippleUtils.shouldDrawRippleCompat(stateSet);
        // A flip in the flag alone forces a true return, so the view redraws even when neither
        // super nor the inner shape changed.
        if (this.state.checked != checked) {
            this.state.checked = checked;
            shouldInvalidate = true;
        }
        return shouldInvalidate;
    }

    @Override
    public void setAlpha(int alpha) {
        state.drawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        state.drawable.setColorFilter(colorFilter);
    }

    @Override
    public void setShapeAppearanceModel(ShapeAppearanceModel shapeAppearanceModel) {
        state.drawable.setShapeAppearanceModel(shapeAppearanceModel);
    }

    @Override
    public ShapeAppearanceModel getShapeAppearanceModel() {
        return state.drawable.getShapeAppearanceModel();
    }

    @Override
    public void setTint(int tintColor) {
        state.drawable.setTint(tintColor);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        state.drawable.setTintList(tint);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        state.drawable.setTintMode(tintMode);
    }

    // Shared state: the wrapped shape drawable and whether it is currently drawn.
    static final class DrawableState extends ConstantState {

        MaterialShapeDrawable drawable;
        boolean checked;

        public DrawableState(MaterialShapeDrawable drawable) {
            this.drawable = drawable;
            this.checked = false;
        }

        public DrawableState(DrawableState orig) {

            // Copies the inner shape through its own constant state; the cast relies on that copy
            // being a MaterialShapeDrawable.
            drawable = (MaterialShapeDrawable) orig.drawable.getConstantState().newDrawable();
            checked = orig.checked;
        }

        @Override
        public StatefulShapeDrawable newDrawable() {
            return new StatefulShapeDrawable(new DrawableState(this));
        }

        @Override
        public int getChangingConfigurations() {
            // Reports no configuration changes that would make this state invalid.
            return 0;
        }
    }
}
