/*
 * Image span that centres its drawable vertically on the line instead of sitting it on the
 * baseline. getSize reshapes the line's font metrics around the drawable's height and reports its
 * width, and draw centres the drawable between the line's top and bottom.
 */
package com.app.huibo.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class CenteredImageSpan extends ImageSpan {

    public CenteredImageSpan(Drawable drawable) {
        super(drawable);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = getDrawable();
        Rect rect = drawable.getBounds();
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = drHeight / 2;
            int fontCenterY = fontHeight / 4;
            // Example: a 40px drawable with font top -30 and bottom 10 gives centerY 20 and
            // fontCenterY 10, so ascent is -30 and descent is 10, which makes a 40px line.
            int halfHeight = centerY - fontCenterY;
            fm.ascent = -(centerY + fontCenterY);
            fm.descent = halfHeight;
            fm.top = fm.ascent;
            fm.bottom = halfHeight;
        }
        return rect.right;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        canvas.save();
        // With top 0, bottom 60 and a drawable 40px high, the shift is 10. The baseline argument y
        // is not used.
        int transY = (bottom - top - drawable.getBounds().bottom) / 2 + top;
        canvas.translate(x, transY);
        drawable.draw(canvas);
        canvas.restore();
    }

}
