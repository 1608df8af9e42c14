package com.obririo.lockscreen.activity.view;
// SKELETON: replace with the real class.
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.obririo.lockscreen.gallery.Thumbnail;
import java.util.List;
public class ThumbnailViewAdapter extends BaseAdapter {
    public static class ViewHolder { public View pressLayers; public String detailUrl; }
    public ThumbnailViewAdapter(Context c) {}
    public void setRelevantPicture(List<Bitmap> b, List<Thumbnail> t) {}
    @Override public int getCount() { return 0; }
    @Override public Object getItem(int p) { return null; }
    @Override public long getItemId(int p) { return p; }
    @Override public View getView(int p, View v, ViewGroup g) { return v; }
}
