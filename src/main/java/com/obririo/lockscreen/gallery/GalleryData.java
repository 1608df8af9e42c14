/*
 * Holds one loaded gallery item. The item's descriptive fields are read through to mGalleryItem,
 * while the bitmaps are set directly by the loaders in this package. getBlured derives and caches
 * a blurred wallpaper on demand; the other getters return data as stored.
 */
package com.obririo.lockscreen.gallery;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.List;

/**
 * One gallery item loaded for display: its wallpaper, related images and story. The fields are
 * filled by GalleryDataManager and GalleryDefaultData.
 */
public class GalleryData {
    /**
     * The blurred copy is the wallpaper shrunk by this factor and stretched back.
     */
    private static final int BLUR_FACTOR = 16;
    private static final String DATA_REGION = "zh-cn";

    /**
     * These fields are package-private so the loaders can fill them. Every item getter
     * dereferences mGalleryItem, so it must be set before any of them is called.
     */
    GalleryItem mGalleryItem;
    Bitmap mWallpaper;
    List<Bitmap> mThumbnails;
    private Bitmap mBlured;

    public Bitmap getWallpaper() {
        return mWallpaper;
    }

    /**
     * A blurred copy of the wallpaper, made on the first call and kept.
     */
    public synchronized Bitmap getBlured() {
        // Together with the synchronized method, this check builds the blur only once even when
        // two threads ask at the same time; a null wallpaper leaves the result null.
        if (mBlured == null && mWallpaper != null) {
            int width = mWallpaper.getWidth();
            int height = mWallpaper.getHeight();
            // For a 1080x1920 wallpaper the small copy is 67x120 (integer division), and scaling
            // it back with filtering smears the detail. Math.max keeps each side at least 1, since
            // createScaledBitmap rejects a zero size.
            Bitmap small = Bitmap.createScaledBitmap(mWallpaper, Math.max(1, width / BLUR_FACTOR),
                    Math.max(1, height / BLUR_FACTOR), true);
            mBlured = Bitmap.createScaledBitmap(small, width, height, true);
            // createScaledBitmap can return its source when the size is unchanged (a 1x1 wallpaper
            // stays 1x1), so small is recycled only when it is neither the wallpaper nor the
            // result.
            if (small != mWallpaper && small != mBlured) {
                small.recycle();
            }
        }
        return mBlured;
    }

    /**
     * The related images, in the order of getThumbnailInfo.
     */
    public List<Bitmap> getThumbnails() {
        return mThumbnails;
    }

    public List<Thumbnail> getThumbnailInfo() {
        return mGalleryItem.getThumbnails();
    }

    /**
     * The market the data comes from.
     */
    public String getDataRegion() {
        return DATA_REGION;
    }

    public String getTitle() {
        return mGalleryItem.getTitle();
    }

    public String getSubTitle() {
        return mGalleryItem.getSubTitle();
    }

    /**
     * The story's paragraphs, one per line; null when the item has no story text.
     */
    public String getText() {
        List<String> paragraphs = mGalleryItem.getText();
        // For example, ["A", "B"] becomes "A\nB".
        return paragraphs == null ? null : TextUtils.join("\n", paragraphs);
    }

    public String getAuthor() {
        return mGalleryItem.getAuthor();
    }

    public String getCopyright() {
        return mGalleryItem.getCopyright();
    }

    /**
     * The item's date (yyyyMMdd), the key GalleryManager.getByKey takes.
     */
    public String getKey() {
        return mGalleryItem.getDate();
    }
}
