/*
 * Drives ImageProcessor's batch crop, per-image process, resize and save-all streams on small PNGs
 * written into the app's cache folder. Each test blocks until its stream ends, then checks the
 * decoded result bitmaps and what appeared in the "out" folder. Every generated pixel carries a
 * colour derived from its own coordinates, so a crop's position can be read back from the pixels
 * at its corners. JUnit builds a new instance for each test, so each test gets its own processor
 * and only counts files in that one output folder.
 */
package app.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.Pair;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import model.CropItem;
import model.CropOutput;
import model.CropSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ImageProcessor's rules that the main screen's job tests do not reach: the custom crop's offsets
 * and small images, a failed image in a batch, resize bounds, and save-all's format and missing
 * results.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageProcessorTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ImageProcessor processor = new ImageProcessor();
    private File folder;

    @Before
    public void setUp() {
        // The folder is only named here, not created; saved() treats a folder that does not exist
        // as empty.
        folder = new File(context.getFilesDir(), "out");
    }

    private static int color(int x, int y) {
        // Red grows by 6 per column and green by 12 per row, so pixels stay distinct and inside
        // 0..255 up to 42 columns and 21 rows; the 40x20 image below uses at most x = 39 and y =
        // 19.
        return Color.rgb(x * 6, y * 12, 100);
    }

    /** A PNG in which every pixel has its own colour. */
    private Uri png(String name, int w, int h) throws Exception {
        // Pixels are stored row by row, so pixel (x, y) sits at index y * w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) pixels[y * w + x] = color(x, y);
        }
        File file = new File(context.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so decoding the file gives back exactly color(x, y) for every
            // pixel.
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static CropItem item(Uri uri) {
        // Only the source uri is given; the tests read the processor's result back through
        // getCroppedUri.
        return new CropItem(null, uri, null, null, false, false, new Date());
    }

    private static Bitmap decode(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }

    private File[] saved() {
        File[] files = folder.listFiles();
        // listFiles returns null when the folder does not exist, which happens when nothing was
        // saved; the empty array lets callers count zero.
        return files == null ? new File[0] : files;
    }

    @Test
    public void customCropAddsTheOffsetsToTheAnchorAndKeepsSmallImagesWhole() throws Exception {
        CropSettings settings = new CropSettings();
        settings.width = 10;
        settings.height = 6;
        settings.xAxis = -2;
        settings.yAxis = -1;
        settings.bottomRight = true;
        List<CropItem> items = Arrays.asList(item(png("big.png", 40, 20)), item(png("small.png", 8, 5)));

        // blockingSubscribe waits for the whole batch to finish, so every item's cropped uri is
        // set before the checks run.
        processor.cropBatchAsync(context, items, "png", folder.getPath(), settings).blockingSubscribe();

        // The bottom-right 10x6 window of 40x20 starts at (30,14); the offsets move it to (28,13).
        Bitmap big = decode(items.get(0).getCroppedUri());
        assertEquals(Arrays.asList(10, 6), Arrays.asList(big.getWidth(), big.getHeight()));
        assertEquals(color(28, 13), big.getPixel(0, 0));
        assertEquals(color(37, 18), big.getPixel(9, 5));
        // At 8x5 the image is smaller than the 10x6 window in both directions, so it is kept
        // whole, as the colour at its far corner (7,4) shows.
        Bitmap small = decode(items.get(1).getCroppedUri());
        assertEquals(Arrays.asList(8, 5), Arrays.asList(small.getWidth(), small.getHeight()));
        assertEquals(color(7, 4), small.getPixel(7, 4));
        // This batch always writes a copy of each result to the folder too.
        assertEquals(2, saved().length);
    }

    @Test
    public void aFailedImageIsReportedAtItsPositionAndTheBatchGoesOn() throws Exception {
        CropItem missing = item(Uri.fromFile(new File(context.getCacheDir(), "missing.png")));
        CropItem present = item(png("present.png", 12, 8));

        List<Pair<Integer, CropItem>> progress = processor.processAsync(context, Arrays.asList(missing, present),
                "png", folder.getPath(), false, 4f, 100, 100, 0).toList().blockingGet();

        // Positions are 1-based, and the missing file still produces its own entry, so the image
        // after it is reported as 2, not 1.
        assertEquals(Arrays.asList(1, 2), Arrays.asList(progress.get(0).first, progress.get(1).first));
        assertNull(missing.getCroppedUri());
        // With these arguments the 12x8 image comes out 8 pixels wide, and nothing reaches the
        // output folder.
        assertEquals(8, decode(present.getCroppedUri()).getWidth());
        assertEquals(0, saved().length);
    }

    @Test
    public void resizeOutsideTheRangeKeepsTheSizeInACacheFile() throws Exception {
        // 150 lies outside the accepted scale range, so the image keeps its 12x8 size; the copy is
        // written under the cache folder even though a folder and prefix are passed.
        CropOutput output = processor.resizeAsync(context, 150, png("keep.png", 12, 8), false,
                folder.getPath(), "image_crop_", "png").blockingFirst();

        assertEquals(Arrays.asList(12, 8), Arrays.asList(output.getWidth(), output.getHeight()));
        assertEquals(12, decode(output.getUri()).getWidth());
        assertTrue(output.getUri().getPath().startsWith(context.getCacheDir().getPath()));
        assertEquals(0, saved().length);
    }

    @Test
    public void saveAllWritesJpegAndReportsAnImageWithoutResult() throws Exception {
        CropItem cropped = item(png("a.png", 6, 4));
        // Only this item has a cropped result, a 3x2 PNG, and that result is what gets saved
        // rather than the 6x4 source.
        cropped.setCroppedUri(png("a_crop.png", 3, 2));

        // The second item has no cropped result, so it is reported as false and writes no file.
        List<Pair<Integer, Boolean>> progress = processor.saveAllAsync(context,
                Arrays.asList(cropped, item(png("b.png", 5, 5))), folder.getPath(), "image_crop_", "jpeg", true)
                .toList().blockingGet();

        assertEquals(Arrays.asList(true, false), Arrays.asList(progress.get(0).second, progress.get(1).second));
        File[] files = saved();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("image_crop_") && files[0].getName().endsWith(".jpeg"));
        // JPEG data starts with the bytes FF D8, the start-of-image marker, so the first two bytes
        // show the file was encoded as JPEG although its input was a PNG.
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(files[0])) {
            assertEquals(2, in.read(head));
        }
        assertEquals(Arrays.asList((byte) 0xFF, (byte) 0xD8), Arrays.asList(head[0], head[1]));
        assertEquals(3, BitmapFactory.decodeFile(files[0].getPath()).getWidth());
    }
}
