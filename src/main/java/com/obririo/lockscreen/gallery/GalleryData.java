package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import android.graphics.Bitmap;
import java.util.List;
public class GalleryData {
    GalleryItem mGalleryItem; Bitmap mWallpaper; List<Bitmap> mThumbnails;
    public Bitmap getWallpaper() { return mWallpaper; }
    public Bitmap getBlured() { return mWallpaper; }
    public List<Bitmap> getThumbnails() { return mThumbnails; }
    public List<Thumbnail> getThumbnailInfo() { return null; }
    public String getDataRegion() { return "zh-cn"; }
    public String getTitle() { return null; }
    public String getSubTitle() { return null; }
    public String getText() { return null; }
    public String getAuthor() { return null; }
    public String getCopyright() { return null; }
    public String getKey() { return null; }
}
