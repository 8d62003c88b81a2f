/*
 * Fills LinearLayout containers from server JSON for two home-page lists: recommended jobs and hot
 * job categories. renderRecommendJobs inflates one row per job entry, then sets badges, reward
 * tags, distance and company text, and the click target. It then calls adjustTitleMaxWidth to
 * leave room for the visible badges and bindSpreadAd to place one promoted image in the list.
 * renderHotJobs inflates one block per category, and bindHotJobItem lays its children out in rows
 * of four. Both entry points clear their container first and stop quietly on malformed data.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.JumpRouter;
import com.app.huibo.utils.LocationHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 职位列表Item渲染工具类
 * 职责：将职位数据渲染到 LinearLayout 容器中，包含广告展示、点击跳转逻辑
 */
public class JobItemRenderer {

    /**
     * 渲染推荐职位列表
     * 将传入的 JSON 职位数组逐条解析并填充到 dataShow 容器中
     *
     * @param result   职位列表 JSON 字符串
     * @param spread   推广广告的 JSONObject（可为 null）
     * @param dataShow 职位列表的容器 LinearLayout
     * @param activity 宿主 Activity
     */
    public static void renderRecommendJobs(final String result, final JSONObject spread,
                                          LinearLayout dataShow, Activity activity,double userLatitude,double userLongitude) {
        // JSONException, NullPointerException and NumberFormatException thrown anywhere in the
        // loop all land in the catch at the end.
        try {
            // Returns before the container is cleared, so content from an earlier call stays on
            // screen.
            if (activity == null || TextUtils.isEmpty(result) || dataShow == null)
                return;

            // Clearing comes before parsing, so a result that is not a JSON array leaves the
            // container empty but visible.
            dataShow.removeAllViews();
            dataShow.setVisibility(View.VISIBLE);

            final JSONArray jsonArray = new JSONArray(result);

            if (jsonArray.length() > 0) {
                // 用于点击跳转时传递给详情页的数据集合
                final ArrayList<Map<String, Object>> list = new ArrayList<>();
                list.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each entry holds list-level fields (company_name, is_top, is_famous,
                    // recruit_type, map_x, map_y, spread_id, issue_time) plus a nested "data"
                    // object with the job fields; a missing "data" throws on its first use and
                    // ends rendering.
                    JSONObject temp = jsonArray.optJSONObject(i);
                    final JSONObject itemObj = temp.optJSONObject("data");

                    // 加载单条职位列表项布局
                    View item = LayoutInflater.from(activity).inflate(R.layout.fragment_blue_job_recommend_item, null);

                    // ===== 获取各子 View 引用 =====
                    final View topBorder = item.findViewById(R.id.top_line2);
                    final RelativeLayout advertisementRl = (RelativeLayout) item.findViewById(R.id.rl_advertisement);
                    RelativeLayout bottomPanel = (RelativeLayout) item.findViewById(R.id.list_row_01_bottom);
                    final TextView mInfoView = (TextView) item.findViewById(R.id.tv_companyName);
                    final TextView issueTimeView = (TextView) item.findViewById(R.id.tv_issueTime);
                    final TextView mNameView = (TextView) item.findViewById(R.id.tv_stationName);
                    final TextView mGroupView = (TextView) item.findViewById(R.id.tv_salaryRange);
                    TextView mAddrView = (TextView) item.findViewById(R.id.tv_areaName);
                    TextView mCountView = (TextView) item.findViewById(R.id.tv_applyCount);
                    TextView mApplyView = (TextView) item.findViewById(R.id.tv_isApplied);
                    ImageView huifuImg = (ImageView) item.findViewById(R.id.jirihuifu);
                    ImageView jijizhaiImg = (ImageView) item.findViewById(R.id.urgent);
                    ImageView topImg = (ImageView) item.findViewById(R.id.job_top);
                    ImageView peixunImg = (ImageView) item.findViewById(R.id.peixun);
                    ImageView xiaoyanImg = (ImageView) item.findViewById(R.id.mingqi);
                    ImageView newImg = (ImageView) item.findViewById(R.id.iv_isNew);
                    final ImageView adImg = (ImageView) item.findViewById(R.id.iv_advertisement);
                    TextView juliView = (TextView) item.findViewById(R.id.tv_juli);
                    TextView baoChiZhuText = (TextView) item.findViewById(R.id.btn_baochizhu);
                    TextView shuangXiuText = (TextView) item.findViewById(R.id.btn_shuangxiu);
                    TextView zhuGuanText = (TextView) item.findViewById(R.id.btn_wuxian);
                    final RelativeLayout stationArea = (RelativeLayout) item.findViewById(R.id.station_area);
                    final ImageView ivOpenChat = (ImageView) item.findViewById(R.id.iv_openChat);
                    item.findViewById(R.id.view_line);

                    // ===== 判断分割线是否展示 =====
                    // 首条不显示顶部分割线，非首条显示
                    if (i == 0)
                        topBorder.setVisibility(View.GONE);
                    else
                        topBorder.setVisibility(View.VISIBLE);

                    // 隐藏底部栏
                    bottomPanel.setVisibility(View.GONE);

                    mNameView.setText(itemObj.optString("station"));

                    // getString throws when is_urgent is absent, unlike the optString reads around
                    // it, so this key is required.
                    String is_urgent = itemObj.getString("is_urgent");
                    if (!TextUtils.isEmpty(is_urgent) && is_urgent.equals("1"))
                        jijizhaiImg.setVisibility(View.VISIBLE);
                    else
                        jijizhaiImg.setVisibility(View.GONE);

                    String re_apply_type = itemObj.optString("re_apply_type");
                    // Any value other than "0", "2" or "5" leaves the reply badge as the layout
                    // inflated it.
                    if (re_apply_type.equals("0")) {
                        huifuImg.setVisibility(View.GONE);
                    } else if (re_apply_type.equals("2")) {
                        huifuImg.setVisibility(View.VISIBLE);
                        huifuImg.setImageResource(R.mipmap.liangrihuifu);
                    } else if (re_apply_type.equals("5")) {
                        huifuImg.setVisibility(View.VISIBLE);
                        huifuImg.setImageResource(R.mipmap.wurihuifu);
                    }

                    //新岗图标控制
                    if ("1".equals(itemObj.optString("is_new")))
                        newImg.setVisibility(View.VISIBLE);
                    else
                        newImg.setVisibility(View.GONE);

                    // 0：未投递，1：已投递
                    if (itemObj.optInt("is_applied") == 1) {
                        // Runs after the urgent and reply badges are set and overrides them, so an
                        // applied job only shows the applied label.
                        mApplyView.setVisibility(View.VISIBLE);
                        huifuImg.setVisibility(View.GONE);
                        jijizhaiImg.setVisibility(View.GONE);
                    } else {
                        mApplyView.setVisibility(View.GONE);
                    }

                    // 代理/中介/虚假职位标签
                    String recruit_type = temp.optString("recruit_type");
                    // Read from the outer entry, not from "data", and used again below for the
                    // famous badge.
                    if (recruit_type.equals("-1")) {
                        peixunImg.setImageResource(R.mipmap.home_generation_img);
                        peixunImg.setVisibility(View.VISIBLE);
                    } else if (recruit_type.equals("2")) {
                        peixunImg.setImageResource(R.mipmap.home_intermediary_img);
                        peixunImg.setVisibility(View.VISIBLE);
                    } else if (recruit_type.equals("3")) {
                        peixunImg.setImageResource(R.mipmap.home_false_img);
                        peixunImg.setVisibility(View.VISIBLE);
                    } else {
                        peixunImg.setVisibility(View.GONE);
                    }

                    // Required key, because getString throws when it is missing.
                    String is_top = temp.getString("is_top");
                    if (is_top.equals("1")) {
                        topImg.setVisibility(View.VISIBLE);
                    } else {
                        topImg.setVisibility(View.GONE);
                    }

                    String is_famous = temp.getString("is_famous");
                    // Example: recruit_type "2", is_top "1" and is_famous "1" hides the famous
                    // badge, while recruit_type "0" with the same flags shows it.
                    if ((recruit_type.equals("-1") ||
                            recruit_type.equals("2") ||
                            recruit_type.equals("3")) && is_top.equals("1")) {
                        xiaoyanImg.setVisibility(View.GONE);
                    } else if (TextUtils.isEmpty(is_famous) || is_famous.equals("0")) {
                        xiaoyanImg.setVisibility(View.GONE);
                    } else {
                        xiaoyanImg.setVisibility(View.VISIBLE);
                    }

                    String bao_chi_zhu = "";
                    String zhu_guan = "";
                    String shuang_xiu = "";
                    // rewards must be present, or the loop below throws and rendering ends here.
                    // Codes 1, 2 and 3 fill zhuGuanText, baoChiZhuText and shuangXiuText. A repeated
                    // code keeps its last name, and other codes are ignored.
                    JSONArray jsonarr = itemObj.optJSONArray("rewards");

                    for (int j = 0; j < jsonarr.length(); j++) {
                        JSONObject obj = jsonarr.optJSONObject(j);
                        int order = obj.optInt("code");
                        String rewardName = obj.optString("name");
                        if (order == 1) {
                            zhu_guan = rewardName;
                        } else if (order == 2) { // 保吃住
                            bao_chi_zhu = rewardName;
                        } else if (order == 3) { // 双休
                            shuang_xiu = rewardName;
                        }
                    }
                    if (!TextUtils.isEmpty(shuang_xiu)) {
                        shuangXiuText.setVisibility(View.VISIBLE);//双休
                        shuangXiuText.setText(shuang_xiu);
                    } else {
                        shuangXiuText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(bao_chi_zhu)) {
                        baoChiZhuText.setVisibility(View.VISIBLE);
                        baoChiZhuText.setText(bao_chi_zhu);
                    } else {
                        baoChiZhuText.setVisibility(View.GONE);
                    }

                    if (!TextUtils.isEmpty(zhu_guan)) {
                        zhuGuanText.setVisibility(View.VISIBLE);
                        zhuGuanText.setText(zhu_guan);
                    } else {
                        // INVISIBLE rather than GONE keeps this tag's space, so the other tags do
                        // not shift when it is empty.
                        zhuGuanText.setVisibility(View.INVISIBLE);
                    }

                    // Both keys are required; an empty value becomes "0", and a non-numeric one
                    // makes Double.valueOf throw and stops rendering.
                    String mapY = temp.getString("map_y");
                    String mapX = temp.getString("map_x");

                    if (TextUtils.isEmpty(mapY)) {
                        mapY = "0";
                    }
                    double jobMapY = Double.valueOf(mapY);
                    if (TextUtils.isEmpty(mapX)) {
                        mapX = "0";
                    }
                    double jobMapX = Double.valueOf(mapX);
                    // A zero in any of the four coordinates is treated as unknown and hides the
                    // distance.
                    if (jobMapY == 0 || jobMapX == 0 || userLatitude == 0
                            || userLongitude == 0) {
                        juliView.setVisibility(View.GONE);
                    } else {
                        juliView.setVisibility(View.VISIBLE);
                        // Only the job's coordinates are passed; the user coordinates serve here
                        // only to decide whether a distance is shown.
                        juliView.setText(LocationHelper.getInstance().formatDistance(String.valueOf(jobMapY), String.valueOf(jobMapX)));
                    }

                    // 职位基本信息
                    mInfoView.setText(temp.optString("company_name"));

                    final String spread_id = temp.optString("spread_id");
                    final String is_recommend = "1";
                    final String job_flag = itemObj.optString("job_flag");

                    // A non-empty spread_id replaces the issue time with a fixed promoted label in
                    // a bluish colour; otherwise the issue time is shown in light grey.
                    String time = spread_id.isEmpty() ? temp.optString("issue_time") : "精准急招";
                    issueTimeView.setText(time);
                    issueTimeView.setTextColor(Color.parseColor(spread_id.isEmpty() ? "#cccccc" : "#7e84b8"));

                    // 格式化薪资范围
                    mGroupView.setText(CommonUtils.formatSalaryRange(
                            itemObj.optString("min_salary"),
                            itemObj.optString("max_salary")));
                    mAddrView.setText(itemObj.optString("area_name"));

                    mCountView.setText(itemObj.optString("require_text"));

                    // 是否支持在线沟通
                    String chat = itemObj.optString("allow_online_talk");
                    if (!TextUtils.isEmpty(chat) && chat.equals("1"))
                        ivOpenChat.setVisibility(View.VISIBLE);
                    else
                        ivOpenChat.setVisibility(View.GONE);

                    // ===== 动态计算标题最大宽度，避免徽章挤压标题 =====
                    adjustTitleMaxWidth(activity, mNameView, jijizhaiImg, huifuImg, mApplyView, ivOpenChat);

                    // ===== 处理推广广告展示 =====
                    bindSpreadAd(activity, i, adImg, advertisementRl, topBorder, spread);

                    // ===== 构建点击跳转数据 =====
                    Map<String, Object> dataMap = new HashMap<>();
                    // Every job adds one map to the same list, so the list's order matches the
                    // order of the rows.
                    dataMap.put("company_id", temp.optString("company_id"));
                    dataMap.put("job_flag", job_flag);
                    dataMap.put("normal_show", String.valueOf("1"));
                    dataMap.put("surplus_position_count", String.valueOf("0"));
                    dataMap.put("searchtype", "");
                    dataMap.put("skip_more_job_flag", "");
                    dataMap.put("spread_id", temp.optString("spread_id"));
                    list.add(dataMap);
                    // ===== 设置点击事件 =====
                    final ArrayList<Map<String, Object>> finalList = list;
                    // The listener captures the shared list, so a click sends the maps of every
                    // row rendered by this call, not only the clicked one, together with this
                    // row's job_flag and spread_id.
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent(activity,
                                    JobDetailSlideActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", finalList);
                            bundle.putString("job_flag", job_flag);
                            bundle.putString("spread_id", spread_id);
                            bundle.putString("is_recommend", is_recommend);
                            intent.putExtras(bundle);
                            // Request code 258 returns the result to the host activity's
                            // onActivityResult.
                            activity.startActivityForResult(intent, 258);
                            // Greys the clicked row's title and salary to mark it visited; the
                            // change lives only in these views and is lost when the list is
                            // rendered again.
                            mNameView.setTextColor(ContextCompat.getColor(activity, R.color.color_999999));
                            mGroupView.setTextColor(ContextCompat.getColor(activity, R.color.color_999999));
                        }
                    });

                    // 将该职位项添加到容器中
                    dataShow.addView(item);
                }
            }
        } catch (Exception e) {
            // Any failure ends rendering and is logged, and items already added stay in the container.
            Log.e("JobItemRenderer", "renderRecommendJobs failed", e);
        }
    }

    /**
     * 处理推广广告的展示逻辑
     * 判断当前位置是否需要显示广告和分割线，并异步加载广告图片
     *
     * @param activity       宿主 Activity（用于图片加载和点击跳转）
     * @param index          当前条目在列表中的索引
     * @param advertisementImg  广告图片 ImageView
     * @param advertisementRl 广告容器布局
     * @param topBorderLine  广告区域上方分割线
     * @param spread         推广广告数据 JSONObject（可为 null）
     */
    private static void bindSpreadAd(final Activity activity, int index, final ImageView advertisementImg,
                                     final RelativeLayout advertisementRl, final View topBorderLine,
                                     final JSONObject spread) {
        // Sets the same divider rule as the caller, so this method alone decides the divider when
        // a promotion is present.
        try {
            // 首条不显示顶部分割线
            topBorderLine.setVisibility(index == 0 ? View.GONE : View.VISIBLE);

            // 默认隐藏广告容器
            advertisementRl.setVisibility(View.GONE);

            // 存在推广ID且当前索引为广告位置的下一条时，隐藏分割线
            if (spread != null &&
                    !TextUtils.isEmpty(spread.optString("spread_id")) &&
                    index == (spread.optString("has_spread").equals("0") ? 1 : 2)) {
                // Example: with has_spread "0" the ad sits in row 0 and row 1's divider is hidden;
                // with any other value, missing included, the ad sits in row 1 and row 2's divider
                // is hidden. Hiding also needs a non-empty spread_id, which showing the ad does
                // not.
                topBorderLine.setVisibility(View.GONE);
            }

            // 当前索引匹配广告位置时加载广告
            if (spread != null &&
                    index == (spread.optString("has_spread").equals("0") ? 0 : 1)) {
                // The image loads asynchronously, and the container stays GONE unless a non-null
                // bitmap arrives, so a failed load leaves no empty gap.
                String imgUrl = spread.optString("picture");
                ImageLoader.getInstance().display(activity, imgUrl, new ImageLoader.BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap loadedImage) {
                        if (loadedImage != null) {
                            advertisementImg.setImageBitmap(loadedImage);
                            advertisementRl.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // 广告点击跳转
                advertisementImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Routes with the whole spread object and then reports the click with its
                        // spread_id as a stat event.
                        JumpRouter.getInstance().handleJump(activity, spread);
                        ApiClient.sendStat(activity, "spread_brand_click&spread_id=" + spread.optString("spread_id"), null, null);
                    }
                });
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * 根据右侧可见徽章的数量动态计算标题最大宽度
     * 避免标题文字过长时与徽章重叠导致显示混乱
     *
     * @param activity    宿主 Activity
     * @param mNameView   职位名称 TextView
     * @param jijizhaiImg 急招徽章 ImageView
     * @param huifuImg    回复徽章 ImageView
     * @param mApplyView  已投递标签 TextView
     * @param ivOpenChat  在线沟通图标 ImageView
     */
    private static void adjustTitleMaxWidth(Activity activity,
                                            TextView mNameView,
                                            ImageView jijizhaiImg,
                                            ImageView huifuImg,
                                            TextView mApplyView,
                                            ImageView ivOpenChat) {
        // 计算标题最大可用宽度
        int maxWidth = CommonUtils.getDisplayMetrics(activity).widthPixels
                - 2 * CommonUtils.dpToPx(12f);
        // Reads visibilities the caller has already set, so it must run after all badge logic for
        // the row.
        boolean jiji = (jijizhaiImg.getVisibility() == View.VISIBLE);
        boolean huifu = (huifuImg.getVisibility() == View.VISIBLE);
        boolean appliedShown = (mApplyView.getVisibility() == View.VISIBLE);
        boolean chat = (ivOpenChat.getVisibility() == View.VISIBLE);

        // 根据各徽章可见状态扣除对应宽度
        if (jiji)
            maxWidth = maxWidth - CommonUtils.dpToPx(6f) - CommonUtils.getResourceImageWidth(activity, R.mipmap.jipinx1);
        // Subtracts the width of the five-day reply image even when the two-day image is shown.
        // Example: a 1080 px screen where dpToPx(12f) is 36 starts at 1080 - 72 = 1008; a visible
        // urgent badge 60 px wide with dpToPx(6f) of 18 leaves 930.
        if (huifu)
            maxWidth = maxWidth - CommonUtils.dpToPx(6f) - CommonUtils.getResourceImageWidth(activity, R.mipmap.wurihuifu);
        if (chat)
            maxWidth = maxWidth - CommonUtils.dpToPx(6f) - CommonUtils.getResourceImageWidth(activity, R.mipmap.position_chat_icon);
        if (appliedShown)// 已投递标签多扣 55dp
            maxWidth = maxWidth - CommonUtils.dpToPx(55f);
        // The width is not clamped, so many visible badges on a narrow screen can make it very
        // small.
        mNameView.setMaxWidth(maxWidth);
    }

    /**
     * 渲染热门职位列表
     * 将热门职位数组按分类逐行填充到 goodJobShow 容器中
     *
     * @param goodJobShow 热门职位容器 LinearLayout
     * @param activity    宿主 Activity
     * @param array       热门职位分类 JSON 数组
     * @param listener    热门职位点击监听器
     */
    public static void renderHotJobs(LinearLayout goodJobShow,
                                     Activity activity,
                                     JSONArray array,
                                     View.OnClickListener listener) {
        // Returns before clearing, so a null array leaves existing categories in place.
        if (array == null || activity == null || goodJobShow == null)
            return;
        try {
            goodJobShow.removeAllViews();
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws for a non-object entry, and the catch below then stops at
                // that category, keeping those already added.
                JSONObject itemObj = array.getJSONObject(i);
                LinearLayout item = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.fragment_blue_home_page_hot_job_item, null);
                View line = item.findViewById(R.id.viewpadding);
                // The first category has no separator above it; each later one does.
                line.setVisibility(i == 0 ? View.GONE : View.VISIBLE);

                TextView blueHopJobTitle = (TextView) item.findViewById(R.id.tv_blue_hot_job_title);
                ImageView ivHopJob = (ImageView) item.findViewById(R.id.iv_blue_hot_job_icon);
                LinearLayout contentLinearLayout = (LinearLayout) item.findViewById(R.id.ll_renmezhiwei_div);

                // 填充分类内容
                bindHotJobItem(itemObj, blueHopJobTitle, ivHopJob, contentLinearLayout, listener, activity);

                goodJobShow.addView(item);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * 绑定单个热门职位分类数据
     * 解析子分类，按每行最多 4 项的方式逐行填充，不足 4 项用透明占位
     *
     * @param itemObj       分类 JSON 数据
     * @param titleView     分类标题 TextView
     * @param iconView      分类图标 ImageView
     * @param contentLayout 子分类内容容器 LinearLayout
     * @param listener      子分类点击监听器
     * @param activity      宿主 Activity
     */
    private static void bindHotJobItem(JSONObject itemObj,
                                       TextView titleView,
                                       ImageView iconView,
                                       LinearLayout contentLayout,
                                       View.OnClickListener listener,
                                       Activity activity) throws JSONException {
        // Cleared first so rebinding does not append rows to old ones.
        contentLayout.removeAllViews();
        JSONArray children = itemObj.optJSONArray("children");
        titleView.setText(itemObj.optString("name"));
        iconView.setImageDrawable(getCategoryIcon(itemObj.optString("name"), activity));
        if (children != null && children.length() > 0) {
            int size = children.length();
            // Rounds up to whole rows of four, e.g. 6 children give 2 rows and 8 children give 2
            // rows.
            int row = size % 4 == 0 ? size / 4 : size / 4 + 1;
            // 每行 4 个职位视图 ID
            int[] resourceIds = {
                    R.id.tv_blue_hot_job_1,
                    R.id.tv_blue_hot_job_2,
                    R.id.tv_blue_hot_job_3,
                    R.id.tv_blue_hot_job_4
            };
            // 列之间的分割线 ID（共 3 条）
            int[] resourceIdViews = {
                    R.id.tv_blue_hot_job_line_1,
                    R.id.tv_blue_hot_job_line_2,
                    R.id.tv_blue_hot_job_line_3
            };
            // 当前已处理的子项全局索引
            int index = 0;
            for (int r = 0; r < row; r++) {
                // 填充每行的热门职位布局
                LinearLayout linearDiv = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.fragment_blue_home_page_hot_job_div, null);
                for (int c = 0; c < resourceIds.length; c++) {
                    TextView itemText = (TextView) linearDiv.findViewById(resourceIds[c]);
                    // With 6 children, row 2 fills columns 0 and 1, then hides columns 2 and 3 and
                    // the dividers before them (indices 1 and 2). The index c - 1 is never
                    // negative because a row only starts while children remain, so column 0 is
                    // always filled.
                    if (index == size) {
                        // 不足 4 项时用透明占位，避免布局错位
                        itemText.setVisibility(View.INVISIBLE);
                        linearDiv.findViewById(resourceIdViews[c - 1]).setVisibility(View.INVISIBLE);
                    } else {
                        JSONObject job = children.getJSONObject(index);
                        itemText.setText(job.optString("name"));
                        // 存储标签和职位编码
                        itemText.setTag("blue_hot");
                        // The plain tag marks the view for the shared listener, and the keyed tag
                        // carries the child's code for it to read.
                        itemText.setTag(R.id.blue_hot_job_code, job.optString("code"));
                        itemText.setOnClickListener(listener);
                        index++;
                    }
                }

                contentLayout.addView(linearDiv);
            }
        }
    }

    /**
     * 根据热门职位分类名称获取对应的分类图标
     *
     * @param title    分类名称（如"通用职位"、"餐饮类"、"服务类"等）
     * @param activity 宿主 Activity（用于获取资源）
     * @return 对应的分类图标 Drawable；未匹配到分类时返回 null
     */
    private static Drawable getCategoryIcon(String title, Activity activity) {
        // Matches the category name exactly, so any other spelling gets no icon.
        if (title.equals("通用职位")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_tongyong_icon);
        }
        if (title.equals("餐饮类")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_canyin_icon);
        }
        if (title.equals("服务类")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_fuwu_icon);
        }
        if (title.equals("技工类")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_jigong_icon);
        }
        if (title.equals("销售")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_xiaoshou_icon);
        }
        if (title.equals("司机")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_siji_icon);
        }
        if (title.equals("汽车类")) {
            return activity.getResources().getDrawable(R.mipmap.jianhua_qiche_icon);
        }
        // A null here clears the icon view in bindHotJobItem.
        return null;
    }
}
