/*
 * Draws a single line of text with its characters spread evenly across a fixed width equal to
 * alignCount sample characters, so labels of different lengths line up at both ends. Text and
 * count come from the styleable attributes, initSpacing measures the width once, onMeasure sizes
 * the view to it and onDraw places each character.
 */
package com.app.huibo.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

import com.app.huibo.R;

@SuppressLint("AppCompatCustomView")
public class AlignTextView extends TextView {

    private int textWidth;
    private float textSize;
    private Paint.FontMetricsInt fontMetrics;
    private int alignCount = 0;
    private String text;
    private Paint paint;
    private String spacingText = "";

    public AlignTextView(Context context) {
        this(context, null);
    }

    public AlignTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AlignTextView);
        // Indexes 1 and 0 supply the text and the count; the count defaults to 0, giving zero
        // width.
        text = typedArray.getString(1);
        alignCount = typedArray.getInt(0, 0);
        initSpacing();
        typedArray.recycle();
    }

    private void initSpacing() {
        paint = new Paint();
        // Size and color are captured once here, so later size or color changes on the TextView do
        // not reach this paint.
        textSize = getTextSize();
        paint.setAntiAlias(true); // 抗锯齿
        paint.setTextSize(textSize);
        paint.setColor(getTextColors().getDefaultColor());
        fontMetrics = paint.getFontMetricsInt();
        for (int i = 0; i < alignCount; i++) {
            spacingText = spacingText + "啊";
        }
        textWidth = (int) paint.measureText(spacingText);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect rect = new Rect(0, 0, textWidth, getHeight());
        // Centers the font's top-to-bottom box vertically in the view height.
        int baseline = (rect.bottom + rect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        char[] ch = text.toCharArray();
        float x;
        float width = textWidth;
        float charsWidth = ch.length * textSize;
        // Leftover width is shared between characters, each taken as textSize wide: width 160,
        // textSize 40 and two characters give gap 80, drawing at x 0 and 120, and with one
        // character only x 0 is used.
        int gap = (int) ((width - charsWidth) / (ch.length - 1));
        for (int i = 0, len = ch.length; i < len; i++) {
            x = i * (textSize + gap);
            canvas.drawText(String.valueOf(ch[i]), x, baseline, paint);
        }
        // TextView's own text is drawn on top afterwards; a String passed to setText binds to the
        // overload below and only changes the custom-drawn text.
        super.onDraw(canvas);
    }

    // 重写测量的宽高方法
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textHeight = fontMetrics.bottom - fontMetrics.top;
        // Parent constraints are ignored, so the size is textWidth by the font line height.
        int measuredWidth = MeasureSpec.getSize(textWidth);
        int measuredHeight = MeasureSpec.getSize(textHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

}
