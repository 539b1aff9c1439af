/*
 * Carries the crop screen's outcome across an activity result as one Parcelable: the source and
 * output uris, any error, the window's corners and rectangle, the rotation, the whole image's
 * bounds and the sample size.
 */
package velvovan.iconcropapp.cropper

import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

/** Result data of the crop screen, sent under "CROP_IMAGE_EXTRA_RESULT". */
object CropImage {

    class ActivityResult(
        val originalUri: Uri?,
        val uri: Uri?,
        val error: Exception?,
        val cropPoints: FloatArray?,
        val cropRect: Rect?,
        val rotation: Int,
        val wholeImageRect: Rect?,
        val sampleSize: Int
    ) : Parcelable {

        /**
         * Reads in the same order writeToParcel writes; moving one field in either breaks every
         * read after it.
         */
        private constructor(parcel: Parcel) : this(
            parcel.readParcelable(Uri::class.java.classLoader),
            parcel.readParcelable(Uri::class.java.classLoader),
            parcel.readSerializable() as Exception?,
            parcel.createFloatArray(),
            parcel.readParcelable(Rect::class.java.classLoader),
            parcel.readInt(),
            parcel.readParcelable(Rect::class.java.classLoader),
            parcel.readInt()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(originalUri, flags)
            dest.writeParcelable(uri, flags)
            // The error goes through Java serialization, so the receiver gets a deserialized copy.
            dest.writeSerializable(error)
            // A null array is written so that createFloatArray reads back null.
            dest.writeFloatArray(cropPoints)
            dest.writeParcelable(cropRect, flags)
            dest.writeInt(rotation)
            dest.writeParcelable(wholeImageRect, flags)
            dest.writeInt(sampleSize)
        }

        override fun describeContents(): Int = 0

        companion object {
            /**
             * Makes CREATOR a static field, where Android looks for it by name when unparcelling.
             */
            @JvmField
            val CREATOR = object : Parcelable.Creator<ActivityResult> {
                override fun createFromParcel(parcel: Parcel) = ActivityResult(parcel)
                override fun newArray(size: Int) = arrayOfNulls<ActivityResult>(size)
            }
        }
    }
}
