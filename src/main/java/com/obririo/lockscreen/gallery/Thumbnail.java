/*
 * Describes one related image and moves it between three forms. parseBingSearchResult builds new
 * instances, with generated file names, from a search answer; toJson writes the stored JSON;
 * fromJson reads that JSON back. Instances are immutable and are made only by these two factories.
 */
package com.obririo.lockscreen.gallery;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One related image of a gallery item: where its picture is fetched from, the page it belongs
 * to (opened when the thumbnail is tapped) and the file it is kept in.
 */
public class Thumbnail {
    /**
     * These stored JSON keys must match between toJson and fromJson; changing one makes fromJson
     * fail on entries already written.
     */
    private static final String KEY_URL = "url";
    private static final String KEY_PAGE_URL = "page";
    private static final String KEY_FILENAME = "filename";

    /**
     * The search answer, format "v3":
     * {"value": [{"thumbnailUrl": "...", "hostPageUrl": "..."}, ...]}, best match first.
     */
    private static final String VERSION_V3 = "v3";
    private static final String V3_RESULTS = "value";
    private static final String V3_IMAGE_URL = "thumbnailUrl";
    private static final String V3_PAGE_URL = "hostPageUrl";

    private final String mUrl;
    private final String mPageUrl;
    private final String mFilename;

    private Thumbnail(String url, String pageUrl, String filename) {
        mUrl = url;
        mPageUrl = pageUrl;
        mFilename = filename;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The page the related image comes from.
     */
    public String getPageUrl() {
        return mPageUrl;
    }

    public String getFilename() {
        return mFilename;
    }

    public static JSONObject toJson(Thumbnail thumbnail) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(KEY_URL, thumbnail.mUrl);
        object.put(KEY_PAGE_URL, thumbnail.mPageUrl);
        object.put(KEY_FILENAME, thumbnail.mFilename);
        return object;
    }

    public static Thumbnail fromJson(JSONObject object) throws JSONException {
        // getString throws JSONException when any of the three keys is missing.
        return new Thumbnail(object.getString(KEY_URL), object.getString(KEY_PAGE_URL),
                object.getString(KEY_FILENAME));
    }

    /**
     * Reads the first max results of a search answer. The n-th result (from 1) is stored as
     * "<keyword>_<n>.jpg", with spaces in the keyword turned into "+" and any "_" dropped, so the
     * part after the first "_" is always "<n>.jpg".
     */
    public static List<Thumbnail> parseBingSearchResult(String version, String text, String keyword,
                                                        int max) throws GalleryException {
        // The version is checked before the text, so an unknown version fails even when the answer
        // is empty.
        if (!VERSION_V3.equals(version)) {
            throw new GalleryException("Unsupported search result version: " + version);
        }
        if (TextUtils.isEmpty(text)) {
            throw new GalleryException("Empty search result.");
        }
        // Example: the keyword "red fox_den" becomes "red+foxden", and its second result is stored
        // as "red+foxden_2.jpg".
        String prefix = keyword.replace(" ", "+").replace("_", "");
        try {
            JSONArray results = new JSONObject(text).getJSONArray(V3_RESULTS);
            // With max 5 and three results, the list holds three; an empty "value" array gives an
            // empty list.
            int count = Math.min(max, results.length());
            List<Thumbnail> thumbnails = new ArrayList<Thumbnail>(count);
            for (int i = 0; i < count; i++) {
                JSONObject result = results.getJSONObject(i);
                // A result missing either URL throws, and the whole answer is rejected rather than
                // that one result being skipped.
                thumbnails.add(new Thumbnail(result.getString(V3_IMAGE_URL),
                        result.getString(V3_PAGE_URL), prefix + "_" + (i + 1) + ".jpg"));
            }
            return thumbnails;
        } catch (JSONException e) {
            // JSON errors are wrapped so callers handle a single exception type.
            throw new GalleryException("Invalid search result.", e);
        }
    }
}
