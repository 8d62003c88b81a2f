/*
 * Requests runtime permission groups (location, camera, microphone, storage, calendar), each
 * identified by a request code, and reports results through the one PermissionCallback stored by
 * setCallback. Before Android 6.0, location, microphone, storage and calendar are reported as
 * granted at once, while the camera is probed by opening it. From 6.0, requestPermission either
 * runs an AndPermission request with an explanation dialog, whose PermissionRequestListener
 * forwards results and offers the settings screen, or only checks the current state and offers
 * settings when it is missing. Cancelling a storage settings or explanation dialog finishes the
 * activity and exits the process. The callback is read when results arrive, so it should be set
 * before requesting.
 */
package com.app.huibo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;

import com.app.huibo.R;
import com.app.huibo.widget.CommonHintDialog;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;
import com.yanzhenjie.permission.SettingService;

import java.util.ArrayList;
import java.util.List;

public class PermissionManager {

    /**
     * Request codes name the group to request; they are passed to AndPermission and handed back to
     * the listener. A code outside these matches no case in the switches.
     */
    public static final int REQUEST_LOCATION = 2305;
    public static final int REQUEST_CAMERA = 2306;
    public static final int REQUEST_MICROPHONE = 2307;
    public static final int REQUEST_STORAGE = 2308;
    public static final int REQUEST_CALENDAR = 2311;
    /**
     * Code given to the settings screen launched through defineSettingDialog.
     */
    private static final int REQUEST_PERMISSION_SETTING = 2310;

    /**
     * Single receiver for every result on this singleton; replacing it also redirects results of a
     * request still in progress.
     */
    private PermissionCallback callback;

    private static PermissionManager instance = new PermissionManager();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    public void requestPermission(Object obj, int requestCode) {
        requestPermission(obj, requestCode, true);
    }

    /**
     * obj is turned into an Activity by CommonUtils.getActivity, and the original obj is handed
     * back in callbacks. When no Activity results, nothing happens.
     */
    public void requestPermission(Object obj, int requestCode, final boolean showRationale) {
        final Activity activity = CommonUtils.getActivity(obj);
        if (activity == null) {
            return;
        }
        // Before Android 6.0, permissions are granted at install time, so these cases report
        // success without asking. Each callback receives the manifest names of its group.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            switch (requestCode) {
                case REQUEST_LOCATION:
                    if (callback != null) {
                        List<String> list = new ArrayList<>();
                        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
                        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                        callback.checkPermissionCallBack(obj, list, true);
                    }
                    break;
                case REQUEST_CAMERA:
                    // Before 6.0 this opens the camera to test it. On failure a message is shown
                    // instead, and the callback receives nothing.
                    if (hasCameraPermission()) {
                        if (callback != null) {
                            List<String> list = new ArrayList<>();
                            list.add(Manifest.permission.CAMERA);
                            callback.checkPermissionCallBack(obj, list, true);
                        }
                    } else {
                        showMessageDialog(activity, activity.getResources().getString(R.string.request_camera_setting));
                    }
                    break;
                case REQUEST_MICROPHONE:
                    if (callback != null) {
                        List<String> list = new ArrayList<>();
                        list.add(Manifest.permission.RECORD_AUDIO);
                        callback.checkPermissionCallBack(obj, list, true);
                    }
                    break;
                case REQUEST_STORAGE:
                    if (callback != null) {
                        List<String> list = new ArrayList<>();
                        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        callback.checkPermissionCallBack(obj, list, true);
                    }
                    break;
                case REQUEST_CALENDAR:
                    if (callback != null) {
                        List<String> list = new ArrayList<>();
                        list.add(Manifest.permission.READ_CALENDAR);
                        list.add(Manifest.permission.WRITE_CALENDAR);
                        callback.checkPermissionCallBack(obj, list, true);
                    }
                    break;
            }
            // Keeps older versions away from the AndPermission calls below.
            return;
        }

        // true runs a real request with the system prompt and an explanation dialog; false only
        // checks the current state and shows a settings dialog when the permission is missing.
        if (showRationale) {
            String[] permissions = null;
            String message = "";
            switch (requestCode) {
                case REQUEST_LOCATION:
                    permissions = Permission.LOCATION;
                    message = activity.getResources().getString(R.string.stop_location_permission_msg);
                    break;
                case REQUEST_CAMERA:
                    permissions = Permission.CAMERA;
                    message = activity.getResources().getString(R.string.stop_camera_permission_msg);
                    break;
                case REQUEST_MICROPHONE:
                    permissions = Permission.MICROPHONE;
                    message = activity.getResources().getString(R.string.stop_recode_video_permission_msg);
                    break;
                case REQUEST_STORAGE:
                    permissions = Permission.STORAGE;
                    message = activity.getResources().getString(R.string.stop_storage_permission_msg);
                    break;
                case REQUEST_CALENDAR:
                    permissions = Permission.CALENDAR;
                    message = activity.getResources().getString(R.string.request_calendar_permission_msg); //没有权限进行授权
                    break;
            }
            // Results go to PermissionRequestListener, and the rationale listener shows message
            // whenever AndPermission asks for an explanation.
            AndPermission.with(activity).requestCode(requestCode)
                    .permission(permissions)
                    .callback(new PermissionRequestListener(obj))
                    .rationale(createRationaleListener(activity, message, permissions))
                    .start();
        } else {
            // These helpers report through the callback and open a settings dialog when the
            // permission is missing. The location check reports only through its return value,
            // which is ignored here.
            switch (requestCode) {
                case REQUEST_LOCATION:
                    checkLocationPermission(activity, true);
                    break;
                case REQUEST_CAMERA:
                    requestCameraPermission(activity);
                    break;
                case REQUEST_MICROPHONE:
                    requestMicrophonePermission(activity);
                    break;
                case REQUEST_STORAGE:
                    requestStoragePermission(activity, false);
                    break;
            }
        }
    }

    /**
     * Builds the explanation dialog: confirming resumes the pending request and cancelling cancels
     * it.
     */
    private RationaleListener createRationaleListener(final Activity activity, final String message, final String[] permissions) {
        return new RationaleListener() {
            @Override
            public void showRequestPermissionRationale(int requestCode, final Rationale chain) {
                CommonHintDialog dialog = new CommonHintDialog(activity,
                        message,
                        "同意",
                        "取消");
                dialog.setDismissOnFocusLoss(true);
                dialog.show();
                dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {

                    @Override
                    public void onConfirm() {
                        chain.resume();
                    }

                    @Override
                    public void onCancel() {
                        // Compares references, so this is true only when the array came from the
                        // storage case. Refusing the storage explanation finishes the activity and
                        // ends the process.
                        if (permissions == Permission.STORAGE) {
                            activity.finish();
                            System.exit(0);
                        } else {
                            chain.cancel();
                        }
                    }
                });
            }
        };
    }

    public void showSettingsDialog(final Activity activity, String message, final int requestCode) {
        // Opens this app's system settings page on execute and cancels the pending request on
        // cancel.
        final SettingService request = AndPermission.defineSettingDialog(activity, REQUEST_PERMISSION_SETTING);
        CommonHintDialog dialog = new CommonHintDialog(activity,
                message,
                "去设置",
                "取消");
        // Touching outside does not dismiss the dialog, so the user has to choose one of the two
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setDismissOnFocusLoss(true);
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                request.execute();
            }

            @Override
            public void onCancel() {
                request.cancel();
                if (requestCode == REQUEST_STORAGE) { //拒绝存储权限设置则退出应用
                    activity.finish();
                    System.exit(0);
                }
            }
        });
    }

    public void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

    //获取读取存储权限
    public void requestStoragePermission(Activity activity, boolean needCallBack) {
        boolean hasPermission = AndPermission.hasPermission(activity, Permission.STORAGE);
        if (callback != null && needCallBack) {
            List<String> list = new ArrayList<>();
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            callback.checkPermissionCallBack(activity, list, hasPermission);
        }
        if (!hasPermission) {
            showSettingsDialog(activity, activity.getResources().getString(R.string.request_storage_setting), REQUEST_STORAGE); //读取存储
        }
    }

    private void requestMicrophonePermission(Activity activity) {
        // Reports the current state first, then offers settings, because this path never shows the
        // system prompt.
        boolean hasPermission = AndPermission.hasPermission(activity, Permission.MICROPHONE);
        if (callback != null) {
            List<String> list = new ArrayList<>();
            list.add(Manifest.permission.RECORD_AUDIO);
            callback.checkPermissionCallBack(activity, list, hasPermission);
        }
        if (!hasPermission) {
            showSettingsDialog(activity, activity.getResources().getString(R.string.request_microphone_setting), REQUEST_MICROPHONE); //麦克风
        }
    }

    //获取摄像头权限
    private void requestCameraPermission(final Activity activity) {
        // Same order as the microphone check: callback first, then the settings dialog if the
        // permission is missing.
        boolean hasPermission = AndPermission.hasPermission(activity, Permission.CAMERA);
        if (callback != null) {
            List<String> list = new ArrayList<>();
            list.add(Manifest.permission.CAMERA);
            callback.checkPermissionCallBack(activity, list, hasPermission);
        }
        if (!hasPermission) {
            showSettingsDialog(activity, activity.getResources().getString(R.string.request_camera_setting), REQUEST_CAMERA); //摄像头
        }
    }

    /**
     * Returns true only when coarse, fine and extra-commands location are all granted. Otherwise
     * it returns false and, if showDialog is set, offers the settings screen; it never calls the
     * callback.
     */
    public boolean checkLocationPermission(Object object, boolean showDialog) {
        Activity activity = CommonUtils.getActivity(object);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (showDialog) {
            showSettingsDialog(activity, activity.getResources().getString(R.string.stop_location_permission_msg), REQUEST_LOCATION); //定位权限
        }
        return false;
    }

    //检查是否具有摄像头权限
    private boolean hasCameraPermission() {
        // A real probe happens only before 6.0; on later versions this returns true without
        // checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return tryOpenCamera();
        } else {
            return true;
        }
    }

    /**
     * Success means the camera opened and its parameters could be read and written back. Any
     * exception gives false. An opened camera is always released, so other code can open it
     * afterwards.
     */
    private boolean tryOpenCamera() {
        Camera cam = null;
        boolean canUseCamera = true;
        try {
            cam = Camera.open();
            Camera.Parameters p = cam.getParameters();
            cam.setParameters(p);
            canUseCamera = true;
        } catch (Exception e) {
            canUseCamera = false;
        }
        if (cam != null) {
            try {
                cam.release();
            } catch (Exception e) {
                ExceptionLog.logMessage(e.getLocalizedMessage());
            }
        }
        return canUseCamera;
    }

    /**
     * Keeps the caller's original object so the callback receives the same object that was passed
     * to requestPermission.
     */
    private class PermissionRequestListener implements PermissionListener {

        public Activity activity;
        private Object object;

        PermissionRequestListener(Object object) {
            activity = CommonUtils.getActivity(object);
            this.object = object;
        }

        // 申请权成功。
        @Override
        public void onSucceed(int requestCode, List<String> grantedPermissions) {

            if (callback != null) {
                // On the device brand checked below, with 6.0 or later, a granted camera result is
                // confirmed by opening the camera. If that fails, a message is shown and the
                // callback is not called.
                if (needsMeizuCameraSetting(grantedPermissions)) {
                    if (tryOpenCamera()) {
                        callback.checkPermissionCallBack(object, grantedPermissions, true);
                    } else {
                        showMessageDialog(activity, activity.getResources().getString(R.string.request_camera_setting));
                    }
                } else {
                    callback.checkPermissionCallBack(object, grantedPermissions, true);
                }
            }

        }

        // 申请权限失败。
        @Override
        public void onFailed(int requestCode, List<String> deniedPermissions) {
            // Checked before any dialog, for the permissions that were just denied.
            boolean hasAlwaysDenied = AndPermission.hasAlwaysDeniedPermission(activity, deniedPermissions);
            // A storage denial always opens the settings dialog, permanent or not, and the
            // callback still receives false.
            if (requestCode == REQUEST_STORAGE) {
                showSettingsDialog(activity, activity.getResources().getString(R.string.request_storage_setting), REQUEST_STORAGE); //读取存储
            }
            if (callback != null) {
                callback.checkPermissionCallBack(object, deniedPermissions, false);
            }
            // The other groups go to settings only when a permission is marked as denied for good.
            if (hasAlwaysDenied) {
                switch (requestCode) {
                    case REQUEST_CAMERA:
                        showSettingsDialog(activity, activity.getResources().getString(R.string.request_camera_setting), REQUEST_CAMERA); //摄像头
                        break;
                    case REQUEST_LOCATION:
                        showSettingsDialog(activity, activity.getResources().getString(R.string.request_location_setting), REQUEST_LOCATION);
                        break;
                    case REQUEST_MICROPHONE:
                        showSettingsDialog(activity, activity.getResources().getString(R.string.request_microphone_setting), REQUEST_MICROPHONE);
                        break;
                    case REQUEST_CALENDAR:
                        showSettingsDialog(activity, activity.getResources().getString(R.string.request_calendar_permission_msg), REQUEST_CALENDAR);
                        break;
                }
            }
        }
    }

    private boolean needsMeizuCameraSetting(List<String> grantedPermissions) {
        // True only for the exact brand string, a granted list containing CAMERA, and 6.0 or
        // later.
        return Build.BRAND.equals("Meizu") && grantedPermissions.contains(Manifest.permission.CAMERA) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }


    /**
     * Covers the device-wide location service, not the app permission: confirming opens the system
     * location source settings, and cancelling does nothing.
     */
    public void showLocationSettingsDialog(final Object object) {
        final Activity activity = CommonUtils.getActivity(object);
        CommonHintDialog dialog = new CommonHintDialog(activity, "开启位置服务,获取精准定位", "去设置", "取消");
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * A plain message dialog with no listener attached.
     */
    public void showMessageDialog(Object object, String message) {
        CommonHintDialog dialog = new CommonHintDialog(CommonUtils.getActivity(object), message, true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * permissionList names the permissions concerned, and isOk tells whether they were granted.
     */
    public interface PermissionCallback {
        void checkPermissionCallBack(Object object, List<String> permissionList, boolean isOk);
    }
}
