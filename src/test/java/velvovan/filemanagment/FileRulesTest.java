/*
 * Checks the file rules against real files in Robolectric's emulated external storage. FileList
 * decides which entries FileUtils.listFiles keeps, and FileUtils.findNameConflict, renameFile and
 * deleteDirectory settle name clashes and remove folders. Each test builds its own folder with
 * write. The assertions within a test are ordered, because each step works on the files the step
 * before it left.
 */
package velvovan.filemanagment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import files.FileList;
import files.FileUtils;
import model.FileListSettings;

/**
 * The name, filter and rename rules that the chooser, the explorer and the viewer rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Creates any missing parent folders before opening the writer, because FileWriter cannot
     * create a file in a folder that does not exist. It returns the same file, so one call both
     * creates a file and names it.
     */
    private static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    @Test
    public void filterKeepsAllowedExtensionsAndHidesHiddenFilesAndFoldersOnRequest() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "filter");
        write(new File(dir, "a.PNG"), "x");
        write(new File(dir, "b.txt"), "x");
        write(new File(dir, ".c.png"), "x");
        new File(dir, "sub").mkdirs();
        FileListSettings settings = new FileListSettings();
        settings.extensions = new String[]{"png"};
        FileList filter = new FileList(settings);
        // With png as the only extension and hidden entries off, a.PNG and the folder sub are
        // kept, while b.txt and .c.png are not, which gives 2. So the extension match ignores
        // case, and folders pass the extension check.
        assertEquals(2, FileUtils.listFiles(dir, filter).size());
        filter.setShowHiddenFiles(true);
        filter.setShowDirectories(false);
        // Showing hidden files and hiding folders swaps sub for .c.png, so the count stays at 2.
        assertEquals(2, FileUtils.listFiles(dir, filter).size());
        assertFalse(filter.accept(new File(dir, "sub")));
        assertTrue(filter.accept(new File(dir, ".c.png")));
        // The filter reads settings.extensions when accept is called, so clearing the shared field
        // afterwards lets any extension through.
        settings.extensions = null;
        assertTrue(filter.accept(new File(dir, "b.txt")));
        // A folder that does not exist gives null, not an empty list.
        assertEquals(null, FileUtils.listFiles(new File(dir, "missing"), filter));
    }

    @Test
    public void renameReplacesOrNumbersOnConflictAndDeleteDirectoryEmptiesATree() throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "rename");
        File a = write(new File(dir, "a.png"), "a");
        write(new File(dir, "b.png"), "b");
        write(new File(dir, "b_1.png"), "b1");

        // The pair says whether a file with the new name already sits beside a, and gives that
        // file's absolute path.
        Pair<Boolean, String> conflict = FileUtils.findNameConflict(a, "b.png");
        assertTrue(conflict.first);
        assertEquals(new File(dir, "b.png").getAbsolutePath(), conflict.second);
        assertFalse(FileUtils.findNameConflict(a, "c.png").first);

        // Without replace, the clash with b.png and the existing b_1.png push the name on to the
        // first free number, b_2.png. The pair carries success and the new file.
        Pair<Boolean, File> kept = FileUtils.renameFile(context, a, "b.png", false);
        assertTrue(kept.first);
        assertEquals(new File(dir, "b_2.png"), kept.second);

        // With replace, the file moves onto b.png itself.
        Pair<Boolean, File> replaced = FileUtils.renameFile(context, kept.second, "b.png", true);
        assertEquals(new File(dir, "b.png"), replaced.second);
        // Only b.png and b_1.png remain, so the renamed file was moved rather than copied.
        assertEquals(2, dir.list().length);
        assertEquals(1, new File(dir, "b.png").length());

        // The nested folders check that deleteDirectory removes a whole tree, not only the files
        // at its top.
        write(new File(dir, "deep/deeper/x.png"), "x");
        FileUtils.deleteDirectory(dir);
        assertFalse(dir.exists());
    }
}
