// Stand-in for AndPermission's RationaleListener: called instead of asking when the system wants a rationale shown.
package com.yanzhenjie.permission;

public interface RationaleListener {

    void showRequestPermissionRationale(int requestCode, Rationale rationale);
}
