/*
 * Geometry of a horizontal track split into equal steps, used to snap a DragThumb's x to the
 * nearest step position.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

public class StepTrack {

    private final float startX;
    private final float endX;
    private float stepWidth;
    private final float y;
    private final float dotSize;
    private final float top;
    private final float bottom;
    private final Paint paint;
    private int stepCount;

    public StepTrack(Context context, float startX,
                     float y,
                     float length,
                     int stepCount,
                     float dotSize,
                     float strokeWidth,
                     int lineColor
    ) {
        this.startX = startX;
        endX = startX + length;
        this.y = y;
        // The field counts intervals, one fewer than the steps passed in: 4 steps over a length of
        // 300 give 3 intervals and a stepWidth of 100.
        this.stepCount = stepCount - 1;
        stepWidth = length / this.stepCount;
        this.dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dotSize, context.getResources().getDisplayMetrics());
        top = this.y - this.dotSize / 2;
        bottom = this.y + this.dotSize / 2;

        paint = new Paint();
        paint.setColor(lineColor);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
    }

    float getStartX() {
        return startX;
    }

    float getEndX() {
        return endX;
    }

    float snapToStep(DragThumb thumb) {
        int stepIndex = getStepIndex(thumb);
        return startX + stepIndex * stepWidth;
    }

    int getStepIndex(DragThumb thumb) {
        // Adds half a step and truncates, which rounds to the nearest step: with startX 0 and
        // stepWidth 100, x 140 gives 1 and x 160 gives 2 (snapped to 200). No clamp is applied, so
        // an x beyond endX yields an index past the last step.
        return (int) ((thumb.getX() - startX + stepWidth / 2) / stepWidth);
    }

}
