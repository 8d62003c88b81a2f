/*
 * Shows job details one per page in a ViewPager, each page a JobDetailFragment built from one
 * parameter map in the list passed as data. The static starters build that intent. startJobDetail
 * wraps a single job made by buildJobParams, startJobDetailList passes a caller's list, and both
 * add the job_flag and spread_id of the job to open first. parseIntent reads these extras, finds
 * the starting index and may show a swipe guide; setupViewPager then opens the pager at that
 * index. The adapter records the page on screen so the share button acts on it, and RESULT_OK is
 * set when leaving by the back button or the system back key.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.GuideDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * @描述: 职位详情
 */

public class JobDetailSlideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * One map per job page; a page's position equals its list index.
     */
    private ArrayList<HashMap<String, String>> jobList = new ArrayList<>();
    /**
     * Set by JobPagerAdapter.setPrimaryItem to the page now shown; the share button acts on it.
     */
    private JobDetailFragment currentFragment;
    private ImageView shareButton;
    /**
     * Index of the job that matched the launch job_flag. It stays 0 when nothing matches.
     */
    private int currentIndex = 0;
    private String isRecommend = "";
    /**
     * Lets onPageScrolled ignore its first call.
     */
    private boolean hasScrolled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_detail_slide);
        // parseIntent must run first so jobList and currentIndex are set before the adapter reads
        // them.
        parseIntent();
        setupViewPager();
    }

    private void setupViewPager() {
        findViewWithClick(R.id.iv_back, true);
        shareButton = (ImageView) findViewWithClick(R.id.iv_share, true);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        JobPagerAdapter adapter = new JobPagerAdapter(getSupportFragmentManager());
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(adapter);
        // Opens on the matched job instead of the first page.
        viewPager.setCurrentItem(currentIndex);
    }

    private void parseIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            jobList = (ArrayList<HashMap<String, String>>) bundle.getSerializable("data");
            if (jobList == null || jobList.size() <= 0) {
                finish();
            }
            String jobFlag = bundle.getString("job_flag", "");
            String spreadId = bundle.getString("spread_id", "");
            isRecommend = bundle.getString("is_recommend", "");
            if (!TextUtils.isEmpty(jobFlag)) {
                // The first match wins. A map with a spread_id key must match both job_flag and
                // spread_id; a map without it matches on job_flag alone. Example: launching with
                // flag J and spread S skips a map holding J with another spread and picks the
                // first map holding J and S.
                for (int i = 0; i < jobList.size(); i++) {
                    HashMap<String, String> map = jobList.get(i);
                    if (map.containsKey("spread_id")) {
                        if (jobFlag.equals(map.get("job_flag")) && spreadId.equals(map.get("spread_id"))) {
                            currentIndex = i;
                            break;
                        }
                    } else {
                        if (jobFlag.equals(map.get("job_flag"))) {
                            currentIndex = i;
                            break;
                        }
                    }
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
        // The guide is shown only while the preference returns false and there is more than one
        // page to swipe.
        if (!AppPreferences.getJobDetailScroll() && jobList.size() > 1) {
            new GuideDialog(this, "2").show();
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.iv_share:
                // Shares whichever fragment setPrimaryItem last recorded.
                currentFragment.shareJob();
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The first scroll callback is consumed without a toast.
        if (!hasScrolled) {
            hasScrolled = true;
            return;
        }
        // Later scroll callbacks that report the last position show the end-of-list hint through
        // showToastOnce. A single-job list never shows it.
        if (jobList.size() > 1 && position == jobList.size() - 1) {
            ToastUtils.showToastOnce("左滑没有更多职位了");
        }
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    class JobPagerAdapter extends FragmentStatePagerAdapter {

        public JobPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each fragment gets its job map and whether it is the last page. For example, with
            // three jobs only position 2 gets true.
            return JobDetailFragment.newInstance(jobList.get(position), jobList.size() - 1 == position);
        }

        @Override
        public int getCount() {
            return jobList.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Called with the page that becomes primary, which keeps currentFragment in step with
            // swiping.
            currentFragment = (JobDetailFragment) object;
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * @param comeFrom    来自那个activity
     * @param job_flag    职位ID
     * @param spreadId    推广ID
     * @param from_school 是否是来自校招
     * @param requestCode 请求码
     */
    public static void startJobDetail(Activity context, String comeFrom, String job_flag, String spreadId, String from_school, String isRecommend, int requestCode) {
        // Does nothing when job_flag is empty or context is null.
        if (!TextUtils.isEmpty(job_flag) && context != null) {
            List<HashMap<String, String>> params = new ArrayList<>();
            // The list holds just this job, so the pager has one page and no swipe guide appears.
            params.add(buildJobParams(comeFrom, job_flag, spreadId, from_school, null));
            Intent intent = new Intent(context, JobDetailSlideActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", (ArrayList<HashMap<String, String>>) params);
            bundle.putString("is_recommend", isRecommend);
            bundle.putString("job_flag", job_flag);
            bundle.putString("spread_id", spreadId);
            intent.putExtras(bundle);
            // A request code of zero or less starts the screen without expecting a result.
            // Positive codes use startActivityForResult, so the caller receives RESULT_OK on exit.
            if (requestCode <= 0) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * @param job_flag    职位ID
     * @param spreadId    推广ID
     * @param requestCode 请求码
     * @param data        职位详情列表
     */
    public static void startJobDetailList(Activity context, String job_flag, String spreadId, String isRecommend, int requestCode, ArrayList<HashMap<String, String>> data) {
        // Also needs a non-null data list. job_flag and spreadId select which list entry opens
        // first.
        if (!TextUtils.isEmpty(job_flag) && context != null && data != null) {

            Intent intent = new Intent(context, JobDetailSlideActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", data);
            bundle.putString("is_recommend", isRecommend);
            bundle.putString("job_flag", job_flag);
            bundle.putString("spread_id", spreadId);
            intent.putExtras(bundle);
            if (requestCode <= 0) {
                context.startActivity(intent);
            } else {
                context.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * 拼接职位详情页面请求参数
     *
     * @param comeFrom    来自那个activity
     * @param job_flag    职位ID
     * @param spreadId    推广ID
     * @param from_school 是否是来自校招
     * @param params      Map集合
     * @return Map集合
     */
    public static HashMap<String, String> buildJobParams(String comeFrom, String job_flag, String spreadId, String from_school, HashMap<String, String> params) {
        HashMap<String, String> map = new HashMap<>();
        map.put("job_flag", job_flag);
        map.put("spread_id", spreadId);
        map.put("from_school", from_school);
        map.put("comeFromThatActivity", comeFrom);
        // Extra params are merged only when job_flag is empty. putAll runs after the four fixed
        // keys, so a key in params replaces the fixed value.
        if (TextUtils.isEmpty(job_flag) && params != null) {
            map.putAll(params);
        }
        return map;
    }

    public String getIsRecommend() {
        return isRecommend;
    }

    public void setShareVisible(boolean enable, boolean isShow) {
        // With isShow false the button is left unchanged; otherwise enable chooses VISIBLE or
        // GONE.
        if (isShow) {
            shareButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK on the system back key, as the back button does.
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
