/*
 * Draws a two-thumb range slider whose thumbs snap to whole steps from 0 to mMax and whose labels
 * show values in thousands. setRange queues step indices and the maximum; onMeasure turns
 * percentage progress into pixel positions and the pixel width of one step; onTouchEvent moves the
 * thumb hit on ACTION_DOWN and invalidates. onDraw converts queued indices to pixels, draws track,
 * selected segment, thumbs and labels, then derives indices back from pixels and reports them to
 * the listener. mStep divides by mMax, so it depends on setRange having run before the first
 * measure.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.math.BigDecimal;

/**
 * 自定义控件
 */

public class LeftAndRightSlideSeekBar extends View {

    /**
     * Drawable state applied to a thumb while it is being dragged; EMPTY_STATE restores the idle
     * look on ACTION_UP.
     */
    private static final int[] PRESSED_STATE = {android.R.attr.state_pressed,
            android.R.attr.state_window_focused};

    private static final int[] EMPTY_STATE = new int[0];

    private Drawable mLineOffBitmap;
    private Drawable mLineOnBitmap;
    private Drawable mLeftThumb;
    private Drawable mRightThumb;
    private int mLineHeight;
    private int mThumbWidth;
    private int mThumbHeight;


    /**
     * Number of steps on the track; a right index equal to it is shown as unlimited.
     */
    private int mMax = 0;
    /**
     * Pixel width of one step, fixed by onMeasure before the first draw.
     */
    private double mStep = 0;
    private double mLeftThumbX = 0;
    private double mRightThumbX = 0;
    private int mLineX = 0;     // 底部进度条的可滑动长度
    private int mViewTopHeight = 0;
    /**
     * Which thumb the current gesture holds: 0 none, 1 left, 2 right, as returned by hitTestThumb.
     */
    private int mOnTouch = 0;
    private double mLeftProgress = 0D;
    private double mRightProgress = 100D;
    private int mLeftProgressIndex;
    private int mRightProgressIndex;
    /**
     * True after setProgressLow or setProgressHigh, which keeps onDraw from calling the listener;
     * cleared on ACTION_DOWN when a listener is set.
     */
    private boolean mIsProgress;

    /**
     * Set on the first draw so later measures stop resetting thumb positions that dragging has
     * changed.
     */
    private boolean mIsStartDraw = false;
    private boolean mIsNeedDraw = false;
    /**
     * Pending step indices for onDraw to convert to pixels; -1 means nothing is pending.
     */
    private int mDrawLeftProgressIndex;
    private int mDrawRightProgressIndex;

    private int mSeekBarWidth;

    // 左右进度条变化监听器
    private RangeChangeListener mRangeListener;

    public LeftAndRightSlideSeekBar(Context context) {
        this(context, null);
    }

    public LeftAndRightSlideSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftAndRightSlideSeekBar(Context context, AttributeSet attrs,
                                    int defStyle) {
        super(context, attrs, defStyle);

        Resources res = getResources();
        mLineOffBitmap = res.getDrawable(R.mipmap.salary_img_line_off);
        mLineOnBitmap = res.getDrawable(R.mipmap.salary_img_line_on);
        mLeftThumb = res.getDrawable(R.mipmap.salary_img_bra);
        mRightThumb = res.getDrawable(R.mipmap.salary_img_bra);

        mLeftThumb.setState(EMPTY_STATE);
        mRightThumb.setState(EMPTY_STATE);

        mSeekBarWidth = mLineOffBitmap.getIntrinsicWidth();
        mLineHeight = mLineOffBitmap.getIntrinsicHeight();
        mThumbWidth = mLeftThumb.getIntrinsicWidth();
        mThumbHeight = mLeftThumb.getIntrinsicHeight();
    }

    /**
     * Indices arrive one-based and are stored zero-based; a right index of 0 is kept as 0, which
     * onDraw treats as the maximum. Example: setRange(3, 0, 50) queues left step 2 and right step
     * 50, drawn as 3千 and 不限.
     */
    public void setRange(int leftProgressIndex, int rightProgressIndex, int maxValue) {
        mDrawRightProgressIndex = rightProgressIndex > 0 ? rightProgressIndex - 1 : rightProgressIndex;
        mDrawLeftProgressIndex = leftProgressIndex > 0 ? leftProgressIndex - 1 : leftProgressIndex;
        mMax = maxValue;
        mIsNeedDraw = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureSpecSize(widthMeasureSpec);

        // Before the first draw, thumb centres are placed from percentage progress along mLineX
        // and offset by half a thumb; e.g. width 400, thumb 40, progress 0 and 100 give centres 20
        // and 380 and mLineX 360, so with mMax 50 mStep is 7.2.
        if (!mIsStartDraw) {
            mSeekBarWidth = width;
            mRightThumbX = width - mThumbWidth / 2;
            mLeftThumbX = mThumbWidth / 2;

            mLineX = width - mThumbWidth;
            mLeftThumbX = mLeftProgress / 100 * mLineX;
            mLeftThumbX = roundToTwoDecimals(mLeftThumbX)
                    + mThumbWidth / 2;
            mRightThumbX = mRightProgress / 100 * mLineX;
            mRightThumbX = roundToTwoDecimals(mRightThumbX)
                    + mThumbWidth / 2;

            mStep = (mRightThumbX - mLeftThumbX) / mMax;
        }

        // Height is one thumb plus the top offset and two spare pixels; the width is taken from
        // the spec size in every mode.
        int height = mThumbHeight + mViewTopHeight + 2;
        setMeasuredDimension(width, height);
    }

    private int measureSpecSize(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED
                || specMode == MeasureSpec.AT_MOST) {
            result = specSize;
        } else {
            result = specSize;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }


    @Override
    protected void onDraw(Canvas canvas) {

        mIsStartDraw = true;
        super.onDraw(canvas);
        // Only runs the drawing when a range is queued or a thumb is pressed; otherwise the else
        // branch queues the last indices and recurses once.
        if (mIsNeedDraw || mLeftThumb.getState() == PRESSED_STATE || mRightThumb.getState() == PRESSED_STATE) {
            mIsNeedDraw = false;

            if (mDrawLeftProgressIndex >= 0) {
                mLeftThumbX = mDrawLeftProgressIndex * mStep + mThumbWidth / 2;
                mDrawLeftProgressIndex = -1;
            }

            if (mDrawRightProgressIndex >= 0) {
                // Right index 0 stands for the unlimited end, so it is drawn at mMax steps.
                mRightThumbX = (mDrawRightProgressIndex == 0 ? mMax : mDrawRightProgressIndex) * mStep + mThumbWidth / 2;
                mDrawRightProgressIndex = -1;
            }

            Paint labelPaint = new Paint();
            labelPaint.setTypeface(Typeface.DEFAULT);
            labelPaint.setAntiAlias(true);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            labelPaint.setColor(Color.WHITE);
            labelPaint.setTextSize(CommonUtils.spToPx(10.0F));

            /* 背景底条 */
            int lineTop = mViewTopHeight + mThumbHeight / 2 - mLineHeight / 2;
            int lineBottom = lineTop + mLineHeight;
            int lineLeft = mThumbWidth / 2;
            int lineRight = mSeekBarWidth - mThumbWidth / 2;
            mLineOffBitmap.setBounds(lineLeft, lineTop, lineRight, lineBottom);
            mLineOffBitmap.draw(canvas);

            /* 选中区间的进度条 */
            mLineOnBitmap.setBounds((int) (mLeftThumbX),
                    lineTop,
                    (int) (mRightThumbX), lineBottom);
            mLineOnBitmap.draw(canvas);

            /* 左边按钮 */
            mLeftThumb.setBounds((int) (mLeftThumbX - mThumbWidth / 2),
                    mViewTopHeight / 2,
                    (int) (mLeftThumbX + mThumbWidth / 2),
                    mViewTopHeight + mThumbHeight);
            mLeftThumb.draw(canvas);

            /* 右边按钮 */
            mRightThumb.setBounds((int) (mRightThumbX - mThumbWidth / 2),
                    mViewTopHeight / 2,
                    (int) (mRightThumbX + mThumbWidth / 2),
                    mViewTopHeight + mThumbHeight);
            mRightThumb.draw(canvas);

            // Pixel positions are turned back into step values; with mStep equal to mLineX / mMax
            // a thumb at step 2 gives min 2.0.
            double min = roundToTwoDecimals((mLeftThumbX - mThumbWidth / 2) * mMax
                    / mLineX);
            double max = roundToTwoDecimals((mRightThumbX - mThumbWidth / 2) * mMax
                    / mLineX);

            // The small offset keeps a rounded value like 1.99 from truncating to the step below.
            min += 0.1;

            // Labels are one-based: step 2 shows as 3千, and the listener gets 3000; a right thumb
            // at mMax shows 不限 and sends an empty string.
            canvas.drawText((int) (min + 1) + "千", (int) mLeftThumbX, mThumbHeight / 5, labelPaint);
            canvas.drawText((int) max == mMax ? "不限" : (int) (max + 1) + "千", (int) mRightThumbX, mThumbHeight / 5, labelPaint);
            mLeftProgressIndex = (int) min;
            // The right index is stored as 0 at the maximum, matching the convention setRange and
            // onDraw use.
            mRightProgressIndex = (int) max == mMax ? 0 : (int) max;
            if (mRangeListener != null && !mIsProgress) {
                mRangeListener.onRangeChanged(this, String.valueOf((mLeftProgressIndex + 1) * 1000), (int) max == mMax ? "" : String.valueOf((mRightProgressIndex + 1) * 1000));
            }
        } else {
            // With no pending range and no pressed thumb, the last computed indices are queued and
            // drawn in this same pass, so the thumbs snap to whole steps.
            mIsNeedDraw = true;
            mDrawRightProgressIndex = mRightProgressIndex;
            mDrawLeftProgressIndex = mLeftProgressIndex;
            onDraw(canvas);
        }
    }

    // 左右进度条变化监听接口
    public interface RangeChangeListener {

        // 左或右进度条变化
        void onRangeChanged(LeftAndRightSlideSeekBar seekBar,
                            String left, String right);

        void onTouchDown();

        void onTouchUp();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Disallow parent to intercept touch events.
            getParent().requestDisallowInterceptTouchEvent(true);
            if (mRangeListener != null) {
                mRangeListener.onTouchDown();
                mIsProgress = false;
            }
            // Only the thumb under the finger at ACTION_DOWN is dragged; a down elsewhere leaves
            // mOnTouch at 0 and later moves do nothing.
            mOnTouch = hitTestThumb(event);
            if (mOnTouch == 1) {
                mLeftThumb.setState(PRESSED_STATE);
            } else if (mOnTouch == 2) {
                mRightThumb.setState(PRESSED_STATE);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (mOnTouch == 1) {
                // Left thumb is clamped at the track start, and a move that would bring it within
                // one step of the right thumb leaves it where it is.
                if (event.getX() < 0 || event.getX() <= mThumbWidth / 2) {
                    mLeftThumbX = mThumbWidth / 2;
                } else if (mRightThumbX
                        - roundToTwoDecimals((double) event.getX()) <= mStep) {

                } else {
                    mLeftThumbX = roundToTwoDecimals((double) event.getX());
                }
                redraw();
            } else if (mOnTouch == 2) {
                // Right thumb is clamped at the track end, and stays put if it would come within
                // one step of the left thumb.
                if (event.getX() > mSeekBarWidth - mThumbWidth / 2) {
                    mRightThumbX = mThumbWidth / 2 + mLineX;
                } else if (roundToTwoDecimals((double) event.getX()
                        - mLeftThumbX) <= mStep) {

                } else {
                    mRightThumbX = roundToTwoDecimals((double) event.getX());
                }
                redraw();
            }

        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mLeftThumb.setState(EMPTY_STATE);
            mRightThumb.setState(EMPTY_STATE);

            if (mRangeListener != null) {
                mRangeListener.onTouchUp();
            }
        }
        // Consuming every event keeps the MOVE and UP events of the gesture coming to this view.
        return true;
    }

    /**
     * Hit area is the lower third of the thumb height and the middle half of its width; e.g.
     * bottom 60 and thumb width 40 accept y 40 to 60 and x within 10 px of the centre. Left is
     * tested first, so overlapping thumbs give 1.
     */
    public int hitTestThumb(MotionEvent event) {
        int top = mViewTopHeight;
        int bottom = mThumbHeight + mViewTopHeight;

        if (event.getY() >= bottom / 3 * 2 && event.getY() <= bottom
                && event.getX() >= mLeftThumbX - mThumbWidth / 2 + mThumbWidth / 4
                && event.getX() <= mLeftThumbX + mThumbWidth / 2 - mThumbWidth / 4) {
            return 1;
        }
        if (event.getY() >= bottom / 3 * 2 && event.getY() <= bottom
                && event.getX() >= mRightThumbX - mThumbWidth / 2 + mThumbWidth / 4
                && event.getX() <= mRightThumbX + mThumbWidth / 2 - mThumbWidth / 4) {
            return 2;
        }
        return 0;
    }

    private void redraw() {
        invalidate();
    }

    // 设置进度条值
    public void setProgressLow(double progress) {
        // Converts a percentage to a centre in pixels using mLineX, so it only places the thumb
        // correctly after onMeasure has set mLineX.
        mLeftProgress = progress;
        mLeftThumbX = (progress / 100) * mLineX;
        mLeftThumbX = roundToTwoDecimals(mLeftThumbX)
                + mThumbWidth / 2;
        mIsProgress = true;
        redraw();
    }

    public void setProgressHigh(double progress) {
        mRightProgress = progress;
        mRightThumbX = (progress / 100) * mLineX;
        mRightThumbX = roundToTwoDecimals(mRightThumbX)
                + mThumbWidth / 2;
        mIsProgress = true;
        redraw();
    }

    public void setOnSeekBarChangeListener(RangeChangeListener listener) {
        mRangeListener = listener;
    }

    // 保留两位小数（四舍五入）
    public static double roundToTwoDecimals(double val) {
        // new BigDecimal(double) takes the exact binary value before rounding half up to two
        // places; e.g. 3.14159 gives 3.14 and 7.126 gives 7.13.
        BigDecimal bd = new BigDecimal(val);
        bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
}
