/*
 * Shows images from URLs in an ImageView, a BitmapCallback, or both. It tries three sources in
 * turn: the shared in-memory BitmapCache, a file under AppPaths.imageDir, and finally a Volley
 * ImageRequest queued on HttpClientHolder's queue. Memory and disk use one key derived from the
 * URL by getFileName, and a network result is written to both before delivery, so later calls stop
 * at an earlier source. Every path ends in applyBitmap, which decides whether the view, the error
 * image and the callback are updated.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.app.huibo.model.HttpClientHolder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageLoader {
    private static ExecutorService threadPool;
    private static BitmapCache bitmapCache;

    static {
        ImageLoader.threadPool = Executors.newFixedThreadPool(3);
    }

    private ImageLoader() {}

    private static class InstanceHolder {
        private static ImageLoader instance;
        
        static {
            instance = new ImageLoader();
        }
    } 

    /**
     * Creates the shared static cache on the first call. The constructor is private, so any caller
     * holding an instance has passed through here, and bitmapCache is set before displayInternal
     * reads it.
     */
    public static synchronized ImageLoader getInstance() {
        if (ImageLoader.bitmapCache == null) {
            ImageLoader.bitmapCache = new BitmapCache();
        }
        return InstanceHolder.instance;
    }

    /**
     * The overloads differ only in their defaults: here there is no callback, bindByTag is false
     * and keepRatio is true. An errorResId of -1 means no error image, since applyBitmap needs a
     * value above 0.
     */
    public void display(final Activity activity, final String url, final ImageView imageView, final int errorResId) {
        this.displayInternal(activity, url, imageView, errorResId, null, false, true);
    }

    public void display(final Activity activity, final String url, final BitmapCallback callback) {
        this.displayInternal(activity, url, null, -1, callback, false, true);
    }

    public void display(final Activity activity, final String url, final ImageView imageView, final BitmapCallback callback, final boolean bindByTag, final boolean keepRatio) {
        this.displayInternal(activity, url, imageView, -1, callback, bindByTag, keepRatio);
    }



    public void display(final Activity activity, final String url, final ImageView imageView, final int errorResId, final boolean bindByTag) {
        this.displayInternal(activity, url, imageView, errorResId, null, bindByTag, true);
    }

    public void display(final Activity activity, final String url, final ImageView imageView, final int errorResId, final boolean bindByTag, final boolean keepRatio) {
        this.displayInternal(activity, url, imageView, errorResId, null, bindByTag, keepRatio);
    }

    /**
     * Does nothing, not even a callback, for a null activity or an empty url, and swallows any
     * exception. The cache lookup and disk decode run on the calling thread; only the network
     * fetch is queued.
     */
    public void displayInternal(final Activity activity, final String url, final ImageView imageView, final int errorResId, final BitmapCallback callback, final boolean bindByTag, final boolean keepRatio) {
        try {
            if (activity != null && !TextUtils.isEmpty((CharSequence)url)) {
                final String fileName = this.getFileName(url);
                Bitmap bitmap = null;
                // PhotoSelectAndUploadUtils.HEAD_TEMP_PATH never reads from the memory cache, so it
                // is decoded from disk or fetched again on every call.
                if (!url.equals(PhotoSelectAndUploadUtils.HEAD_TEMP_PATH)) {
                    bitmap = bitmapCache.getBitmap(fileName);
                }
                if (bitmap == null) {
                    // Passes the view's current size to decodeBitmap. A view that is absent or not
                    // yet laid out contributes 0 for both sides.
                    bitmap = ImageUtils.decodeBitmap(activity, AppPaths.imageDir + "/" + fileName, (imageView == null) ? 0 : imageView.getWidth(), (imageView != null) ? imageView.getHeight() : 0, keepRatio);
                    if (bitmap != null) {
                        bitmapCache.putBitmap(fileName, bitmap);
                        this.applyBitmap(imageView, bindByTag, callback, url, bitmap, errorResId);
                    }
                    else {
                        final int[] targetSize = this.computeTargetSize(imageView, activity);
                        this.loadFromNetwork(url, imageView, errorResId, targetSize, callback, bindByTag);
                    }
                }
                else {
                    this.applyBitmap(imageView, bindByTag, callback, url, bitmap, errorResId);
                }
            }
        }
        catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * Gives the largest size for the network decode. A laid-out 200x100 view yields 300x150, while
     * a missing view or one with a zero side falls back to the full display, e.g. 1080x1920.
     */
    private int[] computeTargetSize(final ImageView imageView, final Activity activity) {
        int targetWidth = 0;
        int targetHeight = 0;
        if (activity == null) {
            return new int[] { targetWidth, targetHeight };
        }
        final int width = (imageView == null) ? 0 : imageView.getWidth();
        final int height = (imageView == null) ? 0 : imageView.getHeight();
        final DisplayMetrics metric = CommonUtils.getDisplayMetrics(activity);
        if (width != 0 && height != 0) {
            targetHeight = (int)(height * 1.5);
            targetWidth = (int)(width * 1.5);
        }
        else {
            targetWidth = metric.widthPixels;
            targetHeight = metric.heightPixels;
        }
        return new int[] { targetWidth, targetHeight };
    }

    private void loadFromNetwork(final String url, final ImageView imageView, final int errorResId, final int[] targetSize, final BitmapCallback callback, final boolean bindByTag) {
        // ImageRequest limits the decoded image to targetSize and decodes it as RGB_565, which
        // uses two bytes per pixel.
        final com.android.volley.toolbox.ImageRequest req = new com.android.volley.toolbox.ImageRequest(url, new com.android.volley.Response.Listener<Bitmap>() {
            @Override
            public void onResponse(final Bitmap response) {
                final String fileName = ImageLoader.this.getFileName(url);
                ImageLoader.bitmapCache.putBitmap(fileName, response);
                // Saved as JPEG under the same name used for the disk lookup, so the next display
                // finds it without a request.
                ImageUtils.saveJpeg(response, AppPaths.imageDir + "/" + fileName);
                ImageLoader.this.applyBitmap(imageView, bindByTag, callback, url, response, errorResId);
            }
        },  targetSize[0], targetSize[1], Bitmap.Config.RGB_565, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(final com.android.volley.VolleyError error) {
                ImageLoader.this.applyBitmap(imageView, bindByTag, callback, url, null, errorResId);
            }
        });
        HttpClientHolder.getClient().add(req);
    }

    private boolean isTagMatch(final ImageView imageView, final String url) {
        // Compares the tag's string form, so only a view whose tag still equals this url counts.
        return imageView != null && !TextUtils.isEmpty((CharSequence)url) && imageView.getTag() != null && imageView.getTag().toString().equals(url);
    }

    private void applyBitmap(final ImageView imageView, final boolean bindByTag, final BitmapCallback callback, final String url, final Bitmap response, final int errorResId) {
        // For a missing bitmap, the error image is set only when errorResId is above 0 and, with
        // bindByTag, the tag still matches. The callback always gets null.
        if (response == null) {
            if (imageView != null && errorResId > 0 && (!bindByTag || this.isTagMatch(imageView, url))) {
                imageView.setImageResource(errorResId);
            }
            if (callback != null) {
                callback.onBitmapLoaded(null);
            }
            return;
        }
        // With bindByTag, the bitmap is set only while the view's tag still equals url. A view
        // whose tag now holds another URL is left untouched, and the callback gets
        // null.
        if (bindByTag) {
            if (this.isTagMatch(imageView, url)) {
                imageView.setImageBitmap(response);
                if (callback != null) {
                    callback.onBitmapLoaded(response);
                }
            }
            else {
                if (callback != null) {
                    callback.onBitmapLoaded(null);
                }
            }
        }
        else {
            // Without bindByTag, the callback runs before the view is set, and the view is updated
            // whatever its tag holds.
            if (callback != null) {
                callback.onBitmapLoaded(response);
            }
            if (imageView != null) {
                imageView.setImageBitmap(response);
            }
        }
    }

    private String getFileName(final String url) {
        if (!TextUtils.isEmpty((CharSequence)url)) {
            String fileName = "";
            final int urlLength = url.length();
            if (urlLength < 15) {
                return url;
            }
            fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
            if (fileName.length() >= 8) {
                return fileName;
            }
            fileName = url.substring(8, urlLength);
            return fileName;
        }
        return "";
    }

    /**
     * Sets the tag before displaying because the tag-bound display drops results for views whose
     * tag no longer matches. An empty url clears the tag, so loads still pending for this view are
     * dropped too. imageView must not be null.
     */
    public void setImage(final Activity mActivity, final ImageView imageView, final String url, final int defaultRes) {
        if (TextUtils.isEmpty((CharSequence)url)) {
            imageView.setTag("");
            imageView.setImageResource(defaultRes);
        }
        else {
            imageView.setTag(url);
            getInstance().display(mActivity, url, imageView, defaultRes, true);
        }
    }

    public interface BitmapCallback
    {
        /**
         * Receives the bitmap, or null after a failure or when a tag-bound view has moved on to
         * another URL.
         */
        void onBitmapLoaded(final Bitmap bitmap);
    }
}
