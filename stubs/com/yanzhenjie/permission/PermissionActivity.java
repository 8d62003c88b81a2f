// Stand-in for AndPermission's invisible request screen: asks the system for the pending Request's
// permissions and passes the answer from onRequestPermissionsResult back to it.
package com.yanzhenjie.permission;

import android.app.Activity;
import android.os.Bundle;

public class PermissionActivity extends Activity {

    static Request pending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(pending.permissions, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = pending;
        pending = null;
        finish();
        request.deliver(permissions, grantResults);
    }
}
