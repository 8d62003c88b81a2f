/*
 * Colours a tappable stretch of text with the colour given at construction, removes the underline
 * ClickableSpan would draw, and passes each tap to the SpanClickListener if one has been set.
 */
package com.app.huibo.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class ClickSpan extends ClickableSpan {

    private SpanClickListener listener;
    private int color;

    public ClickSpan(int color) {
        this.color = color;
    }

    @Override
    public void onClick(View widget) {
        // Taps before setListener is called are ignored.
        if (listener != null) {
            listener.onSpanClick();
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(color);
        ds.setUnderlineText(false);
    }

    public void setListener(SpanClickListener listener) {
        this.listener = listener;
    }

    public interface SpanClickListener{
        void onSpanClick();
    }
}
