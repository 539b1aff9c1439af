package drawable;

import android.graphics.drawable.Drawable;

import w1.e_2;
import w1.f_2;

import z1.v_2;

public class DrawableDecoder implements f_2<Drawable, Drawable> {

    @Override
    public v_2<Drawable> b(
            Drawable source, int width, int height, e_2 options) {
        // Width, height and options are not used. A null source gives a null resource.
        return SimpleDrawableResource.create(source);
    }

    @Override
    public boolean a(Drawable source, e_2 options) {
        // We handle all Drawables.
        return true;
    }
}
