/*
 * Builds and drives the main lock screen: a panning wallpaper that can shrink into a detail mode,
 * an info layer, a detail panel and a slide-in security layer. initUiLayout must run first; it
 * sizes the views from LayoutConfig and loads the stored gallery entry, after which onShow and
 * onDestroy start and stop the accelerometer-driven wallpaper scroll. Touches from this view and
 * from its mode scroll view all reach handleTouchEvent, which records a SwipeStatus on down,
 * classifies the swipe once through getDirection, tracks it in handleActionMove and settles it
 * with an animation in handleActionUp. Detail-panel actions that open another screen go through
 * invokePatternLock, which either unlocks at once or shows the security view and launches after a
 * correct pattern. Shared suspend flags decide when the wallpaper scroll and the unlock hint
 * animation may resume.
 */
package com.obririo.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obririo.lockscreen.activity.ActionConfig;
import com.obririo.lockscreen.activity.LayoutConfig;
import com.obririo.lockscreen.activity.SettingActivity;
import com.obririo.lockscreen.activity.WebBrowserActivity;
import com.obririo.lockscreen.activity.view.ContentScrollView;
import com.obririo.lockscreen.activity.view.DetailView;
import com.obririo.lockscreen.activity.view.IClickHandler;
import com.obririo.lockscreen.activity.view.ILockScreenTouchEventHandler;
import com.obririo.lockscreen.activity.view.InfoLayerView;
import com.obririo.lockscreen.activity.view.ThumbnailViewAdapter;
import com.obririo.lockscreen.activity.view.WallpaperView;
import com.obririo.lockscreen.gallery.GalleryData;
import com.obririo.lockscreen.gallery.GalleryException;
import com.obririo.lockscreen.gallery.GalleryManager;
import com.obririo.lockscreen.instrumentation.CommonFunctions;
import com.obririo.lockscreen.instrumentation.LoggerWithQuasar;
import com.obririo.lockscreen.security.SecurityHostView;
import com.obririo.lockscreen.security.SecurityMode;
import com.obririo.lockscreen.security.SecurityView;
import com.obririo.lockscreen.settings.SettingManager;
import com.obririo.lockscreen.util.DebugLog;
import com.obririo.lockscreen.util.GUID;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class LockMainView extends LockScreenBaseView {
	private static final String TAG = LockMainView.class.getSimpleName();

	/**
	 * Wallpaper scale in full detail mode, equal to min image height divided by screen height. For
	 * example, 640 / 1920 gives about 0.333. Set by initScreenSize.
	 */
	private float mMinScale;
	private int mScreenHeight;
	private int mScreenWidth;

	// 切换到相机模式需要的最大上滑距离
	private int mToCameraHeight;
	/**
	 * Half of the upward camera drag is compared against this radius in handleActionUp, and it is
	 * also passed to the camera radius zoom during the drag.
	 */
	private int mRadiusLength;

	private ImageView mBlackBG;
	private ImageView mSecurityBG;
	private FrameLayout mBaseView;
	private ImageView mShadowBottom;

	private WallpaperView mWallpaperLayer;

	private FrameLayout mContentLayer;
	private ContentScrollView mModeScrollView;
	private RelativeLayout mScrollContentContainer;
	private InfoLayerView mInfoLayerView;
	private DetailView mDetailView;

	private LinearLayout mSecurityLayer;
	private SecurityHostView mSecurityHost;
	private SharedPreferences mPreference;

	/**
	 * Per-gesture state. It is non-null only between a tracked down and the matching up, cancel or
	 * loss of the tracked pointer.
	 */
	private SwipeStatus mSwipeStatus;
	private WallpaperView.WallpaperScrollController mScrollController;
	private Context mAppContext;

	/**
	 * Records which path opened the security layer: a right swipe on the main screen, or a detail
	 * action routed through invokePatternLock. Either one makes isSecurityShowing true, and the
	 * flag picks the reverse animation in resetFromUnlock.
	 */
	private boolean mSecurityShowFromMain;
	private boolean mSecurityShowFromDetail;

	// 手机安全中心view
	private SecurityView mSecurityView;
	/**
	 * Activity launch held while the security view is up. It runs after a successful pattern and
	 * is cleared on failure or on back.
	 */
	private INoSecurityLauncher mNoSecurityLauncher;
	/**
	 * Guards registerSensor and unregisterSensor so that each acts once per pair.
	 */
	private boolean mSensorRegistered;
	/**
	 * Key of the shown gallery entry. setupGalleryData updates it, and reloadGallery reuses it
	 * when daily replacement is off.
	 */
	private String mCurrentGalleryKey;
	/**
	 * Suspend reasons. The wallpaper scroll and the unlock hint resume only when all of them are
	 * clear and detail mode is not showing (see canResume).
	 */
	private boolean mSuspendByAnimation;
	private boolean mSuspendByTouchEvent;
	private boolean mSuspendByDetailMode;
	// 标记是否动画结束，用于防止滑动错乱
	private boolean mIsAnimEnd = true;

	/**
	 * Keeps the application context, which is used for activities, preferences, toasts and
	 * sensors, and passes the channel from CommonFunctions to the analytics config.
	 */
	public LockMainView(Context context) {
		super(context);
		mAppContext = context.getApplicationContext();
		AnalyticsConfig.setChannel(CommonFunctions.getChannel(getApplicationContext()));
	}

	@Override
	public void updateTime() {
		if (mInfoLayerView != null) {
			mInfoLayerView.updateDateTime();
		}
	}

	@Override
	public void updateMissedCall(int missedCall) {
		if (mInfoLayerView != null) {
			mInfoLayerView.setMissedCall(missedCall);
		}
	}

	@Override
	public void updateSMS(int smsUnread) {
		if (mInfoLayerView != null) {
			mInfoLayerView.setUnreadSMS(smsUnread);
		}
	}

	@Override
	public void updateBattery(boolean charging, int level, int scale) {
		if (mInfoLayerView != null) {
			mInfoLayerView.updateBattery(charging, scale, level);
		}
	}

	@Override
	public void updateNewVersionHint(boolean hasNew) {
		mDetailView.setNewVerionHint(hasNew);
	}

	/**
	 * The order matters. initScreenSize fills mScreenWidth, which initializeUX needs for the
	 * security layer margin. initializeUX then creates the views and mPreference that
	 * initFirstStart and initGalleryData use.
	 */
	@Override
	public void initUiLayout() {
		initScreenSize();
		initializeUX();
		initFirstStart();
		initGalleryData();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return handleTouchEvent(event);
	}

	/**
	 * Reloads the galleries and shows either the freshest entry, when the daily update setting is
	 * on, or the entry stored under mCurrentGalleryKey. A GalleryException is only logged and
	 * leaves the current display as it is.
	 */
	@Override
	public void reloadGallery() {
		try {
			GalleryManager.getInstance().reload();
			final boolean replace = SettingManager.getInstance().getBoolean(
					R.string.prefs_id_advanced_update_image_daily, false);
			GalleryData gd = null;

			if (replace) {
				gd = GalleryManager.getInstance().getFresh();
			} else {
				gd = GalleryManager.getInstance().getByKey(mCurrentGalleryKey);
			}
			setupGalleryData(gd);
		} catch (GalleryException e) {
			DebugLog.e(TAG, "Reload galleries failed.", e);
		}
	}

	/**
	 * Back closes the security layer first; only when no security layer is showing does it leave
	 * detail mode. In full screen with no security layer it does nothing.
	 */
	public void onKeyBack() {
		if (isSecurityShowing()) {
			resetFromUnlock();
		} else if (isDetailShowing()) {
			resetFromDetail();
		}
	}

	/**
	 * Reverses whichever opening path is flagged. From the main screen it slides back through
	 * frmAnimationHorizontalScroll. From detail it drops the pending launch, slides the layer back
	 * in 180 ms and then fades both backgrounds to 0 in 120 ms, the inverse order of
	 * invokePatternLock.
	 */
	private void resetFromUnlock() {
		if (mSecurityShowFromMain) {
			mSecurityShowFromMain = false;
			frmAnimationHorizontalScroll(this, mSecurityLayer.getScrollX(), 0);
		}
		if (mSecurityShowFromDetail) {
			mSecurityShowFromDetail = false;
			if (mNoSecurityLauncher != null) {
				mNoSecurityLauncher = null;
			}

			// Undoes the setClickable(true) made in invokePatternLock.
			mSecurityLayer.setClickable(false);

			ObjectAnimator mainAnim = ObjectAnimator.ofInt(mSecurityLayer, "scrollX",
					mSecurityLayer.getScrollX(), 0);
			mainAnim.setInterpolator(new AccelerateInterpolator());
			mainAnim.setDuration(180);

			// The black overlay goes from half opacity (127) back to transparent, while the
			// blurred security background goes from 255 to 0.
			ValueAnimator blackAnim = ValueAnimator.ofInt(127, 0);
			blackAnim.setInterpolator(new DecelerateInterpolator());
			blackAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Object val = valueAnimator.getAnimatedValue();
					if (val != null && val instanceof Integer) {
						mBlackBG.setImageAlpha((Integer) val);
					}
				}
			});

			ValueAnimator securityAnim = ValueAnimator.ofInt(255, 0);
			securityAnim.setInterpolator(new DecelerateInterpolator());
			securityAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Object val = valueAnimator.getAnimatedValue();
					if (val != null && val instanceof Integer) {
						mSecurityBG.setImageAlpha((Integer) val);
					}
				}
			});

			AnimatorSet BGAnim = new AnimatorSet();
			BGAnim.playTogether(blackAnim, securityAnim);
			// Setting the duration on the set replaces the durations of both fades.
			BGAnim.setDuration(120);

			AnimatorSet fullAnim = new AnimatorSet();
			// Slide first, fade after.
			fullAnim.play(BGAnim).after(mainAnim);
			fullAnim.start();
		}
	}

	private void resetFromDetail() {
		if (isDetailShowing()) {
			viewAnimationReturnToFullScreenMode();
		}
	}

	/**
	 * Inflates the layout and sizes each layer from LayoutConfig. The base view is max image width
	 * wide and shifted left by the max offset. The content layer is screen-wide and shifted right
	 * by the same offset, so the content stays on screen while the wallpaper can pan to both
	 * sides.
	 */
	private void initializeUX() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_lock_screen, this);
		mPreference = PreferenceManager.getDefaultSharedPreferences(mAppContext);
		mBaseView = (FrameLayout) findViewById(R.id.lock_view);
		FrameLayout.LayoutParams p_rl = (FrameLayout.LayoutParams) mBaseView.getLayoutParams();
		p_rl.width = LayoutConfig.getInstance().getMaxImageWidth();
		p_rl.height = LayoutConfig.getInstance().getScreenHeightPx();
		p_rl.leftMargin = -LayoutConfig.getInstance().getMaxOffset();
		mBaseView.setLayoutParams(p_rl);

		mWallpaperLayer = (WallpaperView) findViewById(R.id.wallpaper_layer);
		mWallpaperLayer.getLayoutParams().width = LayoutConfig.getInstance().getMaxImageWidth();
		mWallpaperLayer.getLayoutParams().height = LayoutConfig.getInstance().getScreenHeightPx();
		mScrollController = mWallpaperLayer.getScrollController();

		mContentLayer = (FrameLayout) findViewById(R.id.content_layer);
		FrameLayout.LayoutParams rl = (FrameLayout.LayoutParams) mContentLayer.getLayoutParams();
		rl.width = LayoutConfig.getInstance().getScreenWidthPx();
		rl.height = LayoutConfig.getInstance().getScreenHeightPx();
		rl.leftMargin = LayoutConfig.getInstance().getMaxOffset();
		mContentLayer.setLayoutParams(rl);

		mModeScrollView = (ContentScrollView) findViewById(R.id.content_mode_switcher);
		mModeScrollView.getLayoutParams().width = LayoutConfig.getInstance().getScreenWidthPx();
		mModeScrollView.getLayoutParams().height = LayoutConfig.getInstance().getScreenHeightPx();
		mModeScrollView.setTouchEventHandler(mModeSwitcherTouchEventHandler);

		mScrollContentContainer = (RelativeLayout) findViewById(R.id.content_container);
		mScrollContentContainer.getLayoutParams().width = LayoutConfig.getInstance()
				.getScreenWidthPx();
		mScrollContentContainer.getLayoutParams().height = LayoutConfig.getInstance()
				.getScreenHeightPx();

		mInfoLayerView = (InfoLayerView) findViewById(R.id.content_info_view);
		mInfoLayerView.getLayoutParams().width = LayoutConfig.getInstance().getScreenWidthPx();
		mInfoLayerView.getLayoutParams().height = LayoutConfig.getInstance().getScreenHeightPx();

		mDetailView = (DetailView) findViewById(R.id.content_detail_view);
		mDetailView.getLayoutParams().width = LayoutConfig.getInstance().getScreenWidthPx();
		mDetailView.getLayoutParams().height = LayoutConfig.getInstance().getScreenHeightPx();
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) mDetailView
				.getLayoutParams();

		// A negative top margin pulls the detail view up by the minimum image height.
		int margin_top = -LayoutConfig.getInstance().getMinImageHeight();
		rp.setMargins(0, margin_top, 0, 0);

		mDetailView.setLayoutParams(rp);
		setupDetailViewHandler(mDetailView);

		mSecurityBG = (ImageView) findViewById(R.id.security_backgound);
		// Both backgrounds start transparent; swipes and animations raise their alpha later.
		mSecurityBG.setImageAlpha(0);
		mSecurityLayer = (LinearLayout) findViewById(R.id.security_layer);
		FrameLayout.LayoutParams sl = (FrameLayout.LayoutParams) mSecurityLayer.getLayoutParams();
		// Sets a left margin of minus two screen widths, for example -2160 on a 1080px screen. The
		// layer is then moved through its scrollX, which is -mScreenWidth while it is shown. This
		// needs mScreenWidth from initScreenSize.
		sl.leftMargin = -mScreenWidth * 2;
		mSecurityHost = (SecurityHostView) findViewById(R.id.security_host_view);
		showSecurityPattern();

		mShadowBottom = (ImageView) findViewById(R.id.shadow_bottom);

		mBlackBG = (ImageView) findViewById(R.id.backgound_black);
		mBlackBG.setImageAlpha(0);
	}

	private void initFirstStart() {
		if (isShowTips()) {
			mInfoLayerView.firstTipsVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defaults to true, so the tips show until hideTips stores false.
	 */
	private boolean isShowTips() {
		return mPreference.getBoolean("tips", true);
	}

	private void hideTips() {
		mInfoLayerView.firstTipsVisibility(View.GONE);
		SharedPreferences.Editor edit = mPreference.edit();
		edit.putBoolean("tips", false);
		// commit writes synchronously, so the flag is stored before this method returns.
		edit.commit();
	}

	/**
	 * Builds the security view only when a security mode is set; if no mode is set or no view
	 * comes back, the layer is hidden. The callback unlocks and runs the pending launcher on
	 * success, and drops the launcher on failure.
	 */
	private void showSecurityPattern() {
		if (mSecurityManager.getSecurityMode() != SecurityMode.None) {
			mSecurityView = mSecurityManager.getSecurityView(mSecurityManager.getSecurityMode(),
					new SecurityView.ISecurityViewCallback() {
						@Override
						public void onResult(boolean success) {
							if (success) {
								doUnlock();
								if (mNoSecurityLauncher != null) {
									mNoSecurityLauncher.launch();
									mNoSecurityLauncher = null;
								}
							} else {
								if (mNoSecurityLauncher != null) {
									mNoSecurityLauncher = null;
								}
							}
						}
					});

			if (mSecurityView != null) {
				mSecurityLayer.setVisibility(View.VISIBLE);
				mSecurityView.setRegisterMode(false);
				mSecurityView.setNotification(R.string.unlock_pattern_draw);
				mSecurityView.setBottomButton(R.string.urgent_call);
				mSecurityView.setBottomButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						launchUrgentCall();
					}
				});
				Resources res = getResources();
				DisplayMetrics dm = res.getDisplayMetrics();

				int sreenWidth;
				int sreenHeight;
				// Width and height are always taken as the portrait pair, so in landscape the
				// metrics are swapped. The view gets 100px less in each direction; for example,
				// 1080x1920 gives 980x1820.
				if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					sreenWidth = dm.widthPixels;
					sreenHeight = dm.heightPixels;
				} else {
					sreenWidth = dm.heightPixels;
					sreenHeight = dm.widthPixels;
				}
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(sreenWidth - 100,
						sreenHeight - 100);
				ll.gravity = Gravity.CENTER;
				mSecurityHost.addView(mSecurityView, ll);
				mSecurityView.invalidate();
			} else {
				mSecurityLayer.setVisibility(View.GONE);
			}
		} else {
			mSecurityLayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Caches the screen size and the derived detail scale, together with the camera radius and
	 * camera drag height from resources.
	 */
	private void initScreenSize() {
		int minWallpaperHeight = LayoutConfig.getInstance().getMinImageHeight();
		mScreenWidth = LayoutConfig.getInstance().getScreenWidthPx();
		mScreenHeight = LayoutConfig.getInstance().getScreenHeightPx();
		mMinScale = (float) minWallpaperHeight / mScreenHeight;
		mRadiusLength = getResources().getDimensionPixelSize(R.dimen.animation_radius);
		mToCameraHeight = getResources().getDimensionPixelSize(R.dimen.to_camera_height);
	}

	/**
	 * Restores the last shown entry by its stored key. When no key is stored, it uses
	 * GalleryManager's current entry instead.
	 */
	private void initGalleryData() {
		mCurrentGalleryKey = SettingManager.getInstance().getString(R.string.record_wallpaper_key);
		GalleryData gd = null;
		if (TextUtils.isEmpty(mCurrentGalleryKey)) {
			gd = GalleryManager.getInstance().getCurrent();
		} else {
			gd = GalleryManager.getInstance().getByKey(mCurrentGalleryKey);
		}
		setupGalleryData(gd);
	}

	private void setupDetailViewHandler(final DetailView view) {
		view.setPrevHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				if (GalleryManager.getInstance().hasPrev()) {
					// Loads the previous entry off the UI thread with both arrows disabled. It
					// then shows GalleryManager's current entry rather than the task result,
					// resets the panel scroll and re-enables the arrows.
					new AsyncTask<Void, Void, GalleryData>() {
						@Override
						protected GalleryData doInBackground(Void... params) {
							return GalleryManager.getInstance().getPrev();
						}

						@Override
						protected void onPreExecute() {
							view.setNextEnabled(false);
							view.setPrevEnabled(false);
						}

						@Override
						protected void onPostExecute(GalleryData result) {
							GalleryData gd = GalleryManager.getInstance().getCurrent();
							setupGalleryData(gd);
							mDetailView.resetDetailViewScrollPosition();
							view.setNextEnabled(true);
							view.setPrevEnabled(true);
							MobclickAgent.onEvent(getApplicationContext(), "PrevImage");
							LoggerWithQuasar.getInstance().addClickEvent("PrevImage");
						}
					}.execute();
				}
			}
		});
		view.setNextHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				// Same flow as the previous-image handler, moving forward.
				if (GalleryManager.getInstance().hasNext()) {
					new AsyncTask<Void, Void, GalleryData>() {
						@Override
						protected GalleryData doInBackground(Void... params) {
							return GalleryManager.getInstance().getNext();
						}

						@Override
						protected void onPreExecute() {
							view.setNextEnabled(false);
							view.setPrevEnabled(false);
						}

						@Override
						protected void onPostExecute(GalleryData result) {
							GalleryData gd = GalleryManager.getInstance().getCurrent();
							setupGalleryData(gd);
							mDetailView.resetDetailViewScrollPosition();
							view.setNextEnabled(true);
							view.setPrevEnabled(true);
							MobclickAgent.onEvent(getApplicationContext(), "NextImage");
							LoggerWithQuasar.getInstance().addClickEvent("NextImage");
						}
					}.execute();
				}
			}
		});
		view.setShareHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "ShareContent");
				LoggerWithQuasar.getInstance().addClickEvent("ShareContent");
				// A GalleryException leaves shareFile null, and then nothing is shared.
				File shareFile = null;
				try {
					shareFile = GalleryManager.getInstance().shareCurrent();
				} catch (GalleryException e) {
				}

				if (shareFile != null) {
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_SUBJECT, GalleryManager.getInstance().getCurrent()
							.getTitle());
					// The body is the entry text, or a default string when that text is empty. It
					// is then formatted into share_text_from together with the app name.
					String shareString;
					if (GalleryManager.getInstance().getCurrent().getText() != null
							&& !GalleryManager.getInstance().getCurrent().getText().isEmpty()) {
						shareString = GalleryManager.getInstance().getCurrent().getText();
					} else {
						shareString = getResources().getString(R.string.share_text_default);
					}

					String shareContent = String.format(
							getResources().getString(R.string.share_text_from), shareString,
							getResources().getString(R.string.app_name));
					intent.putExtra(Intent.EXTRA_TEXT, shareContent);
					intent.setType("image/*");
					// NEW_TASK is required because the activity is started from the application
					// context rather than from an activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shareFile));
					invokePatternLock(intent);
				}
			}
		});
		view.setSaveGalleryHandler(new IClickHandler() {
			@Override
			public void action(View v) {

				// Confirmation dialog. On yes, the entry is saved and the result is posted to
				// mHandler as message 1, with the save path in obj, or with no obj when the path
				// is empty.
				new LockedDialog.Builder(getApplicationContext())
						.setContent(R.string.tip_down_load_image)
						.setOkayButton(R.string.confirm_yes, new LockedDialog.IOnClickListener() {
							@Override
							public void onClick(LockedDialog dialog) {
								MobclickAgent
										.onEvent(getApplicationContext(), "SaveWallpaper");
								LoggerWithQuasar.getInstance().addClickEvent("SaveWallpaper");
								String savePath = GalleryManager.getInstance()
										.saveCurrentToFolder();
								Message msg = Message.obtain();
								msg.what = 1;
								if (!TextUtils.isEmpty(savePath)) {
									msg.obj = savePath;
								}

								mHandler.sendMessage(msg);
								dialog.dismiss();
							}
						}).setCancelButton(R.string.confirm_no, new LockedDialog.IOnClickListener() {
							@Override
							public void onClick(LockedDialog dialog) {
								dialog.dismiss();
							}
						}).create().show();
			}
		});
		// On yes, sets the wallpaper and posts message 0 only if no GalleryException was thrown.
		// The dialog closes in either case.
		view.setSetWallpaperHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				new LockedDialog.Builder(
						getApplicationContext())
						.setContent(R.string.tip_set_wall_paper_image)
						.setOkayButton(R.string.confirm_yes, new LockedDialog.IOnClickListener() {
							@Override
							public void onClick(LockedDialog dialog) {
								try {
									MobclickAgent.onEvent(getApplicationContext(),
											"SetWallpaper");
									LoggerWithQuasar.getInstance().addClickEvent("SetWallpaper");
									GalleryManager.getInstance().setCurrentAsWallpaper();
									mHandler.sendEmptyMessage(0);
								} catch (GalleryException e) {
								}
								dialog.dismiss();
							}

						}).setCancelButton(R.string.confirm_no, new LockedDialog.IOnClickListener() {
							@Override
							public void onClick(LockedDialog dialog) {
								dialog.dismiss();
							}

						}).create().show();
			}
		});
		view.setSettingHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "DetailSetting");
				LoggerWithQuasar.getInstance().addClickEvent("DetailSetting");
				final Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				invokePatternLock(intent);
			}
		});
		view.setFeedbackHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				try {
					MobclickAgent.onEvent(getApplicationContext(), "DetailFeedback");
					LoggerWithQuasar.getInstance().addClickEvent("DetailFeedback");
					// The version lookup can throw NameNotFoundException, which skips opening the
					// browser.
					String url = LockMainView.this.generateFeedbackUrl();

					Intent intent = new Intent(LockMainView.this.getApplicationContext(),
							WebBrowserActivity.class);
					Bundle b = new Bundle();
					b.putString("url", url);
					intent.putExtras(b);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					invokePatternLock(intent);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		});
		view.setThumbnailClickHandler(new IClickHandler() {
			@Override
			public void action(View v) {
				MobclickAgent.onEvent(getApplicationContext(), "DetailImage");
				LoggerWithQuasar.getInstance().addClickEvent("DetailImage");
				// The clicked thumbnail's tag is its adapter ViewHolder, and its detailUrl is
				// opened in the in-app browser.
				ThumbnailViewAdapter.ViewHolder holder = (ThumbnailViewAdapter.ViewHolder) v.getTag();

				Intent intent = new Intent(LockMainView.this.getApplicationContext(),
						WebBrowserActivity.class);
				Bundle b = new Bundle();
				b.putString("url", holder.detailUrl);
				intent.putExtras(b);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				invokePatternLock(intent);
			}
		});
	}

	/**
	 * With no security mode, it starts the activity and unlocks at once. Otherwise it stores the
	 * launch for the security callback and makes the layer clickable. It then fades the black
	 * overlay to 127 and the blurred background to 255 over 120 ms, and after that slides the
	 * layer in to -mScreenWidth over 180 ms.
	 */
	private void invokePatternLock(final Intent intent) {
		if (mSecurityManager.getSecurityMode() != SecurityMode.None) {
			mSecurityShowFromDetail = true;
			mNoSecurityLauncher = new INoSecurityLauncher() {
				@Override
				public void launch() {
					mAppContext.startActivity(intent);
				}
			};
			mSecurityLayer.setClickable(true);

			ObjectAnimator mainAnim = ObjectAnimator.ofInt(mSecurityLayer, "scrollX",
					mSecurityLayer.getScrollX(), -mScreenWidth);
			mainAnim.setInterpolator(new AccelerateInterpolator());
			mainAnim.setDuration(180);

			ValueAnimator blackAnim = ValueAnimator.ofInt(0, 127);
			blackAnim.setInterpolator(new DecelerateInterpolator());
			blackAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Object val = valueAnimator.getAnimatedValue();
					if (val != null && val instanceof Integer) {
						mBlackBG.setImageAlpha((Integer) val);
					}
				}
			});

			ValueAnimator securityAnim = ValueAnimator.ofInt(0, 255);
			securityAnim.setInterpolator(new DecelerateInterpolator());
			securityAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				public void onAnimationUpdate(ValueAnimator valueAnimator) {
					Object val = valueAnimator.getAnimatedValue();
					if (val != null && val instanceof Integer) {
						mSecurityBG.setImageAlpha((Integer) val);
					}
				}
			});

			AnimatorSet BGAnim = new AnimatorSet();
			BGAnim.playTogether(blackAnim, securityAnim);
			BGAnim.setDuration(120);

			AnimatorSet fullAnim = new AnimatorSet();
			// Fade first, slide after.
			fullAnim.play(BGAnim).before(mainAnim);
			fullAnim.start();
		} else {
			mAppContext.startActivity(intent);
			doUnlock();
		}
	}

	/**
	 * NONE means the drag is not yet classified and is retried on each move. NOACTION means the
	 * drag was classified as a swipe that does nothing, so it is never retried.
	 */
	private enum Direction {
		NONE, TO_DETAIL, TO_CAMERA, TO_FULLSCREEN, TO_SHOW_UNLOCK, TO_HIDE_UNLOCK, NOACTION
	}

	/**
	 * Snapshot taken at ACTION_DOWN: the tracked pointer, the raw start point and the mode scroll
	 * view's scrollY. Every move is measured from where the gesture began.
	 */
	private static class SwipeStatus {
		private Direction mDirection = Direction.NONE;
		private final int mPointerId;
		private final PointF mStartPoint;
		private final int mCurrentScrollY;

		SwipeStatus(int pointerId, float startX, float startY, int currentScrollY) {
			mPointerId = pointerId;
			mStartPoint = new PointF(startX, startY);
			mCurrentScrollY = currentScrollY;
		}

		int getPointerId() {
			return mPointerId;
		}

		float getStartX() {
			return mStartPoint.x;
		}

		float getStartY() {
			return mStartPoint.y;
		}

		Direction getDirection() {
			return mDirection;
		}

		void setDirection(Direction direction) {
			mDirection = direction;
		}

		int getScrollY() {
			return mCurrentScrollY;
		}
	}

	private Context getApplicationContext() {
		return mAppContext;
	}

	private String getString(int id) {
		return getApplicationContext().getString(id);
	}

	/**
	 * Fills url_string_feedback with versionCode, versionName and the device id, in that order.
	 */
	private String generateFeedbackUrl() throws PackageManager.NameNotFoundException {
		PackageManager manager = getApplicationContext().getPackageManager();
		PackageInfo packageInfo = manager.getPackageInfo(getApplicationContext().getPackageName(),
				0);
		String urlTemplate = getString(R.string.url_string_feedback);
		return String.format(urlTemplate, packageInfo.versionCode, packageInfo.versionName,
				GUID.getDeviceUniqueId(getApplicationContext()));
	}

	/**
	 * Runs on the thread that built this view. Message 0 confirms a set wallpaper; message 1
	 * reports a save with its path, or a failure when obj is null.
	 */
	private Handler mHandler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				displayToast(R.string.tip_wallpage_set_success);
			}

			if (msg.what == 1) {
				if (msg.obj != null) {
					displayToast(getString(R.string.tip_wallpage_saved) + msg.obj.toString());

				} else {
					displayToast(R.string.tip_wallpaper_saved_failed);
				}
			}
			return false;
		}
	});

	private void displayToast(int resId) {
		LockedToast.makeText(getApplicationContext(), getString(resId), Toast.LENGTH_SHORT).show();
	}

	private void displayToast(String msg) {
		LockedToast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}

	private void setupGalleryData(final GalleryData gd) {
		String meta;
		if (!TextUtils.isEmpty(gd.getCopyright())) {
			meta = gd.getCopyright().split("[(]")[0];
		} else {
			meta = "";
		}
		mWallpaperLayer.setWallpaper(gd.getWallpaper(), gd.getBlured());
		mSecurityBG.setImageBitmap(gd.getBlured());
		mInfoLayerView.setImageMeta(meta);
		mDetailView.setThumbnailData(gd.getThumbnails(), gd.getThumbnailInfo(),
				gd.getDataRegion().equals("zh-cn"));
		mDetailView.setDescriptionData(gd.getTitle(), gd.getSubTitle(), gd.getText(), gd.getAuthor(), gd.getCopyright());
		if (isDetailShowing()) {
			boolean hasPrev = GalleryManager.getInstance().hasPrev();
			boolean hasNext = GalleryManager.getInstance().hasNext();
			mDetailView.setTopFloatLayerButtonStatus(hasPrev, hasNext);
		}
		mDetailView.resetDetailViewScrollPosition();
		mCurrentGalleryKey = gd.getKey();
	}

	/**
	 * Classifies a drag by its dominant axis once it moves 10px along that axis; ties and shorter
	 * drags stay NONE. Horizontally, a rightward drag shows the unlock layer unless the info layer
	 * is already at -mScreenWidth, and a leftward drag hides it only when it is. Vertically, a
	 * downward drag leaves detail mode, and an upward drag enters detail mode, or the camera when
	 * the touch started on the camera.
	 */
	private Direction getDirection(float diffX, float diffY) {
		float deltaX = Math.abs(diffX);
		float deltaY = Math.abs(diffY);
		Direction r = Direction.NONE;
		if (deltaX > deltaY) {
			boolean isScrollable = false;
			isScrollable |= deltaX >= 10.0f;
			if (isScrollable) {
				if (diffX > 0) {
					if (mInfoLayerView.getScrollX() != -mScreenWidth) {
						r = Direction.TO_SHOW_UNLOCK;
					} else {
						r = Direction.NOACTION;
					}
				} else if (diffX < 0) {
					if (mInfoLayerView.getScrollX() == -mScreenWidth) {
						r = Direction.TO_HIDE_UNLOCK;
						MobclickAgent.onEvent(getApplicationContext(), "SlideRightToUnlock");
						LoggerWithQuasar.getInstance().addClickEvent("SlideRightToUnlock");
					} else {
						r = Direction.NOACTION;
					}
				}
			}
		} else if (deltaY > deltaX) {
			boolean isScrollable = false;
			isScrollable |= deltaY >= 10.0f;
			if (isScrollable) {
				if (diffY > 0) {
					if (isDetailShowing()) {
						r = Direction.TO_FULLSCREEN;
					} else {
						r = Direction.NOACTION;
					}
				} else if (diffY < 0) {
					if (!isDetailShowing()) {
						if (mInfoLayerView.getCameraTouchState()) {
							r = Direction.TO_CAMERA;
						} else {
							r = Direction.TO_DETAIL;
						}
					}
				} else {
					throw new RuntimeException("Should not happen!");
				}
			}
		}

		return r;
	}

	/**
	 * Applies the drag to the layers for the gesture's direction. The switch reads the direction
	 * as it was before this call, so the move that first classifies the gesture changes nothing;
	 * tracking starts on the next move.
	 */
	private boolean handleActionMove(MotionEvent me) {
		float currentY = me.getRawY();
		float currentX = me.getRawX();

		final float diffX = currentX - mSwipeStatus.getStartX();
		final float diffY = currentY - mSwipeStatus.getStartY();

		Direction direction = mSwipeStatus.getDirection();
		if (direction == Direction.NONE) {
			Direction newDirection = getDirection(diffX, diffY);
			mSwipeStatus.setDirection(newDirection);
		}

		switch (direction) {
		case TO_CAMERA:
			// Only upward drags of up to mToCameraHeight count. The camera circle moves and grows
			// by half the drag, for example 100 for a 200px drag, while the content scrolls by the
			// full amount.
			if ((diffY <= 0) && diffY >= -mToCameraHeight) {
				final int offset = LayoutConfig.floatToInt(diffY, false);
				mDetailView.setCameraVisible(1.0f);
				mDetailView.setCameraScrollY(-offset / 2);
				mDetailView.setCameraRadiusZoom(-offset / 2, mRadiusLength);
				viewAnimationVerticalScrollTo(mSwipeStatus.getScrollY(), offset);
			}
			break;
		case TO_HIDE_UNLOCK:
			if ((isDetailShowing() == false) && (diffX <= 0)) {
				final int offset = LayoutConfig.floatToInt(diffX, false);
				// Both layers start at -mScreenWidth and move back as the finger goes left. For
				// example, a width of 1080 and diffX -270 give -810.
				mInfoLayerView.scrollTo(-offset - mScreenWidth, 0);
				mSecurityLayer.scrollTo(-offset - mScreenWidth, 0);

				// In the same example, rate is 63.75, the black alpha is (int)(128 - 31.875) = 96
				// and the info layer alpha is 1 - 191.25/255 = 0.25.
				float rate = -diffX / mScreenWidth * 255;
				mBlackBG.setImageAlpha((int) (128 - rate / 2));

				changeFullScreenAlpha(255 - rate);
			}
			break;
		case TO_SHOW_UNLOCK:
			if ((isDetailShowing() == false) && (diffX >= 0)) {
				final int offset = LayoutConfig.floatToInt(diffX, false);
				mInfoLayerView.scrollTo(-offset, 0);
				mSecurityLayer.scrollTo(-offset, 0);

				// For example, diffX 540 on a 1080px screen gives rate 127.5, black alpha 63 and
				// info layer alpha 0.5.
				float rate = diffX / mScreenWidth * 255;

				mBlackBG.setImageAlpha((int) (rate / 2));

				changeFullScreenAlpha(rate);
			}
			break;
		case TO_DETAIL:
			// Dragging while the security layer is up does not scroll into detail mode.
			if (isSecurityShowing() == false) {
				mDetailView.setCameraVisible(0.0f);
				viewAnimationVerticalScrollTo(mSwipeStatus.getScrollY(),
						LayoutConfig.floatToInt(diffY, false));
			}
			break;
		case TO_FULLSCREEN:
			viewAnimationVerticalScrollTo(mSwipeStatus.getScrollY(),
					LayoutConfig.floatToInt(diffY, false));
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Settles the gesture. Each direction picks its end state from the distance moved, compared
	 * with a third of the screen width horizontally or with modeSwitchTriggerLimit vertically, and
	 * starts the matching animation.
	 */
	private boolean handleActionUp(MotionEvent me) {
		float currentY = me.getRawY();
		float currentX = me.getRawX();

		final float diffX = currentX - mSwipeStatus.getStartX();
		final float diffY = currentY - mSwipeStatus.getStartY();
		final float absDiffX = Math.abs(diffX);
		final float absDiffY = Math.abs(diffY);
		// The vertical threshold is a share of the screen height, with the rate taken from
		// ActionConfig.
		final float modeSwitchTriggerLimit = mScreenHeight
				* ActionConfig.getModeSwitchTriggerThresholdRate();

		Direction direction = mSwipeStatus.getDirection();

		switch (direction) {
		case TO_CAMERA:
			if (isSecurityShowing() == false) {
				final int offset = LayoutConfig.floatToInt(diffY, false);
				// The camera is launched once half the upward drag reaches mRadiusLength, e.g. a
				// radius of 120 needs a 240px drag. A shorter drag snaps back only while it stays
				// within the mode-switch limit. With no camera app it snaps back as well.
				if (-offset / 2 >= mRadiusLength) {
					if (launchCamera() == false) {
						viewAnimationReturnToFullScreenMode();
					}
				} else {
					if (absDiffY <= modeSwitchTriggerLimit) {
						viewAnimationReturnToFullScreenMode();
					}
				}
				mInfoLayerView.resetCameraTouchState();
			}
			break;
		case TO_HIDE_UNLOCK:
			// Leftward hide. A drag shorter than a third of the width, for example 360 of 1080,
			// springs back to -mScreenWidth and keeps the layer shown. A longer drag clears the
			// main-screen flag and slides to 0.
			if (isDetailShowing() == false) {
				int desX = 0;
				if (absDiffX < (mScreenWidth / 3)) {
					desX = -mScreenWidth;
				} else {
					mSecurityShowFromMain = false;
					desX = 0;
				}
				frmAnimationHorizontalScroll(this, mSecurityLayer.getScrollX(), desX);
			}
			break;
		case TO_SHOW_UNLOCK:
			if (isDetailShowing() == false) {
				int desX = 0;
				// Rightward show. A drag shorter than a third springs back to 0. A longer one
				// slides to -mScreenWidth; with no security mode the screen unlocks at once,
				// otherwise the layer stays up as the security step.
				if (absDiffX < (mScreenWidth / 3)) {
					desX = 0;
				} else {
					desX = -mScreenWidth;
					if (mSecurityManager.getSecurityMode() == SecurityMode.None) {
						doUnlock();
					} else {
						mSecurityShowFromMain = true;
					}
				}
				frmAnimationHorizontalScroll(this, mSecurityLayer.getScrollX(), desX);
			}
			break;
		case TO_DETAIL:
			if (isSecurityShowing() == false) {
				// A long enough upward drag enters detail mode and stores the tips as hidden; a
				// shorter one returns to full screen.
				if (absDiffY >= modeSwitchTriggerLimit) {
					if (isShowTips()) {
						hideTips();
					}
					viewAnimationReturnToDetailMode();
				} else {
					viewAnimationReturnToFullScreenMode();
				}
			}
			break;
		case TO_FULLSCREEN:
			// A long enough downward drag leaves detail mode; a short drag snaps back into it.
			if (absDiffY >= modeSwitchTriggerLimit) {
				viewAnimationReturnToFullScreenMode();
			} else {
				viewAnimationReturnToDetailMode();
			}
			break;
		// A tap or a drag too short to classify never got a direction, so only the camera touch
		// state needs clearing.
		case NONE:
			mInfoLayerView.resetCameraTouchState();
			break;
		default:
			break;
		}
		return true;
	}

	private interface INoSecurityLauncher {
		void launch();
	}

	/**
	 * Entry point for all touches. While a horizontal scroll animation runs, every event is
	 * consumed and ignored. Only the first pointer is tracked, and pointer down and up actions
	 * carry index bits in getAction(), so they fall through to default.
	 */
	private boolean handleTouchEvent(MotionEvent event) {
		if (mIsAnimEnd == false) {
			return true;
		}

		boolean r = true;
		int action = event.getAction();
		int actionPointerId = event.getPointerId(0);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// An existing status is kept, so a second down does not restart the gesture; the
			// wallpaper scroll is paused while touching.
			if (mSwipeStatus == null) {
				mSwipeStatus = new SwipeStatus(event.getPointerId(0), event.getRawX(),
						event.getRawY(), mModeScrollView.getScrollY());
			}
			suspendByTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mSwipeStatus != null) {
				if (actionPointerId == mSwipeStatus.getPointerId()) {
					r = handleActionMove(event);
				} else {
					// The first pointer has changed. If the tracked id is missing from the event,
					// the gesture ends as an up at the current position.
					boolean outOfTouch = true;
					for (int i = 0, count = event.getPointerCount(); i < count; ++i) {
						if (event.getPointerId(i) == mSwipeStatus.getPointerId()) {
							outOfTouch = false;
							break;
						}
					}
					if (outOfTouch) {
						r = handleActionUp(event);
						suspendByTouchEvent(false);
						mSwipeStatus = null;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// A cancelled gesture ends as if the finger had been lifted.
			if (mSwipeStatus != null && actionPointerId == mSwipeStatus.getPointerId()) {
				r = handleActionUp(event);
				suspendByTouchEvent(false);
				mSwipeStatus = null;
			}
			break;
		default:
			break;
		}
		return r;
	}

	/**
	 * rate runs from 0 to 255 for the blurred wallpaper, and the info layer fades inversely; for
	 * example, 255 gives alpha 0.
	 */
	private void changeFullScreenAlpha(float rate) {
		mWallpaperLayer.setBluredAlpha(rate);
		mInfoLayerView.setAlpha(1 - rate / 255);
	}

	/**
	 * Detail mode is read from the wallpaper's full-screen state.
	 */
	private boolean isDetailShowing() {
		return mWallpaperLayer.isWallpaperFullScreen() == false;
	}

	private boolean isSecurityShowing() {
		return mSecurityShowFromMain || mSecurityShowFromDetail;
	}

	/**
	 * Maps a drag to the layout. originalY is the scrollY at down and currentY is the vertical
	 * drag, negative when moving up, so rangeY is the target scroll. For a 1920px screen with a
	 * 640px min image, maxY is 1280; starting at 0 with a drag of -480 gives rangeY 480, scale
	 * 0.75, info and shadow alpha about 0.42 and scroll 480. Values at or past either end clamp to
	 * full screen or to full detail.
	 */
	private void viewAnimationVerticalScrollTo(final int originalY, final int currentY) {
		final int screenHeight = LayoutConfig.getInstance().getScreenHeightPx();
		final int minWallpaperHeight = LayoutConfig.getInstance().getMinImageHeight();
		final int maxY = screenHeight - minWallpaperHeight;
		final int rangeY = originalY - currentY;
		if (rangeY <= 0) {
			mWallpaperLayer.scaleTo(1.0f);
			mInfoLayerView.setAlpha(1);
			mModeScrollView.scrollTo(0, 0);
			mDetailView.setTopFloatLayerButtonStatus(false, false);
		} else if (rangeY >= maxY) {
			mWallpaperLayer.scaleTo(mMinScale);
			mInfoLayerView.setAlpha(0);
			mModeScrollView.scrollTo(0, maxY);
			// Only the fully scrolled state enables the arrows, depending on which gallery entries
			// exist.
			boolean hasPrev = GalleryManager.getInstance().hasPrev();
			boolean hasNext = GalleryManager.getInstance().hasNext();
			mDetailView.setTopFloatLayerButtonStatus(hasPrev, hasNext);
		} else {
			mDetailView.setTopFloatLayerButtonStatus(false, false);

			float s = (float) (screenHeight - rangeY) / screenHeight;

			mShadowBottom.setAlpha(s * s * s);

			mWallpaperLayer.scaleTo(s);
			mInfoLayerView.setAlpha(s * s * s);
			mModeScrollView.scrollTo(0, rangeY);
		}
	}

	/**
	 * Animates back to full screen over 300 ms: the info layer alpha goes to 1, the scroll to 0
	 * and the wallpaper scale to 1. The scroll and hint animation are suspended while it runs, and
	 * the layer state is reset on end or cancel.
	 */
	private void viewAnimationReturnToFullScreenMode() {
		ValueAnimator inAlpha = ValueAnimator.ofFloat(mInfoLayerView.getAlpha(), 1f);
		inAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Object val = valueAnimator.getAnimatedValue();
				if (val != null && val instanceof Float) {
					mInfoLayerView.setAlpha(((Float) val).floatValue());
				}
			}
		});

		ObjectAnimator smooth = ObjectAnimator.ofInt(mModeScrollView, "scrollY",
				mModeScrollView.getScrollY(), 0);
		smooth.setInterpolator(new AccelerateInterpolator());

		Animator scaleAnim = mWallpaperLayer.getScaleAnimator(1.0f);

		AnimatorSet alphaAnimSet = new AnimatorSet();
		alphaAnimSet.setDuration(300);
		alphaAnimSet.playTogether(inAlpha, scaleAnim, smooth);
		alphaAnimSet.setInterpolator(new AccelerateInterpolator());
		alphaAnimSet.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				suspendByAnimation(true);
			}

			public void onAnimationEnd(Animator animation) {
				suspendByAnimation(false);
				mWallpaperLayer.setBluredAlpha(0f);
				mInfoLayerView.setAlpha(1f);
				mDetailView.setTopFloatLayerButtonStatus(false, false);
				mDetailView.resetDetailViewScrollPosition();

				mShadowBottom.setAlpha(1f);
			}

			public void onAnimationCancel(Animator animation) {
				suspendByAnimation(false);
				mWallpaperLayer.setBluredAlpha(0f);
				mInfoLayerView.setAlpha(1f);
				mDetailView.setTopFloatLayerButtonStatus(false, false);
				mDetailView.resetDetailViewScrollPosition();

				mShadowBottom.setAlpha(0f);
			}

			public void onAnimationRepeat(Animator animation) {
			}
		});
		alphaAnimSet.start();
	}

	/**
	 * Animates into detail mode over 300 ms: the info layer fades out, the scroll goes to screen
	 * height minus min image height, and the wallpaper follows getScaleAnimator(0.0f). On end or
	 * cancel, the arrows show whether prev and next entries exist.
	 */
	private void viewAnimationReturnToDetailMode() {
		final int screenHeight = LayoutConfig.getInstance().getScreenHeightPx();
		final int minWallpaperHeight = LayoutConfig.getInstance().getMinImageHeight();

		ValueAnimator outAlpha = ValueAnimator.ofFloat(mInfoLayerView.getAlpha(), 0f);
		outAlpha.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				Object val = valueAnimator.getAnimatedValue();
				if (val != null && val instanceof Float) {
					mInfoLayerView.setAlpha(((Float) val).floatValue());
				}
			}
		});

		ObjectAnimator smooth = ObjectAnimator.ofInt(mModeScrollView, "scrollY",
				mModeScrollView.getScrollY(), screenHeight - minWallpaperHeight);
		smooth.setInterpolator(new AccelerateInterpolator());

		Animator scaleAnim = mWallpaperLayer.getScaleAnimator(0.0f);

		AnimatorSet alphaAnimSet = new AnimatorSet();
		alphaAnimSet.setDuration(300);
		alphaAnimSet.playTogether(outAlpha, scaleAnim, smooth);
		alphaAnimSet.setInterpolator(new AccelerateInterpolator());
		alphaAnimSet.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				suspendByAnimation(true);
			}

			public void onAnimationEnd(Animator animation) {
				suspendByAnimation(false);
				mWallpaperLayer.setBluredAlpha(0f);
				mInfoLayerView.setAlpha(0f);
				boolean hasPrev = GalleryManager.getInstance().hasPrev();
				boolean hasNext = GalleryManager.getInstance().hasNext();
				mDetailView.setTopFloatLayerButtonStatus(hasPrev, hasNext);

				mShadowBottom.setAlpha(0f);
			}

			public void onAnimationCancel(Animator animation) {
				suspendByAnimation(false);
				mWallpaperLayer.setBluredAlpha(0f);
				mInfoLayerView.setAlpha(0f);
				boolean hasPrev = GalleryManager.getInstance().hasPrev();
				boolean hasNext = GalleryManager.getInstance().hasNext();
				mDetailView.setTopFloatLayerButtonStatus(hasPrev, hasNext);

				mShadowBottom.setAlpha(1f);
			}

			public void onAnimationRepeat(Animator animation) {
			}
		});
		alphaAnimSet.start();
	}

	/**
	 * ObjectAnimator drives the 'viewAlpha' property by reflection, so each frame calls
	 * setViewAlpha with the interpolated scrollX. mIsAnimEnd is false from the start of the
	 * animation until it ends, which blocks touch handling.
	 */
	private void frmAnimationHorizontalScroll(View view, int fromX, int toX) {
		ObjectAnimator animation = ObjectAnimator.ofInt(view, "viewAlpha", fromX, toX)
				.setDuration(300);
		animation.setInterpolator(new AccelerateInterpolator());

		animation.addListener(new Animator.AnimatorListener() {
			public void onAnimationStart(Animator animation) {
				mIsAnimEnd = false;
				suspendByAnimation(true);
			}

			public void onAnimationEnd(Animator animation) {
				mIsAnimEnd = true;
				suspendByAnimation(false);
			}

			public void onAnimationCancel(Animator animation) {
				suspendByAnimation(false);
			}

			public void onAnimationRepeat(Animator animation) {
			}
		});
		animation.start();
	}

	/**
	 * Listens to the accelerometer and starts the wallpaper scroll at speed 0 if it is not already
	 * running. Does nothing when already registered.
	 */
	private void registerSensor() {
		if (!mSensorRegistered) {
			SensorManager sm = (SensorManager) getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
			Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sm.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
			if (mScrollController != null && !mScrollController.isStarted()) {
				mScrollController.start(0);
			}
			mSensorRegistered = true;
		}
	}

	private void unregisterSensor() {
		if (mSensorRegistered) {
			if (mScrollController != null && mScrollController.isStarted()) {
				mScrollController.stop();
			}
			SensorManager sm = (SensorManager) getApplicationContext().getSystemService(
					Context.SENSOR_SERVICE);
			sm.unregisterListener(mSensorEventListener);
			mSensorRegistered = false;
		}
	}

	/**
	 * Suspending always pauses. Resuming happens only when canResume allows it, so clearing one
	 * reason cannot override another.
	 */
	private void suspendByAnimation(boolean suspend) {
		mSuspendByAnimation = suspend;
		if (!suspend) {
			if (canResume()) {
				mInfoLayerView.enableUnlockAnimation(true);
				mScrollController.resume();
			}
		} else {
			mInfoLayerView.enableUnlockAnimation(false);
			mScrollController.suspend();
		}
	}

	/**
	 * Same rule as suspendByAnimation, applied to the touch reason.
	 */
	private void suspendByTouchEvent(boolean suspend) {
		mSuspendByTouchEvent = suspend;
		if (!suspend) {
			if (canResume()) {
				mInfoLayerView.enableUnlockAnimation(true);
				mScrollController.resume();
			}
		} else {
			mInfoLayerView.enableUnlockAnimation(false);
			mScrollController.suspend();
		}
	}

	private boolean canResume() {
		return !mSuspendByAnimation && !mSuspendByTouchEvent && !mSuspendByDetailMode
				&& !isDetailShowing();
	}

	private void doUnlock() {
		mCallback.unlock();
	}

	/**
	 * Turns device tilt along the x axis into wallpaper scroll speed.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener() {
		private int lastSpeed = 0;

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float speed;
				// Beyond ±1 the speed is 2·sqrt|x| − 1, negated for positive x and multiplied by
				// 1.6; for example, x = 4 gives -4.8. Within ±1 it is simply -x; for example, 0.5
				// gives -0.5.
				if (x > 1 || x < -1) {
					speed = (float) Math.sqrt(Math.abs(x));
					speed = (speed * 2.0f) - 1f;
					if (event.values[0] > 0) {
						speed = -speed;
					}
					speed *= 1.6;
				} else {
					speed = -x;
				}
				int newSpeed = LayoutConfig.floatToInt(speed, false);
				if (mScrollController != null) {
					if (!mScrollController.isStarted()) {
						mScrollController.start(newSpeed);
					}
				}
				// The controller is told only when the integer speed changes.
				if (lastSpeed != newSpeed) {
					lastSpeed = newSpeed;
					mScrollController.speedChanged(newSpeed);
				}
			}
		}
	};

	/**
	 * Setter for the 'viewAlpha' animation. valX is a scrollX between 0 and -mScreenWidth; for
	 * example, -540 on a 1080px screen gives rate 127.5, black alpha 63, blurred alpha 127.5, and
	 * info alpha 0.5 unless detail mode is showing. Both layers are moved to valX.
	 */
	protected void setViewAlpha(int valX) {
		float rate = -(float) valX / mScreenWidth * 255;
		mBlackBG.setImageAlpha((int) (rate / 2));
		if (!isDetailShowing()) {
			mInfoLayerView.setAlpha(1 - rate / 255);
		}
		mWallpaperLayer.setBluredAlpha(rate);
		mSecurityLayer.setScrollX(valX);
		mInfoLayerView.setScrollX(valX);
	}

	/**
	 * Getter paired with setViewAlpha for the property name. The animation always passes explicit
	 * start and end values.
	 */
	protected float getViewAlpha() {
		return 0f;
	}

	@Override
	public void onCreate() {
		DebugLog.i(TAG, "onCreate");
	}

	/**
	 * Refreshes the time, battery and version hint from mCallback, pauses or resumes the scroll
	 * and hint animation by mode, then registers the sensor.
	 */
	@Override
	public void onShow() {
		DebugLog.i(TAG, "onShow");

		LoggerWithQuasar.getInstance().onStart(getApplicationContext());
		if (mInfoLayerView != null) {
			LockScreenManager.BatteryInfo batteryInfo = mCallback.getLastBatteryInfo();
			mInfoLayerView.updateDateTime();
			mInfoLayerView.updateBattery(false, batteryInfo.scale, batteryInfo.level);
		}
		if (mDetailView != null) {
			mDetailView.setNewVerionHint(mCallback.hasNewVersion());
		}

		if (isDetailShowing()) {
			mInfoLayerView.enableUnlockAnimation(false);
			mScrollController.suspend();
		} else {
			mInfoLayerView.enableUnlockAnimation(true);
			mScrollController.resume();
		}
		registerSensor();
	}

	/**
	 * Stops the logger and releases the sensor and the scroll controller.
	 */
	@Override
	public void onDestroy() {
		DebugLog.i(TAG, "onDestroy");
		LoggerWithQuasar.getInstance().onStop();
		unregisterSensor();
	}

	/**
	 * Lets the mode scroll view hand its touches to this view's handler without ever intercepting
	 * them.
	 */
	private final ILockScreenTouchEventHandler mModeSwitcherTouchEventHandler = new ILockScreenTouchEventHandler() {
		@Override
		public boolean handleTouchEvent(MotionEvent ev) {
			return LockMainView.this.onTouchEvent(ev);
		}

		@Override
		public boolean handleInterceptTouchEvent(MotionEvent ev) {
			return false;
		}
	};
}
