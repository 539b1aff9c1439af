// Stand-in for the photo editor library's screen (see PhotoCrop): shows the input image with a
// confirm button; confirming copies the image to the output Uri and returns 69 with that Uri.
package com.velvovan.android.photocrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PhotoCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri input = getIntent().getParcelableExtra(PhotoCrop.EXTRA_INPUT_URI);
        final Uri output = getIntent().getParcelableExtra(PhotoCrop.EXTRA_OUTPUT_URI);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Button confirm = new Button(this);
        confirm.setText("OK");
        confirm.setEnabled(getIntent().getBooleanExtra(PhotoCrop.EXTRA_ENABLED, true));
        confirm.setOnClickListener(v -> confirm(input, output));
        root.addView(confirm);
        ImageView image = new ImageView(this);
        try (InputStream in = getContentResolver().openInputStream(input)) {
            image.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Exception e) {
            confirm.setEnabled(false);
        }
        root.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
    }

    private void confirm(Uri input, Uri output) {
        try (InputStream in = getContentResolver().openInputStream(input);
             OutputStream out = "file".equals(output.getScheme()) ? new FileOutputStream(output.getPath())
                     : getContentResolver().openOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setResult(PhotoCrop.RESULT_PHOTO_CROP, new Intent().putExtra(PhotoCrop.EXTRA_OUTPUT_URI, output));
        finish();
    }
}
