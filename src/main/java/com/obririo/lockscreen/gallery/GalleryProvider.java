/*
 * Fetches the daily image list for the zh-cn market and turns it into GalleryItem objects. The
 * public fetchLastX asks the private overload for XML describing the latest size images, starting
 * at today, and parses each image element into an item. It then adds thumbnails from
 * ThumbnailProvider and a cover story from GalleryStoryProvider to every item, looked up by the
 * item's keyword and date. Any missing piece fails the whole batch with GalleryException. update
 * is the single-item shortcut for the newest image.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class GalleryProvider {
    /**
     * getXDayImageInfo fills the format placeholders in order: idx with the starting day offset, n
     * with the number of images and mkt with the market code.
     */
    private static final String IMAGE_URL =
            "http://www.obririo.com/HPImageArchive.aspx?format=xml&idx=%d&n=%d&mkt=%s&mbl=1";

    /**
     * Day offset zero selects the newest image as the start of the range.
     */
    private static final int TODAY = 0;

    /**
     * Returns only the newest item; a null or empty list becomes a GalleryException, so callers
     * never receive null.
     */
    public static GalleryItem update(final Context context) throws GalleryException {
        List<GalleryItem> result = fetchLastX(context, 1);
        if (result == null || result.isEmpty()) {
            throw new GalleryException("Update failed.");
        }

        return result.get(0);
    }

    /**
     * Both operands of the storyNeed test are the same literal, so a story is always required. One
     * failing story or thumbnail lookup aborts the whole list rather than skipping that item.
     */
    public static List<GalleryItem> fetchLastX(final Context context, final int size) throws GalleryException {
        // only the zh-cn market provides cover stories
        boolean storyNeed = "zh-cn".equals("zh-cn");

        // first fetch landing page
        List<GalleryItem> items = fetchLastX(context, TODAY, size);
        for (GalleryItem item : items) {
            // fetch thumbnail
            List<Thumbnail> ts = ThumbnailProvider.getThumbnail(context, item.getKeyword());

            // fetch cover story
            GalleryStory gs = null;
            if (storyNeed) {
                gs = GalleryStoryProvider.getStory(context, item.getKeyword(), item.getDate());
            }
            // The story check runs before the thumbnail check, so when both are missing the
            // exception reports the story.
            if (storyNeed && gs == null) {
                throw new GalleryException("Get story failed.");
            }

            if (ts == null) {
                throw new GalleryException("Get thumb info failed.");
            }
            // Items are changed in place; the returned list is the same one the parser built.
            item.setStory(gs);
            item.setThumbnail(ts);
        }
        return items;
    }

    private static List<GalleryItem> fetchLastX(final Context context, final int from, final int size)
            throws GalleryException {
        // The capacity is only a hint; the list holds as many image elements as the XML contains,
        // which may differ from size.
        final List<GalleryItem> ret = new ArrayList<>(size);
        String xml = getXDayImageInfo(context, from, size);
        // A null or empty response is rejected before parsing, so the parser never sees empty
        // input.
        if (TextUtils.isEmpty(xml)) {
            throw new GalleryException("Invalid response.");
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Every failure below, parser errors and the visitor's XMLParseException alike, is wrapped
        // into one GalleryException.
        try {
            InputSource is = new InputSource(new StringReader(xml));
            final Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            XmlUtils.traversalNodes(root, new XmlUtils.ITraversalVisitor() {
                @Override
                public void visit(final String name, final Node node) throws XmlUtils.XMLParseException {
                    // Only image elements produce items, in document order. All four children are
                    // required, and one incomplete element fails the whole parse.
                    if (name.equals("image")) {
                        Node enddateNode = XmlUtils.getFirstChild(node, "enddate");
                        Node urlNode = XmlUtils.getFirstChild(node, "urlBase");
                        Node copyrightNode = XmlUtils.getFirstChild(node, "copyright");
                        Node copyrightLinkNode = XmlUtils.getFirstChild(node, "copyrightlink");
                        if (enddateNode == null || urlNode == null
                                || copyrightLinkNode == null || copyrightNode == null) {
                            throw new XmlUtils.XMLParseException("Invalid image node.");
                        }

                        String endDate = XmlUtils.getNodeText(enddateNode);
                        String url = XmlUtils.getNodeText(urlNode);
                        String copyright = XmlUtils.getNodeText(copyrightNode);
                        String link = XmlUtils.getNodeText(copyrightLinkNode);

                        String keyword = getKeywordFromLink(link);
                        // urlBase is a path prefix; the host and the 1920x1080 suffix are added to
                        // name the full-size file.
                        String fullUrl = "http://www.obririo.com" + url + "_1920x1080.jpg";

                        GalleryItem item = new GalleryItem(false, endDate, keyword, copyright, fullUrl);
                        ret.add(item);
                    }
                }
            });
        } catch (Exception e) {
            throw new GalleryException(e);
        }

        return ret;
    }

    private static String getXDayImageInfo(final Context context, final int from, final int size) {
        String url = String.format(Locale.US, IMAGE_URL, from, size, "zh-cn");
        return HttpGetClient.getResponse(url);
    }

    private static String getKeywordFromLink(final String link) {
        String pureLink = Uri.decode(link);
        String keyword;
        int start = pureLink.indexOf("search?q=", 0);
        if (start != -1) {
            start += "search?q=".length();
            int end = pureLink.indexOf("&", start);
            if (end != -1) {
                keyword = pureLink.substring(start, end).replace("+", " ").replace(",", "").trim();
            } else {
                keyword = "";
            }
        } else {
            keyword = "";
        }

        return keyword;
    }

}
