package model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One image of the main list and of the recent_images table: the original image, its crop, scale
 * and edit results, its selection and state flags, and the crop scale and round factor used.
 * Callers use several names for one value (uri/originalUri/imageUri, croppedUri/croppedImageUri/
 * resultUri, isSelected/isHighlighted/selected, id/path, lastUsed/createdAt/date,
 * isCropped/imageWasCropped, roundFactor/roundValue, cropScale/scale/scaleFactor).
 */
public class CropItem implements Parcelable {

    /** The columns of the recent_images table. */
    public static final String[] COLUMNS = {"_id", "image_uri", "cropped_image_uri", "is_selected",
            "image_was_cropped", "created_at", "image_was_saved"};

    private String id;
    private Uri uri;
    private Uri croppedUri;
    private Uri scaledUri;
    private Uri editedUri;
    private boolean selected;
    private boolean cropped;
    private boolean saved;
    private boolean nativePick;
    private Date lastUsed;
    private float roundFactor;
    private float scale = 100f;

    public CropItem() {
    }

    public CropItem(String id, Uri uri, Uri croppedUri, Uri scaledUri, boolean cropped, boolean selected, Date lastUsed) {
        this.id = id;
        this.uri = uri;
        this.croppedUri = croppedUri;
        this.scaledUri = scaledUri;
        this.cropped = cropped;
        this.selected = selected;
        this.lastUsed = lastUsed;
    }

    protected CropItem(Parcel in) {
        id = in.readString();
        uri = in.readParcelable(Uri.class.getClassLoader());
        croppedUri = in.readParcelable(Uri.class.getClassLoader());
        scaledUri = in.readParcelable(Uri.class.getClassLoader());
        editedUri = in.readParcelable(Uri.class.getClassLoader());
        selected = in.readByte() != 0;
        cropped = in.readByte() != 0;
        saved = in.readByte() != 0;
        nativePick = in.readByte() != 0;
        long time = in.readLong();
        lastUsed = time == -1 ? null : new Date(time);
        roundFactor = in.readFloat();
        scale = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeParcelable(uri, flags);
        dest.writeParcelable(croppedUri, flags);
        dest.writeParcelable(scaledUri, flags);
        dest.writeParcelable(editedUri, flags);
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeByte((byte) (cropped ? 1 : 0));
        dest.writeByte((byte) (saved ? 1 : 0));
        dest.writeByte((byte) (nativePick ? 1 : 0));
        dest.writeLong(lastUsed == null ? -1 : lastUsed.getTime());
        dest.writeFloat(roundFactor);
        dest.writeFloat(scale);
    }

    @Override
    public int describeContents() {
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

    /** Marks the item as used now. */
    public void refresh() {
        lastUsed = new Date();
    }

    /** Drops the crop and scale results, so the item shows its original image again. */
    public void clearCropInfo() {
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
        return String.valueOf(uri).equals(String.valueOf(((CropItem) o).uri));
    }

    @Override
    public int hashCode() {
        return String.valueOf(uri).hashCode();
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getPath() { return id; }

    public Uri getUri() { return uri; }
    public Uri getOriginalUri() { return uri; }
    public void setOriginalUri(Uri uri) { this.uri = uri; }
    public Uri getImageUri() { return uri; }
    public void setImageUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); }

    public Uri getCroppedUri() { return croppedUri; }
    public void setCroppedUri(Uri croppedUri) { this.croppedUri = croppedUri; }
    public Uri getCroppedImageUri() { return croppedUri; }
    public void setCroppedImageUri(String uri) { this.croppedUri = uri == null ? null : Uri.parse(uri); }
    public Uri getResultUri() { return croppedUri; }

    public Uri getScaledUri() { return scaledUri; }
    public void setScaledUri(Uri scaledUri) { this.scaledUri = scaledUri; }

    public Uri getEditedUri() { return editedUri; }
    public void setEditedUri(Uri editedUri) { this.editedUri = editedUri; }

    public boolean isSelected() { return selected; }
    public boolean getSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isHighlighted() { return selected; }
    public void setHighlighted(boolean highlighted) { this.selected = highlighted; }

    public boolean isCropped() { return cropped; }
    public void setCropped(boolean cropped) { this.cropped = cropped; }
    public void setImageWasCropped(boolean cropped) { this.cropped = cropped; }

    public boolean isSaved() { return saved; }
    public void setSaved(boolean saved) { this.saved = saved; }

    public boolean getNativePick() { return nativePick; }
    public void setNativePick(boolean nativePick) { this.nativePick = nativePick; }

    public Date getLastUsed() { return lastUsed; }
    public void setLastUsed(Date lastUsed) { this.lastUsed = lastUsed; }
    public Date getCreatedAt() { return lastUsed; }
    public void setCreatedAt(Date createdAt) { this.lastUsed = createdAt; }
    public Date getDate() { return lastUsed; }

    public float getRoundFactor() { return roundFactor; }
    public void setRoundFactor(float roundFactor) { this.roundFactor = roundFactor; }
    public float getRoundValue() { return roundFactor; }

    public float getCropScale() { return scale; }
    public float getScale() { return scale; }
    public float getScaleFactor() { return scale; }
    public void setScaleFactor(float scale) { this.scale = scale; }
}
