/*
 * Lets the user put a chat partner on the Tencent IM blacklist or take them off it with one
 * switch. On start, getBlackList sets isBlack when the target id appears in the returned list. A
 * tap flips the switch image at once and calls addBlackList or delBlackList. isChanging blocks
 * further taps until the callback clears it, and a failure redraws the image from the unchanged
 * isBlack.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.utils.ToastUtils;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.sns.TIMFriendResult;
import com.tencent.imsdk.ext.sns.TIMFriendshipManagerExt;

import java.util.ArrayList;
import java.util.List;

public class ChatBlackSettingActivity extends BaseActivity implements View.OnClickListener {

    private ImageView switchView;
    /**
     * The id and name come from the launching intent. The name is turned into an empty string when
     * missing, so the toasts never contain "null".
     */
    private String targetUserId = "";
    private String targetUserName = "";
    /**
     * Mirrors whether the target is blacklisted. It is set only by a successful load or a
     * successful add or delete.
     */
    private boolean isBlack = false;
    /**
     * True while an add or delete request is pending. Taps are ignored and loading stays on until
     * a callback resets it.
     */
    private boolean isChanging = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_black_setting);
        initViews();
        initData();
    }

    private void initViews() {
        initTitleBar();
        setTitle2("设置");
        switchView = (ImageView) findViewWithClick(R.id.iv_black_switch, true);
    }

    private void initData() {
        targetUserId = getIntent().getStringExtra("im_targetUserId");
        targetUserName = getIntent().getStringExtra("im_targetUserName");
        targetUserName = TextUtils.isEmpty(targetUserName) ? "" : targetUserName;
        loadBlackList();

    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    private void loadBlackList() {
        try {
            showLoading("");
            TIMFriendshipManagerExt.getInstance().getBlackList(new TIMValueCallBack() {
                @Override
                public void onError(int i, String s) {
                    // On a load error isBlack stays false, so the switch is drawn as not blocked.
                    updateSwitchImage();
                }

                @Override
                public void onSuccess(Object o) {
                    onBlackListLoaded((List<String>) o);
                }

                public void onBlackListLoaded(List<String> data) {
                    if (data != null && data.size() > 0) {
                        for (String targetUserId : data) {
                            // The loop variable shadows the field, so the qualified name is needed
                            // to compare against the activity's target id.
                            if (ChatBlackSettingActivity.this.targetUserId.equals(targetUserId)) {
                                isBlack = true;
                                break;
                            }
                        }
                    }
                    updateSwitchImage();
                }
            });
        } catch (Exception e) {
            e.getLocalizedMessage();
        } finally {
            // The loading dialog is dismissed as soon as the request is issued, not when its
            // callback runs.
            dismissLoading();
        }
    }

    @Override
    public void onClick(View v) {
        // The image is switched to the new state before the request is sent. A success only
        // updates isBlack to match, and an error calls updateSwitchImage to restore the old look.
        if (v.getId() == R.id.iv_black_switch && !isChanging) {
            if (isBlack) {
                switchView.setImageResource(R.mipmap.guanx1);
            } else {
                switchView.setImageResource(R.mipmap.kaix1);
            }
            changeBlackList(isBlack ? "delete" : "add");
        }
        super.onClick(v);
    }

    private void updateSwitchImage() {
        // The blocked image is shown when isBlack is true and the other image otherwise; onClick
        // uses the same pair in reverse to preview the new state.
        if (isBlack) {
            switchView.setImageResource(R.mipmap.kaix1);
        } else {
            switchView.setImageResource(R.mipmap.guanx1);
        }
    }

    public void changeBlackList(String blackUserType) {
        try {
            showLoading("");
            List<String> itemList = new ArrayList<>();
            // The SDK calls take a list, and here it always holds just the single target id.
            itemList.add(targetUserId);
            if (blackUserType.equals("add")) {
                // The flag is raised before the SDK call, so the finally block below leaves the
                // loading dialog for the callback to close.
                isChanging = true;
                TIMFriendshipManagerExt.getInstance().addBlackList(itemList, new TIMValueCallBack() {
                    @Override
                    public void onError(int i, String s) {
                        isChanging = false;
                        dismissLoading();
                        ToastUtils.showToast(targetUserName + "加入黑名单失败");
                        updateSwitchImage();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onBlackListChanged((List<TIMFriendResult>) o);
                    }

                    public void onBlackListChanged(List<TIMFriendResult> data) {
                        isChanging = false;
                        dismissLoading();
                        ToastUtils.showToast(targetUserName + "加入黑名单成功");
                        isBlack = true;
                    }
                });
            } else if (blackUserType.equals("delete")) {
                isChanging = true;
                TIMFriendshipManagerExt.getInstance().delBlackList(itemList, new TIMValueCallBack() {
                    @Override
                    public void onError(int i, String s) {
                        isChanging = false;
                        dismissLoading();
                        ToastUtils.showToast(targetUserName + "解除黑名单失败");
                        updateSwitchImage();
                    }

                    @Override
                    public void onSuccess(Object o) {
                        onBlackListChanged((List<TIMFriendResult>) o);
                    }


                    public void onBlackListChanged(List<TIMFriendResult> data) {
                        isChanging = false;
                        dismissLoading();
                        ToastUtils.showToast(targetUserName + "解除黑名单成功");
                        isBlack = false;
                    }
                });
            }
        } catch (Exception e) {
            isChanging = false;
            e.getLocalizedMessage();
        } finally {
            // Loading is dismissed here only when no request is pending: an exception, or a type
            // that is neither "add" nor "delete". Otherwise the callback dismisses it.
            if (!isChanging) {
                dismissLoading();
            }
        }
    }
}
