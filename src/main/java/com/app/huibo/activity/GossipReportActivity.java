/*
 * Collects a report on a gossip post or on one of its comments and sends it to the server. The
 * launch extras give "which", and that chooses the action: gossip_report or gossip_comment_report.
 * The six check boxes act as a single choice that sets selectedIndex, and the chosen box's text is
 * sent as the report title. A submit needs a non-empty reason and a chosen type before
 * submitReport shows the loading state and sends the request.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class GossipReportActivity extends BaseActivity {
    private EditText reportContent;  //举报原因
    /**
     * Each box's tag is its index in this array, and the change listener stores that index as
     * selectedIndex.
     */
    private int[] checkBoxIds =  new int[]{
            R.id.checkBox01,R.id.checkBox02,R.id.checkBox03,R.id.checkBox04,R.id.checkBox05,
            R.id.checkBox06
    };
    private CheckBox[] checkBoxes = new CheckBox[8];
    private String which;
    private String gossipId = "";
    private String commentId = "";
    private String action = "";
    /**
     * -1 means no report type has been chosen yet; validateAndSubmit stops on it with a dialog.
     */
    private int selectedIndex = -1;  // 未选择
    private HashMap<String, String> params = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gossip_report);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("匿名八卦举报");
        reportContent = (EditText) findView(R.id.et_reportContent);
        findViewWithClick(R.id.submit, true);
    }

    private void initData() {
        // The launch extras replace the request map. They are copied into fields first, because
        // submitReport clears the same map before reusing it.
        params = CommonUtils.getParamMap(this);
        which = CommonUtils.getMapValue(params,"which");
        gossipId = CommonUtils.getMapValue(params,"gossip_id");
        commentId = CommonUtils.getMapValue(params,"comment_id");
        // If "which" is neither "comment" nor "gossip", action stays empty.
        if(which.equals("comment")){
            action = "gossip_comment_report";
        }else if(which.equals("gossip")){
            action = "gossip_report";
        }
        for(int i=0; i< checkBoxIds.length; i++){
            checkBoxes[i] = (CheckBox) findView(checkBoxIds[i]);
            checkBoxes[i].setTag(i); // 设置位置上的tag
            // Each change unchecks every box and resets its drawable; the box that fired is
            // unchecked too. A check then marks that box only by its highlighted drawable and
            // records its tag, so selectedIndex holds the last box checked.
            checkBoxes[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    for(int i=0; i<checkBoxIds.length; i++){
                        checkBoxes[i].setChecked(false);
                        checkBoxes[i].setButtonDrawable(R.mipmap.jubaomorenyuan);
                    }
                    if(isChecked){
                        buttonView.setButtonDrawable(R.mipmap.dianjixiaoguo);
                        selectedIndex = (int) buttonView.getTag();
                    }else{
                        buttonView.setButtonDrawable(R.mipmap.jubaomorenyuan);
                    }
                }
            });
        }
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch(v.getId()){
            case R.id.submit:
                // Only an empty reason is rejected here; no upper length is checked in this class.
                if("".equals(reportContent.getText().toString())||reportContent.getText().toString().length()<1){
                    ToastUtils.showToast("请输入1-200字的举报原因");
                }else{
                    validateAndSubmit();
                }
                break;
        }
    }
    private void validateAndSubmit(){
        if (selectedIndex == -1) {
            new CommonHintDialog(this, "请选择举报的类型", true).show();
        } else {
            submitReport();
        }
    }

    private void submitReport(){
        showLoading("举报中....");
        params.clear();
        params.put("content", reportContent.getText().toString());
        params.put("gossip_id", gossipId);
        // comment_id is sent only for a comment report; a post report sends gossip_id alone.
        if (which.equals("comment")) {
            params.put("comment_id", commentId);
        }
        // The server gets the chosen box's visible text as the title, not its index.
        params.put("title", checkBoxes[selectedIndex].getText().toString()); //把selectedIndex替换成checkBox value值
        ApiClient.request(GossipReportActivity.this, action, params, new StringCallback() {
            @Override
            public void onResult(String resultData) {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(resultData);
                    // On success finishLoading shows the success text. A refusal closes the
                    // loading state and shows the server's "msg". A missing field or any other
                    // exception ends with the failure text.
                    if (Boolean.valueOf(jsonObject.getBoolean("success"))) {
                        finishLoading("举报成功",true,true);
                    } else {
                        dismissLoading();
                        String error = jsonObject.getString("msg");
                        ToastUtils.showToast(error);
                    }
                } catch (Exception e) {
                    finishLoading("举报失败",false,false);
                    e.printStackTrace();
                }

            }
        });
    }

}
