/*
 * Shows five notification switches and keeps four of them in step with the server, while the
 * fifth, chat, is stored only in local preferences. On creation, loadSettings fetches the four
 * server states into the *Effect strings, then refreshSwitches(-1) draws every switch. A tap on a
 * server-backed switch goes through toggleSetting. It sends the flipped state and, only on
 * success, stores it and redraws that one switch. The chat switch flips its preference and redraws
 * at once. The strings hold "1" for on; any other value is drawn with the off image.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送设置
 */
public class PushSettingActivity extends BaseActivity {

    private ImageView chatSwitchView;           //聊天
    private ImageView customerServiceView;
    private ImageView interviewSwitchView;      //面试通知
    private ImageView systemSwitchView;         //系统通知
    private ImageView secretaryView;

    /**
     * All four start as "2" so every switch is drawn off if loading fails. loadSettings replaces
     * them with the server's strings, and a missing field becomes "" through optString, which is
     * also drawn as off.
     */
    private String interviewEffect = "2";          //面试通知状态
    private String systemEffect = "2";             //系统通知状态
    private String customerEffect = "2";
    private String secretaryEffect = "2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_message_switch);

        initViews();
        loadSettings();
    }

    private void initViews(){
        initTitleBar();
        setTitle2("推送设置");

        interviewSwitchView = (ImageView) findViewWithClick(R.id.iv_interviewNotificationSwitch, true);
        systemSwitchView = (ImageView) findViewWithClick(R.id.iv_systemNotificationSwitch, true);
        customerServiceView = (ImageView) findViewWithClick(R.id.iv_customerService, true);
        chatSwitchView = (ImageView) findViewWithClick(R.id.iv_chatNotificationSwitch, true);
        secretaryView = (ImageView) findViewWithClick(R.id.iv_secretary, true);
    }

    @Override
    public void onClick(View v){
        // The refreshSwitches codes are 1 interview, 2 system, 3 customer service and 4 secretary,
        // which go through the server, and 5 chat, which stays local.
        switch (v.getId()){
            case R.id.iv_interviewNotificationSwitch:
                // Only turning the interview switch off asks first. Cancelling leaves both state
                // and image unchanged, because toggleSetting is not called.
                if (interviewEffect.equals("1")) {   //如果是开启状态，则需要给用户提示
                    CommonHintDialog dialog = new CommonHintDialog(PushSettingActivity.this, "关闭后企业邀请面试将不会通知，确定要关闭？");
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                    dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                        @Override
                        public void onConfirm() {
                            toggleSetting(R.id.iv_interviewNotificationSwitch);
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                } else {
                    toggleSetting(R.id.iv_interviewNotificationSwitch);
                }
                break;

            case R.id.iv_customerService: {
                toggleSetting( R.id.iv_customerService);
            } break;

            case R.id.iv_systemNotificationSwitch:
                toggleSetting(R.id.iv_systemNotificationSwitch);
                break;

            case R.id.iv_chatNotificationSwitch:
                // Chat notify is a local preference only. It flips without a network check or
                // request and redraws with code 5.
                AppPreferences.setChatNotify(!AppPreferences.getChatNotify());
                refreshSwitches(5);
                break;

            case R.id.iv_secretary:
                toggleSetting(R.id.iv_secretary);
                break;
        }
        super.onClick(v);
    }

    public void loadSettings() {
        // Calls the get_device_token action with no parameters; the reply's data object carries
        // the four server-side states.
        ApiClient.request(PushSettingActivity.this, "get_device_token", null, new StringCallback(){

            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // When the success flag is false, the fields keep their previous values ("2"
                    // on first load) and the server's msg is shown.
                    if (obj.optBoolean("success")) {
                        JSONObject data = obj.getJSONObject("data");
                        interviewEffect = data.optString("jobmsg_effect");
                        secretaryEffect = data.optString("job_secretary_effect");
                        customerEffect = data.optString("customer_effect");

                        systemEffect = data.optString("sys_effect");
                    } else {
                        ToastUtils.showToast(obj.getString("msg"));
                    }
                }catch (JSONException e){
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }finally {
                    // The finally block redraws all five switches (code -1) whether the reply
                    // succeeded, was refused or failed to parse, so the images are set even when
                    // parsing throws.
                    refreshSwitches(-1);
                }

            }
        });
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    private void toggleSetting(final int controlId){
        // This runs before anything else, so with no network no request goes out and the switch
        // keeps its state.
        if (!CommonUtils.isNetworkConnected()) {
            ToastUtils.showToast("网络不给力，请检查后重试");
            return;
        }

        int type_id;
        String is_effect;
        // Maps the tapped view to the server's type number and reads its current state; any other
        // view returns without a request.
        if (controlId == R.id.iv_interviewNotificationSwitch) {
            type_id = 1;
            is_effect = interviewEffect;
        } else if (controlId == R.id.iv_systemNotificationSwitch) {
            type_id = 2;
            is_effect = systemEffect;
        } else if (controlId == R.id.iv_customerService) {
            type_id = 3;
            is_effect = customerEffect;
        } else if (controlId == R.id.iv_secretary) {
            type_id = 4;
            is_effect = secretaryEffect;
        } else {
            return;
        }

        final String newState;
        // Only "1" flips to "2"; any other value, including "" from a missing field, flips to "1".
        // Example: interview at "1" gives the action string set_device_token&is_effect=2&type=1.
        if (is_effect.equals("1")) {
            newState = "2";
        } else {
            newState = "1";
        }
        // This copy selects which field the callback sets.
        final int typeCopy = type_id;
        // The new state and the type travel inside the action string, and the params map is null.
        ApiClient.request(PushSettingActivity.this, "set_device_token&is_effect=" + newState + "&type=" + type_id, null, new StringCallback(){

            @Override
            public void onResult(String result) {
                try {
                    JSONObject obj = new JSONObject(result);
                    // On a refusal or a parse error the field is untouched, so the image still
                    // shows the old state.
                    if (obj.optBoolean("success")) {
                        if (typeCopy == 1) {
                            // Assigns the state that was sent, so repeated replies agree with the
                            // server's setting.
                            interviewEffect = newState;
                        } else if (typeCopy == 2) {
                            systemEffect = newState;
                        } else if (typeCopy == 3) {
                            customerEffect = newState;
                        } else if (typeCopy == 4) {
                            secretaryEffect = newState;
                        }

                        // Redraws just the changed switch, whose refresh code equals its type
                        // number, 1 to 4.
                        refreshSwitches(typeCopy);
                        ToastUtils.showToast(newState.equals("1") ? "开启成功" : "关闭成功");
                    } else {
                        ToastUtils.showToast(obj.optString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }


    //刷新开关
    private void refreshSwitches(int type){
        // Code -1 redraws all five switches; 1 to 4 match toggleSetting's type numbers and 5 is
        // the chat switch. A server-backed switch shows the on image only when its string is
        // exactly "1".
        if ((type == -1) || type == 5) {
            chatSwitchView.setImageResource(AppPreferences.getChatNotify() ? R.mipmap.kaix1 : R.mipmap.guanx1);
        }
        if ((type == -1) || (type == 1)) {
            interviewSwitchView.setImageResource(interviewEffect.equals("1") ? R.mipmap.kaix1 : R.mipmap.guanx1);
        }
        if ((type == -1) || (type == 2)) {
            systemSwitchView.setImageResource(systemEffect.equals("1") ? R.mipmap.kaix1 : R.mipmap.guanx1);
        }
        if ((type == -1) || (type == 3)) {
            customerServiceView.setImageResource(customerEffect.equals("1") ? R.mipmap.kaix1 : R.mipmap.guanx1);
        }
        if ((type == -1) || (type == 4)) {
            secretaryView.setImageResource(secretaryEffect.equals("1") ? R.mipmap.kaix1 : R.mipmap.guanx1);
        }
    }
}
