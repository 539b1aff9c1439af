package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

final class SimpleDrawableResource extends DrawableResource<Drawable> {

    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    /**
     * Returns a new {@link Resource} containing the given drawable or null if the given drawable is null.
     *
     * @param drawable The {@link Drawable} to wrap.
     */
    static Resource<Drawable> create(Drawable drawable) {
        return drawable != null ? new SimpleDrawableResource(drawable) : null;
    }

    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public int getSize() {
        // Four bytes per pixel, for example 10 x 20 gives 800. Drawables without an intrinsic size
        // report -1, and any product below 1 becomes 1.
        return Math.max(1, drawable.getIntrinsicWidth()
                * drawable.getIntrinsicHeight()
                * 4);
    }

    @Override
    public void recycle() {
        // Do nothing.
    }
}
