/*
 * Draws a filled circle with a progress ring hugging its outer edge and the percentage centred
 * inside. Sizes come from fixed dp values, not from the view bounds, and onDraw recomputes the
 * centre from the current size each time. setProgress stores the value and schedules a redraw.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

/**
 * 带百分比的版本更新进度条
 */
public class UpdateAppProgress extends View{
    private float radius = CommonUtils.dpToPx(80);//圆形半径
    private Paint pBgCircle;
    private Paint pArc;
    private Paint pText;
    private int progress;
    private int maxProgress = 100;
    private int centerX;
    private int centerY;
    private float strokeWidth = CommonUtils.dpToPx(8);//画曲线的宽度
    /**
     * The stroke is centred on the path, so pushing the path out by half the stroke width makes
     * the ring's inner edge touch the circle's rim.
     */
    private float arcRadius = radius + strokeWidth / 2;//画曲线实际的圆形半径
    private float textWidth;//百分比文字实际的宽度
    private float textHeight;//百分比文字实际的高度

    public UpdateAppProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        pBgCircle = new Paint();
        pBgCircle.setAntiAlias(true); // 设置画笔为抗锯齿
        pBgCircle.setColor(getResources().getColor(R.color.color_333333)); // 设置颜色
        pBgCircle.setStyle(Paint.Style.FILL); // 设置填充样式

        pArc = new Paint();
        pArc.setAntiAlias(true); // 设置画笔为抗锯齿
        pArc.setColor(getResources().getColor(R.color.base_color)); // 设置颜色
        pArc.setStyle(Paint.Style.STROKE); // 设置填充样式
        pArc.setStrokeWidth(strokeWidth);//设置曲线的宽度

        pText = new Paint();
        pText.setAntiAlias(true); // 设置画笔为抗锯齿
        pText.setStyle(Paint.Style.FILL); // 设置填充样式
        pText.setARGB(255, 255, 255, 255);
        // The text size is a third of the radius. The line height is computed once here, as
        // descent minus ascent rounded up, and reused on every draw.
        pText.setTextSize(radius / 3);
        Paint.FontMetrics fm = pText.getFontMetrics();
        textHeight = (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //圆心位置为View的中心
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        //画圆
        canvas.drawCircle(centerX, centerY, radius, pBgCircle);
        // At 0, only the background circle is drawn, with no ring and no "0%".
        if (progress > 0) {
            // This is a square of side 2*arcRadius around the centre. drawArc starts at -90°, the
            // top, and sweeps progress/maxProgress*360 clockwise: 25 gives 90°, ending at three
            // o'clock.
            RectF rectF = new RectF();
            rectF.left = centerX - arcRadius;// 左上角x
            rectF.top = centerY - arcRadius;// 左上角y
            rectF.right = centerX - arcRadius + arcRadius * 2;// 右下角x
            rectF.bottom = centerY - arcRadius + arcRadius * 2;// 右下角y
            //画曲线
            canvas.drawArc(rectF, -90f, (float) progress / maxProgress * 360, false, pArc);
            //在圆心中央写百分比
            String text = progress + "%";
            textWidth = pText.measureText(text, 0, text.length());
            // The baseline sits a quarter of the line height below the centre, which roughly
            // centres the glyphs vertically. The width is measured per string, since "5%" and
            // "100%" differ.
            canvas.drawText(text, centerX - textWidth / 2, centerY + textHeight / 4, pText);
        }
    }

    /**
     * postInvalidate only queues a redraw, so this may be called from a download thread. The value
     * is not clamped here.
     */
    public void setProgress(int p) {
        progress = p;
        postInvalidate();//可以在子线程更新
    }
}
