/*
 * Lays children out left to right and wraps them onto new rows when the running width reaches the
 * inner width. onMeasure and onLayout repeat the same wrapping arithmetic and must stay in step.
 * Measuring also records the row count, reports it to an optional LinesListener and caps the
 * height at maxShowLines rows. Row heights assume every child is as tall as the one being
 * measured.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.app.huibo.utils.CommonUtils;

public class AutoLineFeedWidget extends ViewGroup {

    private int rowSpacing = 0;
    private int columnSpacing = 0;

    private int maxShowLines = 0;
    private int lineCount = 0;

    public AutoLineFeedWidget(Context context) {
        super(context);
    }

    public AutoLineFeedWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoLineFeedWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Takes dp values, passed through CommonUtils.dpToPx; it requests no layout, so call it before
     * the view is measured.
     */
    public void setSpacing(int row, int column) {
        this.rowSpacing = CommonUtils.dpToPx(row);
        this.columnSpacing = CommonUtils.dpToPx(column);
    }

    /**
     * Zero or less means no cap; the cap limits only measured height, and onLayout still places
     * children on later rows below it.
     */
    public void setMaxShowLines(int lines) {
        this.maxShowLines = lines;
    }

    public int getMaxShowLines() {
        return this.maxShowLines;
    }

    public interface LinesListener {
        void onLinesCounted(int lines);
    }

    private LinesListener linesListener = null;

    public void setLinesListener(LinesListener listener) {
        this.linesListener = listener;
    }

    /**
     * Row count from the last measure pass, 0 with no children.
     */
    public int getLines() {
        return this.lineCount;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSize = widthSize - getPaddingLeft() - getPaddingRight();
        int childHeightSize = 0;
        int childCount = getChildCount();
        int lines = 1;
        int width = 0;
        for (int i = 0; i < childCount; i++) {
            View childView = getChildAt(i);
            // Zero specs measure each child unconstrained at its natural size, so a child is never
            // shrunk to fit a row.
            childView.measure(0, 0);
            int childMeasuredWidth = childView.getMeasuredWidth();
            int childMeasuredHeight = childView.getMeasuredHeight();
            // Spacing is added before every child, the first too: with inner width 300, spacing 10
            // and three children 100 wide, the sums are 110, 220, then 330 >= 300 wraps the third
            // onto row 2 with width 110.
            width = width + columnSpacing + childMeasuredWidth;
            if (width >= childWidthSize) {
                lines++;
                lineCount = lines;
                width = columnSpacing + childMeasuredWidth;
            }
            if (i == childCount - 1) {
                if (linesListener != null) {
                    // The listener gets the total once, on the last child, in every measure pass.
                    linesListener.onLinesCounted(lines);
                }
            }
            // 超过最大显示行数后不再增加高度
            if (maxShowLines <= 0 || lines <= maxShowLines) {
                // Rows times child height plus the gaps between rows, so 2 rows of 40 with spacing
                // 8 give 88; once lines passes maxShowLines the value stops growing.
                childHeightSize = lines == 1 ? childMeasuredHeight : childMeasuredHeight * lines + (lines - 1) * rowSpacing;
            }
        }
        lineCount = childCount == 0 ? 0 : lines;
        setMeasuredDimension(childWidthSize + getPaddingLeft() + getPaddingRight(), childHeightSize + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childCount = getChildCount();
        int childViewWith = r - l - getPaddingLeft() - getPaddingRight();
        int childWith = 0;
        int lines = 1;
        for (int i = 0; i < childCount; i++) {
            View view = getChildAt(i);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            childWith = childWith + columnSpacing + width;
            boolean isNewLine = i == 0;
            if (childWith >= childViewWith) {
                lines++;
                isNewLine = true;
                childWith = columnSpacing + width;
            }
            // viewTop is the bottom edge of the current row, and the child spans its height above
            // it.
            int viewTop = lines == 1 ? height * lines + getPaddingTop() : height * lines + (lines - 1) * rowSpacing + getPaddingTop();
            if (isNewLine) {
                view.layout(getPaddingLeft(), viewTop - height, width + getPaddingLeft(), viewTop);
            } else {
                // The right edge is childWith minus the trailing spacing, so in the example above
                // the second child spans 110 to 210, leaving 10 after the first at 0 to 100.
                view.layout(childWith + getPaddingLeft() - (width + columnSpacing), viewTop - height, childWith - columnSpacing + getPaddingLeft(), viewTop);
            }
        }
    }

}
