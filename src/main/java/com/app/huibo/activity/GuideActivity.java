/*
 * Shows a three-page onboarding pager whose page views are inflated up front and served by an
 * inner adapter. A page indicator image switches per page and is hidden on the last page. That
 * page's enter button routes to city selection, the resume/login screen or the main screen, then
 * records the guide flag and finishes. The back key is consumed, so the enter button is the only
 * way out.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager;

    private ImageView page; // page-indicator

    /**
     * Filled after the adapter is attached, which is why initGuideView calls notifyDataSetChanged.
     */
    private List<View> views = new ArrayList<View>();

    private ViewPageAdapter mlistViewAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        // The order matters: the adapter must exist before initGuideView notifies it of the new
        // pages.
        initViewPager();
        initGuideView();
    }

    private void initViewPager() {
        viewPager = (ViewPager) findView(R.id.viewPager);
        mlistViewAdapter = new ViewPageAdapter();
        viewPager.setAdapter(mlistViewAdapter);
        viewPager.setOnPageChangeListener(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Array order is page order; the enter button is looked up on index 2, so the third layout
     * must contain btn_enter.
     */
    private int[] pageLayout = new int[] { R.layout.activity_guide_item1, R.layout.activity_guide_item2, R.layout.activity_guide_item3};

    /**
     * 初始化引导页及pager小标
     */
    private void initGuideView() {
        LayoutInflater inflater = LayoutInflater.from(GuideActivity.this);

        for (int layoutId : pageLayout) {
            View pageView = inflater.inflate(layoutId, null);
            views.add(pageView);
        }

        // 更新数据
        mlistViewAdapter.notifyDataSetChanged();
        page = (ImageView) findView(R.id.page);
        View enterView = views.get(2);
        enterView.findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterApp();
            }
        });
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int pos) {
        // 改变小标的状态
        switch (pos) {
            case 0:
                page.setImageResource(R.mipmap.qiehuanyuandian01);
                page.setVisibility(View.VISIBLE);
                break;
            case 1:
                page.setImageResource(R.mipmap.qiehuanyuandian02);
                page.setVisibility(View.VISIBLE);
                break;
            case 2:
                // The indicator is hidden on the last page, where the enter button takes its
                // place.
                page.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    /**
     * 适配器 ViewPager
     */
    public class ViewPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same prebuilt view is added each time, so isViewFromObject can compare by
            // identity and destroyItem just detaches it.
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }

    private void enterApp(){
        // City name missing goes to city selection first; otherwise a user with neither recommend
        // data nor tokens goes to the resume/login screen; everyone else goes to the main screen.
        if (TextUtils.isEmpty(AppPreferences.getHistoryLocationCityName()))
            CommonUtils.launchActivity(GuideActivity.this, CityLocationActivity.class);
        else if(TextUtils.isEmpty(AppPreferences.getGuideRecommendData()) && TextUtils.isEmpty(AppPreferences.getTokens()))
            CommonUtils.launchActivity(GuideActivity.this, NoCacheResumeBasicOrLoginInfoActivity.class);
        else
            CommonUtils.launchActivity(GuideActivity.this, MainActivity.class);
        // The flag is set whichever screen was chosen, and finish removes the guide from the back
        // stack.
        AppPreferences.setGuideFlag(true);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Returning true consumes back, so pressing it on the guide does nothing.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
