package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import android.content.Context;
import java.util.HashMap;
import java.util.Map;
class GalleryDatabase {
    GalleryDatabase(Context c) {}
    Map<String, GalleryItem> readDatabase() throws GalleryDatabaseException { return new HashMap<String, GalleryItem>(); }
    void writeDatabase(Map<String, GalleryItem> m) throws GalleryDatabaseException {}
}
