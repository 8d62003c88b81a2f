/*
 * Prompts for an app update and drives the download and install. Clicking update starts
 * FileTransferUtils.downloadFile with this dialog's handler. The handler turns progress messages
 * into either the in-dialog progress bar (forced update) or a notification (optional update), and
 * on completion installs the downloaded package. In forced mode the dialog stays open during the
 * download and cannot be closed by back or an outside touch. Its close button then finishes the
 * main activity and exits the process.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.FileTransferUtils;

import java.io.File;

public class UpdateDialog extends BaseDialog implements DialogInterface.OnKeyListener, View.OnClickListener {

    private Activity activity;
    private String updateContent;
    private boolean forceUpdate;

    private String apkUrl;
    private LinearLayout normalLayout;
    private UpdateAppProgress forceUpdateProgress;

    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * A fixed id, so each notify call updates the same notification.
     */
    private final int notificationId = 1;

    public UpdateDialog(Activity activity, boolean forceUpdate, String apkUrl, String updateContent) {
        super(activity, R.style.Alert_Dialog);
        this.activity = activity;
        this.updateContent = updateContent;
        this.forceUpdate = forceUpdate;
        this.apkUrl = apkUrl;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_app);
        initViews();
    }

    private void initViews() {
        setDimAmount(0.7f);
        setCanceledOnTouchOutside(false);
        ((TextView) findViewById(R.id.tv_updateContent)).setText(updateContent);
        findViewById(R.id.iv_cancelUpdateApp).setOnClickListener(this);
        findViewById(R.id.btn_updateApp).setOnClickListener(this);
        forceUpdateProgress = (UpdateAppProgress) findViewById(R.id.forceUpdateProgress);

        normalLayout = (LinearLayout) findViewById(R.id.ll_updateApp);
        // Starts with the prompt shown and the progress bar hidden; the forced path swaps them.
        normalLayout.setVisibility(View.VISIBLE);
        forceUpdateProgress.setVisibility(View.GONE);

        setOnKeyListener(this);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_cancelUpdateApp:
                if (forceUpdate) {
                    // The exit happens only while the main activity is still alive; either way the
                    // dialog then closes.
                    if (MainActivity.instance != null && !MainActivity.instance.isFinishing()) {
                        MainActivity.instance.finish();
                        System.exit(0);
                    }
                }
                dismiss();
                break;
            case R.id.btn_updateApp:
                if (forceUpdate) {
                    // Forced mode keeps the dialog up and shows progress inside it. Optional mode
                    // moves progress to a notification and closes the dialog at once, while the
                    // handler keeps receiving messages.
                    normalLayout.setVisibility(View.GONE);
                    forceUpdateProgress.setVisibility(View.VISIBLE);
                } else {
                    showNotification();
                    dismiss();
                }
                // Set before the download starts; installApk later sets it to 1.
                MainActivity.resumeNoticeState = 2;
                FileTransferUtils.downloadFile(apkUrl, handler);
                break;
        }
    }

    private void showNotification() {
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notification = new Notification(R.mipmap.ic_launcher, "下载", System.currentTimeMillis());
        notification.contentView = new RemoteViews(activity.getPackageName(), R.layout.update_app_notification);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Does nothing if showNotification never ran, which is the case in forced mode. At 100 the
     * text switches to the finished label.
     */
    private void updateNotificationProgress(int progress) {
        if (notificationManager == null) {
            return;
        }
        String text = progress == 100 ? "下载完成" : ("下载进度:" + progress + "%");
        notification.contentView.setTextViewText(R.id.tv_noticeText, text);
        notification.contentView.setProgressBar(R.id.progressBarNotice, 100, progress, false);
        notificationManager.notify(notificationId, notification);
    }


    /**
     * Bound to the looper of the thread that constructs the dialog, so download messages are
     * handled there. Returning false lets Handler.handleMessage run afterwards as well.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 257: // 下载进度
                    int progress = msg.arg1;
                    setProgress(progress);
                    break;
                case 258: // 下载完成，开始安装
                    startInstall(activity);
                    // In optional mode the dialog is already dismissed, and dismissing it again
                    // has no effect.
                    dismiss();
                    break;
                case 259:
                    dismiss();
                    break;
            }
            return false;
        }
    });

    public void setProgress(int progress) {
        if (forceUpdate) {
            // Negative progress is shown as 0 in the bar; the notification path receives the value
            // unchanged.
            forceUpdateProgress.setProgress(progress < 0 ? 0 : progress);
        } else {
            updateNotificationProgress(progress);
        }
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Consumes back events with a repeat count of 0, covering a normal press and release, so
        // back does not cancel the dialog.
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }

    public static void startInstall(Activity activity) {
        installApk(activity);
    }

    public static void installApk(Activity activity) {
        // Set before any check, so it changes even when no file is found or the file is rejected.
        MainActivity.resumeNoticeState = 1;
        File file = new File(AppPaths.apkFile);
        if (!file.exists()) {
            return;
        }
        if (!isUpdateOfThisApp(activity, file)) {
            file.delete();
            return;
        }

        if (android.os.Build.VERSION.SDK_INT >= 24) {
            Uri apkUri = FileProvider.getUriForFile(activity, "com.app.huibo.fileProvider", file);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
            activity.startActivity(install);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse("file://" + file.toString()), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }

    /**
     * 安装包必须与当前应用包名一致，系统安装器会据此校验签名是否与已安装应用相同
     */
    private static boolean isUpdateOfThisApp(Activity activity, File file) {
        // getPackageArchiveInfo returns null when the file cannot be parsed as a package, which
        // counts as not an update and leads to the file being deleted.
        PackageInfo archiveInfo = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
        return archiveInfo != null && activity.getPackageName().equals(archiveInfo.packageName);
    }
}
