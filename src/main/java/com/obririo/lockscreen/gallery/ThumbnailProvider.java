package com.obririo.lockscreen.gallery;
// SKELETON: replace with the real class.
import android.content.Context;
import java.util.List;
class ThumbnailProvider { static List<Thumbnail> getThumbnail(Context c, String keyword) { return null; } }
