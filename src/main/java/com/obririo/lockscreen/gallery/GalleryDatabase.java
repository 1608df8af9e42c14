/*
 * Stores the gallery's items as one JSON array file. readDatabase parses the file into a map keyed
 * by date, and writeDatabase serialises a whole map back, replacing the file. Both hold a
 * class-wide lock, so one thread never reads while another is writing. AtomicFile keeps the old
 * contents if a write fails part-way.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The gallery's items, kept as a JSON array of GalleryItem.toJson in the app's files folder.
 * The updater thread and the main thread both use it, so access is serialised.
 */
class GalleryDatabase {
    private static final String DATABASE_FILE = "gallery.json";
    private static final String CHARSET = "UTF-8";
    /**
     * The lock is static rather than per instance, because every instance opens the same file.
     */
    private static final Object sLock = new Object();

    private final AtomicFile mFile;

    GalleryDatabase(Context context) {
        mFile = new AtomicFile(new File(context.getApplicationContext().getFilesDir(), DATABASE_FILE));
    }

    /**
     * The stored items keyed by date; empty when nothing has been stored yet.
     */
    Map<String, GalleryItem> readDatabase() throws GalleryDatabaseException {
        Map<String, GalleryItem> galleries = new HashMap<String, GalleryItem>();
        synchronized (sLock) {
            try {
                // Two array entries with the same date collapse into one map entry, and the later
                // one wins.
                JSONArray array = new JSONArray(new String(mFile.readFully(), CHARSET));
                for (int i = 0; i < array.length(); i++) {
                    GalleryItem item = GalleryItem.fromJson(array.getJSONObject(i));
                    galleries.put(item.getDate(), item);
                }
            } catch (FileNotFoundException e) {
                // nothing stored yet
            } catch (IOException | JSONException e) {
                // Unreadable bytes and malformed JSON both surface as GalleryDatabaseException,
                // with the original error as the cause.
                throw new GalleryDatabaseException("Read gallery database failed.", e);
            }
        }
        return galleries;
    }

    /**
     * Replaces the stored items with galleries.
     */
    void writeDatabase(Map<String, GalleryItem> galleries) throws GalleryDatabaseException {
        synchronized (sLock) {
            FileOutputStream fos = null;
            try {
                JSONArray array = new JSONArray();
                for (GalleryItem item : galleries.values()) {
                    array.put(GalleryItem.toJson(item));
                }
                // The whole text is built before the file is opened, so a JSONException here
                // leaves fos null and the file untouched.
                byte[] data = array.toString().getBytes(CHARSET);
                fos = mFile.startWrite();
                fos.write(data);
                // finishWrite commits the new contents in place of the old file.
                mFile.finishWrite(fos);
            } catch (IOException | JSONException e) {
                if (fos != null) {
                    // failWrite discards the partial write, so the previous file stays as it was.
                    mFile.failWrite(fos);
                }
                throw new GalleryDatabaseException("Write gallery database failed.", e);
            }
        }
    }
}
