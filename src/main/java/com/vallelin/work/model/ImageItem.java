/*
 * Describes one picked image: its id, thumbnail and original paths, size, and flags for selection
 * and camera capture. It implements Parcelable so it can be passed between components. The parcel
 * carries the id, both paths, the size and the camera flag in that order, and leaves out the
 * selection flag and the bitmap. getBitmap decodes from disk on every call, and equality depends
 * on imagePath alone.
 */
package com.vallelin.work.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.vallelin.work.util.Bimp;

import java.io.IOException;

public class ImageItem implements Parcelable {
    //ID
    public String imageId;
    //缩略图路径
    public String thumbnailPath;
    //原图路径
    public String imagePath;
    //是否被选中
    private boolean isSelect = false;
    //大小
    public int size;
    //是否是照相
    private boolean isCamera = false;
    //bitmap位图
    private Bitmap bitmap;

    public ImageItem() {

    }

    public ImageItem(String imageId, String thumbnailPath, String imagePath,int size, Bitmap bitmap, boolean isCamera) {
        this.imageId = imageId;
        this.thumbnailPath = thumbnailPath;
        this.imagePath = imagePath;
        this.size = size;
        this.bitmap = bitmap;
        this.isCamera = isCamera;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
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

    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (bitmap == null) {
            try {
                // The thumbnail is tried first. decodeFile returns null when the file is missing
                // or cannot be decoded, and the code then falls back to the original path.
                if (thumbnailPath != null) {
                    bitmap = BitmapFactory.decodeFile(thumbnailPath);
                    if (bitmap == null) {
                        bitmap = Bimp.revisionImageSize(imagePath, 360, 360);
                    }
                } else {
                    // With no thumbnail path, the original is read through Bimp.revisionImageSize
                    // with 360 by 360 bounds.
                    bitmap = Bimp.revisionImageSize(imagePath, 360, 360);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "ImageItem{" +
                "imageId='" + imageId + '\'' +
                ", thumbnailPath='" + thumbnailPath + '\'' +
                ", imagePath='" + imagePath + '\'' +
                ", size=" + size +
                ", bitmap=" + bitmap +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (getClass() != o.getClass()) return false;
        ImageItem imageItem = (ImageItem) o;
        // Two items with the same original path are equal even when their ids or thumbnails
        // differ. This item's imagePath must be non-null here.
        return imagePath.equals(imageItem.imagePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.imageId);
        dest.writeString(this.thumbnailPath);
        dest.writeString(this.imagePath);
        dest.writeInt(this.size);
        // The camera flag is stored as one byte, 1 or 0, and is read back as true for any nonzero
        // value.
        dest.writeByte(isCamera ? (byte) 1 : (byte) 0);
    }

    /**
     * Fields are read back in the same order writeToParcel wrote them, so changing one order
     * without the other shifts every value. The rebuilt item has isSelect false and no stored
     * bitmap.
     */
    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        public ImageItem createFromParcel(Parcel source) {
            String imageId = source.readString();
            String thumbnailPath = source.readString();
            String imagePath = source.readString();
            int size = source.readInt();
            boolean isCamera = source.readByte() != 0;
            return new ImageItem(imageId, thumbnailPath, imagePath, size, null, isCamera);
        }

        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
