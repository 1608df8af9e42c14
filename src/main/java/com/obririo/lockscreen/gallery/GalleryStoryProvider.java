/*
 * Downloads the cover story for a given date and parses it with GalleryStory.create. The date is
 * the only value put into the request, and a parse failure surfaces as GalleryException.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;

class GalleryStoryProvider {
    private final static String STORY_URL =
            "http://www.obririo.com/cnhp/coverstory/?mkt=zh-cn&cst=%s";

    private GalleryStoryProvider() {
    }

    public static GalleryStory getStory(final Context context, final String keyword, final String date)
            throws GalleryException {
        String storyUrl = String.format(STORY_URL, date);
        String rsp = HttpGetClient.getResponse(storyUrl);
        return GalleryStory.create(rsp);
    }

}
