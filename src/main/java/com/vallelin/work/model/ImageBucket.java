package com.vallelin.work.model;

import java.util.List;

/**
 * 图片目录。The album helper fills the public fields: the directory name, its images and their
 * count.
 */
public class ImageBucket {

    public String bucketName;
    public List<ImageItem> imageList;
    public int count;

    public String getBucketName() {
        return bucketName;
    }

    public List<ImageItem> getImageList() {
        return imageList;
    }

    public int getCount() {
        return count;
    }
}
