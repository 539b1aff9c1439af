/*
 * Every opened folder becomes a replace transaction added to the back stack under the folder's
 * file name, and the title is always read from the newest entry. Back pops one entry at a time
 * until one is left, then ends the activity rather than showing an empty container. The menu's
 * layout and select-all actions go to whichever fragment sits in the container.
 */
package velvovan.filemanagment;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import files.FileUtils;
import velvovan.iconcropapp.R;

/**
 * Hosts one FileBrowserFragment per opened folder on the back stack, named after the folder, so
 * back goes up the folders opened and the title is the folder shown. Starts at the folder in the
 * intent data, else at the storage root.
 */
public class FileExplorerActivity extends AppCompatActivity implements FileBrowserFragment.Callback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
        // On recreation the fragment manager restores the stack itself, so adding the start folder
        // again would stack a duplicate.
        if (savedInstanceState == null) {
            Uri folder = getIntent().getData();
            onPathSelected(folder != null && folder.getPath() != null ? folder.getPath()
                    : FileUtils.getRootDirectory(this).getAbsolutePath());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The change listener fires only on changes, so a stack restored with the activity gets
        // its title here.
        updateTitle();
    }

    @Override
    public void onPathSelected(String path) {
        // The entry name is the last path element, e.g. "/storage/Pictures" gives "Pictures",
        // which updateTitle shows.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.file_explorer_container, FileBrowserFragment.newInstance(path))
                .addToBackStack(new File(path).getName())
                .commit();
    }

    private void updateTitle() {
        FragmentManager manager = getSupportFragmentManager();
        int count = manager.getBackStackEntryCount();
        // Before the first commit runs the stack is empty and the title is left alone.
        if (count > 0 && getSupportActionBar() != null) {
            getSupportActionBar().setTitle(manager.getBackStackEntryAt(count - 1).getName());
        }
    }

    private FileBrowserFragment currentFolder() {
        return (FileBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.file_explorer_container);
    }

    @Override
    public void onBackPressed() {
        // More than one entry, so the starting folder is never popped.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_explorer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.explorer_toggle_layout) {
            currentFolder().toggleLayout();
            return true;
        } else if (item.getItemId() == R.id.explorer_select_all) {
            currentFolder().selectAll();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
