package com.vallelin.work.model;

import java.util.List;

/**
 * 相册目录。MediaAlbumLoader fills the public fields while it reads the media store: every item
 * of the directory in itemList, and the counts of images, videos and both.
 */
public class IBucket {

    public String bucketName;
    public List<IAlbumItem> itemList;
    public int image;
    public int video;
    public int total;

    public String getBucketName() {
        return bucketName;
    }

    public List<IAlbumItem> getItemList() {
        return itemList;
    }

    public int getTotal() {
        return total;
    }
}
