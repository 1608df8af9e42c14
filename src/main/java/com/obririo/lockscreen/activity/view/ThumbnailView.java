/*
 * Measures the related-image grid at its full content height, so the enclosing ScrollView does the
 * scrolling instead of the grid.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of related images inside the detail view's ScrollView. It does not scroll itself:
 * it is measured tall enough to show all of its rows.
 */
public class ThumbnailView extends GridView {

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The top two bits of a MeasureSpec hold the mode, so MAX_VALUE >> 2 is the largest size
        // it can carry; AT_MOST with that size lets GridView size every row.
        int allRows = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, allRows);
    }
}
