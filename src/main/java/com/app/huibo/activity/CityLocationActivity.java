/*
 * Lets the user choose a city, either from a list built from a bundled JSON resource or by device
 * location matched against that list. buildAddressList reads R.raw.location_city into areaArray
 * and renders each top-level area with its children as buttons three to a row; locateCity asks
 * LocationHelper for a fix and matchCity looks the reported city name up in areaArray, storing a
 * match in selectedCityName and selectedCityCode. Each choice is saved to AppPreferences and
 * finishWithCity then returns RESULT_OK to the caller or launches the next screen. initViews must
 * run before locateCity because matching reads areaArray.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.widget.CommonHintDialog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CityLocationActivity extends BaseActivity {

    /** 控件变量 */
    private TextView currentCityView, locationCityView;
    private Button reLocateButton;
    private ImageView progressView;
    private LinearLayout addressLayout;
    /** 数据变量 */
    // 所有城市数据
    private JSONArray areaArray;
    /**
     * Collects the child-area buttons whose area_type is "1"; they start hidden and are shown or
     * hidden together by the "其他区县" button.
     */
    private List<Button> cityButtons = new ArrayList<>();
    /**
     * Value of the "page" intent extra; only "HomePageFragment" makes finishWithCity return a
     * result instead of launching another screen.
     */
    private String page = "";
    /**
     * Filled by matchCity; the name becomes the relocate button's text, and both are saved when
     * that button is tapped.
     */
    private String selectedCityName = "", selectedCityCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_location);
        // Order matters: initViews loads areaArray, refreshCurrentCity shows the stored choice,
        // and locateCity then matches against the loaded data.
        initViews();
        refreshCurrentCity();
        locateCity();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result for request code 17 restarts location whatever the result code is.
        if (requestCode == 17) {
            locateCity();
        }
    }

    /**
     * 初始化view
     */
    private void initViews() {
        initTitleBar();
        setTitle2("地区选择");
        page = getIntent().getStringExtra("page");
        currentCityView = (TextView) findView(R.id.tv_currentCity);
        locationCityView = (TextView) findView(R.id.tv_locationCity);
        reLocateButton = (Button) findView(R.id.btn_reLocation);
        progressView = (ImageView) findView(R.id.iv_locationProgress);
        addressLayout = (LinearLayout) findView(R.id.ll_address);
        buildAddressList();
    }

    /**
     * 更新当前城市
     */
    private void refreshCurrentCity() {
        String cityName = AppPreferences.getHistoryLocationCityName();
        currentCityView.setText("当前选择城市：" + (TextUtils.isEmpty(cityName) ? "未选择" : cityName));
        // Clicks on the relocate button are handled by this activity's onClick.
        reLocateButton.setOnClickListener(this);
    }

    /**
     * 返回键点击监听
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        finishWithCity();
    }


    /**
     * 控件点击监听
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.btn_reLocation) {
            // The button's text picks the action: "重新定位" (or empty) means the last attempt failed,
            // so a tap retries; any other text is the matched city name, so a tap saves the match
            // and leaves.
            String btnText = ((Button) view).getText().toString();
            if (TextUtils.isEmpty(btnText) || btnText.equals("重新定位")) {
                locateCity();
            } else {
                AppPreferences.setHistoryLocationCityName(selectedCityName);
                AppPreferences.setHistoryLocationCityCode(selectedCityCode);
                finishWithCity();
            }
        }
    }

    /********************************************* 切换定位状态 **********************************************************/

    /**
     * 切换定位状态显示
     *
     * @param type 1为正在定位，2为定位城市模式，3为定位失败
     */
    private void setLocationState(int type) {
        // The progress image animates only in state 1; states 2 and 3 stop it and show the button,
        // with the city name or the retry label.
        if (type == 1) {
            locationCityView.setText("当前自动定位城市：");
            progressView.setVisibility(View.VISIBLE);
            reLocateButton.setVisibility(View.INVISIBLE);
            toggleAnimation(progressView, true);
        } else if (type == 2) {
            toggleAnimation(progressView, false);
            progressView.setVisibility(View.GONE);
            locationCityView.setText("当前自动定位城市：");
            reLocateButton.setVisibility(View.VISIBLE);
            reLocateButton.setText(selectedCityName);
        } else {
            toggleAnimation(progressView, false);
            progressView.setVisibility(View.GONE);
            locationCityView.setText("当前自动定位失败");
            reLocateButton.setVisibility(View.VISIBLE);
            reLocateButton.setText("重新定位");
        }
    }

    /**
     * 定位匹配城市
     */
    private void locateCity() {
        setLocationState(1);
        LocationHelper.getInstance().requestLocation(this, new LocationHelper.LocationCallback() {
            @Override
            public void onLocationResult(boolean success) {
                if (success) {
                    // On success the located city text is read from StatParams under key "3" and
                    // matched against the area list.
                    matchCity(StatParams.get("3"));
                } else {
                    setLocationState(3);
                }
            }
        });
    }


    /**
     * 匹配区域
     */
    private void matchCity(String city) {
        try {
            if (!TextUtils.isEmpty(city) && areaArray != null && areaArray.length() > 0) {
                // 一级
                loop:
                for (int i = 0; i < areaArray.length(); i++) {
                    JSONObject item = areaArray.optJSONObject(i);
                    String areaName = item.optString("area_name"), areaCode = item.optString("area_code");
                    // Matching is by substring: a located text such as "重庆市" contains the area
                    // name "重庆", so that area and its children are searched.
                    if (city.contains(areaName)) {
                        // Only a top-level area with code "0300" is itself taken as a match; other
                        // top-level areas only lead into their children.
                        if (areaCode.equals("0300")) {
                            selectedCityName = areaName;
                            selectedCityCode = areaCode;
                        }
                        // 二级
                        JSONArray child = item.optJSONArray("children");
                        for (int j = 0; j < child.length(); j++) {
                            JSONObject cityItem = child.optJSONObject(j);
                            String cityName = cityItem.optString("area_name"), cityCode = cityItem.optString("area_code");

                            // A child coded "0300" is skipped, and the first other child whose
                            // name appears in the located text wins and ends the search; if none
                            // matches, a "0300" parent match still stands.
                            if (city.contains(cityName) && !cityCode.equals("0300")) {
                                selectedCityName = cityName;
                                selectedCityCode = cityCode;
                                break loop;
                            }
                        }
                    }
                }
                // State 2 needs both a name and a code; otherwise the fallback dialog is shown.
                if (!TextUtils.isEmpty(selectedCityName) && !TextUtils.isEmpty(selectedCityCode)) {
                    setLocationState(2);
                } else {
                    // With no match, the dialog offers 重庆 with code "0300"; confirming stores it
                    // and leaves through finishWithCity, and cancelling shows the failure state.
                    final CommonHintDialog dlg = new CommonHintDialog(this, "当前定自动定位城市暂未开通，点击确定将自动定位到重庆", "确定", "取消");
                    dlg.show();
                    dlg.setListener(new CommonHintDialog.CommonHintDialogListener() {
                        @Override
                        public void onConfirm() {
                            AppPreferences.setHistoryLocationCityName("重庆");
                            AppPreferences.setHistoryLocationCityCode("0300");
                            finishWithCity();
                        }

                        @Override
                        public void onCancel() {
                            setLocationState(3);
                        }
                    });
                }
            } else {
                // An empty located name or missing area data goes straight to the failure state.
                setLocationState(3);
            }
        } catch (Exception e) {
            // Any exception here, for example from an area item without a "children" array, ends
            // in the failure state.
            setLocationState(3);
            e.getLocalizedMessage();
        }
    }


    /**
     * 通过变量 page 判断上个页面是否为 HomePageFragment，是则返回结果，否则跳转到对应页面，最后关闭本页
     */
    private void finishWithCity() {
        // With no stored city name the page just closes, with no result and no new screen.
        if (!TextUtils.isEmpty(AppPreferences.getHistoryLocationCityName())) {
            if (!TextUtils.isEmpty(page) && page.equals("HomePageFragment")) {
                setResult(RESULT_OK);
            } else {
                // With neither guide data nor tokens stored, the user goes to
                // NoCacheResumeBasicOrLoginInfoActivity; otherwise to MainActivity.
                if (TextUtils.isEmpty(AppPreferences.getGuideRecommendData()) && TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(this, NoCacheResumeBasicOrLoginInfoActivity.class);
                } else {
                    CommonUtils.launchActivity(this, MainActivity.class);
                }
            }
        }
        finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back press also goes through finishWithCity, so a stored city still leads to a result or
        // to the next screen.
        finishWithCity();
    }
    /********************************************* 构建列表 **************************************************************/

    /**
     * 构建地址列表
     */
    private void buildAddressList() {
        try {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Clears earlier rows so a rebuild does not duplicate them.
            addressLayout.removeAllViews();

            // The resource is read only while areaArray is null, so it is parsed at most once per
            // activity instance.
            if (areaArray == null) {
                InputStream inputStream = getResources().openRawResource(R.raw.location_city);
                String json = FileUtils.readStream(inputStream);
                if (!TextUtils.isEmpty(json)) {
                    JSONObject jsonObject = new JSONObject(json);
                    areaArray = jsonObject.optJSONArray("data");
                }
            }
            if (areaArray != null && areaArray.length() > 0) {
                // Each row layout holds three buttons, and these ids address them in slot order.
                int[] btnIds = {R.id.btn_address01, R.id.btn_address02, R.id.btn_address03};
                for (int i = 0; i < areaArray.length(); i++) {
                    JSONObject areaItem = areaArray.optJSONObject(i);
                    JSONArray array = areaItem.optJSONArray("children");

                    View contentView = inflater.inflate(R.layout.activity_city_location_address_item, null);
                    TextView rightTitleText = (TextView) contentView.findViewById(R.id.tv_cityTitle);
                    LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.ll_addressDetail);
                    layout.removeAllViews();
                    rightTitleText.setText(areaItem.optString("area_name"));

                    // Ceiling division of children by three: 7 children give 7 / 3 = 2 with
                    // remainder 1, so 3 rows; 6 children give exactly 2.
                    int maxRow = array.length() % btnIds.length == 0 ? array.length() / btnIds.length : array.length() / btnIds.length + 1;
                    // k indexes children across all rows of this area, advancing once per placed
                    // button.
                    int k = 0;
                    for (int j = 0; j < maxRow; j++) {
                        View childView = inflater.inflate(R.layout.activity_city_location_address_item02, null);
                        int othersIndex = -1;
                        for (int k1 = 0; k1 < btnIds.length; k1++) {
                            Button button = (Button) childView.findViewById(btnIds[k1]);
                            // Once every child is placed, the remaining slots are INVISIBLE so the
                            // row keeps its alignment; with 7 children the third row shows one
                            // button and two blanks.
                            if (k == array.length()) {
                                button.setVisibility(View.INVISIBLE);
                            } else {
                                JSONObject jsonObject = array.optJSONObject(k);
                                String title = jsonObject.optString("area_name");
                                k++;
                                String code = jsonObject.optString("area_code");
                                // The button whose code equals the stored city code is drawn in
                                // the selected style.
                                if (!TextUtils.isEmpty(AppPreferences.getHistoryLocationCityCode()) && AppPreferences.getHistoryLocationCityCode().equals(code)) {
                                    button.setBackgroundResource(R.drawable.common_submit_btn_click_style);
                                    button.setTextColor(getResources().getColor(R.color.color_ffffff));
                                } else {
                                    button.setBackgroundResource(R.drawable.home_page_search_hot_job_btn_style);
                                    button.setTextColor(getResources().getColor(R.color.color_666666));
                                }

                                // Under the "重庆" area, remembers which slot of this row holds the
                                // "其他区县" button.
                                if (rightTitleText.getText().toString().equals("重庆") && title.equals("其他区县")) {
                                    othersIndex = k1;
                                }

                                button.setText(title);
                                button.setTag(code);
                                String typeString = jsonObject.optString("area_type");
                                // Buttons of area_type "1" start hidden: INVISIBLE, keeping their
                                // space, when an "其他区县" slot is recorded in this row and is not
                                // the last slot; otherwise GONE, which also clears the recorded
                                // slot. The tag records which kind was used so a later toggle
                                // hides the button the same way.
                                if (typeString.equals("1")) {
                                    if (othersIndex != -1 && othersIndex + 1 < btnIds.length){
                                        button.setVisibility(View.INVISIBLE);
                                        button.setTag(R.id.city_location_how_gone, "INVISIBLE");
                                    } else {
                                        button.setVisibility(View.GONE);
                                        button.setTag(R.id.city_location_how_gone, "GONE");
                                        othersIndex = -1;
                                    }
                                    cityButtons.add(button);
                                }
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Button btn = (Button) view;
                                        // "其他区县" toggles every collected button: visible ones are
                                        // hidden again as their tag says (GONE when untagged),
                                        // hidden ones are shown.
                                        if (btn.getText().equals("其他区县")) {
                                            String how_gone;
                                            for (Button button1 : cityButtons) {
                                                if (button1.getTag(R.id.city_location_how_gone) != null){
                                                    how_gone = button1.getTag(R.id.city_location_how_gone).toString();
                                                } else {
                                                    how_gone = "";
                                                }
                                                if (button1.getVisibility() == View.VISIBLE) {
                                                    if (how_gone.equals("INVISIBLE")){
                                                        button1.setVisibility(View.INVISIBLE);
                                                    } else {
                                                        button1.setVisibility(View.GONE);
                                                    }
                                                } else {
                                                    button1.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        } else {
                                            // The name is always saved, but the code only when the
                                            // tag is non-empty, so an empty code keeps the
                                            // previously stored code.
                                            AppPreferences.setHistoryLocationCityName(btn.getText().toString());
                                            if (btn.getTag() != null && !TextUtils.isEmpty(btn.getTag().toString())) {
                                                AppPreferences.setHistoryLocationCityCode(btn.getTag().toString());
                                            }
                                            finishWithCity();
                                        }
                                    }
                                });
                            }
                        }
                        layout.addView(childView);
                    }
                    addressLayout.addView(contentView);
                }
            } else {
                // Without area data there is nothing to choose from, so the page closes.
                finish();
            }
        } catch (Exception e) {
            // A read or parse failure also closes the page.
            finish();
            e.getLocalizedMessage();
        }
    }

}
