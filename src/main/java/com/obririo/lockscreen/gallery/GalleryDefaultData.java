/*
 * Loads the built-in gallery shipped in the assets folder. An XML index is read as text, and each
 * image element becomes a GalleryItem whose thumbnails and story come from companion text assets.
 * loadBuiltInData then decodes that item's wallpaper and thumbnail bitmaps into a GalleryData.
 * Both public entry points share the same index parsing and key their maps by item date, so a
 * repeated date keeps only the last item. Asset paths are a locale folder plus names derived from
 * the item date, so the index, thumb_, story_ and image assets must agree on those dates, and
 * every failure surfaces as GalleryException.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Helper class read default resource from assets folder
 */
class GalleryDefaultData {
    
    /**
     * Returns a map from date to fully decoded GalleryData for every built-in item. Unlike the
     * metadata-only method below, it decodes every wallpaper and thumbnail up front, and any
     * failing image aborts the call with GalleryException instead of skipping that item.
     */
    public static Map<String, GalleryData> loadDefault(Context context) throws GalleryException {
        Map<String, GalleryData> result = new HashMap<String, GalleryData>(1);
        boolean isZhCn = "zh-cn".equals("zh-cn");
        String text;
        if(isZhCn) {
            text = GalleryUtils.loadTextFromAssets(context, "defaultGallery/zh-cn/" + "default_homepage.png");
        }else{
            text = GalleryUtils.loadTextFromAssets(context, "defaultGallery/en-us/" + "default_homepage.png");
        }
        // An empty or unreadable index is treated as a broken install, not as an empty gallery.
        if (TextUtils.isEmpty(text)) {
            throw new GalleryException("Please check default resource in assets.");
        }
        // The capacity hint of 1 only sizes the list; it does not limit how many images are read.
        List<GalleryItem> galleries = loadDefaultGalleryItems(context, text, 1);
        if (galleries != null && galleries.size() > 0) {
            for (GalleryItem item : galleries) {
                GalleryData gd = loadBuiltInData(context, item);
                if (gd != null) {
                    // Keyed by date, so a repeated date replaces the earlier entry.
                    result.put(item.getDate(), gd);
                }
            }
        }
        return result;
    }
    
    /**
     * Same index parsing as loadDefault, but returns only the metadata items and decodes no
     * bitmaps; GalleryManager uses this to seed an empty database.
     */
    public static Map<String, GalleryItem> loadDefaultGalleryItems(Context context) throws GalleryException {
        Map<String, GalleryItem> result = new HashMap<String, GalleryItem>(1);

        boolean isZhCn = "zh-cn".equals("zh-cn");
        String text;
        if(isZhCn) {
            text = GalleryUtils.loadTextFromAssets(context, "defaultGallery/zh-cn/" + "default_homepage.png");
        }else{
            text = GalleryUtils.loadTextFromAssets(context, "defaultGallery/en-us/" + "default_homepage.png");
        }
        if (TextUtils.isEmpty(text)) {
            throw new GalleryException("Please check default resource in assets.");
        }
        List<GalleryItem> galleries = loadDefaultGalleryItems(context, text, 1);
        if (galleries != null && galleries.size() > 0) {
            for (GalleryItem item : galleries) {
                result.put(item.getDate(), item);
            }
        }
        return result;
    }
    
    /**
     * Parses the XML index. Each "image" element becomes one built-in item with its thumbnails
     * and, when isZhCn is true, its story. size only sets the initial capacity. Any failure is
     * wrapped in GalleryException, including a missing child node or asset, so one bad image
     * aborts the whole list.
     */
    private static List<GalleryItem> loadDefaultGalleryItems(final Context context, String data, int size) throws GalleryException {
        final List<GalleryItem> ret = new ArrayList<GalleryItem>(size);
        if (TextUtils.isEmpty(data)) {
            throw new GalleryException("Invalid response.");
        }
        final boolean isZhCn = "zh-cn".equals("zh-cn");
        String folder;
        if(isZhCn) {
            folder = "defaultGallery/zh-cn/";
        }else{
            folder = "defaultGallery/en-us/";
        }

        // Any parser, IO or visitor exception thrown in this block is caught below and rewrapped,
        // so callers only ever see GalleryException.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            InputSource is = new InputSource(new StringReader(data));
            Element root = dbf.newDocumentBuilder().parse(is).getDocumentElement();
            final String path = folder;
            XmlUtils.traversalNodes(root, new XmlUtils.ITraversalVisitor() {

                @Override
                public void visit(String name, Node node) throws XmlUtils.XMLParseException {
                    // Only image elements produce items; every other visited element is ignored.
                    if (name.equals("image")) {
                        Node enddateNode = XmlUtils.getFirstChild(node, "enddate");
                        Node urlNode = XmlUtils.getFirstChild(node, "urlBase");
                        Node copyrightNode = XmlUtils.getFirstChild(node, "copyright");
                        Node copyrightLinkNode = XmlUtils.getFirstChild(node, "copyrightlink");
                        // All four children are required; a missing one throws, and through the
                        // outer catch it fails the whole load.
                        if (enddateNode == null || urlNode == null || copyrightLinkNode == null || copyrightNode == null) {
                            throw new XmlUtils.XMLParseException("Invalid image node.");
                        }
                        String thumbString = null;
                        final String endDate = XmlUtils.getNodeText(enddateNode);
                        final String url = XmlUtils.getNodeText(urlNode);
                        final String copyright = XmlUtils.getNodeText(copyrightNode);
                        final String copyrightLink = XmlUtils.getNodeText(copyrightLinkNode);
                        final String keyword = getKeywordFromLink(copyrightLink);
                        try {
                            // Thumbnail metadata for an image lives in a text asset named after
                            // its end date, so index dates must match asset names exactly.
                            thumbString = GalleryUtils.loadTextFromAssets(context, path + "thumb_" + endDate + ".png");
                        } catch (GalleryException e) {
                            throw new XmlUtils.XMLParseException("Read thumb text in assets failed.", e);
                        }
                        List<Thumbnail> thumbnails = null;
                        try {
                            // The format tag and the count are passed unchanged to Thumbnail's
                            // parser, together with the keyword taken from the link.
                            thumbnails = Thumbnail.parseBingSearchResult("v3", thumbString, keyword, 5);
                        } catch (GalleryException e) {
                            throw new XmlUtils.XMLParseException("Parse thumb text in assets failed.", e);
                        }
                        GalleryStory gs = null;
                        // Because isZhCn is always true here, every image must have a matching
                        // story asset, or the whole load fails.
                        if (isZhCn) {
                            String storyText = null;
                            try {
                                storyText = GalleryUtils.loadTextFromAssets(context, path + "story_" + endDate + ".png");
                            } catch (GalleryException e) {
                                throw new XmlUtils.XMLParseException("Read story text in assets failed.", e);
                            }
                            try {
                                gs = GalleryStory.create(storyText);
                            } catch (GalleryException e) {
                                throw new XmlUtils.XMLParseException("Parse story text in assets failed.", e);
                            }
                        }
                        // The item is marked built-in, which makes GalleryItem skip all storage
                        // checks, downloads and deletion for it. The URL is urlBase plus a fixed
                        // resolution suffix, and GalleryItem derives the filename from its last
                        // segment.
                        GalleryItem item = new GalleryItem(true, endDate, keyword, copyright, "http://www.obririo.com" + url + "_1920x1080.jpg");
                        if (gs != null) {
                            item.setStory(gs);
                        }
                        item.setThumbnail(thumbnails);
                        ret.add(item);
                    }
                }
            });

        } catch (Exception e) {
            throw new GalleryException(e);
        }
        
        return ret;
    }
    
    /**
     * Decodes one built-in item's wallpaper and thumbnail bitmaps from assets. Asset names come
     * from the item date, not its stored filename: only the extension of getFilename() is kept, so
     * a filename Mount+Fuji.jpg with date D loads D.jpg.
     */
    public static GalleryData loadBuiltInData(Context context, GalleryItem item)
            throws GalleryException {
        final boolean isZhCn = "zh-cn".equals("zh-cn");
        
        final String imagePath;
        if (isZhCn) {
            imagePath = "defaultGallery/zh-cn/";
        } else {
            imagePath = "defaultGallery/en-us/";
        }
        
        GalleryData holder = new GalleryData();
        holder.mGalleryItem = item;
        
        String[] parts = item.getFilename().split("[.]");
        String filename = item.getDate() + "." + parts[parts.length - 1];
        holder.mWallpaper = GalleryUtils.loadImageFromAssets(context, imagePath + filename);
        
        // Each thumbnail asset is named date + "_" + the second underscore-separated segment of
        // the thumbnail filename; for example, x_2.jpg with date D loads D_2.jpg. A thumbnail
        // filename without an underscore throws ArrayIndexOutOfBoundsException.
        holder.mThumbnails = new ArrayList<Bitmap>(item.getThumbnails().size());
        for (Thumbnail t : item.getThumbnails()) {
            parts = t.getFilename().split("[_]");
            Bitmap thumb = GalleryUtils.loadImageFromAssets(context, imagePath + item.getDate() + "_"
                    + parts[1]);
            // A missing thumbnail aborts the whole item rather than leaving a gap in the list.
            if (thumb == null) {
                throw new GalleryException("Please check data in assets.");
            }
            holder.mThumbnails.add(thumb);
        }
        return holder;
    }
    
    /**
     * Takes the text after search?q= up to the next & or the end of the string, turns + into
     * spaces, drops commas and trims. For example, search?q=Mount+Fuji,+Japan&form=x gives Mount
     * Fuji Japan. Without search?q= the result is an empty string.
     */
    private static String getKeywordFromLink(String link) {
        String keyword = "";
        // Decoding happens first, so a percent-encoded & also ends the term in the search below.
        String pureLink = Uri.decode(link);
        int start = 0;
        String key = "search?q=";
        start = pureLink.indexOf(key, start);
        if (start != -1) {
            start += key.length();
            int end = pureLink.indexOf("&", start);
            if (end == -1) {
                // The search term is the last parameter.
                end = pureLink.length();
            }
            if (end != -1) {
                keyword = pureLink.substring(start, end);
                keyword = keyword.replace("+", " ");
                keyword = keyword.replace(",", "");
                keyword = keyword.trim();
            }
        }
        return keyword;
    }
}
