/*
 * Builds a solid rounded-rectangle background from color and dimension resources. It takes the app
 * context from AppContextHolder, so callers pass no context.
 */
package com.app.huibo.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;

import com.app.huibo.model.AppContextHolder;

/**
 * 代码生成的背景图
 */
public class DrawableUtils {

    /**
     * 纯色圆角背景
     *
     * @param colorRes  填充颜色资源
     * @param radiusRes 圆角半径的尺寸资源
     */
    public static Drawable getRoundBackground(int colorRes, int radiusRes) {
        Context context = AppContextHolder.getContext();
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(ContextCompat.getColor(context, colorRes));
        // getDimension converts the resource to pixels for the current screen density.
        drawable.setCornerRadius(context.getResources().getDimension(radiusRes));
        return drawable;
    }
}
