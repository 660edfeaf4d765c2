package com.company.project.model;

import android.graphics.Bitmap;

/**
 * One tile of a photo grid: the "+" tile (add), or a photo from imgUrl or a local file whose
 * decoded bitmap is kept once shown.
 */
public class ImgInfo {

    /**
     * A plain boolean, so a tile is a photo unless this is set.
     */
    private boolean add;
    /**
     * Keeps the decoded image in memory for as long as the tile lives, so rebinding the row does
     * not decode it again.
     */
    private Bitmap bitmap;
    private String imgUrl;
    private String localPath;

    public boolean isAdd() {
        return add;
    }

    public void setAdd(boolean add) {
        this.add = add;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
