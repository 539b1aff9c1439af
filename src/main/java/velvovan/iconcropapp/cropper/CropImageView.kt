/*
 * Loads an image at full size off the main thread, keeps it as the original and shows either it or
 * a rotated copy built from it. The crop window is a RectF in the shown bitmap's pixels. Touches
 * reach the inner image view, are mapped from view to bitmap pixels by inverting the FIT_CENTER
 * matrix, and move or resize the window; the overlay maps it forward through the same matrix to
 * draw it. cropRect, cropPoints and getCroppedImageAsync read the window out, with cropPoints
 * undoing the rotation, and results reach listeners on the main thread.
 */
package velvovan.iconcropapp.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Shows an image with a crop window over it. The window lives in the pixels of the image as it is
 * shown (after rotation); the user moves it by dragging inside and resizes it by its corners.
 */
class CropImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * The shape only changes the overlay drawing; getCroppedImageAsync always cuts the window's
     * rectangle.
     */
    enum class CropShape { RECTANGLE, OVAL, ROUND_CORNER, HEART }

    interface OnSetImageUriCompleteListener {
        fun onSetImageUriComplete(view: CropImageView, uri: Uri, error: Exception?)
    }

    interface OnCropImageCompleteListener {
        fun onCropImageComplete(view: CropImageView, result: CropResult)
    }

    class CropResult(val bitmap: Bitmap?, val error: Exception?) {
        val isSuccessful: Boolean get() = error == null
    }

    // The image view handles the window's touches, so a touch listener set on it still sees them.
    val imageView: ImageView = object : ImageView(context) {
        override fun onTouchEvent(event: MotionEvent): Boolean = onWindowTouch(event)
    }
    val cropOverlayView = CropOverlayView()

    var imageUri: Uri? = null
        private set
    /**
     * rotateImage keeps it within 0..359, and a new load resets it to 0.
     */
    var rotatedDegrees = 0
        private set
    var isAutoZoomEnabled = true
    var cropShape = CropShape.RECTANGLE
        set(value) {
            field = value
            cropOverlayView.invalidate()
        }

    /**
     * The image as loaded, never rotated; rotated copies are always built from it so turns don't
     * compound resampling.
     */
    private var original: Bitmap? = null
    /**
     * The bitmap on screen, the original or a rotated copy; the window's coordinates refer to it.
     */
    private var bitmap: Bitmap? = null
    private val cropWindow = RectF()
    private var aspectRatioX = 1
    private var aspectRatioY = 1
    private var fixedAspectRatio = false
    /**
     * -1 no gesture, 0..3 a corner, 4 inside the window; set on ACTION_DOWN and cleared on up or
     * cancel.
     */
    private var touched = -1
    /**
     * The previous touch point in bitmap pixels, so a move can shift the window by the difference.
     */
    private var lastX = 0f
    private var lastY = 0f
    private var setImageListener: OnSetImageUriCompleteListener? = null
    private var cropListener: OnCropImageCompleteListener? = null
    /**
     * The loader and crop threads post here, since views and listeners are used on the main
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        addView(imageView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Added second, so the overlay draws above the image; as it is not clickable, its touches
        // fall through to the image view.
        addView(cropOverlayView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Reads round each edge to the nearest whole pixel, e.g. 10.4 to 50.6 becomes 10 to 51; writes
     * are ignored before an image is shown and are clipped to the bitmap.
     */
    var cropRect: Rect
        get() = Rect().also { cropWindow.round(it) }
        set(value) {
            val b = bitmap ?: return
            cropWindow.set(value)
            cropWindow.intersect(0f, 0f, b.width.toFloat(), b.height.toFloat())
            cropOverlayView.invalidate()
        }

    /** The window's corners in the pixels of the loaded image, before rotation. */
    val cropPoints: FloatArray
        get() {
            // With a 90 degree turn of a 400 by 300 original, the shown point 0, 0 maps back to 0,
            // 300.
            val points = windowCorners()
            val inverse = Matrix()
            rotationMatrix().invert(inverse)
            inverse.mapPoints(points)
            return points
        }

    val wholeImageRect: Rect
        get() = original?.let { Rect(0, 0, it.width, it.height) } ?: Rect()

    fun setOnSetImageUriCompleteListener(listener: OnSetImageUriCompleteListener?) {
        setImageListener = listener
    }

    fun setOnCropImageCompleteListener(listener: OnCropImageCompleteListener?) {
        cropListener = listener
    }

    fun setImageUriAsync(uri: Uri) {
        // Set at once, so imageUri names the new image while the old one still shows.
        imageUri = uri
        val appContext = context.applicationContext
        // A daemon thread, so it doesn't keep the process alive; get() blocks only this thread.
        thread(isDaemon = true) {
            var loaded: Bitmap? = null
            var error: Exception? = null
            try {
                loaded = Glide.with(appContext).asBitmap().load(uri)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true))
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get()
            } catch (e: Exception) {
                error = e
            }
            // On failure the previous image and window stay; the listener hears both outcomes with
            // the same uri.
            mainHandler.post {
                if (loaded != null) {
                    original = loaded
                    rotatedDegrees = 0
                    show(loaded)
                    resetCropRect()
                }
                setImageListener?.onSetImageUriComplete(this, uri, error)
            }
        }
    }

    // The image is loaded again after a recreation, such as a rotation; the window starts afresh.
    override fun onSaveInstanceState(): Parcelable =
        Bundle().apply { putParcelable("super", super.onSaveInstanceState()); putParcelable("uri", imageUri) }

    override fun onRestoreInstanceState(state: Parcelable?) {
        val bundle = state as Bundle
        super.onRestoreInstanceState(bundle.getParcelable("super"))
        bundle.getParcelable<Uri>("uri")?.let { setImageUriAsync(it) }
    }

    /**
     * The ratio is kept even while unfixed, but the window is re-fitted only when fixed.
     */
    fun setAspectRatio(aspectRatioX: Int, aspectRatioY: Int) {
        this.aspectRatioX = aspectRatioX
        this.aspectRatioY = aspectRatioY
        if (fixedAspectRatio) resetCropRect()
    }

    fun setFixedAspectRatio(fixAspectRatio: Boolean) {
        fixedAspectRatio = fixAspectRatio
        if (fixAspectRatio) resetCropRect()
    }

    /** The window goes back to the centre, 80% of the image, in the fixed ratio when one is set. */
    fun resetCropRect() {
        // Nothing happens before an image is shown; e.g. a 1000 by 500 image with a fixed 1:1
        // ratio starts at 800 by 400, w/h is 2 so w drops to 400, giving 300, 50, 700, 450.
        val b = bitmap ?: return
        var w = b.width * 0.8f
        var h = b.height * 0.8f
        if (fixedAspectRatio) {
            val ratio = aspectRatioX.toFloat() / aspectRatioY
            if (w / h > ratio) w = h * ratio else h = w / ratio
        }
        cropWindow.set((b.width - w) / 2, (b.height - h) / 2, (b.width + w) / 2, (b.height + h) / 2)
        cropOverlayView.invalidate()
    }

    /** Turns the image by a multiple of 90 degrees; the window turns with it. */
    fun rotateImage(degrees: Int) {
        // Maps the window back to original pixels under the old angle, then forward under the new
        // one, so it keeps covering the same part of the picture.
        val src = original ?: return
        val inverse = Matrix()
        rotationMatrix().invert(inverse)
        val rect = RectF(cropWindow)
        inverse.mapRect(rect)
        // Kept in 0..359 for either sign, e.g. 0 plus -90 gives 270.
        rotatedDegrees = ((rotatedDegrees + degrees) % 360 + 360) % 360
        val matrix = rotationMatrix()
        matrix.mapRect(rect)
        show(Bitmap.createBitmap(src, 0, 0, src.width, src.height, matrix, false))
        cropWindow.set(rect)
        cropOverlayView.invalidate()
    }

    /** Cuts the window out of the shown image off the main thread and hands it to the listener. */
    fun getCroppedImageAsync() {
        // Bitmap and rect are taken on the calling thread, so later touches don't change this
        // crop.
        val src = bitmap
        val rect = cropRect
        thread(isDaemon = true) {
            val result = try {
                // No image, or a rect outside the bitmap, throws here and comes back as the error
                // result.
                val output = Bitmap.createBitmap(src!!, rect.left, rect.top, rect.width(), rect.height())
                // The caller may recycle the result, so it is never the shown bitmap itself.
                CropResult(if (output === src) src.copy(Bitmap.Config.ARGB_8888, false) else output, null)
            } catch (e: Exception) {
                CropResult(null, e)
            }
            mainHandler.post { cropListener?.onCropImageComplete(this, result) }
        }
    }

    // The window's corners, left-top, right-top, right-bottom, left-bottom, as x, y pairs.
    private fun windowCorners() = floatArrayOf(cropWindow.left, cropWindow.top, cropWindow.right, cropWindow.top,
        cropWindow.right, cropWindow.bottom, cropWindow.left, cropWindow.bottom)

    private fun show(b: Bitmap) {
        bitmap = b
        imageView.setImageBitmap(b)
    }

    // Original image pixels to shown (rotated) image pixels.
    private fun rotationMatrix(): Matrix {
        val matrix = Matrix()
        matrix.setRotate(rotatedDegrees.toFloat())
        val bounds = RectF(wholeImageRect)
        matrix.mapRect(bounds)
        // Rotation about the origin pushes the bitmap into negative coordinates; shifting the
        // turned bounds back to 0, 0 matches what createBitmap does with the same matrix. For a
        // 400 by 300 original at 90 degrees, x, y becomes 300 - y, x.
        matrix.postTranslate(-bounds.left, -bounds.top)
        return matrix
    }

    // Shown image pixels to view pixels, as the image view's FIT_CENTER draws it.
    private fun displayMatrix(b: Bitmap): Matrix {
        val matrix = Matrix()
        // Uses this layout's size, which the image view fills; e.g. a 1000 by 500 bitmap in a 500
        // by 500 view scales by 0.5 and shifts down 125.
        matrix.setRectToRect(RectF(0f, 0f, b.width.toFloat(), b.height.toFloat()),
            RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        return matrix
    }

    private fun onWindowTouch(event: MotionEvent): Boolean {
        // Before an image is shown the touch is declined so it can pass on.
        val b = bitmap ?: return false
        val inverse = Matrix()
        displayMatrix(b).invert(inverse)
        val point = floatArrayOf(event.x, event.y)
        inverse.mapPoints(point)
        // Clamping pins a drag beyond the image to its edge.
        val x = point[0].coerceIn(0f, b.width.toFloat())
        val y = point[1].coerceIn(0f, b.height.toFloat())
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // 0..3: the corner left-top, right-top, right-bottom, left-bottom; 4: inside.
                val slop = inverse.mapRadius(24 * resources.displayMetrics.density)
                val corners = windowCorners()
                touched = (0..3).firstOrNull { abs(corners[2 * it] - x) < slop && abs(corners[2 * it + 1] - y) < slop }
                    ?: if (cropWindow.contains(x, y)) 4 else -1
            }
            MotionEvent.ACTION_MOVE -> if (touched == 4) {
                // Each step is clamped so the window stops at the image's edges instead of leaving
                // them.
                cropWindow.offset((x - lastX).coerceIn(-cropWindow.left, b.width - cropWindow.right),
                    (y - lastY).coerceIn(-cropWindow.top, b.height - cropWindow.bottom))
            } else if (touched >= 0) {
                resizeWindow(touched, x, y, b)
            }
            else -> touched = -1
        }
        // Updated on every event, ACTION_DOWN included, so the first move measures from the down
        // point.
        lastX = x
        lastY = y
        cropOverlayView.invalidate()
        return true
    }

    // Moves one corner to (x, y) while the opposite corner stays.
    private fun resizeWindow(corner: Int, x: Float, y: Float, b: Bitmap) {
        // Corners 0 and 3 are the left ones, 0 and 1 the top ones; the opposite corner is the
        // anchor.
        val left = corner == 0 || corner == 3
        val top = corner < 2
        val anchorX = if (left) cropWindow.right else cropWindow.left
        val anchorY = if (top) cropWindow.bottom else cropWindow.top
        // MIN_SIZE keeps the window from shrinking below 10 pixels or flipping when dragged past
        // the anchor.
        var w = (if (left) anchorX - x else x - anchorX).coerceAtLeast(MIN_SIZE)
        var h = (if (top) anchorY - y else y - anchorY).coerceAtLeast(MIN_SIZE)
        if (fixedAspectRatio) {
            val ratio = aspectRatioX.toFloat() / aspectRatioY
            // The longer side shrinks to fit, e.g. dragging the left-top corner against a
            // right-bottom anchor at 500, 400 to 100, 250 gives 400 by 150, which a 1:1 ratio cuts
            // to 150 by 150 at 350, 250.
            if (w / h > ratio) w = h * ratio else h = w / ratio
        }
        val newLeft = if (left) anchorX - w else anchorX
        val newTop = if (top) anchorY - h else anchorY
        cropWindow.set(newLeft, newTop, newLeft + w, newTop + h)
        cropWindow.intersect(0f, 0f, b.width.toFloat(), b.height.toFloat())
    }

    /** Shades the image outside the crop shape and outlines the window. */
    inner class CropOverlayView : View(context) {
        /**
         * In bitmap pixels; onDraw scales it to view pixels.
         */
        var roundCornerFactor = 0f
            set(value) {
                field = value
                invalidate()
            }
        private val shade = Paint().apply { color = 0x99000000.toInt() }
        private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
        }

        override fun onDraw(canvas: Canvas) {
            val b = bitmap ?: return
            val matrix = displayMatrix(b)
            val rect = RectF(cropWindow)
            matrix.mapRect(rect)
            val outline = Path()
            when (cropShape) {
                CropShape.OVAL -> outline.addOval(rect, Path.Direction.CW)
                CropShape.HEART -> outline.addPath(ShapeUtils.heartPath(rect))
                CropShape.ROUND_CORNER -> {
                    val radius = matrix.mapRadius(roundCornerFactor)
                    outline.addRoundRect(rect, radius, radius, Path.Direction.CW)
                }
                CropShape.RECTANGLE -> outline.addRect(rect, Path.Direction.CW)
            }
            val outside = Path(outline)
            outside.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
            // The outline lies inside the full rect, so even-odd fills only the part outside the
            // shape.
            outside.fillType = Path.FillType.EVEN_ODD
            canvas.drawPath(outside, shade)
            canvas.drawPath(outline, border)
            // The rectangle is outlined too, so oval, round and heart shapes also show the
            // window's bounds.
            canvas.drawRect(rect, border)
        }
    }

    companion object {
        private const val MIN_SIZE = 10f
    }
}
