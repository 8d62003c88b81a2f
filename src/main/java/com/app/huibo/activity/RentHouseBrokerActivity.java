/*
 * Collects a real name, an ID number and a hand-held ID photo for rental verification, and posts
 * them to the vali_rent_idcard action. The same request runs in two modes, chosen by is_check. "1"
 * runs on open when the user is signed in and loads saved details through fillForm. "0" comes from
 * the title bar's submit: it validates the form, stores the returned rend_data and closes with
 * RESULT_OK. Loading state 2 is the editing state: the overridden showLoadingState shows the form
 * and the submit button only then, and exitPage asks for confirmation only while the form is
 * shown.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.VerificationTipDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//租房实名认证
public class RentHouseBrokerActivity extends BaseActivity{
    private ImageView idCardImage;   //身份证上传图片
    private ImageView deleteIdButton;        //删除证件图片
    private EditText nameInput;              //姓名
    private EditText idNumberInput;          //身份证号
    private ScrollView contentScroll;

    /**
     * Created on the first edited-photo result; every such result is appended, including results
     * without a url.
     */
    private JSONArray uploadedPhotos = null; //已经上传的照片列表,证件照
    /**
     * Empty means no photo: tapping the image then opens photo selection instead of the viewer,
     * and submit is refused.
     */
    private String idCardUrl = "";           //身份证上传照片

    /**
     * One map is reused by every submitVerification call and cleared at its start.
     */
    private HashMap<String, String> requestParams = new HashMap<String, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wo_de_ren_zheng);
        initViews();
        initState();
    }

    private void initViews(){
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        this.contentScroll = (ScrollView) findView(R.id.scrollview);
        this.nameInput = (EditText) findView(R.id.et_baseName);
        this.idNumberInput = (EditText)findView(R.id.et_identityNumber);
        this.idCardImage = (ImageView) findViewWithClick(R.id.iv_identityCard, true);
        this.deleteIdButton = (ImageView) findViewWithClick(R.id.iv_deleteIdentityCard, true);
        TextView identityExampleView = (TextView) findViewWithClick(R.id.tv_identityExample, true);
        identityExampleView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
    }
    private void initState(){
        setTitle2("实名认证");
        setRightText("提交");
        setRightVisible(true);
        // A stored status of "-1" skips the lookup and opens the empty form at once. Any other
        // value shows the loading state and either fetches saved details or sends the user to log
        // in.
        if ("-1".equals(AppPreferences.getRentalSourceStatus())) {
            showLoadingState(2);
            deleteIdButton.setVisibility(View.GONE);
        } else {
            showLoadingState(1);
            if (!TextUtils.isEmpty(AppPreferences.getTokens())) {  //已经登录
                submitVerification("1");
            } else {  //还未登录
                // Loading state 1 is left in place here, so the form stays hidden while login
                // runs.
                CommonUtils.launchActivity(RentHouseBrokerActivity.this, LoginActivity.class);
            }

        }
    }

    @Override
    public void onClick(View v){
        super.onClick(v);
        switch (v.getId()){
            case R.id.iv_deleteIdentityCard:
                // Clearing the url returns the photo slot to its empty state; uploadedPhotos keeps
                // its earlier entries.
                deleteIdButton.setVisibility(View.GONE);
                idCardImage.setImageResource(R.mipmap.tianjia);
                idCardUrl = "";
                break;

            case R.id.iv_identityCard:
                if (!TextUtils.isEmpty(idCardUrl)) {         //如果证件照有图片
                    LookAtTheBigPictureActivity.startWithUrls(this, idCardUrl, "");
                } else {
                    PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                }
                break;
            case R.id.tv_identityExample:
                new VerificationTipDialog(this).show();
                break;
        }
    }

    @Override
    public void onBackClick(){
        super.onBackClick();
        exitPage();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        submitVerification("0");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhotoSelectAndUploadUtils handles selection, editing and upload. The callback below acts
        // only on a PHOTO_EDIT result with a non-empty JSON string.
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class,
                new PhotoSelectAndUploadUtils.PhotoResultCallback() {
                    @Override
                    public void onPhotoResult(String result, int type) {
                        if ((type == PhotoSelectAndUploadUtils.PHOTO_EDIT) && !TextUtils.isEmpty(result)) {
                            try {
                                JSONObject item = new JSONObject(result);
                                if (uploadedPhotos == null) {
                                    uploadedPhotos = new JSONArray();
                                }
                                String photoUrl = item.optString("url");
                                // A result without a url leaves the current photo and delete
                                // button as they were, but is still appended below. Example: two
                                // edits in a row leave idCardUrl at the second url and two entries
                                // in uploadedPhotos.
                                if (!TextUtils.isEmpty(photoUrl)) {
                                    idCardUrl = photoUrl;
                                    deleteIdButton.setVisibility(View.VISIBLE);
                                    //显示图片
                                    ImageLoader.getInstance().display(RentHouseBrokerActivity.this, idCardUrl, idCardImage, R.mipmap.morenzhaopian);
                                }
                                uploadedPhotos.put(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
    }

    /**
     * 提交信息
     * @param checkFlag 0提交 1验证
     */
    private void submitVerification(final String checkFlag) {
        // The form is read in both modes; in check mode the fields may be empty and are sent as
        // they are.
        String realName = nameInput.getText().toString();
        String idCard = idNumberInput.getText().toString();
        if (checkFlag.equals("0")) {
            // The submit-only rules are checked in order: a name of 2 to 6 characters inclusive, a
            // non-empty ID number, then an uploaded photo. Only the first failure is shown; for
            // example, a 7-character name is refused before the ID number is looked at.
            if (TextUtils.isEmpty(realName) || realName.length() < 2 || realName.length() > 6) {
                showMessageDialog("请输入2-6个字真实姓名");
                return;
            }
            if (TextUtils.isEmpty(idCard)) {
                showMessageDialog("请输入身份证号");
                return;
            }

            if (TextUtils.isEmpty(idCardUrl)) {
                showMessageDialog("请上传手持身份证照");
                return;
            }
            // Only submit opens the loading dialog; check mode uses the page loading state set by
            // initState.
            showLoading("上传中...");
        }

        this.requestParams.clear();
        this.requestParams.put("is_check", checkFlag);   //0提交 1验证
        this.requestParams.put("idcard_src", idCardUrl);
        this.requestParams.put("user_name", realName);
        this.requestParams.put("id_card", idCard);
        ApiClient.request(RentHouseBrokerActivity.this, "vali_rent_idcard", this.requestParams, new StringCallback() {
            @Override
            public void onResult(String s) {
                try{
                    JSONObject obj = new JSONObject(s);
                    if (obj.optBoolean("success")){
                        JSONObject data  = obj.optJSONObject("data");
                        // Check mode fills the form. Submit mode saves rend_data into preferences,
                        // reports success and finishes with RESULT_OK for the caller.
                        if (checkFlag.equals("1")){
                            fillForm(data);
                        }else {
                            ToastUtils.showToast("上传成功");
                            AppPreferences.applyUserInfoJson(data.optJSONObject("rend_data").toString());
                            setResult(RESULT_OK);
                            finish();
                        }
                    }else {
                        ToastUtils.showToast(obj.optString("msg"));
                        // A refused check still opens the form so details can be entered by hand;
                        // a refused submit leaves the form as it is.
                        if (checkFlag.equals("1")) {
                            showLoadingState(2);
                        }
                    }
                }catch (Exception e){
                    // Exceptions follow the same split: check mode opens the form, and submit mode
                    // shows a failure toast.
                    if (checkFlag.equals("1")) {
                        showLoadingState(2);
                    } else {
                        ToastUtils.showToast("上传失败");
                    }
                    e.printStackTrace();
                }finally {
                    // Runs in both modes, although in check mode no loading dialog was opened.
                    dismissLoading();
                }
            }
        });
    }

    private void fillForm(JSONObject data){
        // Fills the fields from the saved record and stores its rend_data. It shows the saved
        // photo when there is one, then reveals the form with state 2.
        this.nameInput.setText(data.optString("user_name"));
        this.idNumberInput.setText(data.optString("id_card"));
        this.idCardUrl = data.optString("idcard_src");
        JSONObject rentalData = data.optJSONObject("rend_data");
        AppPreferences.applyUserInfoJson(rentalData.toString());
        if (!TextUtils.isEmpty(this.idCardUrl)){
            ImageLoader.getInstance().display(this, this.idCardUrl, this.idCardImage, R.mipmap.morenzhaopian);
        }
        showLoadingState(2);
    }

    /**
     * 退出页面
     */
    private void exitPage() {
        // The form is visible only in state 2, so leaving during the initial load closes without
        // asking.
        if (contentScroll.getVisibility() == View.VISIBLE) {
            CommonHintDialog dialog = new CommonHintDialog(RentHouseBrokerActivity.this, "您正在修改，是否直接退出");
            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {

                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    @Override
    public void showLoadingState(int state, String errorMsg) {
        super.showLoadingState(state, errorMsg);
        // State 2 is the only state with the submit button and form visible; every other state
        // hides both, so no submit can start while loading.
        setRightVisible(state == 2);
        contentScroll.setVisibility((state == 2) ? View.VISIBLE : View.GONE);
    }
}
