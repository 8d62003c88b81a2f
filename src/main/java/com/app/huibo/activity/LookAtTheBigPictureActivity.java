/*
 * Shows images full screen in a swipeable pager. Callers go through startWithImages or
 * startWithUrls, which pack the small and big image lists and a start index into the intent.
 * onCreate reads them back, sets one page per small image and jumps to the start index, while
 * onPageSelected keeps the indicator text current. Each page is a LookAtTheBigPictureFragment that
 * gets a small URL and an optional big URL. When the caller is UploadAlbumActivity, the small-list
 * entries are JSON objects and only their "url" is used.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.ExceptionLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看大图
 */
public class LookAtTheBigPictureActivity extends BaseActivity implements ViewPager.OnPageChangeListener {


    private HackyViewPager viewPager;
    private TextView indicatorText;

    /**
     * Overwritten by readIntentExtras and may become null there; getItem checks isEmpty before
     * comparing.
     */
    private String comeFromActivity = "";//来自于哪个Activity的调用
    private int currentIndex = 0;  //当前是第几张图片
    /**
     * Both list initializers are replaced by the intent's lists, so they only hold until
     * readIntentExtras runs.
     */
    private List<String> bigImageList = new ArrayList<>();  //大图列表
    private List<String> smallImageList = new ArrayList<>();//小图列表


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_big_picture);

        readIntentExtras();
        viewPager = findView(R.id.viewpager);
        indicatorText = findView(R.id.tv_indicator);
        viewPager.setAdapter(new BigPictureAdapter(getSupportFragmentManager()));
        viewPager.setOnPageChangeListener(this);

        // The indicator starts at position 1. setCurrentItem then fires onPageSelected when the
        // index differs: for a start index of 2 the text becomes position 3. For index 0 it stays
        // at 1.
        String indicatorInfo = getString(R.string.viewpager_indicator, 1,
                viewPager.getAdapter().getCount());
        indicatorText.setText(indicatorInfo);
        viewPager.setCurrentItem(currentIndex);//设置当前展示图片
    }

    private void readIntentExtras() {
        comeFromActivity = getIntent().getStringExtra("comeFromThatActivity");
        bigImageList = getIntent().getStringArrayListExtra("bigImageListData");
        smallImageList = getIntent().getStringArrayListExtra("smallImageListData");
        currentIndex = getIntent().getIntExtra("currentImageIndex", 0);
    }


    /**
     * 实现查看图片列表
     *
     * @param activity        上下文
     * @param currentIndex    当前展示图片的下标索引
     * @param smallImageList  小图列表
     * @param bigImageList    大图列表
     */
    public static void startWithImages(Activity activity, int currentIndex, List<String> smallImageList, List<String> bigImageList) {
        // An empty small list opens nothing, because the page count comes from that list.
        if (activity == null || smallImageList == null || smallImageList.size() == 0) {
            return;
        }
        String activityName = activity.getLocalClassName();
        // getLocalClassName is relative to the package, so "activity.LoginActivity" becomes
        // "LoginActivity", matching the getSimpleName comparisons. Other names are kept whole.
        if (activityName.startsWith("activity.")) {   //只保留类名
            activityName = activityName.substring(activityName.lastIndexOf(".") + 1, activityName.length());
        }
        Intent intent = new Intent(activity, LookAtTheBigPictureActivity.class);
        intent.putExtra("comeFromThatActivity", activityName);
        intent.putExtra("currentImageIndex", currentIndex);
        intent.putExtra("smallImageListData", (Serializable) smallImageList);
        // A null big list becomes empty, so every page shows only its small image.
        if (bigImageList == null) {
            bigImageList = new ArrayList<>();
        }
        intent.putExtra("bigImageListData", (Serializable) bigImageList);
        activity.startActivity(intent);
    }

    /**
     * Opens a single image; the big URL is optional and added only when non-empty.
     */
    public static void startWithUrls(Activity activity, String smallImage, String bigImage) {
        if (TextUtils.isEmpty(smallImage)) return;

        List<String> smallImages = new ArrayList<>();
        List<String> bigImages = new ArrayList<>();
        if (!TextUtils.isEmpty(smallImage)) {
            smallImages.add(smallImage);
        }

        if (!TextUtils.isEmpty(bigImage)) {
            bigImages.add(bigImage);
        }

        startWithImages(activity, 0, smallImages, bigImages);
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        String indicatorInfo = getString(R.string.viewpager_indicator, position + 1, viewPager.getAdapter().getCount());
        indicatorText.setText(indicatorInfo);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }


    private class BigPictureAdapter extends FragmentStatePagerAdapter {
        private BigPictureAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * The page count comes from the small list. A non-empty big list is read at the same
         * positions, so it needs at least as many entries.
         */
        @Override
        public int getCount() {
            return smallImageList.size();
        }


        @Override
        public Fragment getItem(int position) {
            String smallImageUrl = "";//这是小图
            String bigImageUrl = "";//这是大图
            try {
                // For the album caller, each entry is parsed as JSON and no big URL is set. A
                // parse error is logged and the page gets an empty small URL.
                if (!TextUtils.isEmpty(comeFromActivity) && comeFromActivity.equals(UploadAlbumActivity.class.getSimpleName())) {
                    JSONObject obj = new JSONObject(smallImageList.get(position));
                    smallImageUrl = obj.getString("url");
                } else {
                    smallImageUrl = smallImageList.get(position);
                    if (bigImageList != null && bigImageList.size() > 0) {
                        bigImageUrl = bigImageList.get(position);
                    }
                }
            } catch (JSONException e) {
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }
            return LookAtTheBigPictureFragment.newInstance(smallImageUrl, bigImageUrl);
        }
    }
}
