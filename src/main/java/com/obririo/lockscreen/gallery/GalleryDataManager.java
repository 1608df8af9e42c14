/*
 * Keeps the gallery's usable items sorted by date, with a cursor (mIndex) into them and the
 * current item's decoded bitmaps cached in mCurrent. reload rebuilds the list from the database
 * map, falling back to the built-in gallery, and repositions the cursor. getNext, getPrev,
 * getFresh and getByKey move the cursor and drop the cache, and getCurrent loads the bitmaps
 * lazily on the next read. mIndex is -1 exactly when the list is empty, which every move and
 * getter relies on.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.graphics.Bitmap;

import com.obririo.lockscreen.util.DebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Walks the gallery's items ordered by date: "prev" is the older item, "next" the newer one.
 * Only the current item's bitmaps are held; they are loaded when the walk reaches it. The walk
 * runs on a background thread in LockMainView while the main thread reads the current data, so
 * every method is synchronized.
 */
class GalleryDataManager {
    private static final String TAG = GalleryDataManager.class.getSimpleName();

    private final Context mAppContext;
    /** Usable items, oldest first. */
    private final List<GalleryItem> mItems = new ArrayList<GalleryItem>();
    /**
     * -1 means no item is current.
     */
    private int mIndex = -1;
    private GalleryData mCurrent;

    GalleryDataManager(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * Takes the items whose files are there and valid (built-in ones always are); if none is,
     * the built-in gallery is used instead. The current item stays if it is still there, else the
     * newest one becomes current.
     */
    synchronized void reload(Map<String, GalleryItem> galleries) {
        // The current item is remembered by date, because its position can change once the list is
        // rebuilt and sorted.
        String currentKey = mIndex >= 0 ? mItems.get(mIndex).getDate() : null;
        mItems.clear();
        for (GalleryItem item : galleries.values()) {
            if (GalleryItem.isValid(mAppContext, item, false)) {
                mItems.add(item);
            } else {
                DebugLog.i(TAG, "Leave out " + item.getDate() + ", its files are not ready.");
            }
        }
        // When no stored item is valid, the built-in items are used; if even those fail to load,
        // the list stays empty and mIndex ends at -1.
        if (mItems.isEmpty()) {
            try {
                mItems.addAll(GalleryDefaultData.loadDefaultGalleryItems(mAppContext).values());
            } catch (GalleryException e) {
                DebugLog.e(TAG, "Load built-in gallery failed.", e);
            }
        }
        Collections.sort(mItems, new Comparator<GalleryItem>() {
            @Override
            public int compare(GalleryItem lhs, GalleryItem rhs) {
                // Dates are yyyyMMdd strings, so string order is date order and the newest item
                // sorts last.
                return lhs.getDate().compareTo(rhs.getDate());
            }
        });
        // The cache is dropped even when the same item stays current, so its bitmaps are read
        // again on the next getCurrent.
        mCurrent = null;
        int index = indexOf(currentKey);
        // Example: with three items and the remembered date now at index 1, mIndex becomes 1; if
        // that date is gone, the newest item (index 2) becomes current; with no items, mIndex
        // becomes -1.
        mIndex = index != -1 ? index : mItems.size() - 1;
    }

    synchronized boolean hasNext() {
        // With an empty list, mIndex is -1 and size - 1 is also -1, so this is false; hasPrev is
        // false as well.
        return mIndex < mItems.size() - 1;
    }

    synchronized boolean hasPrev() {
        return mIndex > 0;
    }

    /**
     * Moves to the newer item; at the newest the walk stays where it is.
     */
    synchronized GalleryData getNext() {
        return hasNext() ? moveTo(mIndex + 1) : getCurrent();
    }

    /**
     * Moves to the older item; at the oldest the walk stays where it is.
     */
    synchronized GalleryData getPrev() {
        return hasPrev() ? moveTo(mIndex - 1) : getCurrent();
    }

    /**
     * The current item's data, or null when the gallery is empty or its files cannot be read.
     */
    synchronized GalleryData getCurrent() {
        if (mCurrent == null && mIndex >= 0) {
            // A failed load returns null and leaves mCurrent null, so the next call tries to load
            // again.
            mCurrent = load(mItems.get(mIndex));
        }
        return mCurrent;
    }

    /**
     * Moves to the newest item.
     */
    synchronized GalleryData getFresh() {
        // On an empty list this moves to -1 and returns null.
        return moveTo(mItems.size() - 1);
    }

    /**
     * Moves to the item of that date; an unknown key leaves the walk where it is.
     */
    synchronized GalleryData getByKey(String key) {
        int index = indexOf(key);
        if (index == -1) {
            DebugLog.w(TAG, "No gallery item for key " + key + ", keep the current one.");
            return getCurrent();
        }
        return moveTo(index);
    }

    synchronized void release() {
        mItems.clear();
        mIndex = -1;
        mCurrent = null;
    }

    private GalleryData moveTo(int index) {
        // Moving to the item that is already current keeps its cached data instead of reloading
        // it.
        if (index != mIndex) {
            mIndex = index;
            mCurrent = null;
        }
        return getCurrent();
    }

    private int indexOf(String key) {
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).getDate().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    private GalleryData load(GalleryItem item) {
        try {
            // Built-in items are loaded by GalleryDefaultData rather than from storage files.
            if (item.isBuiltin()) {
                return GalleryDefaultData.loadBuiltInData(mAppContext, item);
            }
            GalleryData data = new GalleryData();
            data.mGalleryItem = item;
            data.mWallpaper = GalleryUtils.loadImageFromStorage(mAppContext, item.getFilename());
            // There is one bitmap per Thumbnail, in the same order, which the grid adapter relies
            // on to pair each image with its page.
            data.mThumbnails = new ArrayList<Bitmap>(item.getThumbnails().size());
            for (Thumbnail t : item.getThumbnails()) {
                data.mThumbnails.add(GalleryUtils.loadImageFromStorage(mAppContext, t.getFilename()));
            }
            return data;
        } catch (GalleryException e) {
            DebugLog.e(TAG, "Load gallery data " + item.getDate() + " failed.", e);
            return null;
        }
    }
}
