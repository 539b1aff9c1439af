// Stand-in for the photo editor library com.velvovan.android.photocrop (not served by any registry):
// only the members the crop screen calls. Its intent opens PhotoCropActivity, which shows the input
// image and, when confirmed, writes it to the output Uri and answers RESULT_PHOTO_CROP (69).
package com.velvovan.android.photocrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class PhotoCrop {

    public static final String EXTRA_INPUT_URI = "com.example.android.photocrop.InputUri";
    public static final String EXTRA_OUTPUT_URI = "com.example.android.photocrop.OutputUri";
    public static final String EXTRA_ENABLED = "com.example.android.photocrop.Enabled";
    public static final int RESULT_PHOTO_CROP = 69;

    private final Bundle extras = new Bundle();

    private PhotoCrop(Uri input, Uri output) {
        extras.putParcelable(EXTRA_INPUT_URI, input);
        extras.putParcelable(EXTRA_OUTPUT_URI, output);
    }

    public static PhotoCrop create(Uri input, Uri output) {
        return new PhotoCrop(input, output);
    }

    public PhotoCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, PhotoCropActivity.class).putExtras(extras);
    }

    public static class Options {
        private final Bundle bundle = new Bundle();

        /** Whether the confirm button is enabled. */
        public void setEnabled(boolean enabled) {
            bundle.putBoolean(EXTRA_ENABLED, enabled);
        }
    }
}
