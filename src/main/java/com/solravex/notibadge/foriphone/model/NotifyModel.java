/*
 * Carries one notification's data (text, time, source package, tap intent, id, tag, key, clearable
 * flag, custom view and optional image bytes) and can be written into and rebuilt from an Android
 * Parcel, so it can be passed between components. writeToParcel and the Parcel constructor must
 * handle the fields in exactly the same order, since a Parcel is read back by position; adding a
 * field means changing both at the same place.
 */
package com.solravex.notibadge.foriphone.model;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.RemoteViews;

public class NotifyModel implements Parcelable {

    private String message;
    private String title;
    private long time;
    private String pkg;
    private PendingIntent pendingIntent;
    private int idNoty;
    private String tagNoty;
    private boolean isClearable;
    private RemoteViews remoteView;

    private String keyNoty;

    public String getKeyNoty() {
        return keyNoty;
    }

    public void setKeyNoty(String keyNoty) {
        this.keyNoty = keyNoty;
    }

    public int getIdNoty() {
        return idNoty;
    }

    public boolean isClearable() {
        return isClearable;
    }

    public void setClearable(boolean clearable) {
        isClearable = clearable;
    }

    public void setIdNoty(int idNoty) {
        this.idNoty = idNoty;
    }

    /**
     * Empty constructor for building a model through the setters.
     */
    public NotifyModel() {
    }

    public RemoteViews getRemoteView() {
        return remoteView;
    }

    public void setRemoteView(RemoteViews remoteView) {
        this.remoteView = remoteView;
    }

    public String getTagNoty() {
        return tagNoty;
    }

    public void setTagNoty(String tagNoty) {
        this.tagNoty = tagNoty;
    }

    /**
     * Used by the platform to rebuild instances from a Parcel and to create typed arrays of them.
     */
    public static final Creator<NotifyModel> CREATOR = new Creator<NotifyModel>() {
        @Override
        public NotifyModel createFromParcel(Parcel in) {
            return new NotifyModel(in);
        }

        @Override
        public NotifyModel[] newArray(int size) {
            return new NotifyModel[size];
        }
    };

    /**
     * Reads fields in the order writeToParcel writes them; any mismatch would shift every later
     * value.
     */
    protected NotifyModel(Parcel in) {
        this.message = in.readString();
        this.title = in.readString();
        this.time = in.readLong();
        this.pkg = in.readString();
        this.pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
        this.idNoty = in.readInt();
        this.tagNoty = in.readString();
        this.isClearable = in.readByte() != 0;
        this.remoteView = in.readParcelable(RemoteViews.class.getClassLoader());
        this.keyNoty = in.readString();
        // The image is read as a length followed by the array; a negative length makes the
        // allocation throw, the exception is only logged, and imageByteArray stays null.
        try {
            this.imageByteArray = new byte[in.readInt()];
            in.readByteArray(imageByteArray);
        } catch (NegativeArraySizeException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.message);
        parcel.writeString(this.title);
        parcel.writeLong(this.time);
        parcel.writeString(this.pkg);
        parcel.writeParcelable(this.pendingIntent, i);
        parcel.writeInt(this.idNoty);
        parcel.writeString(this.tagNoty);
        parcel.writeByte((byte) (this.isClearable ? 1 : 0));
        parcel.writeParcelable(this.remoteView, i);
        parcel.writeString(this.keyNoty);
        // The length goes ahead of the array only when an image is present, so the reader can size
        // its buffer before readByteArray fills it.
        if (this.imageByteArray !=null)
            parcel.writeInt(this.imageByteArray.length);

        parcel.writeByteArray(imageByteArray);
    }

    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    public void setImageByteArray(byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }

    /**
     * Optional raw image data; it is parceled last, after keyNoty.
     */
    private byte[] imageByteArray;

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getPkg() {
        return pkg;
    }

    public void setPkg(String pkg) {
        this.pkg = pkg;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Returning 0 declares that no special contents such as file descriptors are flattened into
     * the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

}
