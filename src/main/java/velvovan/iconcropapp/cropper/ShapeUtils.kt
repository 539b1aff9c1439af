/*
 * Fills a path over the bitmap's own bounds into a blank ARGB_8888 bitmap of the same size, using
 * a shader of the source, so points inside the path take the source pixel at the same place and
 * the rest stay transparent. toOval and toHeart differ only in the path, and heartPath is also
 * what the crop overlay draws.
 */
package velvovan.iconcropapp.cropper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader

/**
 * Cuts a bitmap to the crop shapes. The input is left as it is; the result is a new ARGB bitmap of
 * the same size, transparent outside the shape.
 */
object ShapeUtils {

    @JvmStatic
    fun toOval(bitmap: Bitmap): Bitmap {
        val path = Path()
        path.addOval(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat()), Path.Direction.CW)
        return clip(bitmap, path)
    }

    @JvmStatic
    fun toHeart(bitmap: Bitmap, context: Context): Bitmap {
        return clip(bitmap, heartPath(RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())))
    }

    /** A heart filling the given rect; the crop overlay draws the same outline. */
    @JvmStatic
    fun heartPath(r: RectF): Path {
        // For a 100 by 100 rect at the origin the curve starts at 50, 25, passes the left side at
        // 0, 35, reaches its tip at 50, 100 and mirrors back up the right.
        val w = r.width()
        val h = r.height()
        val path = Path()
        path.moveTo(r.left + w / 2, r.top + h * 0.25f)
        path.cubicTo(r.left + w * 0.35f, r.top - h * 0.05f, r.left - w * 0.05f, r.top + h * 0.05f, r.left, r.top + h * 0.35f)
        path.cubicTo(r.left + w * 0.02f, r.top + h * 0.65f, r.left + w * 0.35f, r.top + h * 0.8f, r.left + w / 2, r.bottom)
        path.cubicTo(r.left + w * 0.65f, r.top + h * 0.8f, r.right - w * 0.02f, r.top + h * 0.65f, r.right, r.top + h * 0.35f)
        path.cubicTo(r.right + w * 0.05f, r.top + h * 0.05f, r.left + w * 0.65f, r.top - h * 0.05f, r.left + w / 2, r.top + h * 0.25f)
        path.close()
        return path
    }

    private fun clip(bitmap: Bitmap, path: Path): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        // Anti-aliasing softens the shape's edge instead of leaving stair steps.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        Canvas(output).drawPath(path, paint)
        return output
    }
}
