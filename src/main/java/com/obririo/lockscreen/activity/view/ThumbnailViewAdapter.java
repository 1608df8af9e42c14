/*
 * Feeds the related-image grid from two parallel lists: the bitmaps give the pictures and the item
 * count, and the thumbnails give each item's page. setRelevantPicture swaps both lists and
 * refreshes the grid. getView recycles item views through a ViewHolder tag that also carries the
 * page, so code that handles a press can read the page from the view alone.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.gallery.Thumbnail;

import java.util.ArrayList;
import java.util.List;

/**
 * Items of the related-image grid: each bitmap with the page of its Thumbnail.
 */
public class ThumbnailViewAdapter extends BaseAdapter {

    /**
     * The tag of every item view.
     */
    public static class ViewHolder {
        ImageView image;
        /**
         * The overlay shown while the item is pressed.
         */
        public View pressLayers;
        /**
         * The page the related image comes from.
         */
        public String detailUrl;
    }

    private final LayoutInflater mInflater;
    /**
     * Both lists start empty, so getCount returns 0 until data is set.
     */
    private List<Bitmap> mBitmaps = new ArrayList<Bitmap>();
    private List<Thumbnail> mThumbnails = new ArrayList<Thumbnail>();

    public ThumbnailViewAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Both lists are the same length, in the same order.
     */
    public void setRelevantPicture(List<Bitmap> bitmaps, List<Thumbnail> thumbnails) {
        // The lists are held as given, not copied. getCount reads mBitmaps while getItem and
        // getView read mThumbnails, so a thumbnails list shorter than the bitmaps throws
        // IndexOutOfBoundsException at the missing positions.
        mBitmaps = bitmaps;
        mThumbnails = thumbnails;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mBitmaps.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbnails.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A view is inflated only when the grid has none to recycle; otherwise the holder saved in
        // its tag spares the findViewById lookups.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.thumbnail_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.thumbnail_item);
            holder.pressLayers = convertView.findViewById(R.id.thumbnail_item_press);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.image.setImageBitmap(mBitmaps.get(position));
        // A recycled view may still show the press overlay from its earlier item, so every bind
        // hides it.
        holder.pressLayers.setVisibility(View.INVISIBLE);
        // The page is refreshed on every bind, so a recycled view never keeps the page of the item
        // it showed before.
        holder.detailUrl = mThumbnails.get(position).getPageUrl();
        return convertView;
    }
}
