/*
 * Lets a user report a job posting or, when no job flag is passed in, a company. It reads the
 * launch parameters, picks a title and a list of report reasons, and collects a reason, free text,
 * a phone number and uploaded images. The add button disappears once five images are present.
 * Reason tags come from FilterTagAdapter, which calls onTagSelected to set reportType. Images go
 * from the add button through PhotoSelectAndUploadUtils to onActivityResult, which appends the
 * returned URL to imageUrls and redraws the strip. The submit button runs validateAndSubmit, which
 * gates submitReport; submitReport reuses the params map to post everything to the report_company
 * endpoint.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.FilterTagAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @描述: 职位、企业举报
 */
public class JobAndCompanyReportActivity extends BaseActivity implements View.OnClickListener, FilterTagAdapter.OnTagSelectedListener {

    /**
     * Holds the launch parameters after loadReportInfo. submitReport then clears and refills it as
     * the request body, so it no longer holds launch values after a submit.
     */
    private HashMap<String, String> params = new HashMap<>();
    private ImageView addImageButton;
    private LinearLayout imageContainer;
    private LinearLayout addImageHint;
    private EditText contentEdit;
    private EditText phoneEdit;
    private LinearLayout reportInfoLayout;
    private TextView jobNameView;
    private TextView companyNameView;
    private String companyId;
    /**
     * Set only by onTagSelected. While it stays empty, validateAndSubmit refuses to submit.
     */
    private String reportType = "";
    /**
     * Empty means a company report. A non-empty value switches the title, the reason list and the
     * job info row to the job variant.
     */
    private String jobFlag = "";
    /**
     * URLs of uploaded images in display order. The indexes here match the tags that refreshImages
     * sets on the delete buttons.
     */
    private List<String> imageUrls = new ArrayList<>();
    private FilterTagAdapter reportTypeAdapter;
    /**
     * Parallel arrays: the name at each index is shown as a tag, and the value at the same index
     * is what the adapter reports back.
     */
    private String[] reportTypeNames = null;
    private String[] reportTypeValues = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_report);
        // Keeps the soft keyboard from opening with the screen, even though the form has edit
        // fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Views must exist before loadReportInfo writes into them and before initReportTypes feeds
        // reportTypeAdapter.
        initViews();
        loadReportInfo();
    }

    public void initViews() {
        initTitleBar();
        jobNameView = (TextView) findView(R.id.tv_jobName);
        companyNameView = (TextView) findView(R.id.tv_companyName);
        contentEdit = (EditText) findView(R.id.et_content);
        phoneEdit = (EditText) findView(R.id.et_phone);
        addImageHint = (LinearLayout) findView(R.id.ll_addImageHint);
        imageContainer = (LinearLayout) findView(R.id.ll_reportImage);
        reportInfoLayout = (LinearLayout) findView(R.id.ll_reportInfo);
        addImageButton = (ImageView) findViewWithClick(R.id.iv_addReportImage, true);
        findViewWithClick(R.id.submit, true);
        GridView gridView = (GridView) findView(R.id.gridView);
        reportTypeAdapter = new FilterTagAdapter(this, this);
        gridView.setAdapter(reportTypeAdapter);
        // Prefills the contact field with the phone number saved in preferences.
        phoneEdit.setText(AppPreferences.getPhone());
    }

    private void loadReportInfo() {
        params = CommonUtils.getParamMap(this);
        // companyId and jobFlag are copied into fields because submitReport overwrites params.
        companyId = CommonUtils.getMapValue(params, "company_id");
        jobFlag = CommonUtils.getMapValue(params, "job_flag");
        String jobName = CommonUtils.getMapValue(params, "job_name");
        String companyName = CommonUtils.getMapValue(params, "company_name");
        // Only the label is wrapped in a grey font tag. The job and company names are appended as
        // they are, so Html.fromHtml also interprets any markup inside them.
        jobNameView.setText(Html.fromHtml("<font color=#999999>举报职位：</font>" + jobName));
        companyNameView.setText(Html.fromHtml("<font color=#999999>发布公司：</font>" + companyName));
        // initReportTypes reads jobFlag, so it must run after jobFlag is assigned above.
        initReportTypes();
        if (TextUtils.isEmpty(jobFlag)) {
            setTitle2("举报企业");
            reportInfoLayout.setVisibility(View.GONE);
        } else {
            setTitle2("举报");
            reportInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_addReportImage:
                // The picked or edited photo comes back through onActivityResult.
                PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                break;
            case R.id.submit:
                validateAndSubmit();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String result, int requestCode) {
                // Only the edit step's result carries the uploaded image; other request codes and
                // empty results are ignored. The result is JSON whose url field is appended, so
                // {"url":"u1"} adds u1 and refreshImages draws it.
                if (requestCode == PhotoSelectAndUploadUtils.PHOTO_EDIT && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String url = jsonObject.optString("url");
                        imageUrls.add(url);
                        refreshImages();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void initReportTypes() {
        try {
            // The job variant has seven reasons, adding one with value 8 between the entries for 2
            // and 5. The company variant has six.
            if (!TextUtils.isEmpty(jobFlag)) {
                reportTypeNames = new String[]{"以服装、培训、介绍工作等为由变相欺诈收费", "娱乐会所、博彩等涉嫌赌博、色情", "假招聘转招生行为", "冒用该公司名义招聘", "已经停止招聘的信息", "保险代理人", "其他"};
                reportTypeValues = new String[]{"6", "7", "9", "2", "8", "5", "4"};
            } else {
                reportTypeNames = new String[]{"以服装、培训、介绍工作等为由变相欺诈收费", "娱乐会所、博彩等涉嫌赌博、色情", "假招聘转招生行为", "冒用该公司名义招聘", "保险代理人", "其他"};
                reportTypeValues = new String[]{"6", "7", "9", "2", "5", "4"};
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        } finally {
            // Runs in finally, so the adapter receives whichever pair of arrays was assigned.
            reportTypeAdapter.setData(reportTypeNames, reportTypeValues);
        }
    }

    private void refreshImages() {
        // The hint shows only while there are no images. The add button hides once five are
        // present.
        addImageHint.setVisibility(imageUrls.size() >= 1 ? View.GONE : View.VISIBLE);
        addImageButton.setVisibility(imageUrls.size() < 5 ? View.VISIBLE : View.GONE);
        // The strip is rebuilt from imageUrls each time, so each delete button's tag is its
        // current index. Example: deleting tag 1 from [a, b, c] leaves [a, c], and the rebuild
        // retags c as 1.
        imageContainer.removeAllViews();
        for (int i = 0; i < imageUrls.size(); i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.activity_report_image_item, null);
            ImageView image = (ImageView) view.findViewById(R.id.iv_image);
            ImageView delButton = (ImageView) view.findViewById(R.id.iv_delButton);
            ImageLoader.getInstance().display(this, imageUrls.get(i), image, R.mipmap.morenzhaopian);
            delButton.setTag(i);
            imageContainer.addView(view);
            delButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        // The Integer tag is unboxed to int, so remove(int) removes by position
                        // rather than by value.
                        int index = (int) v.getTag();
                        imageUrls.remove(index);
                        //通知列表刷新UI
                        refreshImages();
                    }
                }
            });
        }
    }

    public void submitReport() {
        showLoading("举报中....");
        // params is cleared first so that launch keys such as job_name and company_name are not
        // sent.
        params.clear();
        params.put("company_id", companyId);
        params.put("content", contentEdit.getText().toString().trim());
        params.put("mobile", phoneEdit.getText().toString().trim());
        params.put("report_type", reportType);
        params.put("job_flag", jobFlag);
        // Each URL is followed by a comma, so [a, b] becomes "a,b," and no images gives an empty
        // string.
        StringBuilder builder = new StringBuilder();
        if (imageUrls.size() > 0) {
            for (String url : imageUrls) {
                builder.append(url).append(",");
            }
        }
        params.put("img_urls", builder.toString());
        ApiClient.request(this, "report_company", params, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    // A true success flag ends loading through finishLoading. A false flag
                    // dismisses loading and shows the server's msg as a toast. Unparsable JSON
                    // ends loading with a failure message.
                    if (jsonObject.optBoolean("success")) {
                        //结束loading
                        finishLoading("举报成功", true, true);
                    } else {
                        dismissLoading();
                        ToastUtils.showToast(jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    finishLoading("举报失败", false, false);
                    e.printStackTrace();
                }
            }
        });
    }

    private void validateAndSubmit() {
        // Checks run in this order: reason chosen, phone present, phone length. The first failure
        // stops with a single message.
        if (TextUtils.isEmpty(reportType)) {
            new CommonHintDialog(this, "请选择举报的类型", true).show();
            return;
        }

        if ("".equals(phoneEdit.getText().toString().trim())) {
            ToastUtils.showToast("请留下你的联系电话");
            return;
        }

        // Only a minimum of 11 characters after trimming is enforced. For example, a 10-digit
        // number is rejected, while longer input or non-digits pass.
        if (phoneEdit.getText().toString().trim().length() < 11) {
            ToastUtils.showToast("电话号码格式有误");
            return;
        }
        submitReport();
    }

    @Override
    public void onTagSelected(final String value) {
        // Called by FilterTagAdapter with the value of the tapped tag.
        this.reportType = value;
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }
}
