/*
 * Draws a square grid of dots, turns a finger drag into an ordered list of touched dot indices,
 * and hands the joined password either to the register flow or to verification. Touch events fill
 * mSelected through hitDot. onDraw paints lines between successive selected dots, plus a trailing
 * line to the finger. ACTION_UP ends a stroke by calling onPatternDone before it clears the list.
 * Register mode keeps the first valid drawing in mFirstPattern and saves only when a second
 * drawing matches it; results and messages go out through mCallback.
 */
package com.obririo.lockscreen.security;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.obririo.lockscreen.R;
import com.obririo.lockscreen.activity.LayoutConfig;
import com.obririo.lockscreen.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * An n x n grid of dots the finger joins into a pattern. The pattern becomes a password string of
 * the dot indices (row * n + column) in the order they were touched, joined by '-'.
 * In register mode the pattern is drawn twice and saved; otherwise it is verified.
 */
public class PatternView extends AbsSecurityComponent {
    private static final String TAG = PatternView.class.getSimpleName();

    /** Fewest dots a new pattern must join. */
    private static final int MIN_DOTS = 4;

    private final int mRadiusNormal;
    private final int mRadiusPress;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Dots per side. Every index, centre and hit test divides by this value, so it must be
     * positive.
     */
    private int mGridLength = 3;
    /**
     * Indices in touch order, without duplicates; cleared when a stroke starts and again after it
     * ends.
     */
    private final List<Integer> mSelected = new ArrayList<Integer>();
    /**
     * True from a DOWN until its UP or CANCEL; MOVE and UP events are refused while it is false.
     */
    private boolean mDrawing;
    /**
     * The last touch position, used only for the line from the last selected dot to the finger.
     */
    private float mFingerX;
    private float mFingerY;
    /** The first drawing in register mode, waiting for its confirmation. */
    private String mFirstPattern;

    public PatternView(Context context, SecurityManager manager, ISecurityComponentCallback callback) {
        super(context, SecurityMode.Pattern, callback);
        LayoutConfig config = LayoutConfig.getInstance();
        mRadiusNormal = config.getRadiusNormal();
        mRadiusPress = config.getRadiusPress();

        mDotPaint.setStyle(Paint.Style.STROKE);
        mDotPaint.setStrokeWidth(config.getStrokeWidthNormal());
        mDotPaint.setColor(Color.WHITE);

        mPressPaint.setStyle(Paint.Style.FILL);
        mPressPaint.setColor(0x80FFFFFF);

        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(config.getLineWidth());
        mLinePaint.setStrokeCap(Paint.Cap.ROUND);
        mLinePaint.setColor(0xC0FFFFFF);
    }

    /**
     * Clears the selection because existing indices would point to different dots under a new
     * length.
     */
    public void setGridLength(int length) {
        mGridLength = length;
        mSelected.clear();
        invalidate();
    }

    /** A square as large as the space allows. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With an unspecified mode the view asks for three press radii per dot, e.g. radius 40 on
        // a 3-dot grid gives 360. Otherwise it takes the offered size, then keeps the smaller side
        // so the grid stays square.
        int fallback = mRadiusPress * 3 * mGridLength;
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fallback : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? fallback : MeasureSpec.getSize(heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    /**
     * Cells are square and sized from the smaller side, so a 300 by 400 view with a 3-dot grid has
     * cells of 100.
     */
    private float cellSize() {
        return (float) Math.min(getWidth(), getHeight()) / mGridLength;
    }

    /**
     * The column is index % n and the row is index / n. With n of 3 and a cell of 100, index 5
     * sits in column 2, row 1, centred at (250, 150).
     */
    private float centerX(int index) {
        return (index % mGridLength + 0.5f) * cellSize();
    }

    private float centerY(int index) {
        return (index / mGridLength + 0.5f) * cellSize();
    }

    /** The dot whose press circle holds (x, y), or -1. */
    private int hitDot(float x, float y) {
        float cell = cellSize();
        int col = (int) (x / cell);
        int row = (int) (y / cell);
        // The x < 0 test is needed because casting -0.5 / cell to int gives 0, which would
        // otherwise count as the first column.
        if (x < 0 || y < 0 || col >= mGridLength || row >= mGridLength) {
            return -1;
        }
        int index = row * mGridLength + col;
        float dx = x - centerX(index);
        float dy = y - centerY(index);
        // The point must lie within the press radius of the cell's centre, not just inside the
        // cell, so a touch near the border between dots selects nothing.
        return dx * dx + dy * dy <= mRadiusPress * mRadiusPress ? index : -1;
    }

    private void addDotAt(float x, float y) {
        int index = hitDot(x, y);
        // A dot joins only once; passing over it again adds nothing, so a password never repeats
        // an index.
        if (index >= 0 && !mSelected.contains(index)) {
            mSelected.add(index);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = mSelected.size();
        // Lines are drawn before the circles so the dots sit on top of them.
        for (int i = 1; i < count; i++) {
            int from = mSelected.get(i - 1);
            int to = mSelected.get(i);
            canvas.drawLine(centerX(from), centerY(from), centerX(to), centerY(to), mLinePaint);
        }
        if (mDrawing && count > 0) {
            int last = mSelected.get(count - 1);
            canvas.drawLine(centerX(last), centerY(last), mFingerX, mFingerY, mLinePaint);
        }
        for (int i = 0; i < mGridLength * mGridLength; i++) {
            if (mSelected.contains(i)) {
                canvas.drawCircle(centerX(i), centerY(i), mRadiusPress, mPressPaint);
            }
            canvas.drawCircle(centerX(i), centerY(i), mRadiusNormal, mDotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mSelected.clear();
                mDrawing = true;
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDrawing) {
                    return false;
                }
                // Intermediate samples batched into one MOVE are hit-tested too, so a fast swipe
                // does not jump over a dot.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addDotAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addDotAt(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                if (!mDrawing) {
                    return false;
                }
                addDotAt(event.getX(), event.getY());
                mDrawing = false;
                // onPatternDone runs before the list is cleared because it reads mSelected.size().
                // A tap that hits no dot reports nothing at all.
                if (!mSelected.isEmpty()) {
                    onPatternDone(toPassword());
                }
                mSelected.clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                mDrawing = false;
                mSelected.clear();
                break;
            default:
                return false;
        }
        // Recorded after every handled action so the trailing line follows the finger.
        mFingerX = event.getX();
        mFingerY = event.getY();
        invalidate();
        return true;
    }

    /**
     * Touching dots 0, 4 and 8 gives "0-4-8"; the dash keeps two-digit indices of larger grids
     * apart.
     */
    private String toPassword() {
        StringBuilder sb = new StringBuilder();
        for (int index : mSelected) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            sb.append(index);
        }
        return sb.toString();
    }

    private void onPatternDone(String password) {
        if (mIsRegisterMode) {
            // The length rule is tested before a first drawing is stored, so a short pattern never
            // becomes the one to confirm.
            if (mSelected.size() < MIN_DOTS) {
                notice(true, R.string.unlock_notrule_repaint_draw);
            } else if (mFirstPattern == null) {
                mFirstPattern = password;
                notice(false, R.string.unlock_complete_letgo);
            } else if (mFirstPattern.equals(password)) {
                // The pending drawing is cleared before saving, so the next register attempt
                // starts fresh.
                mFirstPattern = null;
                savePassword(password);
                mCallback.onResult(true);
            } else {
                // Start over: the next drawing is a new first one.
                mFirstPattern = null;
                notice(true, R.string.unlock_inconsistent_repaint_draw);
            }
        } else if (verifyPassword(password)) {
            mCallback.onResult(true);
        } else {
            DebugLog.d(TAG, "Wrong pattern.");
            notice(true, R.string.unlock_repaint_draw);
            mCallback.onResult(false);
        }
    }

    /**
     * isTemp goes to the callback unchanged, and the text comes from the given string resource.
     */
    private void notice(boolean isTemp, int stringResId) {
        mCallback.onNotificationChanged(isTemp, getContext().getString(stringResId));
    }
}
