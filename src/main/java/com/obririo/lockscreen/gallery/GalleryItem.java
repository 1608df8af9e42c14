package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class GalleryItem {
    static final String TAG = GalleryItem.class.getSimpleName();
    
    private static final String KEY_BUILTIN = "builtin";
    private static final String KEY_DATE = "date";
    private static final String KEY_KEYWORD = "keyword";
    private static final String KEY_URL = "url";
    private static final String KEY_FILENAME = "filename";
    private static final String KEY_COPYRIGHT = "copyright";
    private static final String KEY_THNUMBNAIL = "thumbnail";
    private static final String KEY_TITLE = "title";
    private static final String KEY_SUBTITLE = "subtitle";
    private static final String KEY_TEXT = "text";
    private static final String KEY_AUTHOR = "author";
    
    /**
     * True for items shipped in assets; it switches off all storage checks, downloads and deletion
     * below.
     */
    private boolean mBuiltin;
    private String mDate;
    private String mKeyword;
    private String mUrl;
    /**
     * Derived once from the URL and keyword in the constructor and then carried through JSON; it
     * names the wallpaper file in storage.
     */
    private String mFilename;
    private String mCopyright;
    private List<Thumbnail> mThumbnailInfo;
    private String mTitle;
    private String mSubTitle;
    private String mAuthor;
    private List<String> mText;
    
    /**
     * Set by callers; toJson does not write it, so items rebuilt by fromJson start with false.
     */
    private boolean mIsDisplay;
    
    public boolean isBuiltin() {
        return mBuiltin;
    }

    public String getDate() {
        return mDate;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public String getCopyright() {
        return mCopyright;
    }

    public String getFilename() {
        return mFilename;
    }

    public List<Thumbnail> getThumbnails() {
        return mThumbnailInfo;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubTitle() {
        return mSubTitle;
    }

    public String getAuthor() {
        return mAuthor;
    }

    public List<String> getText() {
        return mText;
    }

    public boolean isDisplay() {
        return mIsDisplay;
    }

    public void setDisplay(boolean inDisplay) {
        mIsDisplay = inDisplay;
    }

    void setThumbnail(List<Thumbnail> ts) {
        mThumbnailInfo = ts;
    }
    
    /**
     * Copies the story fields into the item; gs must be non-null.
     */
    void setStory(GalleryStory gs) {
        mTitle = gs.getTitle();
        mSubTitle = gs.getSubTitle();
        mText = gs.getText();
        mAuthor = gs.getAuthor();
    }
    
    /**
     * Builds the storage filename from the keyword and the URL's extension. The last path segment
     * must split on dot, space or underscore into more than two parts, otherwise the result is
     * empty. For example, .../MtFuji_ZH_1920x1080.jpg with keyword Mount Fuji splits into 4 parts
     * and gives Mount+Fuji.jpg.
     */
    private String getFilename(String url, String keyword) {
        String ret = "";
        int start = url.lastIndexOf("/");
        if (start != -1) {
            String filename = url.substring(start + 1);
            String[] parts = filename.split("[. _]");
            if (parts != null && parts.length > 2) {
                keyword = keyword.replace(" ", "+");
                ret = keyword + "." + parts[parts.length - 1];
            }
        }
        return ret;
    }
    
    private static boolean isLocalData(Context context, String filename) {
        File target = GalleryUtils.getImageFileHandle(context, filename);
        return target.isFile();
    }
    
    /**
     * True only if the file exists, a bounds-only decode reports real dimensions (-1 marks
     * unreadable data), and a full decode with inSampleSize 10 returns a bitmap. The test bitmap
     * is recycled at once, because only success matters.
     */
    private static boolean isValidData(Context context, String filename) {
        boolean ret = false;
        File target = GalleryUtils.getImageFileHandle(context, filename);
        if (target.isFile()) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(target.getPath(), opts);
            if (opts.outWidth != -1 && opts.outHeight != -1) {
                opts.inSampleSize = 10;
                opts.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeFile(target.getPath(), opts);
                if (bitmap != null) {
                    bitmap.recycle();
                    ret = true;
                }
            }
        }
        return ret;
    }
    
    /**
     * Built-in items are always valid. For other items the wallpaper and every thumbnail must
     * decode. The loop stops at the first bad thumbnail, so with deleteInvalid only that thumbnail
     * and a bad wallpaper are deleted, and later thumbnails go unchecked.
     */
    static boolean isValid(Context context, GalleryItem item, boolean deleteInvalid) {
        boolean ret = true;
        if (!item.isBuiltin()) {
            boolean bWall = isValidData(context, item.getFilename());
            boolean bThumb = true;
            for (Thumbnail thumb : item.getThumbnails()) {
                if (!isValidData(context, thumb.getFilename())) {
                    bThumb = false;
                    if (deleteInvalid) {
                        GalleryUtils.deleteFileFromStorage(context, thumb.getFilename());
                    }
                    break;
                }
            }
            if (!bWall && deleteInvalid) {
                GalleryUtils.deleteFileFromStorage(context, item.getFilename());
            }
            ret = bWall && bThumb;
        }
        return ret;
    }
    
    /**
     * Deletes the wallpaper file and every thumbnail file of a downloaded item; built-in items are
     * left untouched.
     */
    static void remove(Context context, GalleryItem item) {
        if (!item.isBuiltin()) {
            GalleryUtils.deleteFileFromStorage(context, item.getFilename());
            for (Thumbnail thumb : item.getThumbnails()) {
                GalleryUtils.deleteFileFromStorage(context, thumb.getFilename());
            }
        }
    }
    
    /**
     * Like isValid, but checks only that the files exist without decoding them, and stops at the
     * first missing thumbnail.
     */
    static boolean isLocal(Context context, GalleryItem item) {
        boolean ret = true;
        if (!item.isBuiltin()) {
            boolean bWall = isLocalData(context, item.getFilename());
            boolean bThumb = true;
            for (Thumbnail thumb : item.getThumbnails()) {
                bThumb = isLocalData(context, thumb.getFilename());
                if (!bThumb) {
                    break;
                }
            }
            ret = bWall && bThumb;
        }
        return ret;
    }
    
    /**
     * Downloads whichever of the wallpaper and thumbnails are not yet in storage, and returns true
     * once all are present. A failed wallpaper download skips the thumbnails. A failed thumbnail
     * stops the loop but keeps earlier downloads, so a later call fetches only the rest.
     */
    static boolean fetchData(Context context, GalleryItem item) {
        boolean ret = true;
        if (item.isBuiltin()) {
            return ret;
        }
        if (!isLocalData(context, item.getFilename())) {
            ret = fetchFile(context, item.mUrl, item.getFilename());
        }
      
        if (ret) {
            for (Thumbnail thumb : item.getThumbnails()) {
                if (!isLocalData(context, thumb.getFilename())) {
                    DebugLog.i(TAG, "Download file " + thumb.getFilename());
                    ret = fetchFile(context, thumb.getUrl(), thumb.getFilename());
                    if (!ret) {
                        DebugLog.e(TAG, "Download file " + thumb.getFilename() + " failed.");
                        break;
                    }
                }
            }
        }else{
            DebugLog.e(TAG, "Download file " + item.getFilename() + " failed.");
        }
        return ret;
    }
    
    private static boolean fetchFile(Context context, String url, String filename) {
        File target = GalleryUtils.getImageFileHandle(context, filename);
        // The target is the same storage file handle that isLocalData and isValidData check.
        return HttpGetClient.downloadFile(url, target);
    }

    /**
     * The thumbnail list must be set. JSONObject.put drops null strings such as a missing title,
     * and the text array is always written, even when empty.
     */
    public static JSONObject toJson(GalleryItem item) throws JSONException {
        JSONObject object = new JSONObject();
        object.put(KEY_BUILTIN, item.mBuiltin);
        object.put(KEY_DATE, item.mDate);
        object.put(KEY_KEYWORD, item.mKeyword);
        object.put(KEY_URL, item.mUrl);
        object.put(KEY_FILENAME, item.mFilename);
        object.put(KEY_COPYRIGHT, item.mCopyright);
        object.put(KEY_TITLE, item.mTitle);
        object.put(KEY_SUBTITLE, item.mSubTitle);
        object.put(KEY_AUTHOR, item.mAuthor);
        JSONArray array = new JSONArray();
        if (item.mText != null) {
            for (String s : item.mText) {
                array.put(s);
            }
        }
        object.put(KEY_TEXT, array);
        array = new JSONArray();
        for (Thumbnail t : item.mThumbnailInfo) {
            array.put(Thumbnail.toJson(t));
        }
        object.put(KEY_THNUMBNAIL, array);
        return object;
    }
    
    public static GalleryItem fromJson(JSONObject object) throws JSONException {
        GalleryItem item = new GalleryItem();
        item.mBuiltin = object.getBoolean(KEY_BUILTIN);
        item.mDate = object.getString(KEY_DATE);
        item.mKeyword = object.getString(KEY_KEYWORD);
        item.mUrl = object.getString(KEY_URL);
        item.mFilename = object.getString(KEY_FILENAME);
        item.mCopyright = object.getString(KEY_COPYRIGHT);
        item.mTitle = object.optString(KEY_TITLE);
        item.mSubTitle = object.optString(KEY_SUBTITLE);
        item.mAuthor = object.optString(KEY_AUTHOR);
        JSONArray array = object.optJSONArray(KEY_TEXT);
        item.mText = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            item.mText.add(array.get(i).toString());
        }
        array = object.getJSONArray(KEY_THNUMBNAIL);
        item.mThumbnailInfo = new ArrayList<Thumbnail>(array.length());
        for (int i = 0; i < array.length(); i++) {
            item.mThumbnailInfo.add(Thumbnail.fromJson((JSONObject) array.get(i)));
        }
        return item;
    }
    
    private GalleryItem() {
    }
    
    /**
     * The filename is derived from url and keyword here and never recomputed afterwards.
     */
    GalleryItem(boolean isBuiltin, String date, String keyword, String copyright, String url) {
        mBuiltin = isBuiltin;
        mDate = date;
        mKeyword = keyword;
        mUrl = url;
        mCopyright = copyright;
        mFilename = getFilename(url, keyword);
    }
}
