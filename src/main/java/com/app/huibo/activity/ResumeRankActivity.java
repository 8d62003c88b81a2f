/*
 * Scores the completeness of the user's cached resume and, after a three-second loading animation,
 * hands the result on to one of two result screens. computeResumeScore reads the cached JSON,
 * shows name, photo and update time, and fills requestParams with a code score plus a flag for
 * each missing core section. loadData schedules message 0x101 only when code was set; the handler
 * then picks the screen by how many entries requestParams holds and finishes this one. Without
 * network or usable cache data the empty area is shown instead and nothing is scheduled.
 */
package com.app.huibo.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简历的竞争力
 */
public class ResumeRankActivity extends BaseActivity implements View.OnClickListener {
    private ImageView progressImageView;
    private ImageView userPhotoView;
    private TextView userNameView, refreshTimeView, emptyMessageView;
    private LinearLayout emptyArea;
    private RelativeLayout normalArea;

    private AnimationDrawable loadingAnimation;

    /**
     * Filled by computeResumeScore and passed to the next screen; code is present whenever
     * navigation happens, so any further entry is a missing-section flag.
     */
    private HashMap<String, String> requestParams = new HashMap<>();

    private UserCache resumeData = null;

    private InfoRepository dataRepository;

    private Bitmap avatarBitmap = null;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // A size of 2 or more means code plus at least one of baseinfo, expectinfo, workinfo
            // or eduinfo, e.g. code and workinfo, and leads to ResumeRankBadResumeActivity; code
            // alone leads to ResumeRankGoodResume.
            if (msg.what == 0x101) {
                if (requestParams.size() >= 2) {
                    CommonUtils.launchActivityWithParams(ResumeRankActivity.this, ResumeRankBadResumeActivity.class, requestParams);
                } else {
                    CommonUtils.launchActivityWithParams(ResumeRankActivity.this, ResumeRankGoodResume.class, requestParams);
                }
                finish();
            }
        }
    };

    /**
     * The cache may be null, which computeResumeScore treats as no data.
     */
    public ResumeRankActivity() {
        dataRepository = RepositoryProvider.getInstance().createRepository();
        resumeData = dataRepository.loadCache(CommonUtils.getStrippedUserId());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_rank);
        initViews();
        loadData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("测测竞争力");
        progressImageView = (ImageView) findView(R.id.progressanima);
        // The progress image's background must be an AnimationDrawable for this cast.
        loadingAnimation = (AnimationDrawable) progressImageView.getBackground();
        userPhotoView = (ImageView) findView(R.id.userphoto_iv);
        userNameView = (TextView) findView(R.id.resumeusername);
        refreshTimeView = (TextView) findView(R.id.refreshtime);
        normalArea = (RelativeLayout) findView(R.id.noramshowarea);
        emptyArea = (LinearLayout) findView(R.id.empty_data_div);
        emptyMessageView = (TextView) findView(R.id.empty_msg_textView);
    }

    private void loadData() {
        if (CommonUtils.isNetworkConnected()) {
            // Starts the animation first; a parse failure inside computeResumeScore switches back
            // to the empty area.
            showContent(true);
            computeResumeScore();
            Message message = new Message();
            message.what = 0x101;
            // code is put only at the end of a successful parse, so a failed or empty cache never
            // triggers navigation.
            if (requestParams.containsKey("code")) {
                handler.sendMessageDelayed(message, 3000);
            }
        } else {
            showContent(false);
        }

    }

    private void computeResumeScore() {
        try {
            if (resumeData == null || TextUtils.isEmpty(resumeData.getJson())) {
                showContent(false);
                return;
            }
            JSONObject jsondata = new JSONObject(resumeData.getJson());

            // getJSONObject and getJSONArray throw on a missing key, so these sections are
            // required; appraise, other and video use opt calls and may be absent.
            JSONObject data = jsondata.getJSONObject("data");
            JSONObject basic = data.getJSONObject("basic");
            JSONObject expect = data.getJSONObject("expect");
            JSONArray work = data.getJSONArray("work");
            JSONArray edu = data.getJSONArray("edu");
            JSONArray project = data.getJSONArray("project");
            JSONArray language = data.getJSONArray("language");
            JSONArray skill = data.getJSONArray("skill");
            JSONArray certificate = data.getJSONArray("certificate");//证书
            JSONArray appraise = data.optJSONArray("appraise");//自我评价
            JSONArray honour = data.getJSONArray("winning");

            JSONObject other = data.optJSONObject("other");
            JSONArray video = data.optJSONArray("video");//视频简历
            JSONArray album = data.getJSONArray("album");

            String userName = basic.getString("user_name");
            String photo = basic.getString("photo_display");
            // Without an other object the update time is shown empty.
            String lastUpdateTime = other != null ? other.getString("last_update_time") : "";

            //显示基础数据
            showUserInfo(userName, photo, lastUpdateTime);

            //基础信息
            if (TextUtils.isEmpty(basic.optString("user_name")) || TextUtils.isEmpty(basic.optString("sex"))
                    || TextUtils.isEmpty(basic.optString("marriage")) || TextUtils.isEmpty(basic.optString("birthday2"))
                    || TextUtils.isEmpty(basic.optString("stature")) || TextUtils.isEmpty(basic.optString("degree_text"))
                    || TextUtils.isEmpty(basic.optString("cur_area_text")) || TextUtils.isEmpty(basic.optString("job_state_text"))
                    || TextUtils.isEmpty(basic.optString("mobile_phone"))) {
                // One missing basic field flags the whole section once.
                requestParams.put("baseinfo", "1");
            }

            //意向
            JSONArray jobsorts = expect.optJSONArray("jobsorts");
            JSONArray areas = expect.optJSONArray("areas");
            // Job intent counts as missing when station or salary is empty or either list is
            // absent or empty.
            if (TextUtils.isEmpty(expect.optString("station")) || TextUtils.isEmpty(expect.optString("salary"))
                    || jobsorts == null || jobsorts.length() <= 0 || areas == null || areas.length() <= 0) {
                requestParams.put("expectinfo", "2");
            }
            //工作经验
            int jobscore = 20;
            // The score starts at 20 and work experience sets it to 40 rather than adding; the
            // remaining sections add 10, 8, 14, four times 4, 3, 3 and 2, so the range is 20 to
            // 96. E.g. work, education and projects only give 40 + 10 + 14 = 64.
            if (work != null && work.length() > 0) {
                jobscore = 40;
            } else {
                requestParams.put("workinfo", "3");
            }
            //教育经历
            if (edu != null && edu.length() > 0) {
                jobscore += 10;
            } else {
                requestParams.put("eduinfo", "4");
            }
            //自我评价
            if (appraise != null && appraise.length() > 0) {
                JSONObject appraiseContent;
                try {
                    // Only the first appraisal item is checked; if it is not a JSON object the
                    // screen switches to the empty area and no score is set.
                    appraiseContent = appraise.getJSONObject(0);
                } catch (JSONException e) {
                    showContent(false);
                    e.printStackTrace();
                    return;
                }

                // An appraisal item with empty content earns no points.
                if (!TextUtils.isEmpty(appraiseContent.optString("content"))) {
                    jobscore += 8;
                }
            }
            //项目经验
            if (project != null && project.length() > 0) {
                jobscore += 14;
            }
            //荣誉
            if (honour != null && honour.length() > 0) {
                jobscore += 4;
            }
            //语言能力
            if (language != null && language.length() > 0) {
                jobscore += 4;
            }
            //专业技能
            if (skill != null && skill.length() > 0) {
                jobscore += 4;
            }
            //证书
            if (certificate != null && certificate.length() > 0) {
                jobscore += 4;
            }
            //其他信息
            if (other != null && other.length() > 2) {
                // An other object with more than two keys earns 3 points.
                jobscore += 3;
            }
            //视频简历
            if (video != null && video.length() > 0) {
                jobscore += 3;
            }
            //照片
            if (album != null && album.length() > 0) {
                jobscore += 2;
            }
            // Set last, as the score passed on and as the marker loadData uses to schedule
            // navigation.
            requestParams.put("code", String.valueOf(jobscore));
        } catch (JSONException e) {
            showContent(false);
            e.printStackTrace();
        }
    }

    /**
     * 显示
     *
     * @param userName         ：用名
     * @param photo            ：图片Url
     * @param refreshTimestamp ：刷新日期
     */
    public void showUserInfo(String userName, String photo, String refreshTimestamp) {
        // Falls back to the bundled logo when there is no photo; the loader gets the same logo as
        // placeholder.
        if (!TextUtils.isEmpty(photo)) {
            ImageLoader.getInstance().display(this, photo, userPhotoView, R.mipmap.sign_logo_icon);
        } else {
            userPhotoView.setImageResource(R.mipmap.sign_logo_icon);
        }
        userNameView.setText(userName);
        refreshTimeView.setText("更新时间:" + refreshTimestamp);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // The title-bar back button uses the same cleanup as the back key.
        finishWithCleanup();
    }

    private void setLoading(boolean isLoading) {
        AnimationDrawable mAnimation = (AnimationDrawable) progressImageView.getBackground();
        if (isLoading)
            mAnimation.start();
        else
            mAnimation.stop();
    }

    private void finishWithCleanup() {
        // Removing the pending 0x101 message keeps the delayed handler from opening a result
        // screen after the user has left.
        handler.removeMessages(0x101);
        setLoading(false);
        if (avatarBitmap != null && avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
            avatarBitmap = null;
            System.gc();
        }
        handler.removeMessages(0x101);
        finish();
    }

    private void showContent(boolean isShow) {
        // Normal and empty areas are shown one at a time, and the animation runs only while the
        // normal area is visible.
        normalArea.setVisibility(isShow ? View.VISIBLE : View.GONE);
        emptyArea.setVisibility(isShow ? View.GONE : View.VISIBLE);
        setLoading(isShow);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The cleanup after super drops the pending navigation message and stops the animation.
        finishWithCleanup();
    }
}
