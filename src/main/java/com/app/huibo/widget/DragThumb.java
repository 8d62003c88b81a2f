/*
 * Draggable handle for a slider-like track. It keeps a horizontal position that callers move with
 * setX, a fixed vertical position, and a pressed flag toggled by press and release. It draws
 * either a pair of bitmaps or a filled circle, chosen once in the constructor, and picks the
 * pressed or normal look from the flag. hitTest decides whether a touch point grabs the handle,
 * using a square touch area that by default is larger than the drawn dot.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.TypedValue;

public class DragThumb {

    private float x;
    private final float y;

    /**
     * Scales x and y by independent factors, so the aspect ratio can change; filter=true smooths
     * the result. Example: 120x40 to 60x20 gives factors 0.5 and 0.5.
     */
    public static Bitmap scaleBitmap(Bitmap origin, int newWidth, int newHeight) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(origin, 0, 0, width, height, matrix, true);
    }

    private Bitmap normalBitmap;
    private Bitmap pressedBitmap;
    /**
     * When true, the bitmaps are drawn; when false, circles are drawn with the two paints, which
     * are created only in that mode.
     */
    private boolean useBitmap = false;
    private int normalColor;
    private Paint normalPaint;
    private int pressedColor;
    private Paint pressedPaint;
    private float radius;
    private final float normalHalfWidth;
    private final float normalHalfHeight;
    private final float pressedHalfWidth;
    private final float pressedHalfHeight;

    private final float touchRadius;
    private boolean pressed = false;

    public DragThumb(Context context, float y, int normalColor, int pressedColor, float radius, int normalBitmapId, int pressedBitmapId) {
        Resources resources = context.getResources();

        // Each state is scaled from its own resource to half width and full height, so 80x40
        // becomes 40x40.
        Bitmap bitmapTemp = BitmapFactory.decodeResource(resources, normalBitmapId);
        normalBitmap = scaleBitmap(bitmapTemp, bitmapTemp.getWidth() / 2, bitmapTemp.getHeight());
        Bitmap pressedTemp = BitmapFactory.decodeResource(resources, pressedBitmapId);
        pressedBitmap = scaleBitmap(pressedTemp, pressedTemp.getWidth() / 2, pressedTemp.getHeight());

        //如果使用自定义样式
        if (radius != -1 || normalColor != -1 || pressedColor != -1) {
            useBitmap = false;
            //圆点半径
            if (radius == -1) {
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, resources.getDisplayMetrics());
            } else {
                // radius is given in dp and converted to pixels here.
                this.radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, resources.getDisplayMetrics());
            }

            //圆点正常的颜色
            if (normalColor == -1) {
                this.normalColor = 0xFF33B5E5;
            } else {
                this.normalColor = normalColor;
            }
            //圆点的画笔
            normalPaint = new Paint();
            normalPaint.setColor(this.normalColor);
            normalPaint.setAntiAlias(true);


            //圆点被按下去的颜色
            if (pressedColor == -1) {
                this.pressedColor = 0xFF33B5E5;
            } else {
                this.pressedColor = pressedColor;
            }
            //圆点被按下去的画笔
            pressedPaint = new Paint();
            pressedPaint.setColor(this.pressedColor);
            pressedPaint.setAntiAlias(true);
        } else {
            //是否使用图片
            useBitmap = true;
        }

        // Half sizes come from the bitmaps even in circle mode, so both resources are decoded
        // either way. x starts at the normal half width.
        normalHalfWidth = normalBitmap.getWidth() / 2F;
        normalHalfHeight = normalBitmap.getHeight() / 2F;
        pressedHalfWidth = pressedBitmap.getWidth() / 2F;
        pressedHalfHeight = pressedBitmap.getHeight() / 2F;

        // Uses the raw dp radius argument, so -1 gives 24dp and 30 gives 30dp; the cast drops any
        // fraction.
        int touchSize = (int) Math.max(24, radius);
        touchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchSize, resources.getDisplayMetrics());
        x = normalHalfWidth;
        this.y = y;
    }

    public float getNormalHalfWidth() {
        return normalHalfWidth;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public boolean isPressed() {
        return pressed;
    }

    public void press() {
        pressed = true;
    }

    public void release() {
        pressed = false;
    }

    /**
     * A square test: both the horizontal and the vertical distance must be within touchRadius, so
     * the corners of the square also count as hits.
     */
    public boolean hitTest(float x, float y) {
        return Math.abs(x - this.x) <= touchRadius && Math.abs(y - this.y) <= touchRadius;
    }

    public void draw(Canvas canvas) {

        if (useBitmap) {
            Bitmap bitmap = pressed ? pressedBitmap : normalBitmap;
            if (pressed) {
                // Each bitmap is centred on (x, y) by subtracting the half sizes of the bitmap
                // actually drawn.
                canvas.drawBitmap(bitmap, x - pressedHalfWidth, y - pressedHalfHeight, null);
            } else {
                canvas.drawBitmap(bitmap, x - normalHalfWidth, y - normalHalfHeight, null);
            }
        } else {
            if (pressed) {
                canvas.drawCircle(x, y, radius, pressedPaint);
            } else {
                canvas.drawCircle(x, y, radius, normalPaint);
            }
        }

    }

}
