/*
 * Offers a bottom dialog for driving directions to a destination string through one of two map
 * apps, each identified by its package name. Each option checks whether its app is installed and,
 * if so, launches it with a route URI. Otherwise it shows a prompt whose confirm button opens the
 * market page for that package. The dialog dismisses itself after either choice.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;

public class MapNavigationDialog extends BaseDialog implements View.OnClickListener {

    private Activity activity;
    /**
     * Stays empty in this class, so the route URI is sent with empty origin and region values.
     */
    private String origin = "";//起点(百度导航用)
    private String region = "";//城市区域(百度导航用)
    private String destination; //终点(高德百度都需要)


    /**
     * The destination is inserted into both route URIs as given.
     */
    public MapNavigationDialog(Activity context, String destination) {
        super(context, R.style.Alert_Dialog);
        this.activity = context;
        this.destination = destination;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select_map);
        initViews();
    }


    private void initViews() {
        // Passes a 0.7 dim amount and bottom gravity to the base dialog's helper.
        setDimAmountAndGravity(0.7F, Gravity.BOTTOM);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_baiDuMap).setOnClickListener(this);
        findViewById(R.id.tv_gaoDeMap).setOnClickListener(this);
    }


    /**
     * Dismissal follows each launch attempt, so the dialog closes whether the app opened, the
     * install prompt appeared or an error was logged.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel://取消
                dismiss();
                break;
            case R.id.tv_baiDuMap://百度地图
                openBaiduMap();
                dismiss();
                break;
            case R.id.tv_gaoDeMap://高德地图
                openGaodeMap();
                dismiss();
                break;
        }
    }


    /**
     * 打开百度地图
     */
    private void openBaiduMap() {
        try {
            if (CommonUtils.isPackageInstalled("com.baidu.BaiduMap")) {//传入指定应用包名,
                // Intent.getIntent parses an intent: URI that names the bdapp scheme and the
                // target package; a malformed string throws, and the catch below logs it.
                Intent intent = Intent.getIntent("intent://map/direction?origin=" + origin + "&destination=" + destination + "&mode=driving&region=" + region + "#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end");
                activity.startActivity(intent);
            } else {
                // The prompt is a separate dialog built on the activity; cancelling it does
                // nothing further.
                final CommonHintDialog dialog = new CommonHintDialog(activity, "检测到手机尚未安装百度地图,是否现在安装");
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        openAppStore("com.baidu.BaiduMap");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }


    }

    /**
     * 打开高德地图
     */
    private void openGaodeMap() {
        try {
            if (CommonUtils.isPackageInstalled("com.autonavi.minimap")) {//传入指定应用包名,
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.addCategory("android.intent.category.DEFAULT");
                // The start name is the fixed text 我的位置 and the other route parameters are
                // constant; only the destination varies.
                intent.setData(Uri.parse("androidamap://route?sourceApplication=jobsearch&sname=" + "我的位置" + "&dname=" + destination + "&dev=0&m=0&t=1&showType=1"));
                activity.startActivity(intent);
            } else {
                final CommonHintDialog dialog = new CommonHintDialog(activity, "检测到手机尚未安装高德地图,是否现在安装");
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                    @Override
                    public void onConfirm() {
                        openAppStore("com.autonavi.minimap");
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                dialog.show();
            }
        } catch (Exception ex) {
            // Failures such as no activity being found for the intent are logged here instead of
            // propagating to the click handler.
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }

    }


    /**
     * 启动应用商店
     *
     * @param packageName 包名
     */
    private void openAppStore(String packageName) {
        // Needs an app that handles market: URIs. Otherwise startActivity throws
        // ActivityNotFoundException, which is caught and logged here.
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ExceptionLog.logMessage(ex.getLocalizedMessage());
        }
    }


}
