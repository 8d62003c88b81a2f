/*
 * Replaces the covered characters with a fixed label. getSize reserves the label's width at the
 * paint's current size, and draw halves the paint's text size, then draws the label raised above
 * the baseline by the new ascent.
 */
package com.app.huibo.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public class TagSpan extends ReplacementSpan {

    private String text;

    public TagSpan(String text) {
        this.text = text;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return (int) paint.measureText(this.text);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        paint.setTextSize(paint.getTextSize() / 2);
        canvas.drawText(this.text, x, y + paint.ascent(), paint);
    }
}
