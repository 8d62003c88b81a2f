/*
 * Draws one line of text followed by a row of drawable images, cutting the text and adding "..."
 * when both do not fit the view width. updateContent stores the image ids and text and takes the
 * first image's height, which onMeasure and drawTextAndImages then use. onDraw passes to
 * drawContent, which picks a case and may replace text with a shortened copy through ellipsizeText
 * or a fixed-length cut, then drawTextAndImages paints it. remainingWidth is shared between
 * drawContent and ellipsizeText and must be set before each ellipsizeText call.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.app.huibo.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTextImageMix extends View {
    /**
     * imageHeight comes only from the first image in the list and is used both for the measured
     * height and for vertical placement.
     */
    private int imageHeight = 0,viewWidth = 0;//图片高度、控件宽度
    private int textSize;//字号大小
    private Paint paint;//画笔
    private int textColor;//字体颜色
    private Paint.FontMetricsInt fontMetrics;//字体度量
    private String text;//文本
    private List<Integer> imageResIds;//图片资源
    private int imageSpacing;//图片间隔
    private int textImageSpacing;//文本和图片的间隔
    /**
     * Set by drawContent just before ellipsizeText, which then lowers it by textSize.
     */
    private float remainingWidth = 0;//剩余宽度
    /**
     * Number of characters kept before "..." when the images leave too little room; defaults to 3.
     */
    private int maxTextLength = 0;//最大文本长度
    private final String ellipsis = "...";//省略号
    private String fontStyle;

    public CustomTextImageMix(Context context) {
        this(context, null);
    }

    public CustomTextImageMix(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomTextImageMix(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        imageResIds = new ArrayList<>();
        // Attributes are read by their index within this styleable, so the index order must match
        // its declaration.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Custom_textImage, defStyleAttr, 0);
        text = typedArray.getString(2);
        textSize = (int) typedArray.getDimension(5, 2.1310342E09F);
        textColor = typedArray.getColor(3, Color.BLACK);
        imageSpacing = (int) typedArray.getDimension(0, 2.1310342E09F);
        textImageSpacing = (int) typedArray.getDimension(4, 2.1310342E09F);
        maxTextLength = typedArray.getInteger(1, 3);
        fontStyle=typedArray.getString(6);
        paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);
        // Only the exact value "bold" turns on fake bold; any other value keeps normal weight.
        if (!TextUtils.isEmpty(fontStyle) && fontStyle.equals("bold")){
            paint.setFakeBoldText(true);
        }
        // Metrics are taken once here, so later text size changes would not reach onMeasure;
        // setTextColor changes only color, which does not affect them.
        fontMetrics = paint.getFontMetricsInt();
        typedArray.recycle();
    }

    /**
     * Passing a null list clears all images, so setText leaves text only.
     */
    public void setText(String text) {
        updateContent(null, text);
    }

    /**
     * Passing "" leaves the current text unchanged, because updateContent only replaces non-empty
     * text.
     */
    public void setImageIndexList(List<Integer> imageResIds) {
        updateContent(imageResIds, "");
    }

    /**
     * The list is always cleared, but imageHeight is only updated for a non-empty list, so an old
     * height stays after the images are removed. Text is trimmed and all spaces are removed, e.g.
     * " a b " becomes "ab". Only invalidate is called, so the measured height is not recomputed
     * here.
     */
    public void updateContent(List<Integer> imageResIds, String text) {
        this.imageResIds.clear();
        if (imageResIds != null && imageResIds.size() > 0) {
            this.imageResIds.addAll(imageResIds);
            imageHeight = getImageHeight(this.imageResIds.get(0));
        }
        if (!TextUtils.isEmpty(text))
            this.text = text.trim().replace(" ", "");
        invalidate();
    }

    /**
     * Never returns null.
     */
    public String getText() {
        if (TextUtils.isEmpty(text))
            return "";
        return text;
    }

    public void setTextColor(int textColor) {
        paint.setColor(textColor);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int textViewHeight = fontMetrics.bottom - fontMetrics.top;
        int imageHeight = this.imageHeight;
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Height is the larger of image height and font height and ignores heightMeasureSpec;
        // width is whatever size the parent's spec gives.
        int viewHeight = MeasureSpec.getSize(imageHeight > textViewHeight ? imageHeight : textViewHeight);
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(text) && imageResIds.size() == 0)
            return;
        viewWidth = getWidth();
        // Drawing may shorten text; the finally block restores it even if drawing throws.
        String fullText = text;
        try {
            drawContent(canvas);
        } finally {
            text = fullText;
        }
    }

    /**
     * 根据文本和图片的宽度分场景绘制
     * 场景1：文本超出边界，只需要截取部分绘制，带上省略号
     * 场景2：文本没有超出边界，可以正常绘制全部内容
     * 场景3：文本和图片全部超出边界，目前只需要考虑截取最短的文本长度，作为可变文本的部分(如果图片宽度超过总宽度就不需要考虑文本的长度了)
     */
    private void drawContent(Canvas canvas) {
        // Every shortening branch below overwrites text itself. onDraw restores the full text
        // afterwards, so later draws and getText see the full string.
        if (!TextUtils.isEmpty(text) && imageResIds.size() == 0) {
            // With no images the whole view width is open to the text.
            remainingWidth = viewWidth;
            ellipsizeText();
            drawTextAndImages(canvas);
        } else if (TextUtils.isEmpty(text) && imageResIds.size() > 0) {
            drawTextAndImages(canvas);
        } else {
            float imageAllWidth = getAllImageWidth();
            // One textSize is added as a margin, matching the textSize that ellipsizeText
            // subtracts.
            float textWidth = paint.measureText(text) + textSize;
            // Example: width 300, images 100, text 150 plus textSize 30 gives 280, which fits, so
            // everything is drawn unchanged.
            if (textWidth + imageAllWidth <= viewWidth) {
                drawTextAndImages(canvas);
            } else {
                float minTextWidth = getMinTextWidth();
                remainingWidth = viewWidth - imageAllWidth;
                // If the images leave less room than the minimal cut text, the text is cut to
                // maxTextLength characters whatever the width, e.g. "abcdef" with 3 becomes
                // "abc...".
                if (remainingWidth <= 0 || remainingWidth < minTextWidth) {
                    text = text.length() > maxTextLength ? text.substring(0, maxTextLength) + ellipsis : text;
                    drawTextAndImages(canvas);
                } else {
                    ellipsizeText();
                    drawTextAndImages(canvas);
                }
            }
        }
    }

    /**
     * 绘制文本和图片图片资源，文本截取，图片保证大小，通过间隔控制绘制位置
     */
    private void drawTextAndImages(Canvas canvas) {
        if (canvas == null)
            return;
        Rect rect = new Rect();
        boolean showText = !TextUtils.isEmpty(text);
        if (showText) {
            // The text's bounds give its x start (rect.left) and, through rect.right, where the
            // images begin.
            paint.getTextBounds(text, 0, text.length(), rect);
            // When images are taller than textSize, the baseline centers the text in imageHeight:
            // with imageHeight 60, descent minus ascent 40 and ascent -30, the baseline is 10 + 30
            // = 40.
            if (imageHeight > textSize)
                canvas.drawText(text, rect.left, (imageHeight - (paint.descent() - paint.ascent())) / 2.0F - paint.ascent(), paint);
            else
                canvas.drawText(text, rect.left, -fontMetrics.top, paint);
        }
        // Without text the bounds stay empty, so the first image starts at x 0.
        float newStartX = Math.abs(rect.left) + Math.abs(rect.right);
        float cursorX = 0;
        // Each image is decoded on every draw. Example: text ending at 100, textImageSpacing 10,
        // imageSpacing 5, images 40 wide: they start at 110, 155 and 200.
        for (int i = 0; i < imageResIds.size(); i++) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResIds.get(i));
            if (i == 0) {
                cursorX = bitmap.getWidth();
                newStartX += showText ? textImageSpacing : 0;
            } else {
                newStartX = newStartX + imageSpacing + cursorX;
                cursorX = bitmap.getWidth();
            }
            // An image is drawn only if its left edge is inside the width, so the last one may be
            // clipped on the right; it sits at the top when images are taller than textSize,
            // otherwise centered on the font height.
            if (newStartX <= viewWidth)
                canvas.drawBitmap(bitmap, newStartX, imageHeight > textSize ? 0 : Math.abs((-fontMetrics.top + fontMetrics.bottom) / 2 - bitmap.getHeight() / 2), paint);
        }
    }

    /**
     * 截取后绘制文本长度
     */
    private void ellipsizeText() {
        // With no room left the text is left whole.
        if (TextUtils.isEmpty(text) || remainingWidth <= 0) return;
        float width = paint.measureText(text);
        remainingWidth = remainingWidth - textSize;
        if (width > remainingWidth) {
            // breakText counts the characters that fit in the room minus the ellipsis width, e.g.
            // 200 px left and a 20 px "..." leave 180 px of text.
            int chars = paint.breakText(text, true, remainingWidth - getEllipsisWidth(), null);
            text = text.substring(0, chars) + ellipsis;
        }
    }

    /**
     * 获取最短文本长度，包含省略号（没有文本则返回0）
     */
    private float getMinTextWidth() {
        if (TextUtils.isEmpty(text)) return 0;
        if (text.length() <= maxTextLength)
            return paint.measureText(text);
        return paint.measureText(text.substring(0, maxTextLength) + ellipsis);
    }

    /**
     * 获取文本中省略号的长度
     */
    private float getEllipsisWidth() {
        return paint.measureText(ellipsis);
    }

    /**
     * 获取所有图片的宽度，如果有文本的话，需要加上文本和图片的间隔
     */
    private int getAllImageWidth() {
        if (imageResIds.size() <= 0) return 0;
        boolean showText = !TextUtils.isEmpty(text);
        int allImageWidth = 0;
        for (int i = 0; i < imageResIds.size(); i++) {
            if (i == 0) {
                // The text-to-image gap is counted only before the first image and only when there
                // is text, the same as drawTextAndImages.
                allImageWidth = allImageWidth + getImageWidth(imageResIds.get(i)) + (showText ? textImageSpacing : 0);
            } else {
                allImageWidth = allImageWidth + getImageWidth(imageResIds.get(i)) + imageSpacing;
            }
        }
        return allImageWidth;
    }

    /**
     * 获取图片宽度
     */
    private int getImageWidth(int resourceId) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bounds are decoded, so the size is read without building a bitmap.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resourceId, options);
            return options.outWidth;
        } catch (Exception e) {
            // Any failure ends in a width of 0.
            e.getLocalizedMessage();
        }
        return 0;
    }

    /**
     * 获取图片高度
     */
    private int getImageHeight(int resourceId) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resourceId, options);
            return options.outHeight;
        } catch (Exception e) {
            // Any failure ends in a height of 0.
            e.getLocalizedMessage();
        }
        return 0;
    }
}
