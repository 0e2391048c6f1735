/*
 * Describes one media file by id, path, time, size, duration and video and camera flags, and moves
 * it between components as a Parcelable. writeToParcel and CREATOR must write and read the fields
 * in one fixed order, the selection flag is left out of the parcel, and equality rests on the path
 * alone.
 */
package com.vallelin.work.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class IAlbumItem implements Parcelable {

    public String _id;

    public String path;

    public int size;

    public String time;
    public long duration;
    public boolean isVideo = false;

    /**
     * Not written to the parcel, so a copy rebuilt by CREATOR always starts unselected.
     */
    private boolean isSelect = false;

    private boolean isCamera = false;

    public IAlbumItem() {
    }

    public IAlbumItem(String _id, String path, String time, int size, long duration, boolean isCamera, boolean isVideo) {
        this._id = _id;
        this.path = path;
        this.time = time;
        this.size = size;
        this.duration = duration;
        this.isCamera = isCamera;
        this.isVideo = isVideo;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean video) {
        isVideo = video;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }

    public boolean isCamera() {
        return isCamera;
    }

    public void setIsCamera(boolean isCamera) {
        this.isCamera = isCamera;
    }

    /**
     * Two items with the same path are equal even if id, size or flags differ, so list lookups
     * such as contains or indexOf match by file path.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IAlbumItem iAlbumItem = (IAlbumItem) o;

        return TextUtils.equals(path, iAlbumItem.path);

    }

    public static final Creator<IAlbumItem> CREATOR = new Creator<IAlbumItem>() {
        @Override
        public IAlbumItem createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel writes: id, path, time, size, duration,
            // camera flag, video flag; changing either side alone shifts every later value.
            String _id = in.readString();
            String path = in.readString();
            String time = in.readString();
            int size = in.readInt();
            long duration = in.readLong();
            // Each flag travels as one byte, and any nonzero byte reads back as true.
            boolean isCamera = in.readByte() != 0;
            boolean isVideo = in.readByte() != 0;
            return new IAlbumItem(_id, path, time, size, duration, isCamera, isVideo);
        }

        @Override
        public IAlbumItem[] newArray(int size) {
            return new IAlbumItem[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(path);
        dest.writeString(time);
        dest.writeInt(size);
        dest.writeLong(duration);
        // The camera flag goes before the video flag, the same order CREATOR reads them and the
        // constructor takes them.
        dest.writeByte((byte) (isCamera ? 1 : 0));
        dest.writeByte((byte) (isVideo ? 1 : 0));
    }
}
