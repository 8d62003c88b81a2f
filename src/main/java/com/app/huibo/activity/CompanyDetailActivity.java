/*
 * Hosts two pages in a ViewPager: the company profile at position 0 and the company's job list at
 * position 1. Two tab labels are kept in step with the pager. Both page fragments receive the
 * intent parameter map that loadData reads. A tab tap calls selectTab, which moves the pager and
 * restyles the labels, and a swipe reaches the same method through onPageSelected.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.util.HashMap;

public class CompanyDetailActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private TextView tvPositionTab, tvCompanyTab;
    private ViewPager viewPager;
    /**
     * Base text for the job-list tab, chosen in loadData; setPositionCount appends a count to it.
     */
    private String titlePrefix = "";
    /**
     * Read in loadData and handed to both fragments whenever the adapter creates a page.
     */
    private HashMap<String, String> params;
    // 需要传给fragment的参数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_detail);
        initViews();
        loadData();
    }

    private void initViews(){
        TextView tvTitleBarName = (TextView) findView(R.id.tv_titleBarName);
        tvTitleBarName.setText("企业详情");
        tvCompanyTab = (TextView)findViewWithClick(R.id.tv_companyDetailTitle, true);
        tvPositionTab = (TextView)findViewWithClick(R.id.tv_positionListTitle, true);
        findViewWithClick(R.id.iv_back, true);
        /*viewPager*/
        viewPager = (ViewPager) findView(R.id.viewpager);
        CompanyDetailPagerAdapter adapter = new CompanyDetailPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);
    }

    private void loadData() {
        params = CommonUtils.getParamMap(this);
        // A showWhichPage value of 1 opens on the job list and anything else on the profile; a
        // from_school value of 1 switches the label to the campus-hiring wording.
        boolean showZpPosition = CommonUtils.getMapValue(params, "showWhichPage").equals("1");
        boolean isSchool = CommonUtils.getMapValue(params, "from_school").equals("1");
        titlePrefix = isSchool ? "校招职位" : "在招职位";
        // 设置标题
        tvPositionTab.setText(titlePrefix);
        // 设置选中的标签
        selectTab(showZpPosition);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_back: // 手动返回
                finish();
                break;
            case R.id.tv_companyDetailTitle:
                selectTab(false);
                break;
            case R.id.tv_positionListTitle:
                selectTab(true);
                break;
        }
    }

    /**
     * A FragmentStatePagerAdapter can destroy and recreate pages, so getItem builds a fresh
     * fragment from params each time it is asked.
     */
    class CompanyDetailPagerAdapter extends FragmentStatePagerAdapter{

        public CompanyDetailPagerAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 0 is the profile and any other position is the job list; getCount fixes the
            // pager at two pages.
            if (position == 0) {
                // 企业介绍
                fragment = CompanyDetailFragment.newInstance(params);
            } else {
                fragment = CompanyDetailPositionListFragment.newInstance(params);
            }
            return fragment;
        }


        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
    @Override
    public void onPageSelected(int position) {
        // Page 1 maps to the job-list tab, which keeps the labels right after a swipe.
        selectTab(position != 0);
    }
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * A true argument selects the job-list tab: the pager moves to page 1, that label takes the
     * base color and selected indicator, and the other label takes the default ones.
     */
    private void selectTab(boolean second){
        viewPager.setCurrentItem(second ? 1 : 0);
        tvPositionTab.setTextColor(ContextCompat.getColor(this, second ? R.color.base_color : R.color.color_333333));
        tvCompanyTab.setTextColor(ContextCompat.getColor(this, !second ? R.color.base_color : R.color.color_333333));
        tvPositionTab.setBackgroundResource(second ?
                R.drawable.my_released_house_title_indicator_selected :
                R.drawable.my_released_house_title_indicator_default);
        tvCompanyTab.setBackgroundResource(!second ?
                R.drawable.my_released_house_title_indicator_selected :
                R.drawable.my_released_house_title_indicator_default);
    }



    /**
     * Rebuilds the label from the prefix rather than from the current text, so repeated calls do
     * not stack counts; for example, prefix 在招职位 with 12 gives 在招职位(12).
     */
    public void setPositionCount(String positionCount) {
        tvPositionTab.setText(titlePrefix + "(" + positionCount + ")");
    }


}
