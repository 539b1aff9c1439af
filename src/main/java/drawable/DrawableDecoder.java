/*
 * Glide decoder that passes an already decoded Drawable through unchanged, wrapping it in a
 * SimpleDrawableResource; width, height and options are ignored, and every source is accepted.
 */
package drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import com.bumptech.glide.load.engine.Resource;

public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {

    @Override
    public Resource<Drawable> decode(
            Drawable source, int width, int height, Options options) {
        // create returns null when the source is null.
        return SimpleDrawableResource.create(source);
    }

    @Override
    public boolean handles(Drawable source, Options options) {
        // We handle all Drawables.
        return true;
    }
}
