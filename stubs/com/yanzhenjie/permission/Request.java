// Stand-in for AndPermission's request builder; it is also the Rationale handed to the rationale listener.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Request implements Rationale {

    private final Activity activity;
    private int requestCode;
    String[] permissions;
    private PermissionListener listener;
    private RationaleListener rationaleListener;

    Request(Activity activity) {
        this.activity = activity;
    }

    public Request requestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public Request permission(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public Request callback(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public Request rationale(RationaleListener rationaleListener) {
        this.rationaleListener = rationaleListener;
        return this;
    }

    /**
     * Granted already: succeeds at once. Otherwise the rationale listener is asked first when the
     * system wants a rationale for one of the permissions, else the system is asked.
     */
    public void start() {
        if (AndPermission.hasPermission(activity, permissions)) {
            listener.onSucceed(requestCode, Arrays.asList(permissions));
            return;
        }
        if (rationaleListener != null) {
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    rationaleListener.showRequestPermissionRationale(requestCode, this);
                    return;
                }
            }
        }
        resume();
    }

    @Override
    public void resume() {
        PermissionActivity.pending = this;
        activity.startActivity(new Intent(activity, PermissionActivity.class));
    }

    @Override
    public void cancel() {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (!AndPermission.hasPermission(activity, permission)) {
                denied.add(permission);
            }
        }
        listener.onFailed(requestCode, denied);
    }

    void deliver(String[] asked, int[] grantResults) {
        // An interrupted request comes back with empty arrays.
        if (asked.length == 0) {
            cancel();
            return;
        }
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < asked.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(asked[i]);
        }
        if (denied.isEmpty()) {
            listener.onSucceed(requestCode, granted);
        } else {
            listener.onFailed(requestCode, denied);
        }
    }
}
