/*
 * A vertical picker that draws the adapter's items in rows twice the text size high, with the
 * current index in the middle row between two lines. Drags and flings feed pixel distances into
 * scrollByPixels. That method moves offset, steps currentItem across rows, notifies listeners, and
 * stops at either end. computeScroll advances a fling through the Scroller. Once no finger is down
 * and nothing is running, it starts a short scroll that brings offset back to 0, so the wheel
 * rests on an item.
 */
package com.app.huibo.widget.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮控件: shows the items of its adapter around the selected one in the middle row; dragging
 * or flinging scrolls it, and it always comes to rest on an item.
 */
public class WheelView extends View {
    // rows shown, the selected one in the middle
    private static final int VISIBLE_ITEMS = 5;

    /**
     * 文字大小(px)，行高为其两倍
     */
    public int textSize;

    private WheelAdapter adapter;
    private int currentItem = 0;
    // distance in px scrolled past the current item, towards the next item when positive
    private float offset = 0;
    /**
     * True from ACTION_DOWN until UP or CANCEL. While it is set, computeScroll does not settle the
     * wheel under the finger.
     */
    private boolean touching = false;
    /**
     * The Scroller's position at the last frame. Each scroll starts at 0, and each frame applies
     * only the difference from this value.
     */
    private int lastScrollerY;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<OnWheelChangedListener> changedListeners = new ArrayList<>();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textSize = (int) (16 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling or settle, so the wheel is caught where it is.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceY is positive when the finger moves up, which moves towards later items.
                scrollByPixels(distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                lastScrollerY = 0;
                // Negated so that an upward fling, which has negative velocity, moves to later
                // items. The bounds are wide, so only the list ends stop it, through
                // scrollByPixels.
                scroller.fling(0, 0, 0, (int) -velocityY, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                ViewCompat.postInvalidateOnAnimation(WheelView.this);
                return true;
            }
        });
    }

    /**
     * Keeps the current index, moved into the new adapter's range.
     */
    public void setAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        offset = 0;
        // Reapplying the index clamps it: index 7 with a new 5-item adapter becomes 4, and
        // listeners hear of the change.
        setCurrentItem(currentItem);
        requestLayout();
        invalidate();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        // With no items, count - 1 is -1, and the index becomes 0.
        index = Math.max(0, Math.min(index, count - 1));
        scroller.forceFinished(true);
        offset = 0;
        changeCurrentItem(index);
        invalidate();
    }

    /**
     * The listener runs each time the selected item changes, by code or while scrolling.
     */
    public void addChangedListener(OnWheelChangedListener listener) {
        changedListeners.add(listener);
    }

    private void changeCurrentItem(int index) {
        int old = currentItem;
        currentItem = index;
        // Listeners run only on a real change, so setting the same index again is silent.
        if (old != index) {
            for (OnWheelChangedListener listener : changedListeners) {
                listener.onChanged(this, old, index);
            }
        }
    }

    private int getItemHeight() {
        return textSize * 2;
    }

    /**
     * Moves the wheel by dy px (positive towards later items); false when an end stopped it.
     */
    private boolean scrollByPixels(float dy) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) {
            return false;
        }
        int itemHeight = getItemHeight();
        int index = currentItem;
        offset += dy;
        // Each half row crossed moves one item. With itemHeight 80, offset 30 plus dy 20 makes 50,
        // which is past 40, so offset becomes -30 and the index grows by one.
        while (offset > itemHeight / 2f && index < count - 1) {
            offset -= itemHeight;
            index++;
        }
        // The same step towards earlier items, stopping at index 0.
        while (offset < -itemHeight / 2f && index > 0) {
            offset += itemHeight;
            index--;
        }
        // A pull past the first or last item is cut off: offset resets to 0, and the false return
        // tells computeScroll to end the fling.
        boolean stopped = (index == 0 && offset < 0) || (index == count - 1 && offset > 0);
        if (stopped) {
            offset = 0;
        }
        changeCurrentItem(index);
        invalidate();
        return !stopped;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (adapter == null) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touching = true;
            // Stops a scrolling parent from taking over the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        gestureDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // The redraw leads to computeScroll, which settles the wheel now that the finger is
            // up.
            invalidate();
        }
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            int y = scroller.getCurrY();
            // A false return means an end was reached, so the rest of the fling is dropped.
            if (!scrollByPixels(y - lastScrollerY)) {
                scroller.forceFinished(true);
            }
            lastScrollerY = y;
            ViewCompat.postInvalidateOnAnimation(this);
        } else if (!touching && offset != 0) {
            // Settles on the nearest item.
            if (Math.abs(offset) < 1) {
                // A remainder under a pixel is zeroed directly, since a rounded scroll of it could
                // be 0 px and never finish.
                offset = 0;
                invalidate();
            } else {
                lastScrollerY = 0;
                // Scrolls by -offset over 200 ms: offset 25 gives a scroll of -25 px, which ends
                // on the current item.
                scroller.startScroll(0, 0, 0, Math.round(-offset), 200);
                ViewCompat.postInvalidateOnAnimation(this);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paint.setTextSize(textSize);
        float width = 0;
        int count = adapter == null ? 0 : adapter.getItemsCount();
        for (int i = 0; i < count; i++) {
            // The width fits the widest item, so getItem must return text for every index below
            // the count.
            width = Math.max(width, paint.measureText(adapter.getItem(i)));
        }
        // One extra text size of width serves as margin.
        int desiredWidth = (int) width + textSize + getPaddingLeft() + getPaddingRight();
        // Five rows of two text sizes each: text size 40 gives 400 px plus padding.
        int desiredHeight = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec), resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (adapter == null) {
            return;
        }
        int itemHeight = getItemHeight();
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        paint.setTextSize(textSize);
        // the selected row between two lines
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, paint);
        canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Moves the baseline so that the text is centred on the row's y rather than sitting on it.
        float baseline = -(metrics.ascent + metrics.descent) / 2;
        // Three rows on each side, one more than the two visible, so rows sliding in while offset
        // is not 0 are drawn.
        int range = VISIBLE_ITEMS / 2 + 1;
        for (int i = currentItem - range; i <= currentItem + range; i++) {
            String text = adapter.getItem(i);
            if (text == null) {
                continue;
            }
            // Rows sit itemHeight apart from the centre and move up as offset grows.
            float y = centerY + (i - currentItem) * itemHeight - offset;
            paint.setColor(i == currentItem ? Color.BLACK : Color.GRAY);
            canvas.drawText(text, centerX, y + baseline, paint);
        }
    }
}
