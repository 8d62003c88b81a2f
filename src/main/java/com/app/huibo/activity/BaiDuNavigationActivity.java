/*
 * Shows a company's location on an embedded Baidu map, in one of two modes chosen from the launch
 * parameters. loadData reads the address, coordinates and flags, fills the header views, then
 * calls showMap. In view mode, showMap either uses the given coordinates or geocodes the address,
 * and builds a read-only map with a navigation info window. In edit mode, taps on the map move a
 * marker and update mapX/mapY. The title-bar confirm button reverse-geocodes that point and
 * returns it to the caller. A report dialog lets a logged-in user send a "wrong address" report
 * tied to jobFlag.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.MapNavigationDialog;
import com.app.huibo.widget.ReportReasonDialog;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 百度地图界面
 */

public class BaiDuNavigationActivity extends BaseActivity {
    /**
     * Latitude (mapX) and longitude (mapY) of the shown point, as used by new LatLng(mapX, mapY);
     * 0 in either means "no coordinate" to showMap.
     */
    private double mapX, mapY;
    private Marker marker;
    private String address, jobFlag, companyName;
    private LinearLayout mapAreaLayout;
    private MapView mapView;
    private RelativeLayout mapContainer,reportAddressLayout;
    private TextView companyNameView, addressView;
    /**
     * Launch-parameter key whose value "1" selects view mode; any other value selects edit mode.
     */
    public static String mapLayoutKey = "showWhichMapLayout";
    private ReportReasonDialog reportDialog;
    /**
     * Reused for every report request and cleared before each one, so it only ever holds the
     * current jobflag and reason.
     */
    private HashMap<String, String> reportParams = new HashMap<>();
    /**
     * true means a read-only map with navigation; false means the editable pick-a-point map whose
     * result is returned to the caller.
     */
    private boolean isViewMode = true;

    /**
     * initViews must run before loadData, because loadData writes into the header views and
     * showLoadingState touches mapContainer, which would still be null otherwise.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_baidu_navigation);
        initViews();
        loadData();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        companyNameView = findView(R.id.tv_companyName);
        addressView = findView(R.id.tv_addressAndSize);
        mapContainer = findView(R.id.rl_mapView);
        reportAddressLayout = findView(R.id.rl_reportAddress);
        mapAreaLayout = findView(R.id.ll_mapArea);
        // Registering this activity as the click listener routes taps on the report link into
        // onClick below.
        findViewWithClick(R.id.tv_reportAddressError, true);
    }

    private void loadData() {
        // Type 1 shows the spinner and hides mapContainer until showMap decides the outcome.
        showLoadingState(1, "地图加载中...");
        final HashMap<String, String> paramMap = CommonUtils.getParamMap(this);
        address = CommonUtils.getMapValue(paramMap, "address");
        companyName = CommonUtils.getMapValue(paramMap, "company_name");
        jobFlag = CommonUtils.getMapValue(paramMap, "job_flag");
        // Only the exact string "1" gives view mode, so a missing or different value opens the
        // editable map.
        isViewMode = CommonUtils.getMapValue(paramMap, mapLayoutKey).equals("1");
        // When a coordinate key is absent or empty, the field keeps its default 0, which showMap
        // treats as having no coordinate.
        if (!TextUtils.isEmpty(paramMap.get("map_x"))) {
            mapX = Double.valueOf(paramMap.get("map_x"));
        }
        if (!TextUtils.isEmpty(paramMap.get("map_y"))) {
            mapY = Double.valueOf(paramMap.get("map_y"));
        }
        setTitle2(address);
        // The report link is shown only when a job flag was passed, because submitReport sends
        // that flag as the report's target.
        reportAddressLayout.setVisibility(TextUtils.isEmpty(jobFlag)?View.GONE:View.VISIBLE);
        companyNameView.setText(companyName);
        addressView.setText(address);
        // The confirm text is set here, but showLoadingState keeps the button visible only in edit
        // mode after a successful load.
        setRightText("确定");
        showMap();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // super.onClick is called first so the base class still dispatches title-bar back and
        // right clicks.
        switch (view.getId()) {
            case R.id.tv_reportAddressError:
                showReportDialog();
                break;

        }
    }

    @Override
    public void showLoadingState(int type, String msg) {
        super.showLoadingState(type, msg);
        // The right-hand confirm button appears only in edit mode once loading succeeds (type 2);
        // mapContainer is visible only for type 2.
        setRightVisible(!isViewMode && type == 2);
        mapContainer.setVisibility(type == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackClick() {
        // The base hook does nothing, so the work is done by confirmExit, which may ask for
        // confirmation before finishing.
        super.onBackClick();
        confirmExit();
    }

    /**
     * super is not called, so the system back key never closes the screen directly; confirmExit
     * decides.
     */
    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // In edit mode the chosen point is turned into a readable address before returning. The
        // screen finishes whether or not that lookup succeeds, and sets RESULT_OK only on success.
        if (!isViewMode) {
            showLoading("获取中...");
            LocationHelper.getInstance().reverseGeocode(mapX, mapY, new LocationHelper.ReverseGeocodeCallback() {
                @Override
                public void onReverseGeocoded(boolean success, double latitude, double longitude, String addr) {
                    dismissLoading();
                    if (success) {
                        Intent intent = new Intent();
                        intent.putExtra("address", addr);
                        // Coordinates are returned as strings under "mapX" (latitude) and "mapY"
                        // (longitude), matching how loadData reads them back from map_x/map_y.
                        intent.putExtra("mapX", String.valueOf(mapX));
                        intent.putExtra("mapY", String.valueOf(mapY));
                        setResult(RESULT_OK, intent);
                    }
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    /***
     * 根据情况加载不同类型的地图信息
     */
    private void showMap() {
        // The editable map is shown even with no coordinates, in which case it centres on
        // LatLng(0, 0).
        if (!isViewMode) {
            showEditableMap();
        } else {
            // View mode fails only when there is neither an address nor a full coordinate pair.
            // For example, mapX=0 with an empty address fails, while mapX=0 with an address falls
            // through to geocoding.
            if (TextUtils.isEmpty(address) && (mapX == 0 || mapY == 0)) {
                showLoadingState(3, "地图加载失败");
                return;
            }
            // Both coordinates must be non-zero to skip geocoding; a pair like (30.5, 0) is
            // geocoded from the address instead.
            if (mapX != 0 && mapY != 0) {
                showNavigableMap();
            } else {
                // Geocoding is asynchronous. The callback stores the result as latitude/longitude
                // and builds the map, or switches to the failure state.
                LocationHelper.getInstance().geocode(address, new LocationHelper.ReverseGeocodeCallback() {
                    @Override
                    public void onReverseGeocoded(boolean success, double latitude, double longitude, String address) {
                        if (success) {
                            mapX = latitude;
                            mapY = longitude;
                            showNavigableMap();
                        } else {
                            showLoadingState(3, "地图定位失败");
                        }
                    }
                });
            }
        }
        // Reached by every path except the early return, including right after an asynchronous
        // geocode starts. The container is therefore shown at once, and a later geocode failure
        // replaces it with state 3.
        showLoadingState(2);
    }

    /***
     * 查看公司位置并可导航的地图
     */
    private void showNavigableMap() {
        // Builds a new MapView centred on the point at zoom 17 and adds it to mapAreaLayout.
        // Calling this twice would stack a second map.
        LatLng point = new LatLng(mapX, mapY);
        BaiduMapOptions options = new BaiduMapOptions().mapStatus
                (new MapStatus.Builder().target(point).zoom(17).build());
        mapView = new MapView(this, options);

        View view = LayoutInflater.from(this).inflate(R.layout.layout_baidu_navigation, null);
        // Alpha 160 of 255 makes the info-window background about 63% opaque so the map shows
        // through.
        view.findViewById(R.id.rl_navigationMark).getBackground().setAlpha(160);
        TextView companyNameText = view.findViewById(R.id.tv_companyName);
        TextView addressText = view.findViewById(R.id.tv_addressAndSize);
        companyNameText.setText(companyName);
        addressText.setText(address);
        view.findViewById(R.id.btn_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation dialog receives the address text, not the coordinates.
                new MapNavigationDialog(BaiDuNavigationActivity.this, address).show();
            }
        });
        mapAreaLayout.addView(mapView);
        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        Bitmap iconMarker = BitmapFactory.decodeResource(getResources(), R.mipmap.dituzuobiaox);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(iconMarker);
        MarkerOptions option = new MarkerOptions().position(point).icon(bitmap).zIndex(9).draggable(true);
        // The negative y offset of icon height plus 20 pixels lifts the info window above the
        // marker icon. With an 80-pixel icon, the window sits 100 pixels above the point.
        InfoWindow infoWindow = new InfoWindow(view, point, -(iconMarker.getHeight() + 20));
        mapView.getMap().showInfoWindow(infoWindow);
        marker = (Marker) mapView.getMap().addOverlay(option);
    }

    /***
     * 用于修改公司地址时点击选点的地图
     */
    private void showEditableMap() {
        LatLng point = new LatLng(mapX, mapY);
        // Zoom 20 is closer than the view map's 17, so points can be picked precisely. The marker
        // starts at the incoming coordinates.
        BaiduMapOptions options = new BaiduMapOptions().mapStatus
                (new MapStatus.Builder().target(point).zoom(20).build());
        mapView = new MapView(this, options);
        mapAreaLayout.addView(mapView);
        mapView.getMap().setMapType(BaiduMap.MAP_TYPE_NORMAL);
        Bitmap iconMarker = BitmapFactory.decodeResource(getResources(), R.mipmap.dituzuobiaox);
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(iconMarker);
        MarkerOptions option = new MarkerOptions().position(point).icon(bitmap).zIndex(9).draggable(true);
        marker = (Marker) mapView.getMap().addOverlay(option);
        //添加点击事件
        mapView.getMap().setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                // Tapping a point of interest and tapping empty map both update mapX/mapY and move
                // the marker. onRightClick later reverse-geocodes whatever was last tapped.
                mapX=mapPoi.getPosition().latitude;
                mapY=mapPoi.getPosition().longitude;
                marker.setPosition(mapPoi.getPosition());
                // Returning false reports the POI tap as not consumed by this listener.
                return false;
            }

            @Override
            public void onMapClick(LatLng latLng) {
                mapX=latLng.latitude;
                mapY=latLng.longitude;
                marker.setPosition(latLng);

            }
        });
    }

    private void showReportDialog() {
        // Reporting needs a stored login token; without one, the user is offered the login screen
        // instead.
        if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
            reportDialog = new ReportReasonDialog(this);
            reportDialog.show();
            reportDialog.setListener(new ReportReasonDialog.ReasonListener() {
                @Override
                public void onReasonSubmitted(String reason) {
                    int length = reason.length();
                    // The length check is inclusive. A 4-character reason only shows a toast and
                    // leaves the dialog open for editing, while 5 to 50 characters are sent.
                    if (length >= 5 && length <= 50) {
                        submitReport(reason);
                    } else {
                        ToastUtils.showToast("请输入5-50字的举报原因");
                    }
                }
            });
        } else {
            // Confirming opens LoginActivity. Nothing resumes the report afterwards, so the user
            // must tap the link again.
            CommonHintDialog dialog = new CommonHintDialog(this, "登录后才能举报公司地址有误,是否现在登录");
            dialog.show();
            dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    CommonUtils.launchActivity(BaiDuNavigationActivity.this, LoginActivity.class);
                }

                @Override
                public void onCancel() { }
            });
        }
    }

    private void submitReport(String reason) {
        showLoading("举报中...");
        // Clearing first keeps no keys from a previous report in the reused map.
        reportParams.clear();
        reportParams.put("jobflag", jobFlag);
        reportParams.put("report_content", reason);
        ApiClient.request(this, "report_map", reportParams, new StringCallback() {
            @Override
            public void onResult(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.getBoolean("success")) {
                        ToastUtils.showToast("举报成功");
                    } else {
                        ToastUtils.showToast(obj.optString("msg"));
                    }
                    // The dialog is dismissed after both a success and a server-side refusal,
                    // whose "msg" is shown as a toast. If parsing fails, it stays open.
                    reportDialog.dismiss();
                    reportDialog = null;
                } catch (Exception e) {
                    // A malformed response or missing "success" key ends here: the error is logged
                    // and the report dialog stays open.
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                } finally {
                    // In finally so the progress dialog closes on every path, including parse
                    // failure.
                    dismissLoading();
                }
            }
        });
    }

    /*** 是否没有修改点击确定退出*/
    public void confirmExit() {
        // View mode has nothing unsaved, so it closes immediately. Edit mode asks first, because
        // leaving without the confirm button discards the picked point.
        if (isViewMode) {
            finish();
            return;
        }
        CommonHintDialog dialog = new CommonHintDialog(this, "点击确定后才能保存新地点，是否直接退出？");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        dialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
            @Override
            public void onConfirm() {
                finish();
            }

            @Override
            public void onCancel() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mapView is null when showMap failed before creating a map, or while a geocode is still
        // pending, so the check avoids destroying a map that does not exist.
        if (mapView != null) {
            mapView.onDestroy();
        }
    }
}
