/*
 * Shows a wallpaper bitmap with a blurred copy stacked over it, inside a container that can be
 * shrunk toward its top edge and shifted sideways. Scale is clamped between a minimum ratio taken
 * from LayoutConfig and 1, and any scale below full size hides the blurred copy. Sideways motion
 * is driven through a WallpaperScrollController. Its start schedules a timer that posts a message
 * every 20 ms, and each message moves an offset by the current speed toward one of two bounds,
 * applied as a negated scrollX on the container. Both scaling calls reset that offset first, so a
 * scaled wallpaper always sits at the initial offset.
 */
package com.obririo.lockscreen.activity.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.LayoutConfig;

import java.util.Timer;
import java.util.TimerTask;

public class WallpaperView extends RelativeLayout {

    private RelativeLayout mWallpaperContainer;
    private ImageView mWallpaper;
    private ImageView mBlured;
    private WallpaperScroll mWallpaperScroll;

    /**
     * Offset restored by every reset; it is 0 here, so the container's resting scrollX is 0.
     */
    private int mInitialOffestX;


    public WallpaperView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initUiLayout(context);
    }

    public WallpaperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUiLayout(context);
    }

    public WallpaperView(Context context) {
        super(context);
        initUiLayout(context);
    }

    /**
     * Lower clamp for scaling, computed once; for example, a 400 px minimum image height on a 1600
     * px screen gives 0.25.
     */
    private float mMinScale;

    private void initUiLayout(Context context) {
        mInitialOffestX = 0;

        final float minHeight = LayoutConfig.getInstance().getMinImageHeight();
        final float screenHeight = LayoutConfig.getInstance().getScreenHeightPx();

        mMinScale = minHeight / screenHeight;

        Log.w("debug", "mMinScale = " + mMinScale);

        View root = LayoutInflater.from(context).inflate(R.layout.view_wallpaper, this);
        mWallpaperContainer = root.findViewById(R.id.view_wallpaper_container);
        // A pivot at half the maximum image width makes horizontal scaling shrink toward the
        // image's center.
        mWallpaperContainer.setPivotX(LayoutConfig.getInstance().getMaxImageWidth() / 2);
        mWallpaperContainer.setScrollX(-mInitialOffestX);

        mWallpaper = root.findViewById(R.id.view_wallpaper_image_wallpaper);
        mBlured = root.findViewById(R.id.view_wallpaper_image_blur);
        // The blurred copy starts fully transparent, so only the sharp wallpaper shows until an
        // alpha is set or animated.
        mBlured.setImageAlpha(0);

        // Bounds are symmetric around the initial offset of 0, running from minus the maximum
        // offset to plus it.
        mWallpaperScroll = new WallpaperScroll(mWallpaperContainer, -LayoutConfig.getInstance().getMaxOffset(), LayoutConfig.getInstance().getMaxOffset(), mInitialOffestX);
    }

    public void setWallpaper(Bitmap wallpaper, Bitmap blured) {
        mWallpaper.setImageBitmap(wallpaper);
        mBlured.setImageBitmap(blured);
        // Each newly set pair starts with the sharp image showing.
        mBlured.setImageAlpha(0);
    }

    public void resetOffset() {
        mWallpaperScroll.resetOffset();
    }

    public void setBluredAlpha(float alpha) {
        // The fractional part is dropped, so 127.9 becomes 127.
        mBlured.setImageAlpha((int) alpha);
    }

    public float getBluredAlpha() {
        // Returns the integer image alpha widened to float, so it pairs with setBluredAlpha.
        return mBlured.getImageAlpha();
    }

    public void startBlurImageAnimation(float alpha, int duration) {
        // alpha is an image alpha, 0 to 255, like setBluredAlpha.
        ObjectAnimator showAnim = ObjectAnimator.ofInt(mBlured, "imageAlpha",
                mBlured.getImageAlpha(), (int) alpha);
        // The animation starts from the current alpha, so it continues from wherever
        // setBluredAlpha or an earlier animation left the image.
        showAnim.setDuration(duration);
        showAnim.start();
    }

    /**
     * Returns an animator without starting it, so the caller starts it. The offset reset and the
     * blur hiding below happen at once, not when the animation plays.
     */
    public Animator getScaleAnimator(float scale) {
        final RelativeLayout container = mWallpaperContainer;

        resetOffset();

        if (scale > 1f) {
            scale = 1f;
        }

        if (scale < mMinScale) {
            scale = mMinScale;
        }

        // Below full size the blur is dropped immediately; at exactly 1 it is left unchanged.
        if (scale != 1f) {
            mBlured.setImageAlpha(0);
        }

        // A pivot Y of 0 keeps the top edge fixed, so the wallpaper shrinks upward.
        container.setPivotY(0f);

        ObjectAnimator scaleYAnimator = ObjectAnimator
                .ofFloat(container, "scaleY", container.getScaleY(), 0.001f + scale);

        ObjectAnimator scaleXAnimator = ObjectAnimator
                .ofFloat(container, "scaleX", container.getScaleX(), scale);

        AnimatorSet scaleAnim = new AnimatorSet();
        // The interpolator set on the AnimatorSet applies to both child animators, so the motion
        // starts slow and speeds up.
        scaleAnim.setInterpolator(new AccelerateInterpolator());
        scaleAnim.playTogether(scaleYAnimator, scaleXAnimator);
        return scaleAnim;
    }

    /**
     * Uses the same clamping and blur rule as getScaleAnimator, but applies the scale at once. It
     * also sets pivot X again, which the animator path leaves as initUiLayout set it.
     */
    public void scaleTo(float scale) {
        final RelativeLayout container = mWallpaperContainer;

        resetOffset();

        if (scale > 1f) {
            scale = 1f;
        }

        if (scale < mMinScale) {
            scale = mMinScale;
        }

        float newPivotX = LayoutConfig.getInstance().getMaxImageWidth() / 2;

        if (scale != 1f) {
            mBlured.setImageAlpha(0);
        }

        container.setPivotY(0f);
        container.setPivotX(newPivotX);
        container.setScaleY(0.001f + scale);
        container.setScaleX(scale);
    }

    public WallpaperScrollController getScrollController() {
        return mWallpaperScroll.getController();
    }

    /**
     * After scaleTo(1), scaleY is 1.001 and scaleX is 1, so this returns true; any smaller clamped
     * scale returns false.
     */
    public boolean isWallpaperFullScreen() {
        float scaleX = mWallpaperContainer.getScaleX();
        float scaleY = mWallpaperContainer.getScaleY();

        return scaleX >= 1f && scaleY >= 1f;
    }

    /**
     * Moves a view's horizontal offset between mMaxLeft and mMaxRight. Direction lives in two
     * flags: both false means not started, and while running exactly one of them is true.
     */
    private static class WallpaperScroll {


        private int mInitialOffset;

        private View mScrollingView;

        private WallpaperScrollController mController;
        private Handler mScrollUpdater;
        private Timer mScrollTimer;

        private int mMaxLeft;
        private int mMaxRight;
        /**
         * Current offset in pixels; the handler's steps keep it inside the two bounds.
         */
        private int mScrollingOffset;

        private boolean mLeftToRight;
        private boolean mRightToLeft;

        private boolean mScrollingSuspend;
        /**
         * Pixels moved per tick, always stored as an absolute value; the sign is carried by the
         * direction flags.
         */
        private int mScrollingSpeed;

        private WallpaperScrollController createController() {
            return new WallpaperScrollController() {
                @Override
                public void speedChanged(int curStep) {

                    // Ignored until started. A positive step turns motion left to right and a
                    // negative one right to left, while a zero step keeps the direction and sets
                    // the speed to 0, halting motion without suspending.
                    if (mRightToLeft || mLeftToRight) {
                        if (curStep > 0) {
                            if (!mLeftToRight && mRightToLeft) {

                                scrollingDebug("scroll direction changed: right to left => left to right; speed = " + curStep);
                                mRightToLeft = false;
                                mLeftToRight = true;
                            }
                        } else if (curStep < 0) {
                            if (mLeftToRight && !mRightToLeft) {
                                scrollingDebug("scroll direction changed: left to right = > right to left; speed = " + curStep);

                                mRightToLeft = true;
                                mLeftToRight = false;
                            }
                        }
                        mScrollingSpeed = Math.abs(curStep);
                    }
                }

                @Override
                public void suspend() {
                    if (!mRightToLeft && !mLeftToRight) {
                        scrollingDebug("Scrolling not start.");
                    } else {
                        // Only the flag stops motion: the timer keeps firing and the handler skips
                        // each step. purge merely drops cancelled tasks from the timer queue.
                        mScrollingSuspend = true;
                        scrollingDebug("Scrolling suspend. ");
                        mScrollTimer.purge();
                    }
                }

                @Override
                public void resume() {
                    if (!mRightToLeft && !mLeftToRight) {
                        scrollingDebug("Scrolling not start.");
                    } else {
                        mScrollingSuspend = false;
                        scrollingDebug("Scrolling resume. ");
                    }
                }

                @Override
                public void stop() {
                    scrollingDebug("Scrolling stop.");

                    if (!mRightToLeft && !mLeftToRight) {
                        scrollingDebug("Scrolling not start.");
                    } else {
                        // Resets the offset field to its initial value but does not move the view,
                        // which stays where it stopped until resetOffset is called.
                        clearLastScrollStatus();
                    }

                }

                @Override
                public void start(int speed) {
                    scrollingDebug("Scrolling start.");
                    // A restart drops the old timer and offset, so each run begins from the
                    // initial offset.
                    if (mRightToLeft || mLeftToRight) {//scrolling last time do not finish.
                        clearLastScrollStatus();
                    }

                    if (!mRightToLeft && !mLeftToRight) {
                        // A speed of 0 selects right to left.
                        if (speed > 0) {
                            mLeftToRight = true;
                            mRightToLeft = false;
                        } else {
                            mLeftToRight = false;
                            mRightToLeft = true;
                        }

                        // The timer is always null after a clear, so each start creates a new
                        // Timer.
                        if (mScrollTimer == null) {
                            mScrollTimer = new Timer();
                        }

                        if (mScrollTimer != null) {
                            // The TimerTask runs on the Timer's own thread. Posting a message
                            // hands the step to the Handler, which runs on the thread that built
                            // this object, where the view may be changed.
                            mScrollTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    if (mScrollTimer != null) {
                                        mScrollUpdater.sendMessage(new Message());
                                    }
                                }
                            }, 0, 20);
                        }

                        // The direction already matches the sign of speed, so this call only
                        // stores its absolute value.
                        speedChanged(speed);

                    }
                }

                @Override
                public boolean isStarted() {
                    return mRightToLeft || mLeftToRight;
                }
            };
        }

        private Handler createScrollUpdater() {
            return new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {

                    if (!mScrollingSuspend) {//move on

                        // With offset 0, speed 7 and mMaxLeft -30, successive ticks give -7, -14,
                        // -21, -28, then -35 clamped to -30. After that the outer check stops
                        // further steps.
                        if (!mLeftToRight && mRightToLeft) {
                            if (mScrollingOffset > mMaxLeft) {
                                    mScrollingOffset = mScrollingOffset - mScrollingSpeed;
                                    if (mScrollingOffset < mMaxLeft) {
                                        mScrollingOffset = mMaxLeft;
                                    }
                                    setOffset(mScrollingOffset);
                            }
                        }

                        if (mLeftToRight && !mRightToLeft) {
                            if (mScrollingOffset < mMaxRight) {
                                mScrollingOffset = mScrollingOffset + mScrollingSpeed;
                                if (mScrollingOffset > mMaxRight) {
                                    mScrollingOffset = mMaxRight;
                                }
                                setOffset(mScrollingOffset);
                            }
                        }
                    }
                    // Returning false lets Handler also run its own handleMessage, which is not
                    // overridden here.
                    return false;
                }
            });
        }

        public WallpaperScroll(View scrollingView, int maxLeft, int maxRight, int initialOffset) {
            mScrollingView = scrollingView;
            mMaxLeft = maxLeft;
            mMaxRight = maxRight;
            mInitialOffset = initialOffset;
            mController = createController();
            mScrollUpdater = createScrollUpdater();

            mScrollingOffset = mInitialOffset;
        }

        private void clearLastScrollStatus() {
            scrollingDebug("clearLastScrollStatus");
            if (mScrollTimer != null) {
                mScrollTimer.purge();
                // A tick message already queued finds both flags false and changes nothing.
                mScrollTimer.cancel();
                mScrollTimer = null;
            }
            mScrollingSpeed = 0;
            mScrollingOffset = mInitialOffset;
            mLeftToRight = false;
            mRightToLeft = false;
            mScrollingSuspend = false;
        }

        public WallpaperScrollController getController() {
            return mController;
        }

        private void setOffset(int offset) {
            // Negated, so a positive offset shows the content shifted right.
            mScrollingView.setScrollX(-offset);
        }

        /**
         * Does not stop a running scroll; the next tick continues from the initial offset.
         */
        public void resetOffset() {
            mScrollingOffset = mInitialOffset;
            setOffset(mScrollingOffset);
        }


        // debug hook, output disabled
        private void scrollingDebug(String text) {
        }
    }

    /**
     * Control surface returned by getScrollController. suspend, resume and stop only log until
     * start has been called, and speedChanged does nothing until then.
     */
    public interface WallpaperScrollController {

        void speedChanged(int curStep);

        void suspend();

        void resume();

        void stop();

        void start(int speed);

        boolean isStarted();

    }
}
