/*
 * Displays an image taken from the activity intent's data URI with Glide, shows its pixel
 * dimensions, and offers rename, file info, EXIF, share and select actions. The intent's data URI
 * acts as the shared current-image state: a rename and the info dialog's open button rewrite it,
 * while share, info, EXIF, select and the rename button read it when used. A rename runs from
 * showRenameDialog into showConflictDialog, which asks whether to replace only when a name
 * conflict is reported. The imageWasEdited flag holds the last rename's success, survives
 * recreation through the saved instance state, and makes back or up navigation finish with result
 * code 926.
 */
package velvovan.filemanagment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import android.util.Pair;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.load.engine.GlideException;

import util.FileSizeFormatter;

import java.io.File;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import velvovan.iconcropapp.R;

import com.bumptech.glide.request.target.Target;

import files.FileNameUtils;
import files.FileUtils;
import util.UriNames;

public class OpenImage extends AppCompatActivity {

    /**
     * Assigned in onCreate before the first loadImage call, which needs it to be set.
     */
    private ImageView previewImage;
    /**
     * Written by showConflictDialog, restored in onCreate and read when leaving the screen to
     * choose the result code.
     */
    private boolean imageWasEdited;
    private TextView dimensionsText;

    /**
     * The intent data is updated before loading so that later share, info, EXIF and select actions
     * work on this file rather than the one first opened.
     */
    private void setImageFile(File file){
        getIntent().setData(Uri.fromFile(file));
        loadImage(Uri.fromFile(file));
    }

    /**
     * Runs two independent Glide requests: one draws the image into the preview with a placeholder
     * on error, the other only measures it. submit is given Integer.MIN_VALUE for both sides,
     * which Glide treats as its original-size marker, so the bitmap is not downscaled and reports
     * its true size. A null URI does nothing, leaving the text set in onCreate.
     */
    private void loadImage(Uri imageUri){
        if(imageUri != null){
            Glide.with(this)
                    .load(imageUri.toString())
                    .apply(new RequestOptions().error(R.drawable.image_placeholder))
                    .into(previewImage);

            // Load the bitmap in its original size only to show its dimensions
            Glide.with(this)
                    .asBitmap()
                    .load(imageUri.toString())
                    .listener(new RequestListener<Bitmap>() {
                        // The width and height come from the decoded bitmap; returning false lets
                        // Glide finish its normal delivery to the target.
                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // Posting through runOnUiThread keeps the TextView update on the main
                            // thread, whichever thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dimensionsText.setText(getString(R.string.image_dimensions, String.valueOf(resource.getWidth()), String.valueOf(resource.getHeight())));
                                }
                            });
                            return false;
                        }

                        // Nothing is changed on failure, so the text keeps "-" or the dimensions
                        // of a previously loaded image.
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    }).submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    /**
     * The URI is passed on unchanged, so it may be null if the intent carried no data.
     */
    public void openExifData(Uri uri) {
        Intent intent = new Intent(this, OpenExifData.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * The pair's first value says whether a conflict was found and its second holds the path shown
     * in the message. With a conflict, the user chooses in a dialog whether to replace; without
     * one, the rename runs at once with the replace flag set to true. Either way imageWasEdited
     * takes the rename's success value, so a failed rename clears a flag set by an earlier
     * success.
     */
    public void showConflictDialog(final Context context, final LayoutInflater layoutInflater, final File file, final String fileName){

        Pair<Boolean, String> nameConflict = FileUtils.findNameConflict(file, fileName);
        if(nameConflict.first){
            final String absolutePath = nameConflict.second;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            View alertLayout = layoutInflater.inflate(R.layout.dialog_rename_conflict, null);

            TextView renameConflictMessage = alertLayout.findViewById(R.id.conflict_message);
            renameConflictMessage.setText(context.getString(R.string.rename_conflict_message, absolutePath));


            // Final so the OK listener can read the choice when it is clicked rather than when the
            // dialog is built.
            final RadioGroup radioGroup = alertLayout.findViewById(R.id.conflict_options);

            alertDialog.setView(alertLayout)
                    .setPositiveButton(context.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Replace is passed as true only when the replace option is
                                    // checked; any other option, or none checked, passes false.
                                    Pair<Boolean, File> renameResults = FileUtils.renameFile(context, file, fileName, radioGroup.getCheckedRadioButtonId() == R.id.option_replace);
                                    imageWasEdited = renameResults.first;
                                    if(renameResults.first){
                                        // Pointing the intent at the renamed file keeps later
                                        // actions and the rename button working on the new path.
                                        getIntent().setData(Uri.fromFile(renameResults.second));
                                        imageWasEdited = true;
                                    }
                                }
                            })
                    .setNegativeButton(context.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog renameConflictDialog = alertDialog.create();
            renameConflictDialog.show();
        }
        else{
            // No conflict was reported, so the replace flag is set to true.
            Pair<Boolean, File> renameResults = FileUtils.renameFile(context, file, fileName, true);
            imageWasEdited = renameResults.first;
            if(renameResults.first){
                getIntent().setData(Uri.fromFile(renameResults.second));
            }
        }

    }

    /**
     * Collects a new name and hands it to showConflictDialog; the file must be non-null because
     * its path fills the field.
     */
    public void showRenameDialog(final LayoutInflater layoutInflater, final Context context, final File file){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        View alertLayout = layoutInflater.inflate(R.layout.dialog_rename, null);

        final EditText editText = alertLayout.findViewById(R.id.file_name);
        // The field starts with the current name and the cursor at its end, so it is never empty
        // and carries no error until the user edits it.
        editText.setText(FileNameUtils.getFileName(file.getAbsolutePath()));
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // The error is set on every change that leaves the field empty and cleared as soon as
            // it holds text, so the button handler can rely on it.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                editText.setError(TextUtils.isEmpty(s) ? context.getString(R.string.error_empty_name) : null);
            }

        });

        alertDialog.setView(alertLayout)
                .setPositiveButton(context.getString(R.string.rename),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A set error means the field is empty; only then is the rename
                                // skipped.
                                if(editText.getError() == null){
                                    showConflictDialog(context, layoutInflater, file, editText.getText().toString());
                                    dialog.dismiss();
                                }
                                else{
                                    // Empty name: no rename is tried and the user gets a toast
                                    // instead.
                                    Toast.makeText(context, R.string.error_empty_name, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .setNegativeButton(context.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog renameDialog = alertDialog.create();
        renameDialog.show();
    }

    /**
     * The OK handler is empty; clicking it just closes the dialog.
     */
    public void showMessage(String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(message)
                .setPositiveButton(getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .setIcon(R.drawable.ic_alert)
                .setTitle(getString(R.string.message_dialog_title));

        AlertDialog messageDialog = alertDialog.create();
        messageDialog.show();
    }

    /**
     * title is a string resource id. A null file fills every field with "-". isEditable decides
     * whether the parent path is shown and whether open and rename buttons are offered or only
     * cancel.
     */
    public void showFileInfoDialog(int title, final File file, boolean isEditable){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        final LayoutInflater layoutInflater = getLayoutInflater();
        View alertLayout = layoutInflater.inflate(R.layout.dialog_file_info, null);

        TextView alertTitle = alertLayout.findViewById(R.id.dialog_title);
        TextView parentPath = alertLayout.findViewById(R.id.file_path);
        TextView fileName = alertLayout.findViewById(R.id.file_name);
        TextView fileSize = alertLayout.findViewById(R.id.file_size);

        alertTitle.setText(title);
        if(file != null){
            fileName.setText(getString(R.string.file_name_format, FileNameUtils.getFileName(file.getAbsolutePath())));
            parentPath.setText(getString(R.string.file_path_format, FileNameUtils.getParentPath(file.getAbsolutePath())));
            fileSize.setText(getString(R.string.file_size_format, FileSizeFormatter.format(this, file)));
        }
        else{
            fileName.setText(getString(R.string.file_name_format, "-"));
            parentPath.setText(getString(R.string.file_path_format, "-"));
            fileSize.setText(getString(R.string.file_size_format, "-"));
        }
        // The parent path row appears only in editable mode.
        parentPath.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        // setView returns the same builder, so the buttons added through alertDialogBuilder are
        // part of the dialog created from alertDialog below.
        AlertDialog.Builder alertDialogBuilder = alertDialog.setView(alertLayout);
        if(isEditable){
            alertDialogBuilder.setNeutralButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .setPositiveButton(getString(R.string.open),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if(file != null){
                                        // Only a file with an image extension is loaded; any other
                                        // file just closes the dialog.
                                        if(FileUtils.isImageExtension(FileNameUtils.getExtension(file.getAbsolutePath()))){
                                            setImageFile(file);
                                        }
                                    }
                                }
                            })
                    .setNegativeButton(getString(R.string.rename),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenameDialog(layoutInflater, OpenImage.this, file);
                                    dialog.dismiss();
                                }
                            });
        }
        else{
            // Read-only mode offers only a cancel button.
            alertDialogBuilder.setNegativeButton(getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Result code 926 is set only after a successful rename; otherwise the activity finishes with
     * the default result.
     */
    @Override
    public void onBackPressed() {
        if(imageWasEdited){
            setResult(926);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_image);
        invalidateOptionsMenu();

        dimensionsText = findViewById(R.id.image_details);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(R.string.open_image_title);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_back);
        }

        // Shows "-" for both sides until the measuring request reports, and keeps it if the load
        // fails or there is no URI.
        dimensionsText.setText(getString(R.string.image_dimensions, "-", "-"));
        previewImage = findViewById(R.id.image_view);
        // Must follow the preview lookup because loadImage draws into previewImage.
        loadImage(getIntent().getData());

        Button renameButton = findViewById(R.id.rename_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file is resolved at click time from the current intent data, so after a
                // rename the new path is used.
                File file = UriNames.toFile(getIntent().getData());
                if(file != null){
                    showRenameDialog(getLayoutInflater(), OpenImage.this, file);
                }
                else{
                    showMessage(getString(R.string.file_not_accessible));
                }
            }
        });

        // Restores the flag saved in onSaveInstanceState under the same key, defaulting to false.
        if (savedInstanceState != null) {
            imageWasEdited = savedInstanceState.getBoolean("image_was_edited", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.open_image_menu, menu);
        return true;
    }

    /**
     * Every item, matched or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Uri selectedImageUri;
        if (item.getItemId() == R.id.action_share) {
            selectedImageUri = getIntent().getData();
            // A content URI is shared as it is. A file path is turned into a content URI under this
            // authority, which must match the provider declared for the app, and the path must lie
            // inside that provider's configured paths.
            // Without an image nothing is shared.
            if (selectedImageUri == null) return true;
            final Uri outputFileUri = "content".equals(selectedImageUri.getScheme()) ? selectedImageUri : FileProvider.getUriForFile(this, "velvovan.filemanagment.provider", new File(selectedImageUri.getPath()));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            // The read grant lets the receiving app open the content URI without holding storage
            // permission itself.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            // If starting the chooser throws, the exception is dropped and nothing is shown.
            try{
                startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.share_image)));
            }
            catch (Exception ignore){
            }
        }
        else if(item.getItemId() == R.id.image_details){
            selectedImageUri = getIntent().getData();
            try{
                // Opens the info dialog read-only; any exception while building it is ignored and
                // no dialog appears.
                showFileInfoDialog(R.string.file_info, UriNames.toFile(selectedImageUri), false);
            }
            catch (Exception ignore){
            }
        }
        else if(item.getItemId() == R.id.action_exif){
            selectedImageUri = getIntent().getData();
            // The current URI is forwarded even if null.
            openExifData(selectedImageUri);
        }
        else if(item.getItemId() == android.R.id.home){
            // Up navigation mirrors onBackPressed, setting 926 only after a successful rename.
            if(imageWasEdited){
                setResult(926);
            }
            finish();
        }
        else if (item.getItemId() == R.id.action_select) {
            // The current URI, possibly changed by a rename, is returned to the caller under
            // "selected_image" with result code 451.
            selectedImageUri = getIntent().getData();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("selected_image", selectedImageUri);
            setResult(451, resultIntent);
            finish();
        }
        return true;
    }

    /**
     * Stores the flag so a recreated activity still returns 926 after a rename made before
     * recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        outstate.putBoolean("image_was_edited", imageWasEdited);
    }


}
