/*
 * Builds the detail screen by inflating a layout into itself, caching its child views and hooking
 * every button to a replaceable IClickHandler slot. Each listener reads its slot at click time, so
 * handlers can be set or swapped in any order after construction, and a null slot makes the click
 * do nothing. The data setters show or hide the description and thumbnail sections based on
 * whether the passed content is usable. Prev and next have two separate controls:
 * setTopFloatLayerButtonStatus decides whether they are visible, and setPrevEnabled or
 * setNextEnabled decides whether a click reaches the handler. The camera methods pass alpha,
 * vertical offset and radius straight through to child views.
 */
package com.obririo.lockscreen.activity.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.LayoutConfig;
import com.obririo.lockscreen.gallery.Thumbnail;

import java.util.List;

/**
 * 自定义DetailView
 */
public class DetailView extends RelativeLayout {
    /**
     * Only its alpha is changed, through setCameraVisible.
     */
    private RelativeLayout mCameraMode;
    /**
     * Moved vertically by setCameraScrollY and resized through setCameraRadiusZoom.
     */
    private ZoomView camera_zoom;

    private RelativeLayout mTopFloatLayer;

    private RelativeLayout mThumbnailContainer;
    private ImageButton mPrev;
    private ImageButton mNext;

    private ImageButton mShare;
    private ImageButton mSaveGallery;
    private ImageButton mSetWallpaper;

    private TextView mSetting;
    private TextView mFeedback;
    private ImageView mSettingHint;

    private ScrollView mDetailScrollContainer;
    private RelativeLayout mDescriptionContainer;
    private TextView mTitle;
    private TextView mSubTitle;
    private TextView mText;
    private TextView mAuthor;

    private TextView mThumbnailTitle;
    private ThumbnailView mGridContainer;
    private ThumbnailViewAdapter mThumbnailAdapter;

    /**
     * All handler slots start null, and a null slot means the matching click is ignored.
     */
    private IClickHandler mPrevHandler;
    private IClickHandler mNextHandler;
    /**
     * These three are public, so assigning them directly works the same as calling their setters,
     * because the listeners read the field on each click.
     */
    public IClickHandler mSaveGalleryHandler;
    public IClickHandler mSetWallpaperHandler;
    public IClickHandler mShareHandler;
    private IClickHandler mSettingHandler;
    private IClickHandler mFeedbackHandler;
    private IClickHandler mThumbnailHandler;

    /**
     * Both flags start false, so prev and next clicks are forwarded until setPrevEnabled(false) or
     * setNextEnabled(false) is called; they do not change the buttons' visibility.
     */
    private boolean mPrevSuspend;
    private boolean mNextSuspend;

    public DetailView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initUiLayout(context);
    }

    public DetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUiLayout(context);
    }

    public DetailView(Context context) {
        super(context);
        initUiLayout(context);
    }

    /**
     * 初始化UI
     */
    private void initUiLayout(Context ctx) {
        // Inflating with this view as the root attaches the layout's children directly to this
        // RelativeLayout, which is why every findViewById below finds them; it must run before any
        // of those lookups.
        LayoutInflater.from(ctx).inflate(R.layout.view_detail, this);
        mCameraMode = (RelativeLayout) findViewById(R.id.camera_mode);
        camera_zoom = (ZoomView) findViewById(R.id.camera_zoom);

        // init
        mTopFloatLayer = (RelativeLayout) findViewById(R.id.view_detail_top_float_layer_container);
        // Sizes the top layer to LayoutConfig's minimum image height and the full screen width,
        // changing the existing LayoutParams in place before the first layout pass.
        mTopFloatLayer.getLayoutParams().height = LayoutConfig.getInstance().getMinImageHeight();
        mTopFloatLayer.getLayoutParams().width = LayoutConfig.getInstance().getScreenWidthPx();
        mPrev = (ImageButton) findViewById(R.id.view_detail_top_float_layer_prev);
        mNext = (ImageButton) findViewById(R.id.view_detail_top_float_layer_next);
        // They start GONE, but setTopFloatLayerButtonStatus only switches between VISIBLE and
        // INVISIBLE, so once it has been called a hidden button still takes up its space.
        mPrev.setVisibility(GONE);
        mNext.setVisibility(GONE);
        mPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible button can still do nothing: the click is dropped while the handler is
                // null or the suspend flag is set.
                if (mPrevHandler != null && (!mPrevSuspend)) {
                    mPrevHandler.action(v);
                }
            }
        });
        mNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNextHandler != null && (!mNextSuspend)) {
                    mNextHandler.action(v);
                }
            }
        });
        // mShare, mSaveGallery
        mShare = (ImageButton) findViewById(R.id.view_detail_toolbar_share);
        mSaveGallery = (ImageButton) findViewById(R.id.view_detail_toolbar_save_gallery);
        mSetWallpaper = (ImageButton) findViewById(R.id.view_detail_toolbar_set_wallpaper);
        mShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mShareHandler != null) {
                    mShareHandler.action(v);
                }
            }
        });
        mSaveGallery.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSaveGalleryHandler != null) {
                    mSaveGalleryHandler.action(v);
                }
            }
        });
        mSetWallpaper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSetWallpaperHandler != null) {
                    mSetWallpaperHandler.action(v);
                }
            }
        });
        // mSetting, mFeedback
        mSetting = (TextView) findViewById(R.id.view_detail_bottom_setting);
        mSetting.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mFeedback = (TextView) findViewById(R.id.view_detail_bottom_feedback);
        mFeedback.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mSettingHint = (ImageView) findViewById(R.id.view_detail_bottom_hints);
        // The new-version hint starts hidden until setNewVerionHint(true) is called.
        setNewVerionHint(false);
        mSetting.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSettingHandler != null) {
                    mSettingHandler.action(v);
                }
            }
        });
        mFeedback.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFeedbackHandler != null) {
                    mFeedbackHandler.action(v);
                }
            }
        });

        mDetailScrollContainer = (ScrollView) findViewById(R.id.view_detail_scroll_container);
        mDescriptionContainer = (RelativeLayout) findViewById(R.id.view_detail_description_container);
        mDescriptionContainer.setVisibility(GONE); // 初始默认不可见

        mTitle = (TextView) findViewById(R.id.view_detail_description_title);
        mTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mSubTitle = (TextView) findViewById(R.id.view_detail_description_subtitle);
        mSubTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mText = (TextView) findViewById(R.id.view_detail_description_text);
        mText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mAuthor = (TextView) findViewById(R.id.view_detail_description_author);
        mAuthor.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);

        mThumbnailContainer = (RelativeLayout) findViewById(R.id.view_detail_thumbnail_container);
        // Stays hidden until setThumbnailData receives a valid pair of lists.
        mThumbnailContainer.setVisibility(GONE);
        // One adapter is created for the life of the view; setThumbnailData refills it instead of
        // replacing it.
        mThumbnailAdapter = new ThumbnailViewAdapter(ctx.getApplicationContext());

        mThumbnailTitle = (TextView) findViewById(R.id.view_detail_thumbnail_title);
        mThumbnailTitle.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
        mGridContainer = (ThumbnailView) findViewById(R.id.view_detail_thumbnail_grid_container);
        mGridContainer.setAdapter(mThumbnailAdapter);
        mGridContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("Thumb", "Click " + position);
                if (mThumbnailHandler != null) {
                    // Expects the item's tag to be the adapter's ViewHolder. The press overlay is
                    // shown at once and hidden 1000 ms later by a post on the same item view. The
                    // handler runs immediately, without waiting for the delay, and the overlay
                    // only appears when a handler is set.
                    final ThumbnailViewAdapter.ViewHolder holder = (ThumbnailViewAdapter.ViewHolder) view.getTag();
                    holder.pressLayers.setVisibility(VISIBLE);
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            holder.pressLayers.setVisibility(INVISIBLE);
                        }
                    }, 1000);
                    mThumbnailHandler.action(view);
                }
            }
        });
    }

    /**
     * 设置topView layout布局按钮状态
     */
    public void setTopFloatLayerButtonStatus(boolean prevEnabled, boolean nextEnabled) {
        // Only visibility changes here. Whether a click is forwarded is decided by setPrevEnabled
        // and setNextEnabled.
        if (prevEnabled) {
            mPrev.setVisibility(VISIBLE);
        } else {
            mPrev.setVisibility(INVISIBLE);
        }

        if (nextEnabled) {
            mNext.setVisibility(VISIBLE);
        } else {
            mNext.setVisibility(INVISIBLE);
        }
    }

    /**
     * 设置相关图片数据
     *
     * @param bitmaps        图片数据
     * @param thumbnails     图片的附加信息数据
     * @param displayCaption 是否显示标题
     */
    public void setThumbnailData(List<Bitmap> bitmaps, List<Thumbnail> thumbnails, boolean displayCaption) {
        // The container is shown only when both lists are non-null and non-empty and have the same
        // size. For example, 3 bitmaps with 2 thumbnails hides the container, and the adapter
        // keeps whatever data it had before.
        boolean enableContainer = false;
        if (bitmaps != null && thumbnails != null) {
            if (bitmaps.size() > 0 && thumbnails.size() == bitmaps.size()) {
                enableContainer = true;
            }
        }
        if (enableContainer) {
            mThumbnailAdapter.setRelevantPicture(bitmaps, thumbnails);
            mThumbnailContainer.setVisibility(VISIBLE);
            // The caption is only updated when the container is shown, so a hidden container keeps
            // its last caption visibility.
            if (displayCaption) {
                mThumbnailTitle.setVisibility(VISIBLE);
            } else {
                mThumbnailTitle.setVisibility(GONE);
            }
        } else {
            mThumbnailContainer.setVisibility(GONE);
        }
    }

    /**
     * 设置描述数据
     *
     * @param title        标题
     * @param subTitle     副标题
     * @param text         描述
     * @param author       作者
     * @param copyright    版权
     */
    public void setDescriptionData(String title, String subTitle, String text, String author, String copyright) {
        // TextUtils.isEmpty treats null and "" the same. Each non-empty field is set and shown,
        // and each empty one is hidden but keeps its old text. The container is shown if at least
        // one field is shown. For example, title "A" with every other field null shows only the
        // title, and the container is visible.
        boolean enableContainer = false;
        if (!TextUtils.isEmpty(title)) {
            mTitle.setText(title);
            mTitle.setVisibility(VISIBLE);
            enableContainer = true;
        } else {
            mTitle.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(subTitle)) {
            mSubTitle.setText(subTitle);
            mSubTitle.setVisibility(VISIBLE);
            enableContainer = true;
        } else {
            mSubTitle.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(text)) {
            mText.setText(text);
            mText.setVisibility(VISIBLE);
            enableContainer = true;
        } else {
            mText.setVisibility(GONE);
        }

        if (!TextUtils.isEmpty(author)) {
            mAuthor.setText(author);
            mAuthor.setVisibility(VISIBLE);
            enableContainer = true;
        } else {
            mAuthor.setVisibility(GONE);
        }

        if (enableContainer) {
            mDescriptionContainer.setVisibility(VISIBLE);
        } else {
            mDescriptionContainer.setVisibility(GONE);
        }
    }

    /**
     * 设置向前按钮点击处理
     */
    public void setPrevHandler(IClickHandler prevHandler) {
        mPrevHandler = prevHandler;
    }

    /**
     * 设置向后按钮点击处理
     */
    public void setNextHandler(IClickHandler nextHandler) {
        mNextHandler = nextHandler;
    }

    /**
     * 设置分享功能
     */
    public void setShareHandler(IClickHandler shareHandler) {
        mShareHandler = shareHandler;
    }

    /**
     * 设置保存图片
     */
    public void setSaveGalleryHandler(IClickHandler saveGalleryHandler) {
        mSaveGalleryHandler = saveGalleryHandler;
    }

    /**
     * 设置壁纸
     */
    public void setSetWallpaperHandler(IClickHandler setWallpaperHandler) {
        mSetWallpaperHandler = setWallpaperHandler;
    }

    /**
     * 设置
     */
    public void setSettingHandler(IClickHandler settingHandler) {
        mSettingHandler = settingHandler;
    }

    /**
     * 反馈
     */
    public void setFeedbackHandler(IClickHandler feedbackHandler) {
        mFeedbackHandler = feedbackHandler;
    }

    /**
     * GridView中Item点击事件
     *
     * @param thumbnailHandler thumbnailHandler
     */
    public void setThumbnailClickHandler(IClickHandler thumbnailHandler) {
        mThumbnailHandler = thumbnailHandler;
    }

    /**
     * 获得控件的最大高度
     *
     * @return 描述区域的测量高度
     */
    public int getMaxDetailViewHeight() {
        // Returns 0 before the container has been measured. While it is GONE, its parent skips
        // measuring it, so the value is the one left from its last measure pass.
        return mDescriptionContainer.getMeasuredHeight();
    }

    /**
     * 重置DetailView可以ScrollView滚动区域，
     * 用于显示scrollView从“开始位置”
     */
    public void resetDetailViewScrollPosition() {
        // Jumps to the top at once, without a smooth scroll.
        mDetailScrollContainer.setScrollY(0);
    }


    /**
     * 设置是否可以向“前”一页切换
     *
     * @param prevEnabled<br/>
     *                       1. true,则向前按钮enable
     * <br/>
     *                       2. false, 则向前按钮disable
     */
    public void setPrevEnabled(boolean prevEnabled) {
        // Stores the inverse of the argument. Passing false leaves the button visible but makes
        // its clicks ignored.
        mPrevSuspend = !prevEnabled;
    }

    /**
     * 设置是否可以向“后”一页切换
     *
     * @param nextEnabled<br/>
     *                       1. true, 则向后按钮enable
     * <br/>
     *                       2. false, 则向后按钮disable
     */
    public void setNextEnabled(boolean nextEnabled) {
        // Same inversion as setPrevEnabled, applied to the next button's click check.
        mNextSuspend = !nextEnabled;
    }

    /**
     * Shows or hides the hint image next to the setting entry, and nothing else.
     */
    public void setNewVerionHint(boolean isNew) {
        if (isNew) {
            mSettingHint.setVisibility(VISIBLE);
        } else {
            mSettingHint.setVisibility(GONE);
        }
    }

    /**
     * Alpha runs from 0 (transparent) to 1 (opaque). The view stays in the layout at any alpha.
     */
    public void setCameraVisible(float alpha) {
        mCameraMode.setAlpha(alpha);
    }

    public void setCameraScrollY(float y) {
        // Sets a pixel offset from the laid-out position, which moves the view without triggering
        // a new layout.
        camera_zoom.setTranslationY(y);
    }

    public void setCameraRadiusZoom(int progress, int radius) {
        // Both values are passed unchanged to ZoomView.setRadius, which decides how they are used.
        camera_zoom.setRadius(progress, radius);
    }

}
