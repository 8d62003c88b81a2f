/*
 * ImageView the user moves with one finger and scales with a two-finger pinch by changing its own
 * frame through layout and setFrame. onTouchEvent keeps a mode: press enters DRAG, a second
 * pointer enters ZOOM, a pointer lifting or the final up returns to NONE, and moves go to
 * handleMove for the current mode. Each pinch change over 5 px grows or shrinks the frame by one
 * zoom step, and cutHeight is the height under which shrinking stops. setImageBitmap records size
 * fields from the bitmap.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class DragImageView extends ImageView {

    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    private Activity mActivity;


    public void setActivity(Activity activity){
        this.mActivity=activity;
    }

    public int getCutHeight() {
        return cutHeight;
    }

    public void setCutHeight(int cutHieght) {
        this.cutHeight = cutHieght;
    }

    private int screen_W;
    private int screen_H;

    public void setScreen_W(int screen_W) {
        this.screen_W = screen_W;

    }
    public void setScreen_H(int screen_H) {
        this.screen_H = screen_H;
    }

    /**图片原始宽度*/
    private int imageWidth;
    /**图片原始高度*/
    private int imageHeight;
    /**缩放之后宽度*/
    private int scaledWidth;
    /**缩放之后 高度 */
    private int scaledHeight;
    private int halfImageWidth;
    private int halfImageHeight;

    /**
     * -1 marks bounds not yet recorded; onLayout keeps only the first bounds it sees.
     */
    private int initTop=-1;
    private int initRight=-1;
    private int initBottom=-1;
    private int initLeft=-1;

    /**
     * Finger offset from the view's edge at press, kept so the view does not jump to the finger.
     */
    private int downOffsetX;
    private int downOffsetY;
    private int lastRawX;
    private int lastRawY;

    /**
     * Finger distance at the last applied zoom step.
     */
    private float lastSpacing;
    private float currentSpacing;

    /**缩放步伐*/
    private float zoom=0.05f;

    /**触摸模式--默认NONE*/
    private TouchMode touchMode = TouchMode.NONE;
    /**是否缩放结束--否*/
    private boolean isZoomEnd = false;

    /**剪切区域高度*/
    private int cutHeight=0;

    public DragImageView(Context context) {
        super(context);
    }

    public DragImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The bitmap must not be null, since its size is read right away; scaled sizes are three times
     * the original.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        this.imageWidth = bitmap.getWidth();
        this.imageHeight = bitmap.getHeight();

        this.scaledWidth = imageWidth * 3;
        this.scaledHeight = imageHeight * 3;
        this.halfImageWidth = imageWidth / 2;
        this.halfImageHeight = imageHeight / 2;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if(initTop==-1){
            initTop=top;
            initLeft=left;
            initBottom=bottom;
            initRight=right;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The mask strips the pointer index so POINTER_DOWN and POINTER_UP match for any finger.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                startZoom(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = TouchMode.NONE;
                if (isZoomEnd) {

                }
                break;
            case MotionEvent.ACTION_MOVE:
                handleMove(event);
                break;
            case MotionEvent.ACTION_UP:
                touchMode = TouchMode.NONE;
                break;
            default:
                break;
        }
        // Every event is consumed so this view keeps receiving the MOVE and UP that follow.
        return true;
    }

    /**
     * 按下开始拖动
     */
    void startDrag(MotionEvent event) {
        touchMode = TouchMode.DRAG;
        lastRawX = (int) event.getRawX();
        lastRawY = (int) event.getRawY();

        // X offset uses the view-local coordinate, Y uses raw Y minus the view's top.
        downOffsetX = (int) event.getX();
        downOffsetY = lastRawY - this.getTop();

    }

    /**
     * 开始缩放
     */
    void startZoom(MotionEvent event) {
        // Zoom starts only with exactly two pointers down.
        if (event.getPointerCount() == 2) {
            touchMode = TouchMode.ZOOM;
            lastSpacing = getSpacing(event);
        }
    }

    /**
     * 处理移动（拖动或缩放）
     */
    void handleMove(MotionEvent event) {

        if (touchMode == TouchMode.DRAG) {
            // The frame is moved only while the last raw point stays within these fixed limits of
            // the current left and top; a larger jump restarts the drag from the current point.
            // The move uses the previous raw point, then stores the current one, so the frame
            // trails one event behind.
            if(Math.abs(lastRawX - downOffsetX-getLeft())<188 && Math.abs(lastRawY
                    -downOffsetY-getTop())<185){
                // The frame keeps its size and moves so the finger stays at the stored offset.
                layoutAt((lastRawX - downOffsetX),//
                        (lastRawY - downOffsetY),//
                        (lastRawX + this.getWidth() - downOffsetX),//
                        (lastRawY - downOffsetY + this.getHeight()));

                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
            } else {
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                downOffsetX = lastRawX - this.getLeft();
                downOffsetY = lastRawY - this.getTop();
            }
        } else if (touchMode == TouchMode.ZOOM) {

            float newDist = getSpacing(event);
            // Finger distances of 10 px or less are ignored.
            if (newDist > 10f) {
                currentSpacing = getSpacing(event);
                float ext = (currentSpacing - lastSpacing);
                // A step happens only past 5 px, and lastSpacing is updated only then, so slow
                // moves add up: 100 to 104 does nothing, to 107 grows once and the base becomes
                // 107.
                if (ext != 0 && Math.abs(ext) > 5) {
                    if (ext > 0) {
                        scaleImage(zoom, 3);
                    } else {
                        scaleImage(zoom, 4);
                    }
                    lastSpacing = currentSpacing;
                }
            }
        }
    }

    /**
     * 获取两指间距
     */
    private float getSpacing(MotionEvent event) {
        // Reads pointers 0 and 1, so at least two pointers must be down; ZOOM is only entered with
        // two.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * 在指定位置布局控件
     */
    private void layoutAt(int left, int top, int right, int bottom){
        this.layout(left, top, right, bottom);
    }

    /**
     * 缩放
     *
     * @param ratio 缩放比例
     * @param op    是增大还是减小 3增加 4减小
     */
    private void scaleImage(float ratio, int op){
        // Each enlarge step pushes every side out by 5% of the current size: 400 x 300 becomes 440
        // x 330.
        if (op == 3) {//放大
            // Growth stops once width exceeds 9000 or height exceeds 18000.
            if (this.getWidth() > 9000 || this.getHeight() > 18000) {
                return;
            }
            //放大
            this.setFrame(this.getLeft() - (int) (this.getWidth() * ratio)
                    , this.getTop() - (int) (this.getHeight() * ratio),
                    this.getRight() + (int) (this.getWidth() * ratio),
                    this.getBottom() + (int) (ratio * this.getHeight()));
        } else if (op == 4) {//缩小
            // The check is made before the step, so the final shrink can leave the height a little
            // under cutHeight, e.g. 105 with cutHeight 100 becomes about 95.
            if(this.getHeight()<cutHeight){
                return;
            }
            //缩小
            this.setFrame(this.getLeft() + (int) (this.getWidth() * ratio),
                    this.getTop() + (int) (this.getHeight() * ratio),
                    this.getRight() - (int) (this.getWidth() * ratio),
                    this.getBottom() - (int) (ratio * this.getHeight()));
        }

    }

}
