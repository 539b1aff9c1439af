/*
 * Turns images into cropped, shaped, scaled or re-encoded files and reports the results through
 * RxJava Observables. The bitmap helpers at the top cut squares, circles, hearts, rounded corners
 * and anchored rectangles. Several of them recycle the bitmap they receive when they build a new
 * one, so a caller must keep only the returned bitmap. The Observable methods do no work until
 * subscription. Single-image paths load through Glide listener callbacks, while the batch paths
 * call loadBitmapAsync and block on it for each list item in turn. Results go to a PNG cache file
 * whose URI is stored back on the CropItem, and optionally to a timestamped gallery file that is
 * written by compressBitmap and announced by scanMediaFile.
 */
package app.crop;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.util.Pair;

import velvovan.iconcropapp.cropper.CropImageView;
import velvovan.iconcropapp.cropper.ShapeUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.CropItem;
import model.CropOutput;
import model.CropSettings;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import util.UriNames;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;

/**
 * Holds no fields, so one instance can serve any number of calls, and the static helpers
 * roundCorners and cropSquareRound need no instance at all.
 */
public class ImageProcessor {

    // ---------------- Shape Operations ----------------
    public static Bitmap roundCorners(Bitmap bitmap, float radius) {
        // Paints the whole bitmap through a clamped shader into a rounded rectangle the size of
        // the input. Pixels outside the rounded corners stay transparent because the new ARGB_8888
        // output starts fully transparent. The radius is in pixels, so 20 on a 200x200 image
        // rounds each corner with a 20-pixel arc.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);

        // The input is freed here, so after this call cropToFile, writeShaped and processBatch
        // touch only the returned bitmap. The guard skips an input that is already recycled.
        if (!bitmap.isRecycled()) bitmap.recycle();
        return output;
    }

    /**
     * Cuts the largest centered square, sized by the shorter side. For 400x300 the x offset is
     * 400/2 - 300/2 = 50, giving the 300x300 block at (50, 0). For 300x500 the y offset is 250 -
     * 150 = 100. An input that is already square comes back as the same object and is not
     * recycled.
     */
    public Bitmap cropSquare(Bitmap bitmap) {
        if (bitmap.getWidth() == bitmap.getHeight()) return bitmap;
        Bitmap output = (bitmap.getWidth() >= bitmap.getHeight()) ?
                Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0,
                        bitmap.getHeight(), bitmap.getHeight()) :
                Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2),
                        bitmap.getWidth(), bitmap.getWidth());
        // The source is freed only after the cropped bitmap has been built from it.
        bitmap.recycle();
        return output;
    }

    /**
     * Squares the bitmap with the same centered cut as cropSquare and passes the square to
     * ShapeUtils.toOval, so the oval is always drawn on equal sides. The input is recycled here
     * only on the non-square path. A square input goes straight to toOval, and what happens to it
     * then is up to that helper and the caller.
     */
    public Bitmap cropCircle(Bitmap bitmap) {
        if (bitmap.getWidth() == bitmap.getHeight()) {
            return ShapeUtils.toOval(bitmap);
        } else {
            Bitmap output = (bitmap.getWidth() >= bitmap.getHeight()) ?
                    Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0,
                            bitmap.getHeight(), bitmap.getHeight()) :
                    Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2),
                            bitmap.getWidth(), bitmap.getWidth());
            bitmap.recycle();
            return ShapeUtils.toOval(output);
        }
    }

    /**
     * Combines the square cut with the rounding of roundCorners. A square input goes to
     * roundCorners, which recycles it. Otherwise the centered square is cut out and rounded with
     * the same shader drawing, and that intermediate square is recycled while the caller's
     * original is left alive. processBatch frees it afterwards through its isRecycled check.
     */
    public static Bitmap cropSquareRound(Bitmap bitmap, float radius) {
        if (bitmap.getWidth() == bitmap.getHeight()) return roundCorners(bitmap, radius);
        Bitmap square = (bitmap.getWidth() >= bitmap.getHeight()) ?
                Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0,
                        bitmap.getHeight(), bitmap.getHeight()) :
                Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2),
                        bitmap.getWidth(), bitmap.getWidth());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        Bitmap output = Bitmap.createBitmap(square.getWidth(), square.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawRoundRect(new RectF(0, 0, square.getWidth(), square.getHeight()), radius, radius, paint);

        if (!square.isRecycled()) square.recycle();
        return output;
    }

    /**
     * Clamps the target to the bitmap on each axis, then cuts a centered rectangle of that size.
     * For a 1000x800 bitmap with w=500 and h=1000, the size becomes 500x800 and the offsets are
     * 500-250=250 and 400-400=0. If both sides already fit, the same bitmap is returned
     * unrecycled.
     */
    public Bitmap cropCenter(Bitmap bitmap, int w, int h) {
        int width = bitmap.getWidth() <= w ? bitmap.getWidth() : w;
        int height = bitmap.getHeight() <= h ? bitmap.getHeight() : h;

        if (bitmap.getWidth() <= w && bitmap.getHeight() <= h) {
            return bitmap;
        } else {
            // Integer division floors before Math.round sees the value. A height of 801 with a
            // target of 400 gives 400 - 200 = 200, so the bottom keeps one row more than the top.
            int offsetY = Math.round(bitmap.getHeight() / 2) - Math.round(height / 2);
            int offsetX = Math.round(bitmap.getWidth() / 2) - Math.round(width / 2);
            Bitmap output = Bitmap.createBitmap(bitmap, offsetX, offsetY, width, height);
            bitmap.recycle();
            return output;
        }
    }

    /**
     * Passes a centered square of the input to ShapeUtils.toHeart. Neither the input nor the
     * intermediate square is recycled here, so the caller still owns the source; writeShaped and
     * processBatch free it after this call.
     */
    public Bitmap heartShape(Bitmap bitmap, Context context) {
        if (bitmap.getWidth() == bitmap.getHeight()) return ShapeUtils.toHeart(bitmap, context);
        Bitmap squared = (bitmap.getWidth() >= bitmap.getHeight()) ?
                Bitmap.createBitmap(bitmap, (bitmap.getWidth() / 2) - (bitmap.getHeight() / 2), 0,
                        bitmap.getHeight(), bitmap.getHeight()) :
                Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() / 2) - (bitmap.getWidth() / 2),
                        bitmap.getWidth(), bitmap.getWidth());
        return ShapeUtils.toHeart(squared, context);
    }

    public Bitmap cropByOptions(Bitmap bitmap, CropSettings settings) {
        // Each axis is clamped to the bitmap, so a 500x800 bitmap with settings of 600x600 yields
        // a 500x600 rectangle, which the anchor and the user offsets then place.
        int width = Math.min(bitmap.getWidth(), settings.width);
        int height = Math.min(bitmap.getHeight(), settings.height);
        int xOffset = settings.xAxis;
        int yOffset = settings.yAxis;

        // When both sides already fit, the bitmap is returned unchanged and unrecycled, and xAxis
        // and yAxis are ignored.
        if (bitmap.getWidth() <= settings.width && bitmap.getHeight() <= settings.height) {
            return bitmap;
        } else {
            Bitmap output;
            // The anchor is taken from the first true flag in this order: center, top,
            // bottom, right, left, bottomLeft, bottomRight, topLeft, topRight.
            // With none set, it falls back to a center crop. The user offsets are added to every
            // anchor, and the resulting rectangle must stay inside the bitmap or createBitmap
            // throws.
            if (settings.center) {
                // A 1000x800 bitmap with a 600x600 target gives offsets 500-300=200 and
                // 400-300=100 before the user offsets are added. With xAxis 50 the cut starts at
                // (250, 100).
                int offsetY = Math.round(bitmap.getHeight() / 2) - Math.round(height / 2);
                int offsetX = Math.round(bitmap.getWidth() / 2) - Math.round(width / 2);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.top) {
                // Top keeps y at 0 and centers the rectangle horizontally with the same halving as
                // the center branch.
                int offsetX = bitmap.getWidth() < width ? bitmap.getWidth() :
                        Math.round(bitmap.getWidth() / 2) - Math.round(width / 2);
                int offsetY = 0;
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.bottom) {
                int offsetX = Math.round(bitmap.getWidth() / 2) - Math.round(width / 2);
                // Bottom pushes the rectangle against the lower edge. For a height of 800 and a
                // target of 600 the y offset is 800-600=200, so rows 200 to 799 are kept, and x is
                // centered.
                int offsetY = bitmap.getHeight() < height ? bitmap.getHeight() :
                        Math.round(bitmap.getHeight()) - Math.round(height);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.right) {
                int offsetY = Math.round(bitmap.getHeight() / 2) - Math.round(height / 2);
                // Right lines up the rectangle's right edge with the bitmap's. A width of 1000 and
                // a target of 600 give x 400, and y is centered.
                int offsetX = bitmap.getWidth() < width ? bitmap.getWidth() :
                        Math.round(bitmap.getWidth()) - Math.round(width);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.left) {
                // Left keeps x at 0 and centers vertically.
                int offsetY = Math.round(bitmap.getHeight() / 2) - Math.round(height / 2);
                int offsetX = 0;
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.bottomLeft) {
                int offsetX = 0;
                int offsetY = bitmap.getHeight() < height ? bitmap.getHeight() :
                        Math.round(bitmap.getHeight()) - Math.round(height);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.bottomRight) {
                // Bottom-right combines both edge formulas. For 1000x800 with 600x600 the cut
                // starts at (400, 200), so only negative user offsets can move it and keep it
                // inside.
                int offsetX = bitmap.getWidth() < width ? bitmap.getWidth() :
                        Math.round(bitmap.getWidth()) - Math.round(width);
                int offsetY = bitmap.getHeight() < height ? bitmap.getHeight() :
                        Math.round(bitmap.getHeight()) - Math.round(height);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.topLeft) {
                // Top-left starts at the origin, so xAxis and yAxis become the start point
                // directly.
                int offsetX = 0;
                int offsetY = 0;
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else if (settings.topRight) {
                // Top-right uses the right-edge formula for x and keeps y at 0.
                int offsetX = bitmap.getWidth() < width ? bitmap.getWidth() :
                        Math.round(bitmap.getWidth()) - Math.round(width);
                int offsetY = 0;
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            } else {
                // default center crop
                int offsetY = Math.round(bitmap.getHeight() / 2) - Math.round(height / 2);
                int offsetX = Math.round(bitmap.getWidth() / 2) - Math.round(width / 2);
                output = Bitmap.createBitmap(bitmap, offsetX + xOffset, offsetY + yOffset, width, height);
            }
            // Only a newly cut bitmap reaches this point, so recycling the source never frees the
            // returned one.
            bitmap.recycle();
            return output;
        }
    }

    // ---------------- Scaling & Resize ----------------
    public Bitmap scaleBitmap(Bitmap bitmap, float percent) {
        // Only shrinks. percent must be strictly between 0 and 100, so 0, 100, 150 or a negative
        // value return the input untouched and unrecycled. At 50, a 1000x801 bitmap becomes
        // 500x401, because 400.5 rounds up. Filtering is off, so the result is sampled without
        // bilinear smoothing.
        if (percent < 100 && percent > 0) {
            float newHeight = bitmap.getHeight() * (percent / 100);
            float newWidth = bitmap.getWidth() * (percent / 100);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, Math.round(newWidth), Math.round(newHeight), false);
            bitmap.recycle();
            return scaledBitmap;
        } else {
            return bitmap;
        }
    }

    public Bitmap scaleTo(Bitmap bitmap, int newWidth, int newHeight) {
        // Scales each axis on its own through a Matrix, so the output takes the requested
        // proportions. From 1200x900 to 900x675 both factors are 0.75. The matrix is applied to
        // the full source rectangle, and the source is recycled afterwards.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix m = new Matrix();
        m.postScale((float) newWidth / width, (float) newHeight / height);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
        bitmap.recycle();
        return scaledBitmap;
    }

    // ---------------- Asynchronous Crop/Load/Save ----------------
    public Observable<CropItem> cropSingleAsync(Context context, CropItem item, String imageFormat, String folder, boolean saveToGallery, float radius) {
        // Each subscriber starts its own load and write. cropToFile receives the emitter and
        // signals one CropItem and completion, or an error.
        return Observable.create(callback -> cropToFile(item, context, radius, saveToGallery, folder, imageFormat, callback));
    }

    private void cropToFile(CropItem item, Context context, float radius, boolean saveToGallery, String folderName, String imageFormat, ObservableEmitter<CropItem> callback) {
        try {
            // A scaled copy, when present, is preferred, so cropping works on the already resized
            // image; the original URI is the fallback.
            Uri imageSrc = item.getScaledUri() != null ? item.getScaledUri() : item.getOriginalUri();
            if (imageSrc != null) {
                // Disk and memory caching are off so each load decodes the current file rather
                // than a bitmap cached from an earlier load of the same URI. The submit size of
                // Integer.MIN_VALUE is Glide's Target.SIZE_ORIGINAL, which decodes at the image's
                // own size.
                Glide.with(context)
                        .asBitmap()
                        .load(imageSrc)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .listener(new RequestListener<Bitmap>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                // A load failure ends the Observable with Glide's exception.
                                // Returning false leaves Glide's usual failure handling in place.
                                callback.onError(e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // On this path the corners are rounded with the given radius
                                // whatever the item is. roundCorners recycles resource, so only
                                // output is used from here on.
                                Bitmap output = roundCorners(resource, radius);
                                try {
                                    if (saveToGallery) {
                                        // The gallery copy is written first, under the original
                                        // file's name. Its boolean result is not checked, so a
                                        // failed gallery save still lets the cache write and
                                        // onNext go ahead. saveBitmap does not recycle, so output
                                        // stays usable for the next step.
                                        saveBitmap(context, output, folderName, UriNames.getFileName(context, item.getOriginalUri()), imageFormat);
                                    }

                                    // createTempFile reserves a unique name in the cache
                                    // directory. The delete removes the empty file, and the
                                    // FileOutputStream below creates it again at the same path.
                                    File file = File.createTempFile("cropped", "cropped", context.getCacheDir());
                                    if (file.exists()) {
                                        file.delete();
                                    }

                                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                                    BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                                    // The cache copy is always lossless PNG; imageFormat applies
                                    // only to the gallery file.
                                    output.compress(Bitmap.CompressFormat.PNG, 100, bos);
                                    item.setCroppedUri(Uri.fromFile(file));

                                    // output can be freed before the flush because compress has
                                    // already written every byte into the buffered stream.
                                    output.recycle();
                                    bos.flush();
                                    bos.close();
                                    // onNext fires only after the stream is closed, so the URI set
                                    // on the item points to a finished file when subscribers read
                                    // it.
                                    callback.onNext(item);
                                    callback.onComplete();
                                } catch (Exception e) {
                                    callback.onError(e);
                                }
                                return false;
                            }
                        })
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
            } else {
                // With neither a scaled nor an original URI, the stream fails at once and Glide is
                // never called.
                callback.onError(new Throwable("Null file"));
            }
        } catch (Throwable e) {
            // Catches errors thrown while building or submitting the request on the subscribing
            // thread. Decode failures arrive through onLoadFailed instead.
            callback.onError(e);
        }
    }

    public Observable<Bitmap> loadBitmapAsync(Context context, Uri imageUri) {
        // Emits one decoded bitmap and completes, or errors. The batch methods call blockingFirst
        // on this, which returns that bitmap or rethrows the error into their per-item catch.
        return Observable.create(callback -> loadBitmap(imageUri, context, callback));
    }

    private void loadBitmap(Uri imageSrc, Context context, ObservableEmitter<Bitmap> callback) {
        try {
            if (imageSrc != null) {
                Glide.with(context)
                        .asBitmap()
                        .load(imageSrc)
                        .apply(new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true))
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                callback.onError(e);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                // Ownership of the decoded bitmap passes to the subscriber;
                                // processBatch, for example, recycles it when done.
                                callback.onNext(resource);
                                callback.onComplete();
                                return false;
                            }
                        })
                        .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
            } else {
                // A null URI fails at once without calling Glide.
                callback.onError(new Throwable("Null file"));
            }
        } catch (Throwable e) {
            callback.onError(e);
        }
    }

    public Observable<CropOutput> resizeAsync(Context context, float percentage, Uri sourceUri,
                                       boolean save, String folder, String fileName, String imageFormat) {
        // sourceUri is passed straight to Glide; unlike loadBitmap, this path has no null check of
        // its own.
        return Observable.create(callback -> resizeAndCache(context, sourceUri, folder, save, fileName, imageFormat, percentage, callback));
    }

    private void resizeAndCache(Context context, Uri src, String folder, boolean saveToGallery,
                                String fileName, String imageFormat, float percentage, ObservableEmitter<CropOutput> callback) {
        Glide.with(context)
                .asBitmap()
                .load(src)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        callback.onError(e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            CropOutput cropOutput = new CropOutput();
                            // The folder is created even when the file goes to the cache instead.
                            // mkdir builds only the last path level, so a gallery write needs the
                            // parent directory to exist already.
                            File dirOutput = new File(folder);
                            if (!dirOutput.exists()) dirOutput.mkdir();
                            // The pattern has millisecond precision and a leading underscore, so
                            // it joins the base name as name_date_time_millis.
                            SimpleDateFormat timeStamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault());
                            String currentTimeStamp = timeStamp.format(new Date());
                            // Gallery files are named from fileName, the timestamp and imageFormat
                            // as the extension. Otherwise a unique cache file is used, and its
                            // name has no dot extension.
                            File imageOutput = saveToGallery ?
                                    new File(dirOutput, fileName + currentTimeStamp + "." + imageFormat) :
                                    File.createTempFile("resize", "resize", context.getCacheDir());
                            FileOutputStream os = new FileOutputStream(imageOutput);
                            BufferedOutputStream bos = new BufferedOutputStream(os);

                            // Scaling applies only strictly between 0 and 100. At 75, a 1200x900
                            // bitmap becomes 900x675 and those numbers go into the CropOutput;
                            // otherwise the loaded size is reported as it is.
                            if (percentage < 100 && percentage > 0) {
                                int width = Math.round(resource.getWidth() * (percentage / 100));
                                int height = Math.round(resource.getHeight() * (percentage / 100));
                                cropOutput.setWidth(width);
                                cropOutput.setHeight(height);
                                // scaleTo recycles the loaded bitmap, and resource is rebound to
                                // the scaled copy so the later steps see only the live one.
                                resource = scaleTo(resource, width, height);
                            } else {
                                cropOutput.setWidth(resource.getWidth());
                                cropOutput.setHeight(resource.getHeight());
                            }
                            // compressBitmap is told to recycle, so whichever bitmap resource now
                            // refers to is freed after encoding.
                            compressBitmap(resource, bos, imageFormat, true);
                            bos.flush();
                            bos.close();
                            // Only gallery files are announced to the media scanner; cache files
                            // are not.
                            if (saveToGallery) {
                                scanMediaFile(imageOutput, context);
                            }
                            cropOutput.setUri(Uri.fromFile(imageOutput));
                            callback.onNext(cropOutput);
                            callback.onComplete();
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                        return false;
                    }
                })
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    // ---------------- Save & Write ----------------
    public Boolean saveBitmap(Context context, Bitmap image, String folder, String fileName, String imageFormat) {
        // Writes one timestamped file into folder and reports success as a Boolean instead of
        // throwing. Any Throwable, such as a missing parent directory, yields false. A null
        // fileName falls back to the image_crop_ prefix. The bitmap is not recycled, so cropToFile
        // and processBatch can still write it to their cache file afterwards.
        try {
            File dirOutput = new File(folder);
            if (!dirOutput.exists()) dirOutput.mkdir();
            SimpleDateFormat timeStamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault());
            String currentTimeStamp = timeStamp.format(new Date());
            File imageOutput = new File(dirOutput, (fileName == null ? "image_crop_" : fileName) + currentTimeStamp + "." + imageFormat);
            FileOutputStream os = new FileOutputStream(imageOutput);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            compressBitmap(image, bos, imageFormat, false);
            bos.flush();
            bos.close();
            // The scan request is sent only after the stream is closed, so the scanner sees a
            // finished file.
            scanMediaFile(imageOutput, context);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public Observable<Uri> saveShapedAsync(Context context, boolean saveToGallery, String folder, String prefix,
                                    String imageFormat, File src, Bitmap result, CropImageView.CropShape shape, Float radius) {
        // writeShaped emits a single URI: the gallery file when saveToGallery is set, otherwise
        // src.
        return Observable.create(callback -> writeShaped(src, shape, result, context, radius, saveToGallery, folder, prefix, imageFormat, callback));
    }

    private void writeShaped(File src, CropImageView.CropShape shape, Bitmap image, Context context, Float radius,
                             boolean saveToGallery, String folder, String fileName, String imageFormat,
                             ObservableEmitter<Uri> callback) {
        try {
            // src is overwritten with the shaped image as PNG in every case, before any gallery
            // copy is made.
            FileOutputStream os = new FileOutputStream(src);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            Bitmap resultShape;
            Bitmap save;
            // For oval, heart and rounded corners, the shaped bitmap is copied into save before it
            // is recycled, so the gallery branch below still has pixels to encode. Any other shape
            // writes image as it is.
            if (shape == CropImageView.CropShape.OVAL) {
                resultShape = ShapeUtils.toOval(image);
                save = Bitmap.createBitmap(resultShape);
                resultShape.compress(Bitmap.CompressFormat.PNG, 100, bos);
                resultShape.recycle();
            } else if (shape == CropImageView.CropShape.HEART) {
                resultShape = heartShape(image, context);
                save = Bitmap.createBitmap(resultShape);
                resultShape.compress(Bitmap.CompressFormat.PNG, 100, bos);
                resultShape.recycle();
            } else if (shape == CropImageView.CropShape.ROUND_CORNER) {
                // radius is a boxed Float that is unboxed here, so it must be non-null whenever
                // the shape is ROUND_CORNER.
                resultShape = roundCorners(image, radius);
                save = Bitmap.createBitmap(resultShape);
                resultShape.compress(Bitmap.CompressFormat.PNG, 100, bos);
                resultShape.recycle();
            } else {
                // Unshaped images get a copy too, so save exists for both branches below.
                save = Bitmap.createBitmap(image);
                image.compress(Bitmap.CompressFormat.PNG, 100, bos);
            }
            bos.flush();
            bos.close();

            Uri uri;
            if (saveToGallery) {
                File dirOutput = new File(folder);
                if (!dirOutput.exists()) dirOutput.mkdir();
                SimpleDateFormat timeStamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault());
                String currentTimeStamp = timeStamp.format(new Date());
                File imageOutput = new File(dirOutput, fileName + currentTimeStamp + "." + imageFormat);
                FileOutputStream galleryOs = new FileOutputStream(imageOutput);
                BufferedOutputStream galleryBos = new BufferedOutputStream(galleryOs);
                // The gallery copy uses imageFormat, and compressBitmap recycles save afterwards.
                // The src file stays PNG whatever imageFormat says.
                compressBitmap(save, galleryBos, imageFormat, true);
                galleryBos.flush();
                galleryBos.close();
                scanMediaFile(imageOutput, context);
                uri = Uri.fromFile(imageOutput);
            } else {
                // Without a gallery write, the copy is freed here because nothing else uses it.
                save.recycle();
                uri = Uri.fromFile(src);
            }

            callback.onNext(uri);
            // The input is freed only after onNext, and only if a shaping helper has not already
            // recycled it; roundCorners does, heartShape does not.
            if (!image.isRecycled()) image.recycle();
            callback.onComplete();
        } catch (Throwable t) {
            callback.onError(t);
        }
    }

    // ---------------- Batch Processing ----------------
    public Observable<Pair<Integer, CropItem>> processAsync(Context context, List<CropItem> data, String imageFormat,
                                                     String folder, boolean saveToGallery, float radius,
                                                     int width, int height, int type) {
        // type selects the operation in processBatch: 0 square, 1 circle, 2 rounded corners, 3
        // rounded square, 4 center crop to width by height, 5 heart, and any other value square.
        // radius matters only for 2 and 3, and width and height only for 4.
        return Observable.create(callback -> processBatch(
                data,
                context,
                type,
                radius,
                width,
                height,
                saveToGallery,
                folder,
                imageFormat,
                callback));
    }

    private void processBatch(List<CropItem> items, Context context, int type, float radius,
                              int width, int height,
                              boolean saveToGallery, String folder,
                              String imageFormat,
                              ObservableEmitter<Pair<Integer, CropItem>> callback) {
        // Items are handled one at a time in list order, and each load blocks until Glide
        // delivers. The emitted Integer is the 1-based position, so with 5 items subscribers see 1
        // to 5 and can show progress as position over size.
        for (int j = 0; j < items.size(); j++) {
            CropItem cropItem = items.get(j);
            try {
                Bitmap bm;
                if (cropItem.getScaledUri() != null) {
                    // blockingFirst rethrows a load error, which lands in the catch below like any
                    // other failure of this item.
                    bm = loadBitmapAsync(context, cropItem.getScaledUri()).blockingFirst();
                } else {
                    bm = loadBitmapAsync(context, cropItem.getOriginalUri()).blockingFirst();
                }
                Bitmap result;
                if (type == 0) {
                    result = cropSquare(bm);
                } else if (type == 1) {
                    result = cropCircle(bm);
                } else if (type == 2) {
                    result = roundCorners(bm, radius);
                } else if (type == 3) {
                    result = cropSquareRound(bm, radius);
                } else if (type == 4) {
                    result = cropCenter(bm, width, height);
                } else if (type == 5) {
                    result = heartShape(bm, context);
                } else {
                    result = cropSquare(bm);
                }
                // The gallery name comes from the original URI even when the scaled copy was
                // loaded, so saved files keep the source's name.
                String defaultName = UriNames.getFileName(context, cropItem.getOriginalUri());
                if (saveToGallery) {
                    saveBitmap(context, result, folder, defaultName, imageFormat);
                }
                // The cache file is reserved the same way as in cropToFile and is always PNG,
                // whatever imageFormat is.
                File newFile = File.createTempFile("cropped", "cropped", context.getCacheDir());
                if (newFile.exists()) {
                    newFile.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                cropItem.setCroppedUri(Uri.fromFile(newFile));
                result.recycle();
                // Some operations return bm itself or recycle it, and others leave it alive. The
                // isRecycled check frees bm only in the last case, so it is never recycled twice.
                if (!bm.isRecycled()) bm.recycle();
                out.flush();
                out.close();
                callback.onNext(Pair.create(j + 1, cropItem));
            } catch (Throwable t) {
                // A failed item is still reported with its position so progress reaches the end.
                // Its cropped URI is left unchanged, and one item's failure never ends the
                // Observable.
                callback.onNext(Pair.create(j + 1, cropItem));
            }
        }
        // Completion follows the last item, so a subscriber gets one Pair per list entry before
        // onComplete.
        callback.onComplete();
    }

    /**
     * Applies cropByOptions to every item and, unlike processBatch, always writes a gallery copy,
     * with no flag to turn it off. Progress reporting follows the same 1-based, per-item rule, and
     * a failed item is reported rather than raised.
     */
    private void cropBatch(List<CropItem> items,
                           Context context,
                           CropSettings settings,
                           String folder,
                           String imageFormat,
                           ObservableEmitter<Pair<Integer, CropItem>> callback) {
        for (int j = 0; j < items.size(); j++) {
            CropItem item = items.get(j);
            try {
                Bitmap bm;
                if (item.getScaledUri() != null) {
                    bm = loadBitmapAsync(context, item.getScaledUri()).blockingFirst();
                } else {
                    bm = loadBitmapAsync(context, item.getOriginalUri()).blockingFirst();
                }
                // cropByOptions recycles bm when it cuts a new bitmap and returns bm itself when
                // the settings already fit, so recycling result below frees the source in both
                // cases.
                Bitmap result = cropByOptions(bm, settings);
                // The Boolean from saveBitmap is ignored, so the cache copy and the cropped URI
                // are produced even when the gallery write fails.
                saveBitmap(context, result, folder, UriNames.getFileName(context, item.getOriginalUri()), imageFormat);
                File newFile = File.createTempFile("cropped", "cropped", context.getCacheDir());
                if (newFile.exists()) {
                    newFile.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                item.setCroppedUri(Uri.fromFile(newFile));
                result.recycle();
                out.flush();
                out.close();
                callback.onNext(Pair.create(j + 1, item));
            } catch (Throwable t) {
                callback.onNext(Pair.create(j + 1, item));
            }
        }
        callback.onComplete();
    }

    private void scaleBatch(List<CropItem> items,
                            Context context,
                            float percentage,
                            boolean saveToGallery,
                            String folder,
                            String imageFormat,
                            ObservableEmitter<Pair<Integer, CropItem>> callback) {
        // saveToGallery only decides whether a gallery copy is written. The cache file and the
        // scaled URI are always produced.
        for (int j = 0; j < items.size(); j++) {
            CropItem item = items.get(j);
            try {
                // Always loads the original URI, never an earlier scaled one. Running the batch
                // twice at 50 percent therefore gives half the original size, not a quarter.
                Bitmap bm = loadBitmapAsync(context, item.getOriginalUri()).blockingFirst();
                // Percentages outside the range 0 to 100, exclusive, leave result as bm, so the
                // cache file then holds the image at full size.
                Bitmap result = scaleBitmap(bm, percentage);
                if (saveToGallery) {
                    saveBitmap(context, result, folder, UriNames.getFileName(context, item.getOriginalUri()), imageFormat);
                }
                File newFile = File.createTempFile("scaled", "scaled", context.getCacheDir());
                if (newFile.exists()) {
                    newFile.delete();
                }
                FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                BufferedOutputStream out = new BufferedOutputStream(fileOutputStream);
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                // Once stored, the scaled URI makes cropToFile, processBatch and cropBatch prefer
                // this smaller file over the original.
                item.setScaledUri(Uri.fromFile(newFile));
                // result is either the scaled copy, with bm already recycled by scaleBitmap, or bm
                // itself, so this one call frees the loaded bitmap in both cases.
                result.recycle();
                out.flush();
                out.close();
                callback.onNext(Pair.create(j + 1, item));
            } catch (Throwable t) {
                callback.onNext(Pair.create(j + 1, item));
            }
        }
        callback.onComplete();
    }


    // ---------------- Extra helpers ----------------
    public Observable<Pair<Integer, CropItem>> cropBatchAsync(Context context, List<CropItem> data, String imageFormat,
                                                       String folder, CropSettings settings) {
        // Defers cropBatch until subscription, with the same one Pair per item and completion
        // contract.
        return Observable.create(callback -> cropBatch(data, context, settings, folder, imageFormat, callback));
    }

    public Observable<Pair<Integer, CropItem>> scaleBatchAsync(Context context, List<CropItem> data, float percentage,
                                                        String imageFormat, String folder, boolean saveToGallery) {
        // The public parameter order differs from scaleBatch's; the lambda passes each argument by
        // name to its matching position.
        return Observable.create(callback -> scaleBatch(data, context, percentage, saveToGallery, folder, imageFormat, callback));
    }

    /**
     * Loads src at full size, shrinks it when percentage is strictly between 1 and 100, and writes
     * it to a timestamped gallery file that is then scanned. It emits the file's absolute path.
     * Unlike resizeAndCache, a percentage of 1 or below leaves the size unchanged, and no cache
     * file is made.
     */
    private void saveScaledUri(Context context, Uri src, String folder, String fileNamePrefix, String imageFormat, float percentage, ObservableEmitter<String> callback) {
        Glide.with(context)
                .asBitmap()
                .load(src)
                .apply(new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true))
                .listener(new RequestListener<Bitmap>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                        callback.onError(e);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                        try {
                            File dirOutput = new File(folder);
                            if (!dirOutput.exists()) dirOutput.mkdir();
                            SimpleDateFormat timeStamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault());
                            String currentTimeStamp = timeStamp.format(new Date());
                            File imageOutput = new File(dirOutput, fileNamePrefix + currentTimeStamp + "." + imageFormat);
                            FileOutputStream os = new FileOutputStream(imageOutput);
                            BufferedOutputStream bos = new BufferedOutputStream(os);

                            // At 25, a 2000x1500 image becomes 500x375.
                            if (percentage < 100 && percentage > 1) {
                                int width = Math.round(resource.getWidth() * (percentage / 100));
                                int height = Math.round(resource.getHeight() * (percentage / 100));
                                resource = scaleTo(resource, width, height);
                            }

                            // Recycling is requested, which frees the scaled bitmap or, when no
                            // scaling happened, the loaded one.
                            compressBitmap(resource, bos, imageFormat, true);
                            bos.flush();
                            bos.close();
                            scanMediaFile(imageOutput, context);
                            callback.onNext(imageOutput.getAbsolutePath());
                            callback.onComplete();
                        } catch (Exception e) {
                            callback.onError(e);
                        }
                        return false;
                    }
                })
                .submit(Integer.MIN_VALUE, Integer.MIN_VALUE);
    }

    public Observable<String> loadAndSaveAsync(Context context, float percentage, Uri sourceUri,
                                        String folder, String fileNamePrefix, String imageFormat) {
        // Defers saveScaledUri until subscription; the Observable emits a single path string and
        // completes, or errors.
        return Observable.create(callback -> saveScaledUri(context, sourceUri, folder, fileNamePrefix, imageFormat, percentage, callback));
    }

    public Observable<Pair<Integer, Boolean>> saveAllAsync(Context context, List<CropItem> data, String folder,
                                                    String fileNamePrefix, String imageFormat, boolean useCroppedUri) {
        // Emits one Pair per item with its 1-based position and whether a file was written, then
        // completes.
        return Observable.create(callback -> saveAll(data, useCroppedUri, context, folder, fileNamePrefix, imageFormat, callback));
    }

    private void saveAll(List<CropItem> items, boolean useCroppedUri, Context context,
                         String folder, String fileNamePrefix, String imageFormat,
                         ObservableEmitter<Pair<Integer, Boolean>> callback) {
        for (int j = 0; j < items.size(); j++) {
            CropItem item = items.get(j);
            try {
                Bitmap bm = null;
                Uri uri = null;
                if (useCroppedUri) {
                    // The flag selects the item's cropped URI. Otherwise the scaled URI is
                    // preferred over the original.
                    uri = item.getCroppedUri();
                } else {
                    if (item.getScaledUri() != null) {
                        uri = item.getScaledUri();
                    } else {
                        uri = item.getOriginalUri();
                    }
                }
                boolean result;

                // A missing URI, such as an item never cropped while useCroppedUri is set, reports
                // false without touching the disk.
                if (uri != null) {
                    bm = loadBitmapAsync(context, uri).blockingFirst();
                    File dirOutput = new File(folder);
                    if (!dirOutput.exists()) dirOutput.mkdir();
                    SimpleDateFormat timeStamp = new SimpleDateFormat("_yyyy_MM_dd_HH_mm_ss_SSS", Locale.getDefault());
                    String currentTimeStamp = timeStamp.format(new Date());
                    // The name joins the prefix, the millisecond timestamp and imageFormat as the
                    // extension.
                    File imageOutput = new File(dirOutput, fileNamePrefix + currentTimeStamp + "." + imageFormat);
                    // Images saved within one millisecond would share that name, so a later one
                    // adds its position instead of overwriting.
                    if (imageOutput.exists()) imageOutput = new File(dirOutput, fileNamePrefix + currentTimeStamp + "_" + (j + 1) + "." + imageFormat);
                    FileOutputStream os = new FileOutputStream(imageOutput);
                    BufferedOutputStream bos = new BufferedOutputStream(os);
                    // The format choice matches compressBitmap's, but nothing is recycled here; bm
                    // is not freed by this method.
                    if (bm != null) {
                        if (imageFormat.equals("jpeg"))
                            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        else
                            bm.compress(
                                    imageFormat.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG,
                                    100,
                                    bos);
                    }
                    bos.flush();
                    bos.close();
                    // true means the stream was written and closed. Any exception on the way is
                    // caught and reported as false for this position.
                    result = true;
                } else {
                    result = false;
                }
                callback.onNext(Pair.create(j + 1, result));
            } catch (Throwable t) {
                callback.onNext(Pair.create(j + 1, false));
            }
        }
        callback.onComplete();
    }

    /**
     * Maps imageFormat by exact, case-sensitive match: "jpeg" gives JPEG, "webp" gives WEBP, and
     * anything else, including "png", "jpg" or "JPEG", gives PNG. Quality is 100, which PNG
     * ignores because it is lossless. A null bitmap writes nothing, so the stream's file stays
     * empty.
     */
    private void compressBitmap(Bitmap bitmap, BufferedOutputStream bos, String imageFormat, boolean recycle) {
        if (bitmap != null) {
            if (imageFormat.equals("jpeg"))
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            else
                bitmap.compress(
                        imageFormat.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG,
                        100,
                        bos);

            // Recycling is optional so saveBitmap can keep the bitmap alive for a later cache
            // write, while the paths that only write a gallery file free it here. Any exception
            // from recycle is swallowed.
            if (recycle) {
                try {
                    bitmap.recycle();
                } catch (Exception e) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Broadcasts a media scanner request for the file URI so gallery apps index the new image. It
     * is sent through the given context and returns without waiting for the scan.
     */
    private void scanMediaFile(File output, Context context) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(output);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }
}
