/*
 * Holds one image's state across screens and storage, as a Parcelable so it can travel in intents
 * and bundles. Equality goes by original uri, so lists and sets treat every crop, scale or edit of
 * one picture as the same item. The two crop helpers clear results differently: clearCropInfo
 * drops both derived uris but keeps the cropped flag, while resetCropState drops only the cropped
 * uri and the flag, leaving the scaled uri. The Parcel constructor and writeToParcel must keep one
 * field order.
 */
package model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One image of the main list and of the recent_images table: the original image, its crop, scale
 * and edit results, its selection and state flags, and the crop scale and round factor used.
 */
public class CropItem implements Parcelable {

    /** The columns of the recent_images table. */
    public static final String[] COLUMNS = {"_id", "image_uri", "cropped_image_uri", "is_selected",
            "image_was_cropped", "created_at", "image_was_saved"};

    private String id;
    private Uri originalUri;
    private Uri croppedUri;
    /**
     * scaledUri, editedUri, nativePick and both factors have no column in COLUMNS, so only the
     * Parcel carries them.
     */
    private Uri scaledUri;
    private Uri editedUri;
    private boolean selected;
    private boolean cropped;
    private boolean saved;
    private boolean nativePick;
    private Date createdAt;
    private float roundFactor;
    /**
     * Starts at 100 in both public constructors; only setScaleFactor and the Parcel change it, and
     * roundFactor starts at 0.
     */
    private float scaleFactor = 100f;

    public CropItem() {
    }

    /**
     * Leaves editedUri null, saved and nativePick false and both factors at their defaults.
     */
    public CropItem(String id, Uri originalUri, Uri croppedUri, Uri scaledUri, boolean cropped, boolean selected, Date createdAt) {
        this.id = id;
        this.originalUri = originalUri;
        this.croppedUri = croppedUri;
        this.scaledUri = scaledUri;
        this.cropped = cropped;
        this.selected = selected;
        this.createdAt = createdAt;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a field added to one must go to
     * the same place in the other, or every later read is shifted.
     */
    protected CropItem(Parcel in) {
        id = in.readString();
        originalUri = in.readParcelable(Uri.class.getClassLoader());
        croppedUri = in.readParcelable(Uri.class.getClassLoader());
        scaledUri = in.readParcelable(Uri.class.getClassLoader());
        editedUri = in.readParcelable(Uri.class.getClassLoader());
        selected = in.readByte() != 0;
        cropped = in.readByte() != 0;
        saved = in.readByte() != 0;
        nativePick = in.readByte() != 0;
        long time = in.readLong();
        // -1 marks a null date, as writeToParcel writes it.
        createdAt = time == -1 ? null : new Date(time);
        roundFactor = in.readFloat();
        scaleFactor = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(originalUri, flags);
        dest.writeParcelable(croppedUri, flags);
        dest.writeParcelable(scaledUri, flags);
        dest.writeParcelable(editedUri, flags);
        // Booleans travel as one byte, 1 for true and 0 for false.
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (cropped ? 1 : 0));
        dest.writeByte((byte) (saved ? 1 : 0));
        dest.writeByte((byte) (nativePick ? 1 : 0));
        dest.writeLong(createdAt == null ? -1 : createdAt.getTime());
        dest.writeFloat(roundFactor);
        dest.writeFloat(scaleFactor);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags.
        return 0;
    }

    public static final Creator<CropItem> CREATOR = new Creator<CropItem>() {
        @Override
        public CropItem createFromParcel(Parcel in) {
            return new CropItem(in);
        }

        @Override
        public CropItem[] newArray(int size) {
            return new CropItem[size];
        }
    };

    /** Dates the item now. */
    public void refresh() {
        createdAt = new Date();
    }

    /** Drops the crop and scale results, so the item shows its original image again. */
    public void clearCropInfo() {
        // The cropped flag is left as it was.
        croppedUri = null;
        scaledUri = null;
    }

    /** Drops the crop result before a new scale pass. */
    public void resetCropState() {
        croppedUri = null;
        cropped = false;
    }

    /** Two items are the same image when their original uris match. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CropItem)) return false;
        // String.valueOf turns a null uri into "null", so two items without an original uri are
        // equal; id, flags and the other uris are ignored.
        return String.valueOf(originalUri).equals(String.valueOf(((CropItem) o).originalUri));
    }

    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal items hash alike.
        return String.valueOf(originalUri).hashCode();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public Uri getOriginalUri() { return originalUri; }
    public void setOriginalUri(Uri originalUri) { this.originalUri = originalUri; }

    public Uri getCroppedUri() { return croppedUri; }
    public void setCroppedUri(Uri croppedUri) { this.croppedUri = croppedUri; }

    public Uri getScaledUri() { return scaledUri; }
    public void setScaledUri(Uri scaledUri) { this.scaledUri = scaledUri; }

    public Uri getEditedUri() { return editedUri; }
    public void setEditedUri(Uri editedUri) { this.editedUri = editedUri; }

    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }

    public boolean isCropped() { return cropped; }
    public void setCropped(boolean cropped) { this.cropped = cropped; }

    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }

    public boolean getNativePick() { return nativePick; }
    public void setNativePick(boolean nativePick) { this.nativePick = nativePick; }

    public Date getCreatedAt() { return createdAt; }
    public void setCreatedAt(Date createdAt) { this.createdAt = createdAt; }

    public float getRoundFactor() { return roundFactor; }
    public void setRoundFactor(float roundFactor) { this.roundFactor = roundFactor; }

    public float getScaleFactor() { return scaleFactor; }
    public void setScaleFactor(float scaleFactor) { this.scaleFactor = scaleFactor; }
}
