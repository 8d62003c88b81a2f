// Stand-in for AndPermission's Rationale: lets a rationale dialog go on with the request or drop it.
package com.yanzhenjie.permission;

public interface Rationale {

    void resume();

    void cancel();
}
