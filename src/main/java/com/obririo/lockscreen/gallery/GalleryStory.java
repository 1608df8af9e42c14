/*
 * Holds one cover story parsed from a JSON response: a title, a subtitle taken from the attribute
 * field, an ordered list of paragraphs, and the provider as author. Instances are built only
 * through create, which converts the JSON into a map, logs any JSONException and rethrows it as
 * GalleryException.
 */
package com.obririo.lockscreen.gallery;

import com.obririo.lockscreen.util.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GalleryStory {
    private static final String TAG = GalleryStory.class.getSimpleName();

    private final String mTitle;
    private final String mSubTitle;
    /**
     * Paragraphs in index order; the list is empty when no paraN key falls in the probed range.
     */
    private final List<String> mText;
    private final String mAuthor;

    private GalleryStory(final String title, final String subtitle, final List<String> text, final String author) {
        mTitle = title;
        mSubTitle = subtitle;
        mText = text;
        mAuthor = author;
    }

    public String getTitle() {
        return mTitle;
    }

    public List<String> getText() {
        return mText;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public static GalleryStory create(final String text) throws GalleryException {
        try {
            return parserForChs(text);
        } catch (JSONException e) {
            DebugLog.e(TAG, "create story failed", e);
            throw new GalleryException(e);
        }
    }

    /**
     * The response must have at least eight top-level keys. The loop probes para0 up to
     * para(size-7): with ten keys it checks para0 to para3. Missing paragraph keys are skipped, so
     * a gap in the numbering does not end the loop early.
     */
    private static GalleryStory parserForChs(final String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        Map<String, Object> data = JsonHelper.toMap(jsonObj);
        if (data == null || data.size() < 8) {
            throw new JSONException("Invalid response:" + json);
        }

        String title = data.get("title").toString();
        String subtitle = data.get("attribute").toString();
        List<String> text = new ArrayList<>();
        for (int i = 0; i < data.size() - 6; ++i) {
            String key = "para" + i;
            if (data.containsKey(key)) {
                text.add(data.get(key).toString());
            }
        }
        String author = data.get("provider").toString();

        return new GalleryStory(title, subtitle, text, author);
    }
}
