/*
 * A ViewPager that pages through a list of image addresses, loading each page's image through
 * ImageLoader. It mirrors the selected page in a row of dot ImageViews built in a LinearLayout the
 * caller supplies. init() must run before anything shows: it copies the list, rebuilds the dots
 * and the adapter, selects page 0 and starts a self-reposting runnable that advances one page per
 * interval and wraps to the first. The loop runs only with two or more pictures and pauses while a
 * finger is down or the view is detached. It is removed before each restart, so two copies never
 * run at once.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.huibo.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告轮播图：图片自动轮流翻页（按住时暂停），下方圆点标出当前页
 */
public class AdvertGallery extends ViewPager {

    /**
     * Starts empty so that startAutoScroll posts nothing when the view is attached before init.
     */
    private List<String> pictures = new ArrayList<>();
    private LinearLayout dotLayout;
    private int focusedDotRes;
    private int normalDotRes;
    private int interval;
    private OnAdvertItemClickListener itemClickListener;

    private Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps after the last page: with 3 pictures, page 2 goes to page 0.
            setCurrentItem((getCurrentItem() + 1) % pictures.size());
            // Reposts itself, so one post keeps paging until stopAutoScroll removes it.
            postDelayed(this, interval);
        }
    };

    public AdvertGallery(Context context) {
        this(context, null);
    }

    public AdvertGallery(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnPageChangeListener(new SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the dots in step with swipes as well as with automatic paging.
                showDot(position);
            }
        });
    }

    /**
     * Shows the pictures from the first one, changing page every interval ms; may be called again
     * with new pictures.
     *
     * @param dotLayout     gets one dot per picture
     * @param focusedDotRes the current page's dot
     * @param normalDotRes  the other dots
     */
    public void init(final Activity activity, List<String> pictureUrls, int interval, LinearLayout dotLayout,
                     int focusedDotRes, int normalDotRes) {
        // Cancels the loop of an earlier init before the list changes underneath it.
        stopAutoScroll();
        // A copy, so later changes to the caller's list do not alter the adapter's count.
        this.pictures = new ArrayList<>(pictureUrls);
        this.interval = interval;
        this.dotLayout = dotLayout;
        this.focusedDotRes = focusedDotRes;
        this.normalDotRes = normalDotRes;

        dotLayout.removeAllViews();
        // 3 dp in px: at density 2 this gives 6 px on each side of a dot.
        int margin = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pictures.size(); i++) {
            ImageView dot = new ImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, 0, margin, 0);
            // Dots get no image here. showDot sets every one, and picture i's dot is child i.
            dotLayout.addView(dot, params);
        }

        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictures.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(activity);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.getInstance().display(activity, pictures.get(position), imageView, -1);
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // Reports the page index this view was created for.
                            itemClickListener.onItemClick(position);
                        }
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // setCurrentItem need not fire onPageSelected when page 0 is already current, so the dots
        // are set directly.
        setCurrentItem(0);
        showDot(0);
        startAutoScroll();
    }

    public void setMyOnItemClickListener(OnAdvertItemClickListener listener) {
        itemClickListener = listener;
    }

    private void showDot(int position) {
        if (dotLayout == null) {
            return;
        }
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            ((ImageView) dotLayout.getChildAt(i)).setImageResource(i == position ? focusedDotRes : normalDotRes);
        }
    }

    private void startAutoScroll() {
        stopAutoScroll();
        // A single picture never pages, and the guard also keeps an empty list from reaching the
        // modulo in autoScrollRunnable.
        if (pictures.size() > 1) {
            postDelayed(autoScrollRunnable, interval);
        }
    }

    private void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch pauses paging even during a drag; lifting the finger or cancelling restarts it
        // with a full interval.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            stopAutoScroll();
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the post here keeps the loop from running while the view is off screen.
        stopAutoScroll();
        super.onDetachedFromWindow();
    }

    public interface OnAdvertItemClickListener {
        void onItemClick(int position);
    }
}
