/*
 * Process-wide entry point for the gallery. initialize builds a single manager that loads items
 * from the database. When the database is empty, it falls back to the built-in asset items, writes
 * them to the database, and hands them to GalleryDataManager for navigation. Navigation and lookup
 * calls are forwarded to that data manager, while the wallpaper, save and share actions use the
 * current item's decoded wallpaper bitmap. getInstance returns null until initialize has run, and
 * release tears the instance down.
 */
package com.obririo.lockscreen.gallery;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Point;

import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class GalleryManager {
    private static final String TAG = GalleryManager.class.getSimpleName();
    private static GalleryManager sInstance = null;

    /**
     * Returns null with a warning before initialize or after release.
     */
    public static GalleryManager getInstance() {
        GalleryManager instance = null;
        if (sInstance != null) {
            instance = sInstance;
        } else {
            DebugLog.w(TAG, "Should do initialization before using GalleryManager.");
        }
        return instance;
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    /**
     * A second call keeps the existing instance and does not reload.
     */
    public static void initialize(Context context) throws GalleryException {
        if (sInstance == null) {
            sInstance = new GalleryManager(context);
            DebugLog.e("debug", "Created: "+sInstance.toString());
        } else {
            DebugLog.w(TAG, "do initialization twice.");
        }
    }

    /**
     * sInstance is cleared afterwards, so a later initialize call creates the manager again.
     */
    public static void release() {
        if (sInstance != null) {
            sInstance.doDeconstruct();
            sInstance = null;
        } else {
            DebugLog.w(TAG, "GalleryManager never be initialized.");
        }
        
    }
    
    private Context mAppContext;
    private GalleryDatabase mGalleryDatabase;
    private GalleryDataManager mGDM;

    private GalleryManager(Context context) throws GalleryException {
        // The application context is kept so the long-lived singleton does not hold a
        // shorter-lived context.
        mAppContext = context.getApplicationContext();
        mGalleryDatabase = new GalleryDatabase(mAppContext);
        mGDM = new GalleryDataManager(context);
        reload();
    }

    /**
     * Image resolution.
     */
    public Point getImageResolution() {
        // Splits the fixed resolution string on x, giving Point(1920, 1080).
        String[] number = "1920x1080".split("x");

        return new Point(Integer.parseInt(number[0]), Integer.parseInt(number[1]));
    }

    private void doDeconstruct() {
        mGDM.release();
        mGDM = null;
    }

    /**
     * Database failures become GalleryException. An empty or missing database is seeded from the
     * asset index, so later reloads read the same items from the database.
     */
    public void reload() throws GalleryException {
        Map<String, GalleryItem> galleries = null;
        try {
            galleries = mGalleryDatabase.readDatabase();
        } catch (GalleryDatabaseException e) {
            throw new GalleryException(e);
        }

        if (galleries == null || galleries.size() == 0) {
            galleries = GalleryDefaultData.loadDefaultGalleryItems(mAppContext);
            try {
                mGalleryDatabase.writeDatabase(galleries);
            } catch (GalleryDatabaseException e) {
                throw new GalleryException(e);
            }
        }
        mGDM.reload(galleries);
    }
    
    public boolean hasNext() {
        return mGDM.hasNext();
    }
    
    public boolean hasPrev() {
        return mGDM.hasPrev();
    }
    
    public GalleryData getNext(){
        return mGDM.getNext();
    }

    public GalleryData getPrev() {
        return mGDM.getPrev();
    }
    
    public GalleryData getCurrent() {
        return mGDM.getCurrent();
    }

    public GalleryData getFresh(){
        return mGDM.getFresh();
    }
    
    public GalleryData getByKey(String key) {
        return mGDM.getByKey(key);
    }

    
    /**
     * Requires a current item; its already decoded wallpaper bitmap is handed to WallpaperManager.
     */
    public void setCurrentAsWallpaper() throws GalleryException {
        GalleryData gd = getCurrent();
        WallpaperManager wm = WallpaperManager.getInstance(mAppContext);
        try {
            wm.setBitmap(gd.mWallpaper);
        } catch (IOException e) {
            throw new GalleryException("Set current image as wallpaper failed.", e);
        }
    }
    
    public void saveCurrentToGallery() {
        GalleryData gd = getCurrent();
        GalleryUtils.saveImageToSystemGallery(mAppContext, gd.mWallpaper, gd.mGalleryItem.getFilename());
    }
    
    /**
     * Returns the saved path, or null when saving fails, because the GalleryException is
     * swallowed.
     */
    public String saveCurrentToFolder() {
        GalleryData gd = getCurrent();
        String path = null;
        try {
            path = GalleryUtils.saveImageToExternalStorage(mAppContext, gd.mWallpaper, gd.mGalleryItem.getDate());
        } catch (GalleryException e) {
        }
        return path;
    }
    
    public File shareCurrent() throws GalleryException {
        GalleryData gd = getCurrent();
        return GalleryUtils.saveTemporaryForShare(mAppContext, gd.mWallpaper);
    }
}
