/*
 * Builds the search address for a keyword, fetches it with HttpGetClient and hands the answer to
 * Thumbnail.parseBingSearchResult. A failed fetch and an unreadable answer both come back as null,
 * so callers need only one null check.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.net.Uri;

import com.obririo.lockscreen.util.DebugLog;

import java.util.List;

/**
 * Asks the image server's search for the images related to a keyword.
 */
class ThumbnailProvider {
    private static final String TAG = ThumbnailProvider.class.getSimpleName();
    private static final String SEARCH_URL = "http://www.obririo.com/images/api/v3/search?q=%s";
    private static final int MAX_THUMBNAILS = 5;

    private ThumbnailProvider() {
    }

    /**
     * At most 5 thumbnails, best match first; null when the search cannot be reached or its answer
     * cannot be read. Blocks until the answer is in, so it must not run on the main thread.
     */
    static List<Thumbnail> getThumbnail(Context context, String keyword) {
        // Uri.encode turns spaces and reserved characters into percent escapes, so the keyword
        // reaches the server as one query value; the raw keyword still goes to the parser to build
        // the file names.
        String rsp = HttpGetClient.getResponse(String.format(SEARCH_URL, Uri.encode(keyword)));
        if (rsp == null) {
            DebugLog.w(TAG, "No search answer for \"" + keyword + "\".");
            return null;
        }
        try {
            return Thumbnail.parseBingSearchResult("v3", rsp, keyword, MAX_THUMBNAILS);
        } catch (GalleryException e) {
            DebugLog.e(TAG, "Parse search answer for \"" + keyword + "\" failed.", e);
            return null;
        }
    }
}
