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

import common.Pair;

import compat.CompatActionBar;
import compat.CompatActivity;

import engine.LoadError;

import format.FileSizeFormatter;

import java.io.File;

import request.RequestListener;
import request.RequestOptions;

import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Menus;
import res.Strings;

import target.Target;

import utils.FileUtils;
import utils.PathUtils;
import utils.UriNames;

/**
 * Shows the image named by the intent data along with its pixel size, and offers rename, share,
 * info, exif and select. The intent data always holds the current file, and renames rewrite it.
 */
public class OpenImage extends CompatActivity {

    private ImageView previewImage;
    private boolean imageWasEdited;
    private TextView dimensionsText;

    /**
     * Repoints the intent data first so later menu actions act on the new file, then reloads the
     * preview.
     */
    private void setImageFile(File file){
        getIntent().setData(Uri.fromFile(file));
        loadImage(Uri.fromFile(file));
    }

    /**
     * A null URI loads nothing, leaving the preview and dimensions as they were.
     */
    private void loadImage(Uri imagePath){
        if(imagePath != null){
            Glide.with(this)
                    .load(imagePath.toString())
                    .apply(new RequestOptions().h(Drawables.image_placeholder))
                    .into(previewImage);

            // Load the bitmap in its original size only to show its dimensions
            Glide.with(this)
                    .asBitmap()
                    .load(imagePath.toString())
                    .w0(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                            // runOnUiThread keeps the TextView update on the main thread whichever
                            // thread the callback arrives on.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dimensionsText.setText(getString(Strings.image_dimensions, String.valueOf(resource.getWidth()), String.valueOf(resource.getHeight())));
                                }
                            });
                            return false;
                        }

                        // On failure the dimensions text keeps its "-" placeholders.
                        @Override
                        public boolean onLoadFailed(LoadError e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    }).C0(Integer.MIN_VALUE, Integer.MIN_VALUE);
        }
    }

    public void openExifData(Uri uri) {
        Intent intent = new Intent(this, OpenExifData.class);
        intent.setData(uri);
        startActivity(intent);
    }

    public void showConflictDialog(final Context context, final LayoutInflater layoutInflater, final File file, final String fileName){

        // first tells whether a file with the new name already exists; second is then that file's
        // absolute path, shown in the message.
        Pair<Boolean, ?> isTargetDirPath = FileUtils.findNameConflict(file, fileName);
        if((boolean)isTargetDirPath.first){
            final String absolutePath = (String) isTargetDirPath.second;

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

            View alertLayout = layoutInflater.inflate(Layouts.dialog_rename_conflict, null);

            TextView renameConflictMessage = (TextView) alertLayout.findViewById(Ids.conflict_message);
            renameConflictMessage.setText(context.getString(Strings.rename_conflict_message, absolutePath));


            final RadioGroup radioGroup = alertLayout.findViewById(Ids.conflict_options);

            alertDialog.t(alertLayout)
                    .p(context.getString(Strings.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The existing file is replaced only when the option_replace
                                    // radio button is checked.
                                    Pair<Boolean, ?> renameResults = FileUtils.renameFile(context, file, fileName, radioGroup.getCheckedRadioButtonId() == Ids.option_replace);
                                    // Overwritten with this attempt's outcome, so a failed rename
                                    // resets the flag even after an earlier success.
                                    imageWasEdited = (boolean)renameResults.first;
                                    if((boolean)renameResults.first){
                                        // Only the stored URI moves to the renamed file, so share,
                                        // info, exif and select use the new path; the preview is
                                        // not reloaded.
                                        getIntent().setData(Uri.fromFile((File)renameResults.second));
                                        imageWasEdited = true;
                                    }
                                }
                            })
                    .k(context.getString(Strings.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

            AlertDialog renameConflictDialog = alertDialog.a();
            renameConflictDialog.show();
        }
        else{
            // With no conflict, passing true for replace has nothing to overwrite.
            Pair<Boolean, ?> renameResults = FileUtils.renameFile(context, file, fileName, true);
            imageWasEdited = (boolean)renameResults.first;
            if((boolean)renameResults.first){
                getIntent().setData(Uri.fromFile((File)renameResults.second));
            }
        }

    }

    public void showRenameDialog(final LayoutInflater layoutInflater, final Context context, final File file){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        View alertLayout = layoutInflater.inflate(Layouts.dialog_rename, null);

        final EditText editText = alertLayout.findViewById(Ids.file_name);
        // Pre-fills the current name with the cursor at its end; the initial text is non-empty, so
        // no error is set until the user edits.
        editText.setText(PathUtils.getFileName(file.getAbsolutePath()));
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {}
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error doubles as the validity flag: the Rename button accepts the name only
                // while getError() is null, so clearing it here when text is non-empty is
                // required.
                editText.setError(TextUtils.isEmpty(s) ? context.getString(Strings.error_empty_name) : null);
            }

        });

        alertDialog.t(alertLayout)
                .p(context.getString(Strings.rename),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(editText.getError() == null){
                                    showConflictDialog(context, layoutInflater, file, editText.getText().toString());
                                    // Closed after showConflictDialog, which has either renamed
                                    // the file already or opened the conflict dialog.
                                    dialog.dismiss();
                                }
                                else{
                                    Toast.makeText(context, Strings.error_empty_name, Toast.LENGTH_LONG).show();
                                }
                            }
                        })
                .k(context.getString(Strings.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

        AlertDialog renameDialog = alertDialog.a();
        renameDialog.show();
    }

    public void showMessage(String message){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.i(message)
                .p(getString(Strings.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                .f(Drawables.ic_alert)
                .s(getString(Strings.message_dialog_title));

        AlertDialog alert11 = alertDialog.a();
        alert11.show();
    }

    /**
     * title is a string resource id. A null file shows "-" in every field; isEditable shows the
     * parent path and adds Open and Rename.
     */
    public void showFileInfoDialog(int title, final File file, boolean isEditable){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        final LayoutInflater layoutInflater = getLayoutInflater();
        View alertLayout = layoutInflater.inflate(Layouts.dialog_file_info, null);

        TextView alertTitle = (TextView) alertLayout.findViewById(Ids.dialog_title);
        TextView parentPath = (TextView) alertLayout.findViewById(Ids.file_path);
        TextView editText = (TextView) alertLayout.findViewById(Ids.file_name);
        TextView fileSize = (TextView) alertLayout.findViewById(Ids.file_size);

        alertTitle.setText(title);
        if(file != null){
            editText.setText(getString(Strings.file_name_format, PathUtils.getFileName(file.getAbsolutePath())));
            parentPath.setText(getString(Strings.file_path_format, PathUtils.getParentPath(file.getAbsolutePath())));
            fileSize.setText(getString(Strings.file_size_format, FileSizeFormatter.format(this, file)));
        }
        else{
            editText.setText(getString(Strings.file_name_format, "-"));
            parentPath.setText(getString(Strings.file_path_format, "-"));
            fileSize.setText(getString(Strings.file_size_format, "-"));
        }
        parentPath.setVisibility(isEditable ? View.VISIBLE : View.GONE);

        AlertDialog.Builder alertDialogBuilder = alertDialog.t(alertLayout);
        if(isEditable){
            alertDialogBuilder.m(getString(Strings.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .p(getString(Strings.open),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    if(file != null){
                                        // Open loads the file only when its extension is an image
                                        // type; otherwise the dialog just closes.
                                        if(FileUtils.isImage(PathUtils.getExtension(file.getAbsolutePath()))){
                                            setImageFile(file);
                                        }
                                    }
                                }
                            })
                    .k(getString(Strings.rename),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    showRenameDialog(layoutInflater, OpenImage.this, file);
                                    dialog.dismiss();
                                }
                            });
        }
        else{
            alertDialogBuilder.k(getString(Strings.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        AlertDialog alert = alertDialog.a();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Result 926 is set only after a successful rename; otherwise finishing leaves the default
        // result, RESULT_CANCELED.
        if(imageWasEdited){
            setResult(926);
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_open_image);
        invalidateOptionsMenu();

        dimensionsText = findViewById(Ids.image_details);

        final Toolbar toolbar = (Toolbar) findViewById(Ids.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setTitle(Strings.open_image_title);
        setSupportActionBar(toolbar);

        CompatActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeAsUpIndicator(Drawables.ic_back);
        }

        // Placeholder values stay if the intent has no data or the bitmap fails to load.
        dimensionsText.setText(getString(Strings.image_dimensions, "-", "-"));
        previewImage = (ImageView) findViewById(Ids.image_view);
        loadImage(getIntent().getData());

        Button renameButton = (Button) findViewById(Ids.rename_button);
        renameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the URI does not map to a local file, so a message is shown instead of
                // the rename dialog.
                File file = UriNames.toFile(getIntent().getData());
                if(file != null){
                    showRenameDialog(getLayoutInflater(), OpenImage.this, file);
                }
                else{
                    showMessage(getString(Strings.file_not_accessible));
                }
            }
        });

        // Restores the flag after recreation so the result code is still set on exit; the key must
        // match onSaveInstanceState.
        if (savedInstanceState != null) {
            imageWasEdited = savedInstanceState.getBoolean("image_was_edited", false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(Menus.open_image_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        Uri selectedImageUri;
        if (item.getItemId() == Ids.action_share) {
            selectedImageUri = getIntent().getData();
            // Turns the intent's file path into a content URI under this authority, which must
            // match the provider declared for the app, and the path must lie inside that
            // provider's configured paths.
            final Uri outputFileUri = FileProvider.getUriForFile(this, "velvovan.filemanagment.provider", new File(selectedImageUri.getPath()));
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
            // Lets the receiving app read the content URI without its own storage access.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("image/*");
            // A failure to start the chooser is swallowed and nothing is shown.
            try{
                startActivity(Intent.createChooser(shareIntent, getResources().getText(Strings.share_image)));
            }
            catch (Exception ignore){
            }
        }
        else if(item.getItemId() == Ids.image_details){
            selectedImageUri = getIntent().getData();
            try{
                // Any exception from resolving the file or building the dialog is swallowed, so no
                // dialog appears.
                showFileInfoDialog(Strings.file_info, UriNames.resolveFile(this, selectedImageUri), false);
            }
            catch (Exception ignore){
            }
        }
        else if(item.getItemId() == Ids.action_exif){
            selectedImageUri = getIntent().getData();
            openExifData(selectedImageUri);
        }
        else if(item.getItemId() == android.R.id.home){
            // Same exit rule as onBackPressed.
            if(imageWasEdited){
                setResult(926);
            }
            finish();
        }
        else if (item.getItemId() == Ids.action_select) {
            selectedImageUri = getIntent().getData();

            Intent resultIntent = new Intent();
            // Returns the current URI, which reflects any rename made here, under
            // "selected_image".
            resultIntent.putExtra("selected_image", selectedImageUri);
            setResult(451, resultIntent);
            finish();
        }
        // Reports every item as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outstate) {
        super.onSaveInstanceState(outstate);
        // Key must match the one read in onCreate.
        outstate.putBoolean("image_was_edited", imageWasEdited);
    }


}
