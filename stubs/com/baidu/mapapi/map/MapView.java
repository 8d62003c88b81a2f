// Stand-in for the Baidu map SDK's MapView: a plain view holding a BaiduMap; shown info windows are its children.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        map = new BaiduMap(this, options.mapStatus);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onDestroy() {
        removeAllViews();
    }
}
