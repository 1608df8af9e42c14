/*
 * Stores, loads and deletes images in app-specific folders, reads bundled assets as text or
 * bitmaps, and writes watermarked copies of bitmaps to the media store, a shared external folder
 * or a hidden cache. Every app-specific path goes through composeFolderPath, which prefers
 * external app storage, falls back to internal storage and recreates the folder on each call.
 * Saving, loading and deleting by name all map through getImageFileHandle, so they agree on the
 * same file. Failures surface as GalleryException, while close errors are only logged.
 */
package com.obririo.lockscreen.gallery;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

final class GalleryUtils {
  private static final String TAG = GalleryUtils.class.getSimpleName();

  /**
   * Media scanners skip a folder holding a file of this name, so hidden folders keep their images
   * out of gallery apps.
   */
  private static final String NO_MEDIA_FILE = ".nomedia";

  /**
   * A read-only mount reports a different state, so it counts as unavailable here.
   */
  private static boolean externalMemoryAvailable() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * Uses the app's external files directory when external is set and storage is mounted, and the
   * internal files directory otherwise or when the external one comes back null. A null or empty
   * folderName yields the base directory itself, while ".gallery" yields base/.gallery. The path
   * is returned even if mkdirs fails.
   */
  private static File composeFolderPath(final Context context, final String folderName,
                                        final boolean external, final boolean hide) {
    File path = null;
    if (external && externalMemoryAvailable()) {
      if (TextUtils.isEmpty(folderName)) {
        path = context.getApplicationContext().getExternalFilesDir(null);
      } else {
        path = new File(context.getApplicationContext().getExternalFilesDir(null),
            File.separator + folderName);
      }
    }
    if (path == null) {
      if (TextUtils.isEmpty(folderName)) {
        path = context.getApplicationContext().getFilesDir();
      } else {
        path =
            new File(context.getApplicationContext().getFilesDir(), File.separator + folderName);
      }
    }
    if (!path.exists()) {
      path.mkdirs();
    }
    // A failure to create the marker is only logged, so callers still get the folder.
    if (hide) {
      File noMedia = new File(path, NO_MEDIA_FILE);
      if (!noMedia.exists()) {
        try {
          noMedia.createNewFile();
        } catch (IOException e) {
          DebugLog.w(TAG, "Create file \".nomedia\" failed.", e);
        }
      }
    }
    return path;
  }

  public static File getAppFolder(final Context context) {
    return composeFolderPath(context, null, true, false);
  }

  /**
   * Each call re-runs the folder checks, so a deleted .gallery folder or marker is recreated
   * before the file is used.
   */
  public static File getImageFileHandle(final Context context, final String imageFile) {
    File basePath = composeFolderPath(context, ".gallery", true, true);
    return new File(basePath, imageFile);
  }

  /**
   * Both the open and the stream creation wrap IOException in GalleryException, so callers get a
   * stream or an exception.
   */
  private static InputStream loadFileFromAssets(final Context context, final String name)
      throws GalleryException {
    AssetFileDescriptor fd = null;
    try {
      fd = context.getApplicationContext().getAssets().openFd(name);
    } catch (IOException e) {
      throw new GalleryException("loadFileFromAssets", e);
    }
    try {
      return fd.createInputStream();
    } catch (IOException e) {
      throw new GalleryException("loadFileFromAssets", e);
    }
  }

  private static InputStream loadFileFromStorage(final Context context, final String imageFile)
      throws GalleryException {
    File target = getImageFileHandle(context, imageFile);
    InputStream is;
    try {
      is = new FileInputStream(target);
    } catch (FileNotFoundException e) {
      throw new GalleryException("loadFileFromStorage", e);
    }
    return is;
  }

  public static String loadTextFromAssets(final Context context, final String name)
      throws GalleryException {
    InputStream is = loadFileFromAssets(context, name);
    if (is == null) {
      throw new GalleryException("loadTextFromAssets: Read input stream failed.");
    }
    return convertStreamToString(is);
  }

  public static Bitmap loadImageFromAssets(final Context context, final String name)
      throws GalleryException {
    Bitmap image;
    InputStream is = loadFileFromAssets(context, name);
    if (is == null) {
      throw new GalleryException("loadImageFromAssets: Read input stream failed.");
    }
    // decodeStream returns null for unreadable data instead of throwing, so the stream is closed
    // first and the null becomes an exception afterwards.
    image = BitmapFactory.decodeStream(is);
    try {
      is.close();
    } catch (IOException e) {
      DebugLog.w(TAG, "Close input stream failed.", e);
    }
    if (image == null) {
      throw new GalleryException("loadImageFromAssets: Decode bitmap from " + name + " failed.");
    }
    return image;
  }

  public static Bitmap loadImageFromStorage(final Context context, final String name)
      throws GalleryException {
    Bitmap image;
    InputStream is = loadFileFromStorage(context, name);
    if (is == null) {
      throw new GalleryException("loadImageFromStorage: Read input stream failed.");
    }
    image = BitmapFactory.decodeStream(is);
    try {
      is.close();
    } catch (IOException e) {
      DebugLog.w(TAG, "Close input stream failed.", e);
    }
    if (image == null) {
      throw new GalleryException("loadImageFromStorage: Decode bitmap from " + name + " failed.");
    }
    return image;
  }

  /**
   * Replaces any earlier content of the file. The input stream is not closed here; the caller
   * keeps it.
   */
  public static void saveImageToStorage(final Context context, final String imageFile,
                                        final InputStream is) throws GalleryException {
    File target = getImageFileHandle(context, imageFile);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(target, false);
      byte[] buffer = new byte[8192];
      int len = 0;
      while ((len = is.read(buffer)) != -1) {
        fos.write(buffer, 0, len);
      }
      fos.flush();
    } catch (IOException e) {
      throw new GalleryException("saveImageToStorage failed. => " + target.getAbsolutePath(), e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          DebugLog.w(TAG, "saveImageToStorage:" + e.getMessage(), e);
        }
      }
    }
  }

  /**
   * The \A delimiter matches only at the start of input, so the whole stream is one token, and an
   * empty stream gives "". Closing the Scanner also closes the stream.
   */
  public static final String convertStreamToString(final InputStream is) {
    Scanner s = new Scanner(is);
    s.useDelimiter("\\A");
    String result = s.hasNext() ? s.next() : "";
    s.close();
    return result;
  }

  public static void deleteFileFromStorage(final Context context, final String imageFile) {
    File target = getImageFileHandle(context, imageFile);
    if (target.exists()) {
      target.delete();
    }
  }

  public static void saveImageToSystemGallery(final Context context, final Bitmap bmp,
                                              final String saveName) {
    // Keeps only the text before the first dot: "photo.jpg" and "photo.v2.jpg" both become
    // "photo". A name without a dot is kept whole.
    String name = saveName.split("[.]")[0];
    Drawable drawable = context.getResources()
        .getDrawable(R.drawable.activity_mainactivity_bing_hdpi);
    Bitmap mark = ((BitmapDrawable) drawable).getBitmap();
    // The drawable is cast to BitmapDrawable, so the resource must be a bitmap drawable.
    Bitmap withMark = addWatermark(bmp, mark);
    MediaStore.Images.Media
        .insertImage(context.getContentResolver(), withMark, name, "Wallpaper from Bing homepage.");
    // Only the watermarked copy is recycled; the caller's bmp stays usable.
    if (withMark != null) {
      withMark.recycle();
    }
  }

  /**
   * Copies the background into a new ARGB_8888 bitmap and draws the mark 240 px in from the right
   * and 135 px up from the bottom, at alpha 55 of 255, about 22% opacity. For a 1920x1080
   * background and a 200x100 mark, the top-left of the mark lands at (1480, 845). A smaller
   * background gives negative coordinates, so the mark is cut off at the edge.
   */
  private static Bitmap addWatermark(final Bitmap backgroud, final Bitmap watermark) {
    int width = backgroud.getWidth();
    int height = backgroud.getHeight();

    int ww = watermark.getWidth();
    int wh = watermark.getHeight();

    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(backgroud, 0, 0, null);
    int x = width - ww - 240;
    int y = height - wh - 135;
    Paint paint = new Paint();
    paint.setAlpha(55); // 0~255
    canvas.drawBitmap(watermark, x, y, paint);
    canvas.save(Canvas.ALL_SAVE_FLAG);
    canvas.restore();
    return result;
  }

  /**
   * Appends ".jpg" to saveName, so "a" becomes a.jpg, overwriting any existing file, and returns
   * its absolute path.
   */
  public static String saveImageToExternalStorage(final Context context, final Bitmap bmp,
                                                  final String saveName) throws GalleryException {
    if (!externalMemoryAvailable()) {
      throw new GalleryException("External memory is not ready.");
    }
    File basePath = new File(Environment.getExternalStorageDirectory(), "BingLockScreen");
    if (!basePath.exists()) {
      basePath.mkdirs();
    }
    File target = new File(basePath, saveName + ".jpg");
    String path = target.getAbsolutePath();
    FileOutputStream fos = null;
    Drawable drawable = context.getResources()
        .getDrawable(R.drawable.activity_mainactivity_bing_hdpi);
    Bitmap mark = ((BitmapDrawable) drawable).getBitmap();
    Bitmap withMark = addWatermark(bmp, mark);
    try {
      fos = new FileOutputStream(target, false);
      withMark.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
    } catch (IOException e) {
      throw new GalleryException(
          "saveImageToExternalStorage failed. => " + target.getAbsolutePath(), e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          DebugLog.w(TAG, "saveImageToExternalStorage:" + e.getMessage(), e);
        }
      }
      // This is done in finally, so the copy is freed whether or not the write succeeded.
      if (withMark != null) {
        withMark.recycle();
      }
    }
    return path;
  }

  /**
   * Always writes to the same cache.jpg, so each call overwrites the previous image; the
   * watermarked copy is freed in finally.
   */
  public static File saveTemporaryForShare(final Context context,
                                             final Bitmap bmp) throws GalleryException {
    File basePath = composeFolderPath(context, ".cache", true, true);
    if (!basePath.exists()) {
      basePath.mkdirs();
    }
    File cache = new File(basePath, "cache.jpg");
    FileOutputStream fos = null;

    Drawable drawable = context.getResources()
        .getDrawable(R.drawable.activity_mainactivity_bing_hdpi);
    Bitmap mark = ((BitmapDrawable) drawable).getBitmap();
    Bitmap withMark = addWatermark(bmp, mark);
    try {
      fos = new FileOutputStream(cache, false);
      withMark.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      fos.flush();
    } catch (IOException e) {
      throw new GalleryException(
          "saveTemporaryForShare failed. => " + cache.getAbsolutePath(), e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          DebugLog.w(TAG, "saveImageToExternalStorage:" + e.getMessage(), e);
        }
      }
      if (withMark != null && !withMark.isRecycled()) {
        withMark.recycle();
      }
    }
    return cache;
  }
}
