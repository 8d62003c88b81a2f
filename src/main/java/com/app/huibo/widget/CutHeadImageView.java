/*
 * Draws a crop overlay: four dim bands around a centered square, whose edge is outlined in white.
 * onMeasure stores the spec sizes, onDraw derives the square from them and keeps it as cutRect for
 * getCutRect. No children are laid out.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CutHeadImageView extends ViewGroup {
    private int viewWidth;
    private int viewHeight;
    /**
     * Null until the first onDraw.
     */
    private Rect cutRect;


    public CutHeadImageView(Context context) {
        super(context);
    }


    public CutHeadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CutHeadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {


    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The square's side is width minus two eighths, i.e. three quarters of the width, centered
        // vertically: 800 x 1200 gives divideWidth 100, side 600, divideHeight 300.
        int divideWidth=viewWidth/8;
        int divideHeight=(viewHeight-(viewWidth-divideWidth*2))/2;

        // Black at alpha 80 of 255 dims the area outside the square.
        Paint paint=new Paint();
        paint.setColor(Color.BLACK);
        paint.setAlpha(80);

        // Left and right bands cover the full height; top and bottom bands fill between them.
        canvas.drawRect(0,0,divideWidth,viewHeight,paint);
        canvas.drawRect(viewWidth-divideWidth,0,viewWidth,viewHeight,paint);
        canvas.drawRect(divideWidth,0,viewWidth-divideWidth,divideHeight,paint);
        canvas.drawRect(divideWidth,viewWidth-divideWidth*2+divideHeight,viewWidth-divideWidth,viewHeight,paint);

        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);

        // The outline sits 1 px inside the bands, e.g. (101, 301, 699, 899) for 800 x 1200.
        cutRect = new Rect(divideWidth + 1, divideHeight + 1, viewWidth - divideWidth - 1,
                viewHeight - divideHeight - 1);

        canvas.drawRect(cutRect, paint);
    }

    /**
     * Returns null before the first draw; a new Rect is built on every draw.
     */
    public Rect getCutRect(){
        return cutRect;
    }
}
