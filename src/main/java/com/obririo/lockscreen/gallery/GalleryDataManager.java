package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import android.content.Context;
import java.util.Map;
class GalleryDataManager {
    GalleryDataManager(Context c) {}
    void reload(Map<String, GalleryItem> m) {}
    boolean hasNext() { return false; }
    boolean hasPrev() { return false; }
    GalleryData getNext() { return null; }
    GalleryData getPrev() { return null; }
    GalleryData getCurrent() { return null; }
    GalleryData getFresh() { return null; }
    GalleryData getByKey(String k) { return null; }
    void release() {}
}
