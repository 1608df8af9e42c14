package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import java.util.List;
import org.json.JSONObject;
public class Thumbnail {
    public String getUrl() { return null; }
    public String getFilename() { return null; }
    public static JSONObject toJson(Thumbnail t) { return null; }
    public static Thumbnail fromJson(JSONObject o) { return null; }
    public static List<Thumbnail> parseBingSearchResult(String v, String text, String keyword, int max) throws GalleryException { return null; }
}
