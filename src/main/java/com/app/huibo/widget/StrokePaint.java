/*
 * Builds an anti-aliased Paint of the given color whose stroke width is converted from dips to
 * pixels, for example 2 dips at density 3 gives 6 px; radius is stored unconverted.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.Paint;
import android.util.TypedValue;

public class StrokePaint {
    private final float strokeWidth;
    private final float radius;
    private final Paint paint;

    public StrokePaint(Context context, float radius, float strokeWidthDips, int color) {
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, strokeWidthDips, context.getResources().getDisplayMetrics());
        paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        this.radius = radius;
    }
}
