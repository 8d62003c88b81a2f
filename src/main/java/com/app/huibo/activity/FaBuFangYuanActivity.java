/*
 * Shows a form for publishing a rental listing, or for editing one when the launch parameters
 * carry an out_flag, and posts it with ApiClient. onCreate builds the views, then initData either
 * fills in defaults for a new listing or loads the stored listing with get_rentout_desc and copies
 * each field into the views. Selections are kept partly in view tags and partly in fields such as
 * sparseArray, otherLimits, sexLimitCode, contractType and recruitType. sendRequest checks the
 * views in a fixed order and turns those tags and fields into the pub_rent parameters. A single
 * Timer drives the verification-code countdown, and AppPreferences carries the release counts,
 * cached phones and publisher type from one visit to the next.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.OptionPicker;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AreaPickerPopup;
import com.app.huibo.widget.AutoLineFeedWidget;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.date.OptionsPopup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every view registered through findViewWithClick in
 * initViews reaches onClick, which dispatches on the view id.
 */
public class FaBuFangYuanActivity extends BaseActivity implements View.OnClickListener {

    private TextView rentStyleText;//出租方式
    private EditText rentPriceInput;//月租金
    private EditText rentAreaInput;//出租面积
    private TextView roomCountText;//户型-室
    private TextView livingRoomText;//户型-厅
    private TextView toiletText;//户型-卫
    private EditText totalAreaInput;//整套房屋面积
    private TextView totalFloorText;//总楼层
    private TextView floorText;//所在楼层

    /**
     * Shows the character count of otherRequestInput. The handler below writes it, and the clear
     * action resets it to 0.
     */
    private TextView textNumberText;
    private TextView facilitySelectAllText;
    /**
     * Holds the last validation message. Each check overwrites it just before showing the dialog,
     * so it always matches the dialog last shown.
     */
    private String errorMessage = "";
    private TextView signLandlordText;//与房东签约
    private TextView signSecondLandlordText;//与二房东签约
    private TextView signAgencyText;//与中介签约
    private ScrollView scrollView;//主布局
    private EditText linkmanInput;//联系人
    private EditText linkPhoneInput;//联系人电话
    private String areaId = "";//城市对应的县区id
    private EditText verificationCodeInput;//输入验证码
    private RelativeLayout verificationCodeLayout;//验证码区域
    private TextView getCodeButton;//获取验证码的按钮
    private AutoLineFeedWidget otherRequestFlow;//可适用人群选择
    private LinearLayout userLayout;//个人发布布局
    private LinearLayout agencyLayout;//中介发布布局
    private TextView selectUserText;//个人发布按钮
    private TextView selectAgencyText;//中介发布按钮
    private TextView payTypeText;//支付方式
    private RelativeLayout addImageLayout;//添加图片布局
    private HorizontalScrollView houseImageScroll;//房屋图片横向滚动
    private LinearLayout houseImageLayout;//图片区域
    private TextView releaseCountText;
    private TextView estateText;//小区名称
    private EditText otherRequestInput;//其他要求
    private Button releaseButton;
    private Button deleteButton;

    private int countdownSeconds = 60;//获取验证码倒计时的时间
    private boolean countdownRunning = false;//倒计时开始与停止标志
    private Timer timer = null;//获取验证码倒计时的定时器
    /**
     * Starts as the launch parameters, which in edit mode carry out_flag and position and are
     * posted unchanged to get_rentout_desc. sendRequest later clears this same map and refills it
     * for pub_rent.
     */
    private HashMap<String, String> params = new HashMap<>();//记录传入的参数
    /**
     * Uploaded image entries as JSON objects, each read through its url key. It stays null until
     * an image is added or the server returns imgs, and it is posted as a string under images.
     */
    private JSONArray houseImageArray = null;//记录房屋图片
    /**
     * Display list that refreshHouseImages rebuilds from houseImageArray. It holds a placeholder
     * entry at index 0 whenever there are fewer than six images.
     */
    private ArrayList<String> imageArray = new ArrayList<>();//记录图片地址
    /**
     * Twelve facility button ids. Position i in this array is sent as facility id i + 1.
     */
    private int[] peiTaoId = {R.id.btn1, R.id.btn2, R.id.btn3, R.id.btn4, R.id.btn5, R.id.btn6
            , R.id.btn7, R.id.btn8, R.id.btn9, R.id.btn10, R.id.btn11, R.id.btn12};
    private Button[] button = new Button[peiTaoId.length];//保存配套button
    /**
     * Selected facilities, keyed by button index, with the value index + 1 as a string. For
     * example, the third button stores key 2 and value 3. A size of twelve means every facility is
     * selected.
     */
    private SparseArray<String> sparseArray = new SparseArray<>();//保存配套数据
    private boolean isSelectAll = false;//是否全部选中配套设施
    private String court;//小区名称
    private String address;//区
    private String mapAddress;
    /**
     * Item position passed in by the caller in edit mode. It goes back unchanged in the result
     * intent after an edit or a delete.
     */
    private String position = "";//标识
    /**
     * Listing id taken from the launch parameters. Empty means a new listing; a non-empty value
     * switches initData to edit mode and is sent back as out_flag.
     */
    private String outFlag = "";//标识
    private AreaPickerPopup areaPicker = null;
    private boolean canEdit = true;
    private JSONArray sexOptions = null;//性别要求JSON
    private JSONArray otherOptions = null;//其他要求JSON
    private String sexLimitCode = "";//记录性别要求
    private Map<String, String> otherLimits = new HashMap<>();//记录其他要求
    /**
     * Publisher type: 1 for personal and 2 for agency, as set by the two toggles.
     * refreshPersonOrAgency replaces the initial 0, and if the value is still 0 or empty,
     * sendRequest refuses to post.
     */
    private String recruitType = "0";//发布身份
    /**
     * Null until setContractType runs. sendRequest rejects an empty value.
     */
    private String contractType;//签约方
    /**
     * Comma-separated circle names from the estate search result. resolveAreaId uses them to
     * narrow area_id down to a sub-district.
     */
    private String businessCircle = "";//商圈

    /**
     * 记录输入字数的handler
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // msg.obj carries an Integer that HouseTextWatcher boxed, and the cast unboxes it.
            // Returning false passes the message on to the Handler's own handleMessage.
            int length = (int) msg.obj;
            textNumberText.setText(length + "");//设置输入字数
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fa_bu_fang_yuan);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);//默认隐藏软键盘
        // initViews must run first so the fields are bound. State 1 keeps the form hidden until
        // initData or the detail request switches to state 2.
        initViews();
        showLoadingState(1);
        initData();
    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // The title bar, loading views and failure views are prepared here, before any
        // showLoadingState call uses them.
        initTitleBar();
        initLoadingViews();
        initLoadingFailViews();
        rentStyleText = (TextView) findView(R.id.tv_rentStyle);
        releaseCountText = (TextView) findView(R.id.tv_releaseHouseNumber);
        textNumberText = (TextView) findView(R.id.tv_textNumber);
        payTypeText = (TextView) findView(R.id.tv_selectPayType);
        rentPriceInput = (EditText) findView(R.id.et_rentPrice);
        rentAreaInput = (EditText) findView(R.id.et_rentSizeTitle);
        totalAreaInput = (EditText) findView(R.id.et_totalHouseSize);
        linkmanInput = (EditText) findView(R.id.et_linkman);
        linkPhoneInput = (EditText) findView(R.id.et_linkPhone);
        verificationCodeInput = (EditText) findView(R.id.et_verificationCode);
        otherRequestInput = (EditText) findView(R.id.et_rentHouseOtherRequest);
        verificationCodeLayout = (RelativeLayout) findView(R.id.rl_verificationCode);
        addImageLayout = (RelativeLayout) findView(R.id.rl_addHouseImage);
        houseImageScroll = (HorizontalScrollView) findView(R.id.hsv_haveHouseImage);
        houseImageLayout = (LinearLayout) findView(R.id.ll_houseImage);
        userLayout = (LinearLayout) findView(R.id.ll_user);
        agencyLayout = (LinearLayout) findView(R.id.ll_agency);
        scrollView = (ScrollView) findView(R.id.scrollview);
        otherRequestFlow = (AutoLineFeedWidget) findView(R.id.al_otherRequest);
        // Passing true registers this activity as the click listener, so every view bound this way
        // is handled in onClick.
        roomCountText = (TextView) findViewWithClick(R.id.tv_rentRoom, true);
        selectUserText = (TextView) findViewWithClick(R.id.tv_selectUser, true);
        selectAgencyText = (TextView) findViewWithClick(R.id.tv_selectAgency, true);
        livingRoomText = (TextView) findViewWithClick(R.id.tv_rentLivingRoom, true);
        toiletText = (TextView) findViewWithClick(R.id.tv_rentToilet, true);
        totalFloorText = (TextView) findViewWithClick(R.id.tv_buildingTotalFloor, true);
        estateText = (TextView) findViewWithClick(R.id.tv_estate, true);
        floorText = (TextView) findViewWithClick(R.id.tv_rentFloor, true);
        getCodeButton = (TextView) findViewWithClick(R.id.tv_getVerificationCode, true);
        facilitySelectAllText = (TextView) findViewWithClick(R.id.tv_ancillaryFacilitySelectAll, true);
        signLandlordText = (TextView) findViewWithClick(R.id.tv_signWithLandlord, true);
        signSecondLandlordText = (TextView) findViewWithClick(R.id.tv_signWithSecondLandlord, true);
        signAgencyText = (TextView) findViewWithClick(R.id.tv_signWithAgency, true);
        releaseButton = (Button) findViewWithClick(R.id.btn_releaseHouse, true);
        deleteButton = (Button) findViewWithClick(R.id.btn_deleteHouseInfo, true);
        findViewWithClick(R.id.tv_clear, true);
        findViewWithClick(R.id.rl_rentStyle, true);
        findViewWithClick(R.id.rl_selectPayStyle, true);
        findViewWithClick(R.id.iv_uploadImage, true);
        findView(R.id.view_lianxi_line).setVisibility(View.GONE);//隐藏联系人下的View
        // Watcher type 1 keeps the character count up to date. Type 2 shows or hides the
        // verification-code row as the phone number changes.
        otherRequestInput.addTextChangedListener(new HouseTextWatcher(1));
        linkPhoneInput.addTextChangedListener(new HouseTextWatcher(2));
        // The focusable root takes focus so that no EditText receives the initial focus.
        LinearLayout rootView = (LinearLayout) findView(R.id.ll_rootView);//隐藏软键盘
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        // Sets the gaps between the requirement chips laid out in otherRequestFlow.
        otherRequestFlow.setSpacing(10, 10);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        setTitle2("发布房源");
        setRightVisible(false);
        // These fixed JSON literals are the gender options and the other-requirement options.
        // refreshAllRequests builds its chips from them, and their codes are what sex and
        // other_require send.
        try {
            sexOptions = new JSONArray("[{'code':'1','name':'不限'},{'code':'2','name':'限女生'},{'code':'3','name':'限男生'}]");
            otherOptions = new JSONArray("[{'code':'1','name':'不带小孩'},{'code':'2','name':'不吸烟'},{'code':'3','name':'不养宠物'}]");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads the launch parameters. out_flag decides between new mode and edit mode below.
        params = CommonUtils.getParamMap(this);//取出参数
        if (params != null && params.size() > 0) {
            outFlag = CommonUtils.getMapValue(params, "out_flag");//取出出租唯一id
        }
        // New mode: the form shows at once with defaults. Gender is unrestricted (code 1), no
        // facility is chosen, the pay type is preset, and the phone comes from the saved login
        // phone.
        if (TextUtils.isEmpty(outFlag)) {
            sexLimitCode = "1";
            showLoadingState(2);//显示请求成功界面
            setTitle2("发布房源");
            setupPeiTaoButton(null);
            refreshAllRequests();
            payTypeText.setText("押一付三");
            // The tag, not the text, is sent as pay_type (in sendRequest), so text and tag must be set
            // together.
            payTypeText.setTag("3");
            // Setting the phone text fires HouseTextWatcher type 2.
            // refreshVerificationCodeVisibility then decides the code row from the cached phones
            // and publisher type, overriding whatever the watcher set.
            linkPhoneInput.setText(AppPreferences.getPhone());//初始化手机号
            refreshVerificationCodeVisibility();
            CommonUtils.decorateHint(rentAreaInput);
            refreshPersonOrAgency();
        } else {
            // Edit mode: the form stays hidden until getHouseInfos receives a successful response.
            showLoadingState(1);//显示加载中界面
            position = params.get("position");//记录修改房源的位置
            setTitle2("修改房源");
            getHouseInfos();
        }
        // One timer is started for both new and edit modes. It stays idle until countdownRunning becomes
        // true.
        startDaoJiShi();
        // Shows the counts that cacheRendData stored after an earlier publish. Nothing is shown if
        // no counts are cached.
        showReleaseCount();
    }

    /**
     * 点击事件处理
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // The keyboard is closed before every action, so pickers and dialogs open without it.
        super.onClick(view);
        hideKeyboard();
        switch (view.getId()) {
            case R.id.btn_deleteHouseInfo://删除
                // Deletes the listing identified by outFlag. The button is only visible for
                // listings with audit state 9.
                deleteVerificationCode();
                break;
            case R.id.btn_releaseHouse://发布房源
                // Validates the form and posts it. The same call serves new and edited listings;
                // the server tells them apart by out_flag.
                sendRequest();
                break;
            case R.id.iv_uploadImage://点击上传图片
                // The picked photo comes back through onActivityResult and is handled by the photo
                // helper branch.
                PhotoSelectAndUploadUtils.getInstance().photoSelect(this);
                break;
            case R.id.rl_rentStyle://出租方式
                // sendRequest posts the tag of rentStyleText as rentout_type and the tag of
                // payTypeText as pay_type, not their visible text. The string argument selects
                // which option list the picker shows.
                OptionPicker.getInstance().showListPicker(this, rentStyleText, "20", "");
                break;
            case R.id.rl_selectPayStyle://选择付款方式
                OptionPicker.getInstance().showListPicker(this, payTypeText, "21", "");
                break;
            case R.id.tv_rentRoom://户型-室
            case R.id.tv_rentLivingRoom://户型-厅
            case R.id.tv_rentToilet://户型-卫
                // All three house-type fields open the same three-wheel picker, which sets all of
                // them at once.
                selectHouseType();
                break;
            case R.id.tv_rentFloor://楼层
            case R.id.tv_buildingTotalFloor://总楼层
                // Floor and total floor share one two-wheel picker. The first wheel is the floor
                // and the second is the total.
                selectRoomFloor();
                break;
            case R.id.tv_clear://清空
                // Clearing the text also fires the count watcher, which sends 0. The direct set
                // shows the 0 at once.
                otherRequestInput.setText("");
                textNumberText.setText("0");
                break;
            case R.id.tv_ancillaryFacilitySelectAll://全选
                // A select-all tap clears every facility when all twelve are already chosen, and
                // otherwise chooses every one. For example, with 5 chosen the flag is false, so
                // each button i is marked and stored as i + 1, giving all 12.
                isSelectAll = sparseArray.size() == peiTaoId.length;
                for (int i = 0; i < button.length; i++) {
                    if (isSelectAll) {
                        Drawable drawableLeft1 = getResources().getDrawable(R.mipmap.jubaomorenyuan);
                        facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft1, null, null, null);
                        button[i].setTag("0");
                        button[i].setBackground(getResources().getDrawable(R.drawable.zufang_peitao_checkbox_default_style));
                        button[i].setTextColor(Color.parseColor("#333333"));
                        sparseArray.clear();
                    } else {
                        Drawable drawableLeft2 = getResources().getDrawable(R.mipmap.dianjixiaoguo);
                        facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft2, null, null, null);
                        button[i].setTag("1");
                        button[i].setBackground(getResources().getDrawable(R.drawable.zufang_peitao_checkbox_style));
                        button[i].setTextColor(Color.parseColor("#ffffff"));
                        sparseArray.put(i, (i + 1) + "");
                    }
                }
                isSelectAll = !isSelectAll;
                break;
            case R.id.tv_signWithLandlord://与房东直接签约
                // Codes 1, 2 and 3 are stored by setContractType and sent as contract_type.
                setContractType("1");
                break;
            case R.id.tv_signWithSecondLandlord://与二房东签约
                setContractType("2");
                break;
            case R.id.tv_signWithAgency://与中介签约
                setContractType("3");
                break;
            case R.id.tv_estate://小区
                // The result comes back in onActivityResult under request code 257, with the area,
                // detailAddress, name and businessCircle extras.
                CommonUtils.launchActivityForResult(this, PoiSearchActivity.class, 257);
                break;
            case R.id.tv_getVerificationCode://获取验证码
                requestVerificationCode();
                break;
            // These toggles change only recruitType and the two icons. Layouts hidden by
            // refreshPersonOrAgency stay hidden.
            case R.id.tv_selectUser://个人发布
                selectUserText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.data_selected_icon, 0);
                selectAgencyText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.data_unselected_icon, 0);
                recruitType = "1";
                break;
            case R.id.tv_selectAgency://中介发布
                selectUserText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.data_unselected_icon, 0);
                selectAgencyText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.mipmap.data_selected_icon, 0);
                recruitType = "2";
                break;
        }
    }

    /**
     * 返回时判断是否退出
     */
    @Override
    public void onBackClick() {
        super.onBackClick();
        handleBack();
    }

    /**
     * 获取回调数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, and also 257 without RESULT_OK, goes to the photo helper. It
        // handles the picker and EditPicturesActivity results started from photoSelect.
        if (requestCode == 257 && resultCode == RESULT_OK) {//小区地址搜索结果回调
            //取出地址数据显示
            if (data != null) {
                address = data.getStringExtra("area");
                mapAddress = data.getStringExtra("detailAddress");
                court = data.getStringExtra("name");
                // Shows "district-court", or just the court when the district is empty. getHouseInfos uses
                // the same format.
                estateText.setText(address + (TextUtils.isEmpty(address) ? "" : "-") + court);
                // Kept for resolveAreaId, which runs when the listing is posted.
                businessCircle = data.getStringExtra("businessCircle");
            }
        } else {
            PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(data, requestCode, resultCode, this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
                @Override
                public void onPhotoResult(String json, int type) {
                    // Only finished edits are kept. The JSON is a single image entry, which is
                    // appended to houseImageArray before the strip is rebuilt.
                    if (type == PhotoSelectAndUploadUtils.PHOTO_EDIT && !TextUtils.isEmpty(json)) {//图片编辑完成
                        try {
                            JSONObject object = new JSONObject(json);
                            if (houseImageArray == null) {
                                houseImageArray = new JSONArray();
                            }
                            houseImageArray.put(object);
                            refreshHouseImages();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    /**
     * 请求数据
     */
    private void getHouseInfos() {
        //请求房源详情数据
        ApiClient.request(this, "get_rentout_desc", this.params, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    // Parses the detail response and copies the data object into the form, field
                    // by field.
                    JSONObject object = new JSONObject(s);
                    // getBoolean throws when success is missing. The catch below then shows the
                    // failure state with a fixed message.
                    if (object.getBoolean("success")) {//请求成功
                        JSONObject data = object.optJSONObject("data");
                        String rentPrice = data.optString("fee");//月租金
                        // The server's recruit_type and can_update_agent are stored first, because
                        // refreshPersonOrAgency reads them from AppPreferences rather than from
                        // this response.
                        AppPreferences.setPersonalOrIntermediary(data.optString("recruit_type"));
                        AppPreferences.setCanUpdateAgent(data.optString("can_update_agent"));
                        refreshPersonOrAgency();
                        rentPriceInput.setText(rentPrice);
                        rentStyleText.setTag(data.optString("rentout_type"));//出租方式
                        rentStyleText.setText(data.optString("rentout_type_name"));//出租方式
                        rentAreaInput.setText(data.optString("rentout_acreage"));//出租面积
                        payTypeText.setText(data.optString("pay_type_info"));//支付方式
                        // The pay-type tag is replaced only when a pay-type name came back.
                        // Otherwise the tag keeps its previous value.
                        if (!TextUtils.isEmpty(payTypeText.getText())) {//支付方式
                            payTypeText.setTag(data.optString("pay_type"));
                        }
                        // otherLimits is rebuilt from the stored codes so that refreshAllRequests,
                        // further down, marks those chips.
                        JSONArray array = data.optJSONArray("other_require_json");//其他要求
                        otherLimits.clear();
                        if (array.length() > 0) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject requestObject = array.optJSONObject(i);
                                otherLimits.put(requestObject.optString("code"), requestObject.optString("name"));//其他要求
                            }
                        }
                        sexLimitCode = data.optString("sex");//性别要求
                        String roomNumber = data.optString("house_type_room");
                        String livingRoomNumber = data.optString("house_type_hall");
                        String toiletNumber = data.optString("house_type_toliet");
                        // Room and toilet counts are used as tags directly, because the room wheel
                        // starts at 1室 and the bath wheel at 1卫, so each count equals its 1-based
                        // position. For example, 3 rooms gives tag 3, which becomes index 2, which
                        // is 3室.
                        if (!TextUtils.isEmpty(roomNumber)) {
                            roomCountText.setText(roomNumber);//房间几个
                            roomCountText.setTag(roomNumber);
                        }
                        if (!TextUtils.isEmpty(livingRoomNumber)) {
                            livingRoomText.setText(livingRoomNumber);//厅几个
                            // The hall wheel starts at "0厅", so the tag is the count plus one, the
                            // 1-based wheel position. For example, 2 halls gives tag "3", and showOptionPicker
                            // turns that into index 2, which is "2厅".
                            livingRoomText.setTag((Integer.valueOf(livingRoomNumber) + 1) + "");
                        }
                        if (!TextUtils.isEmpty(toiletNumber)) {
                            toiletText.setText(toiletNumber);//卫几个
                            toiletText.setTag(toiletNumber);
                        }
                        // A contract_type outside 1 to 3 leaves all three options unmarked but is
                        // still stored in the field.
                        setContractType(data.optString("contract_type"));
                        totalAreaInput.setText(data.optString("acreage"));//整套房屋面积
                        String curFloor = data.optString("cur_floor");//现在的楼层
                        String totalFloor = data.optString("total_floor");//总楼层
                        // The floor options run from 1 to 40, so the floor number itself is the
                        // 1-based wheel position. For example, floor 7 gives tag 7, which
                        // preselects index 6, which is 7.
                        if (!TextUtils.isEmpty(curFloor)) {
                            floorText.setText(curFloor);
                            floorText.setTag(curFloor);
                        }
                        if (!TextUtils.isEmpty(totalFloor)) {
                            totalFloorText.setText(totalFloor);
                            totalFloorText.setTag(totalFloor);
                        }
                        otherRequestInput.setText(data.optString("content"));//其他要求
                        textNumberText.setText(data.optString("content"));//其他要求字数
                        court = data.optString("court");//小区名称
                        mapAddress = data.optString("map_address");
                        address = data.optString("address");
                        // Uses the same district-court format as the estate search result. With an
                        // empty district, only the court is shown.
                        estateText.setText((TextUtils.isEmpty(address) ? "" : address + "-") + court);//小区名称+区
                        areaId = data.optString("area_id");
                        linkmanInput.setText(data.optString("link_man"));//联系人
                        // Setting this text fires the phone watcher. At 11 characters, the watcher
                        // decides whether the verification-code row shows.
                        linkPhoneInput.setText(data.optString("link_mobile"));//联系人电话
                        // agent_type replaces the recruit_type stored above. refreshPersonOrAgency
                        // has already run, so this value is what later reads see, such as
                        // refreshVerificationCodeVisibility.
                        AppPreferences.setPersonalOrIntermediary(data.optString("agent_type"));
                        // Rebinds the twelve facility buttons and marks the ids the server
                        // returned.
                        setupPeiTaoButton(data.optJSONArray("support_facility_json"));//设置配套设施的显示
                        houseImageArray = data.optJSONArray("imgs");//房屋图片
                        refreshHouseImages();//显示房屋图片
                        // Runs after sexLimitCode and otherLimits are filled, so the chips show
                        // the stored choices.
                        refreshAllRequests();//设置需求---重新设置
                        // Audit state 9 hides the release counter and shows the delete button.
                        // deleteVerificationCode can only be reached in that state.
                        if (data.optString("is_audit").equals("9")) {
                            releaseCountText.setVisibility(View.GONE);
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                        showLoadingState(2);//显示加载成功界面
                    } else {
                        showLoadingState(3, object.optString("msg"));//显示加载失败界面
                    }
                } catch (Exception e) {
                    // Any exception while reading the response, including a missing data object,
                    // shows the failure state.
                    showLoadingState(3, "对不起，没找到您要的信息");//显示加载失败界面
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * 初始化要求数据
     */
    private void refreshAllRequests() {
        // Both arrays stay null only if the literal parsing in initData threw. In that case no option
        // views are built.
        if (sexOptions == null || otherOptions == null) return;
        // Each call rebuilds the whole chip flow from sexLimitCode and otherLimits: first the
        // gender options, then the other ones. The click handlers change that state and then call
        // back here.
        otherRequestFlow.removeAllViews();//移除所有控件
        for (int i = 0; i < sexOptions.length(); i++) {
            JSONObject object = sexOptions.optJSONObject(i);
            final View sexItemView = LayoutInflater.from(this).inflate(R.layout.common_dialog_rectangle_item, null);
            sexItemView.findViewById(R.id.iv_delete).setVisibility(View.GONE);
            final TextView sexOptionView = (TextView) sexItemView.findViewById(R.id.textView);
            final  String sexName = object.optString("name");
            final String sexCode = object.optString("code");
            sexOptionView.setText(sexName);//性别要求
            sexOptionView.setTag("0");
            // Only the chip whose code equals sexLimitCode starts selected. The tag, 0 or 1,
            // mirrors the selected state and is what the click handler reads.
            if (sexCode.equals(sexLimitCode)) {//默认值
                sexOptionView.setSelected(true);
                sexOptionView.setTag("1");
            }
            sexOptionView.setOnClickListener(new View.OnClickListener() {//性别要求点击事件处理
                @Override
                public void onClick(View view) {
                    boolean isSelected = "1".equals(CommonUtils.getViewTag(sexOptionView));
                    sexOptionView.setSelected(!isSelected);//相反
                    sexOptionView.setTag(isSelected ? "0" : "1");//相反
                    // Gender is single choice: sexLimitCode holds one code, and tapping the selected
                    // option clears it to empty.
                    sexLimitCode = isSelected ? "" : sexCode;//取值
                    // Tapping the unrestricted option clears every other requirement, whether the
                    // tap selects it or unselects it.
                    if ("1".equals(sexCode)) {//不限
                        otherLimits.clear();
                    }
                    // The whole flow is rebuilt from sexLimitCode and otherLimits, so only the chosen
                    // gender option shows as selected after a tap.
                    refreshAllRequests();//重新设置
                }
            });
            otherRequestFlow.addView(sexItemView);//添加
        }
        for (int i = 0; i < otherOptions.length(); i++) {
            JSONObject object = otherOptions.optJSONObject(i);
            final View otherItemView = LayoutInflater.from(this).inflate(R.layout.common_dialog_rectangle_item, null);
            otherItemView.findViewById(R.id.iv_delete).setVisibility(View.GONE);
            final TextView otherOptionView = (TextView) otherItemView.findViewById(R.id.textView);
            final String otherName = object.optString("name");
            final String otherCode = object.optString("code");
            otherOptionView.setText(otherName);
            otherOptionView.setTag("0");
            // A chip starts marked when its code is a key of otherLimits.
            for (String key : otherLimits.keySet()) {
                if (otherCode.equals(key)) {//默认值
                    otherOptionView.setSelected(true);
                    otherOptionView.setTag("1");
                }
            }
            otherOptionView.setOnClickListener(new View.OnClickListener() {//需求selecter状态
                @Override
                public void onClick(View view) {
                    boolean isSelected = "1".equals(CommonUtils.getViewTag(otherOptionView));
                    otherOptionView.setSelected(!isSelected);//相反
                    otherOptionView.setTag(isSelected ? "0" : "1");//相反
                    // otherLimits maps each code to its name. Only the keys reach the request,
                    // where sendRequest joins them with commas.
                    if (isSelected) {
                        otherLimits.remove(otherCode);
                    } else {
                        otherLimits.put(otherCode, otherName);//赋值
                        // Choosing any other requirement drops a code-1 gender choice, the reverse
                        // of the code-1 gender tap.
                        if ("1".equals(sexLimitCode)) {//不限
                            sexLimitCode = "";
                        }
                    }
                    refreshAllRequests();//重新设置
                }
            });
            otherRequestFlow.addView(otherItemView);//添加
        }
    }

    /**
     * 设置配套设施的显示
     */
    private void setupPeiTaoButton(JSONArray json) {
        //初始配套设施
        for (int i = 0; i < peiTaoId.length; i++) {
            // The buttons are rebound on each call. The plain tag holds 0 or 1 for unselected or
            // selected, and the keyed tag holds the index that the click handler reads.
            button[i] = (Button) findViewById(peiTaoId[i]);
            button[i].setTag("0");
            //将下标i set到view中
            button[i].setTag(R.id.fabufangyuan_peitaoid, i);
            button[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currPosition = (int) view.getTag(R.id.fabufangyuan_peitaoid);
                    // The tag, not the background, is the selection state. sparseArray is kept in
                    // step with it, so getSupportFacilityIds and the select-all check agree with
                    // the buttons.
                    if (view.getTag().toString().equals("1")) {
                        view.setTag("0");
                        view.setBackground(getResources().getDrawable(R.drawable.zufang_peitao_checkbox_default_style));
                        ((Button) view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_333333));
                        sparseArray.remove(currPosition);
                    } else {
                        view.setTag("1");
                        view.setBackground(getResources().getDrawable(R.drawable.zufang_peitao_checkbox_style));
                        ((Button) view).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_ffffff));
                        sparseArray.put(currPosition, (currPosition + 1) + "");
                    }
                    // The select-all icon shows as checked only while all twelve facilities are
                    // chosen.
                    if (sparseArray.size() == peiTaoId.length) {
                        Drawable drawableLeft = getResources().getDrawable(R.mipmap.dianjixiaoguo);
                        facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                    } else {
                        Drawable drawableLeft = getResources().getDrawable(R.mipmap.jubaomorenyuan);
                        facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                    }
                }
            });
        }
        // Marks the facilities the server returned. A null or empty array leaves every button
        // unselected.
        if (json != null && json.length() > 0) {
            for (int i = 0; i < json.length(); i++) {
                try {
                    JSONObject object = json.getJSONObject(i);
                    // Facility ids are 1-based. For example, support_facility 3 marks button[2]
                    // and stores key 2 with value 3.
                    int index = Integer.valueOf(object.optString("support_facility")) - 1;
                    button[index].setTag("1");
                    button[index].setBackground(getResources().getDrawable(R.drawable.zufang_peitao_checkbox_style));
                    button[index].setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_ffffff));
                    sparseArray.put(index, (index + 1) + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The select-all icon is refreshed after each marked entry, so it ends up checked
                // only if the returned list covers all twelve facilities.
                if (sparseArray.size() == peiTaoId.length) {
                    Drawable drawableLeft = getResources().getDrawable(R.mipmap.dianjixiaoguo);
                    facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                } else {
                    Drawable drawableLeft = getResources().getDrawable(R.mipmap.jubaomorenyuan);
                    facilitySelectAllText.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, null, null, null);
                }
            }
        }
    }


    /**
     * 个人/中介发布改变界面显示
     */
    private void refreshPersonOrAgency() {
        // The publisher type and whether it may change are read from AppPreferences, so callers
        // must store them there first, as getHouseInfos does.
        recruitType = AppPreferences.getPersonalOrIntermediary();
        // getCanUpdateAgent must return a non-null string here, because equals is called on it.
        // Only 1 allows switching between personal and agency.
        boolean canChoice = AppPreferences.getCanUpdateAgent().equals("1");
        userLayout.setVisibility("2".equals(recruitType) && !canChoice ? View.GONE : View.VISIBLE);           // 中介身份且不可修改时隐藏个人选项
        agencyLayout.setVisibility("1".equals(recruitType) && !canChoice ? View.GONE : View.VISIBLE);         // 个人身份且不可修改时隐藏中介选项
        selectUserText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, "1".equals(recruitType) ? R.mipmap.data_selected_icon : R.mipmap.data_unselected_icon, 0);   // 初始化个人按钮选取状态
        selectAgencyText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, "2".equals(recruitType) ? R.mipmap.data_selected_icon : R.mipmap.data_unselected_icon, 0);// 初始化中介按钮选取状态
    }

    /**
     * 设置选择签约方信息
     */
    private void setContractType(String contractType) {
        // Stores the choice and marks the option whose code (1, 2 or 3) matches. Any other value
        // marks none.
        this.contractType = contractType;
        signLandlordText.setCompoundDrawablesRelativeWithIntrinsicBounds("1".equals(contractType) ? R.mipmap.data_selected_icon : R.mipmap.data_unselected_icon, 0, 0, 0);
        signSecondLandlordText.setCompoundDrawablesRelativeWithIntrinsicBounds("2".equals(contractType) ? R.mipmap.data_selected_icon : R.mipmap.data_unselected_icon, 0, 0, 0);
        signAgencyText.setCompoundDrawablesRelativeWithIntrinsicBounds("3".equals(contractType) ? R.mipmap.data_selected_icon : R.mipmap.data_unselected_icon, 0, 0, 0);
    }

    /**
     * 发布信息，修改信息
     */
    private void sendRequest() {
        // The checks run in this order and stop at the first failure, showing its message in a
        // dialog. Nothing is posted until all of them pass.
        if (TextUtils.isEmpty(rentPriceInput.getText().toString())) {
            errorMessage = "请输入出租价格";
            showMessageDialog(errorMessage);
            return;
        }
        // A leading zero is rejected. This covers 0 as well as values such as 05.
        if (rentPriceInput.getText().toString().startsWith("0")) {
            errorMessage = "出租价格不能为0元/月";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(rentStyleText.getText().toString())) {
            errorMessage = "请选择出租方式";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(rentAreaInput.getText().toString())) {
            errorMessage = "请填写出租面积";
            showMessageDialog(errorMessage);
            return;
        }
        if (rentAreaInput.getText().toString().startsWith("0")) {
            errorMessage = "出租面积不能为0平方米";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(estateText.getText().toString())) {
            errorMessage = "请选择小区名称";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(roomCountText.getText().toString())) {
            errorMessage = "请选择户型";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(totalAreaInput.getText().toString())) {
            errorMessage = "请输入整套房子面积";
            showMessageDialog(errorMessage);
            return;
        }
        // These parse the rent area and total area as whole numbers for the comparison below.
        int rentArea = Integer.valueOf(rentAreaInput.getText().toString()); //出租面积
        int totalArea = Integer.valueOf(totalAreaInput.getText().toString()); //整套面积
        if (totalAreaInput.getText().toString().startsWith("0")) {
            errorMessage = "整套房子面积不能为0平方米";
            showMessageDialog(errorMessage);
            return;
        }
        // The rented area may equal the total area but not exceed it. For example, 30 rented of 80
        // passes, while 90 of 80 fails.
        if (totalArea - rentArea < 0) {
            errorMessage = "整套房屋面积不能小于出租面积";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(floorText.getText().toString())) {
            errorMessage = "请选择楼层";
            showMessageDialog(errorMessage);
            return;
        }
        // Floors are compared as numbers. Equal values pass, so floor 6 of 6 is allowed, while
        // floor 7 of 6 is refused.
        int buildingFloor = Integer.valueOf(totalFloorText.getText().toString());
        int iFloor = Integer.valueOf(floorText.getText().toString());
        if (iFloor > buildingFloor) {
            errorMessage = "总楼层必须大于房屋楼层";
            showMessageDialog(errorMessage);
            return;
        }
        // At least one facility must be chosen.
        if (sparseArray != null && sparseArray.size() <= 0) {
            errorMessage = "请选择配套设施";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(linkmanInput.getText().toString())) {
            errorMessage = "请填写联系人";
            showMessageDialog(errorMessage);
            return;
        }
        int linkmanLong = linkmanInput.getText().toString().length();
        // Counts characters, so a contact name of 1 to 5 characters passes.
        if (linkmanLong < 1 || linkmanLong > 5) {
            errorMessage = "联系人请输入1-5字";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(linkPhoneInput.getText().toString())) {
            errorMessage = "请填写电话号码";
            showMessageDialog(errorMessage);
            return;
        }
        // 0 is the initial recruitType and means no publisher type was chosen or stored.
        if (TextUtils.isEmpty(recruitType) || "0".equals(recruitType)) {
            errorMessage = "请选择发布身份（个人/中介）";
            showMessageDialog(errorMessage);
            return;
        }
        if (TextUtils.isEmpty(contractType)) {
            errorMessage = "请选择签订合同方";
            showMessageDialog(errorMessage);
            return;
        }
        // A code is required only while the get-code button is visible. The request below sends the same
        // visibility as link_mobile_is_vali.
        if (getCodeButton.getVisibility() == View.VISIBLE && TextUtils.isEmpty(verificationCodeInput.getText().toString())) {
            errorMessage = "请填写验证码";
            showMessageDialog(errorMessage);
            return;
        }
        // Joins the selected requirement codes with a trailing comma, in HashMap iteration order.
        // For example, codes 2 and 3 give a string such as 2,3, (with the comma at the end).
        StringBuilder builder = new StringBuilder();
        for (String key : otherLimits.keySet()) {
            builder.append(key).append(",");
        }
        // The map is reused and the launch parameters are dropped. outFlag and position were
        // already copied into fields in initData.
        if (params != null) {
            params.clear();
        } else {
            params = new HashMap<>();
        }
        // Must run before area_id is put. It sets areaId from the city code and, when a business
        // circle is known, from the matching district or sub-district.
        resolveAreaId();//地址区的id
        //请求网络
        params.put("rent_type", "2");//出租类型
        params.put("out_flag", outFlag);//唯一标识
        params.put("fee", rentPriceInput.getText().toString());//月租金
        params.put("rentout_type", CommonUtils.getViewTag(rentStyleText));//出租方式
        params.put("rentout_acreage", rentAreaInput.getText().toString());//出租面积
        params.put("pay_type", CommonUtils.getViewTag(payTypeText));//支付方式
        params.put("sex", sexLimitCode);//性别要求
        params.put("other_require", builder.toString());//其他要求
        params.put("house_type_room", roomCountText.getText().toString());//户型-室
        params.put("house_type_hall", livingRoomText.getText().toString());//户型-厅
        params.put("house_type_toliet", toiletText.getText().toString());//户型-卫
        params.put("acreage", totalAreaInput.getText().toString());//整套房屋面积
        params.put("total_floor", totalFloorText.getText().toString());//总楼层
        params.put("cur_floor", floorText.getText().toString());//楼层
        params.put("content", otherRequestInput.getText().toString());//其他要求
        params.put("court", this.court);//小区名称
        params.put("area_id", areaId);//县区id
        params.put("link_man", linkmanInput.getText().toString());//联系人
        params.put("link_mobile", linkPhoneInput.getText().toString());//联系人电话
        // Tells the server whether the code row was shown, matching the verification check above.
        params.put("link_mobile_is_vali", getCodeButton.getVisibility() == View.VISIBLE ? "1" : "0");//是否验证电话
        params.put("vcode", verificationCodeInput.getText().toString());//验证码
        params.put("support_facility", getSupportFacilityIds());//获取配套设施
        params.put("map_address", mapAddress);
        params.put("contract_type", contractType);
        params.put("address", address);
        params.put("recruit_type", recruitType);//发布身份
        // An empty string stands for no images.
        params.put("images", houseImageArray == null ? "" : houseImageArray.toString());//获取图集
        showLoading("发布中...");
        // Disabled during the request so it cannot be posted twice. It is enabled again only on
        // failure, because success finishes the activity.
        releaseButton.setEnabled(false);
        ApiClient.request(this, "pub_rent", this.params, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getBoolean("success")) {//请求成功
                        //发布成功
                        Toast.makeText(FaBuFangYuanActivity.this, "发布成功，你可以在租房-我的发布中编辑或删除", Toast.LENGTH_LONG).show();
                        // put_data is the saved listing. The caller receives it, together with
                        // position, only when editing.
                        JSONObject putObject = object.optJSONObject("data").optJSONObject("put_data");//记录发布的房源信息
                        if (!TextUtils.isEmpty(outFlag) && putObject != null) {//修改房源信息
                            // In edit mode only the user info is refreshed from rend_data. In new
                            // mode, cacheRendData also updates the publisher type, the cached
                            // phones and the release count.
                            AppPreferences.applyUserInfoJson(object.optJSONObject("data").optJSONObject("rend_data").toString());
                            Intent intent = new Intent();
                            intent.putExtra("position", position);
                            intent.putExtra("object", putObject.toString());
                            setResult(RESULT_OK, intent);
                        } else {//发布房源信息
                            cacheRendData(object.optJSONObject("data"));
                        }
                        finish();
                    } else {//请求失败
                        releaseButton.setEnabled(true);
                        ToastUtils.showToast(object.optString("msg"));
                        // Code 2 means the server asks for a verification code, so the row and
                        // button appear and the next post sends link_mobile_is_vali as 1. Any
                        // other failure hides them.
                        if (object.optInt("code") == 2) {//显示验证码
                            verificationCodeLayout.setVisibility(View.VISIBLE);
                            getCodeButton.setVisibility(View.VISIBLE);
                        } else {
                            verificationCodeLayout.setVisibility(View.GONE);
                            getCodeButton.setVisibility(View.GONE);
                        }
                    }
                    // In new mode the flag is reset after any response that parsed, whether it
                    // reported success or failure.
                    if (TextUtils.isEmpty(outFlag)) {
                        AppConfig.rentRefreshFlag = 0;
                    }
                } catch (Exception e) {
                    //发布失败
                    releaseButton.setEnabled(true);
                    ToastUtils.showToast("发布失败");
                    e.getLocalizedMessage();
                } finally {
                    // The loading dialog closes on every path, including parse errors.
                    dismissLoading();
                }
            }
        });
    }

    /**
     * 缓存发布信息
     *
     * @param data
     */
    private void cacheRendData(JSONObject data) {
        // Updates cached data from rend_data: the publisher type, the phone list that
        // refreshVerificationCodeVisibility checks, the release-count string that showReleaseCount
        // reads, and the user info. Both publishing and deleting call this.
        JSONObject rendData = data.optJSONObject("rend_data");
        AppPreferences.setPersonalOrIntermediary(rendData.optString("agent_type"));
        JSONArray phones = rendData.optJSONArray("mobile_phones");
        // The cached phone list is replaced only by a non-empty one.
        if (phones.length() > 0) {//缓存发布人的手机号
            AppPreferences.setZufangPhone(phones.toString());
        }
        AppPreferences.setReleaseCount(rendData.optString("can_pub_num") + "," + rendData.optString("house_out"));//更新发布数量
        AppPreferences.applyUserInfoJson(rendData.toString());
    }

    /**
     * 获取验证码
     */
    public void requestVerificationCode() {
        String phoneNumber = linkPhoneInput.getText().toString();
        if (TextUtils.isEmpty(phoneNumber)) {
            errorMessage = "请输入手机号码";
            showMessageDialog(errorMessage);
            return;
        }
        // Length is checked after trimming, so exactly 11 characters are needed. No digit check is
        // made here.
        if (phoneNumber.trim().length() != 11) {
            errorMessage = "手机号码不正确";
            showMessageDialog(errorMessage);
            return;
        }
        showLoading("获取中...");
        // Disabled for the request. On success it stays disabled until the countdown reaches 0; on
        // failure it is enabled again.
        getCodeButton.setEnabled(false);
        // The phone number is appended to the action string rather than passed in a parameter map.
        ApiClient.request(this, "sendphonevcode&mobile_phone=" + phoneNumber, null, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getBoolean("success")) {//获取验证码成功
                        getCodeButton.setEnabled(false);
                        // Resetting both fields hands the countdown to the timer started in
                        // initData. No new timer is created.
                        countdownSeconds = 60;//重新设置时间
                        countdownRunning = true;//重新启动倒计时
                        ToastUtils.showToast("发送验证码成功！");
                    } else {
                        getCodeButton.setEnabled(true);
                    }
                } catch (JSONException e) {
                    getCodeButton.setEnabled(true);
                    e.printStackTrace();
                } finally {
                    dismissLoading();
                }
            }
        });
    }

    /**
     * 查询发布数据量
     */
    private void showReleaseCount() {
        String releaseHouseCount = AppPreferences.getReleaseCount();
        if (!TextUtils.isEmpty(releaseHouseCount)) {
            String[] split = releaseHouseCount.split(",");
            // The stored value is "can_pub_num,house_out" (see cacheRendData). Shown as published is first minus
            // second, and remaining is second. For example, "10,3" shows 7 published and 3 left.
            releaseCountText.setText(CommonUtils.parseHtml("您已发布<font color=#ff5858>" + (Integer.valueOf(split[0]) - Integer.valueOf(split[1])) + "</font>条," +
                    "还可发布<font color=#ff5858>" + Integer.valueOf(split[1]) + "</font>条"));
        }
    }

    /**
     * 获取验证码倒计时
     */
    public void startDaoJiShi() {
        // Only one timer exists per activity. It fires every second, starting one second after
        // creation, and onDestroy cancels it.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Ticks arrive on the timer's thread, so the view updates are posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Ticks do nothing until a code is sent (see requestVerificationCode). From 60, the text
                            // counts 60 down to 1, one tick a second. On the tick that reaches 0
                            // the button is re-enabled in the same pass.
                            if (countdownRunning) {
                                if (countdownSeconds > 0) {
                                    getCodeButton.setText(countdownSeconds-- + "秒后可重新获取");
                                    getCodeButton.setTextColor(Color.parseColor("#BFD0D7"));
                                }
                                if (countdownSeconds == 0) {
                                    countdownRunning = false;
                                    getCodeButton.setEnabled(true);
                                    getCodeButton.setText("重新获取");
                                    getCodeButton.setTextColor(Color.parseColor("#8ACBE2"));
                                }
                            }
                        }
                    });
                }
            }, 1000, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the ticks, so none are posted after the activity is destroyed.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        super.onDestroy();
    }

    /**
     * 三级联动选择器
     */
    private void selectHouseType() {
        // The order of each wheel sets what its tag means: the room and bath positions equal the
        // count, while the hall position is the count plus one.
        String[] roomOptions = {"1室", "2室", "3室", "4室"};
        String[] hallOptions = {"0厅", "1厅", "2厅"};
        String[] bathOptions = {"1卫", "2卫"};
        String roomTag = CommonUtils.getViewTag(roomCountText);
        String hallTag = CommonUtils.getViewTag(livingRoomText);
        String bathTag = CommonUtils.getViewTag(toiletText);
        // An empty tag becomes position 1 inside showOptionPicker, so a fresh form opens on 1室,
        // 0厅, 1卫.
        showOptionPicker(3, "户型", roomOptions, hallOptions, bathOptions, roomTag, hallTag, bathTag, roomCountText, livingRoomText, toiletText);
    }

    /**
     * 二级联动选择器
     */
    private void selectRoomFloor() {
        String[] floor = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18",
                "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40"};
        String f1String = CommonUtils.getViewTag(floorText);
        String f2String = CommonUtils.getViewTag(totalFloorText);
        // The third level is not read for type 2, so a fixed 1 is passed and tv3 is null.
        showOptionPicker(2, "楼层", floor, floor, null, f1String, f2String, "1", floorText, totalFloorText, null);
    }

    /**
     * 显示多级联动选择器
     *
     * @param type  1为单级，2为二级，3为三级
     * @param i_str 数据源
     */
    private void showOptionPicker(final int type, String title, String[] i_str, String[] j_str, String[] k_str, String f1i, String f2i, String f3i, final TextView tv1, final TextView tv2, final TextView tv3) {
        // Lists for levels above the type stay null and are never read. Tags are 1-based
        // positions; for example, tag 5 preselects index 4.
        final ArrayList<String> i_data = new ArrayList<>(Arrays.asList(i_str));
        ArrayList<String> j_data = null;
        ArrayList<String> k_data = null;
        if (type >= 2) {
            j_data = new ArrayList<>(Arrays.asList(j_str));
        }
        if (type == 3) {
            k_data = new ArrayList<>(Arrays.asList(k_str));
        }
        if (TextUtils.isEmpty(f1i)) f1i = "1";
        if (TextUtils.isEmpty(f2i)) f2i = "1";
        if (TextUtils.isEmpty(f3i)) f3i = "1";
        final OptionsPopup optionsPopup = new OptionsPopup(this, title);
        // The tags must hold numbers, because Integer.valueOf parses them here.
        optionsPopup.wheels.setIndependentItems(i_data, j_data, k_data, Integer.valueOf(f1i) - 1, Integer.valueOf(f2i) - 1, Integer.valueOf(f3i) - 1);
        optionsPopup.showAtLocation(tv1, Gravity.BOTTOM, 0, 0);
        final ArrayList<String> finalJ_data = j_data;
        final ArrayList<String> finalK_data = k_data;
        optionsPopup.setListener(new OptionsPopup.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelected(int optionsOne, int optionsTwo, int optionsThree) {
                tv1.setText(i_data.get(optionsOne));
                // Tags hold the 1-based wheel position, not the text. The picker reads them back
                // and subtracts 1 before preselecting.
                tv1.setTag((optionsOne + 1) + "");
                if (type >= 2) {
                    tv2.setText(finalJ_data.get(optionsTwo));
                    tv2.setTag((optionsTwo + 1) + "");
                }
                if (type == 3) {
                    tv3.setText(finalK_data.get(optionsThree));
                    tv3.setTag((optionsThree + 1) + "");
                }
                // For the house type, each text is cut to its first character, so 2室 becomes 2.
                // These digits are what sendRequest posts as house_type_room, house_type_hall and
                // house_type_toliet.
                if (type == 3) {
                    String s1 = tv1.getText().toString();
                    String s2 = tv2.getText().toString();
                    String s3 = tv3.getText().toString();
                    if (s1.contains("室")) {
                        tv1.setText(s1.substring(0, 1));
                    }
                    if (s2.contains("厅")) {
                        tv2.setText(s2.substring(0, 1));
                    }
                    if (s3.contains("卫")) {
                        tv3.setText(s3.substring(0, 1));
                    }
                }
            }
        });
    }

    /**
     * 输入字数监听事件
     */
    class HouseTextWatcher implements TextWatcher {
        /**
         * 1 for the requirements text and 2 for the contact phone.
         */
        private int type = 0;

        HouseTextWatcher(int t) {
            type = t;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (type == 1) {//第一个EditText
                int length = otherRequestInput.getText().toString().length();
                // Above 200 characters only a toast shows. The count display keeps its last value,
                // and the text is not cut.
                if (length > 200) {
                    ToastUtils.showToast("最多输入200个字");
                } else {
                    // The length travels boxed in msg.obj and is unboxed in handleMessage.
                    Message message = new Message();
                    message.obj = length;
                    handler.sendMessage(message);//正常填写，显示字数
                }
            } else if (type == 2) {//第二个EditText
                try {
                    // At exactly 11 characters, the saved-phone and publisher-type rule decides.
                    // Any other length hides the code row.
                    if (linkPhoneInput.getText().toString().length() == 11) {
                        refreshVerificationCodeVisibility();
                    } else {
                        verificationCodeLayout.setVisibility(View.GONE);
                        getCodeButton.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    // If an exception occurs, the code row is shown.
                    verificationCodeLayout.setVisibility(View.VISIBLE);
                    getCodeButton.setVisibility(View.VISIBLE);
                    e.getLocalizedMessage();
                }
            }
        }
    }

    /**
     * 设置房源图片
     */
    private void refreshHouseImages() {
        try {
            // Rebuilds the strip from houseImageArray on each call. With no images, the add button
            // shows instead.
            if (houseImageArray != null && houseImageArray.length() > 0) {
                houseImageLayout.removeAllViews();
                houseImageScroll.setVisibility(View.VISIBLE);
                addImageLayout.setVisibility(View.GONE);
                imageArray.clear();
                // With fewer than six images, a placeholder tile goes first so another image can
                // be added; at six it is left out. For example, 2 images give 3 tiles: the
                // placeholder, then the two images.
                if (houseImageArray.length() < 6) {
                    imageArray.add("{key:+}");
                }
                for (int i = 0; i < houseImageArray.length(); i++) {
                    imageArray.add(houseImageArray.getString(i));
                }
                for (int i = 0; i < imageArray.size(); i++) {
                    LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.blue_resume_life_image_item, null);
                    final ImageView image = (ImageView) view.findViewById(R.id.image1);
                    final ImageView delete = (ImageView) view.findViewById(R.id.imageDet1);
                    final String url = new JSONObject(imageArray.get(i)).optString("url");
                    // The placeholder tile has no delete icon and carries tag -1, which its click
                    // handler reads as a request to add an image.
                    if (imageArray.get(i).equals("{key:+}")) {
                        delete.setVisibility(View.GONE);
                        image.setImageResource(R.mipmap.shangchuanzhaopian);
                        delete.setTag(-1);
                        image.setTag(-1);
                    } else {
                        ImageLoader.getInstance().display(this, url, image, R.mipmap.morenzhaopian);
                        delete.setTag(url);
                        // The image tag is the position in imageArray, shifted by one when the
                        // placeholder is present. The delete tag is the url.
                        image.setTag(i);
                    }
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int index = (int) view.getTag();
                            if (index == -1) {
                                PhotoSelectAndUploadUtils.getInstance().photoSelect(FaBuFangYuanActivity.this);
                            } else {
                                if (imageArray.get(0).equals("{key:+}")) {
                                    ArrayList<String> s = new ArrayList<>();
                                    s.clear();
                                    s.addAll(imageArray);
                                    s.remove(0);
                                }
                                // The preview opens on this tile's url only.
                                LookAtTheBigPictureActivity.startWithUrls(FaBuFangYuanActivity.this, url, "");
                            }
                        }
                    });
                    delete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                // Every entry with this url is dropped, then the strip is rebuilt.
                                // Removing the last image switches back to the add button.
                                String deleteUrl = view.getTag().toString();
                                if (!TextUtils.isEmpty(deleteUrl)) {//先从本地删除
                                    if (houseImageArray != null && houseImageArray.length() > 0) {
                                        JSONArray array = new JSONArray();
                                        for (int j = 0; j < houseImageArray.length(); j++) {
                                            JSONObject object = houseImageArray.getJSONObject(j);
                                            if (!object.getString("url").equals(deleteUrl)) {
                                                array.put(object);
                                            }
                                        }
                                        houseImageArray = array;
                                        refreshHouseImages();
                                    }
                                }
                            } catch (Exception e) {
                                e.getLocalizedMessage();
                            }
                        }
                    });
                    houseImageLayout.addView(view);
                }
            } else {
                addImageLayout.setVisibility(View.VISIBLE);
                houseImageScroll.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * 获取配套设施
     *
     * @return 配套设施的id
     */
    private String getSupportFacilityIds() {
        // Builds the ids in button order with a trailing comma. For example, choosing the first,
        // third and twelfth buttons gives 1,3,12, (with the comma at the end); the result is empty
        // when none are chosen.
        String ids = "";
        if (sparseArray != null) {
            for (int i = 0; i < peiTaoId.length; i++) {
                if (sparseArray.get(i) != null) {
                    ids += sparseArray.get(i) + ",";
                }
            }
        }
        return ids;
    }

    /**
     * 加载界面和成功界面的显示
     */
    @Override
    public void showLoadingState(int loadingState, String msg) {
        super.showLoadingState(loadingState, msg);
        // The form is visible only in state 2. handleBack relies on this to decide whether to confirm
        // leaving.
        scrollView.setVisibility(loadingState == 2 ? View.VISIBLE : View.GONE);
    }

    /**
     * 是否退出
     */
    public void handleBack() {
        // An open area picker is closed first, and the back action ends there.
        if (areaPicker != null && areaPicker.isShowing()) {
            areaPicker.dismiss();
            return;
        }
        // While the form is showing, leaving asks for confirmation. During loading, or after a
        // load failure, the activity closes at once.
        if (scrollView.getVisibility() == View.VISIBLE) {
            CommonHintDialog hintDialog = new CommonHintDialog(this, "您正在修改，是否直接退出");
            hintDialog.setListener(new CommonHintDialog.CommonHintDialogListener() {
                @Override
                public void onConfirm() {
                    finish();
                }

                @Override
                public void onCancel() {
                }
            });
            hintDialog.show();
        } else {
            finish();
        }
    }
    @Override
    public void onBackPressed() {
        // The system back key takes the same path as the title-bar back button.
        handleBack();
    }

    /**
     * 删除房源
     */
    private void deleteVerificationCode() {
        // Clicks are blocked while deleting and restored on any failure.
        deleteButton.setClickable(false);
        showLoading("删除中");
        // Sends outFlag in the action string to identify the listing.
        ApiClient.request(this, "delete_rent&out_flag=" + outFlag, null, new StringCallback() {
            @Override
            public void onResult(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    if (object.getBoolean("success")) {
                        // cacheRendData refreshes the cached counts and phones from the response
                        // data, and the caller receives position so it can drop that item.
                        cacheRendData(object.optJSONObject("data"));
                        dismissLoading();
                        ToastUtils.showToast("删除成功");
                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        deleteButton.setClickable(true);
                        ToastUtils.showToast(object.optString("msg"));
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("删除失败");
                    deleteButton.setClickable(true);
                    e.getLocalizedMessage();
                } finally {
                    dismissLoading();
                }
            }
        });
    }

    /**
     * 根据地址和商圈获取县区id
     */
    private void resolveAreaId() {
        // Defaults to the saved city code. A district or sub-district code replaces it only when a
        // business circle is known and the address matches.
        areaId = AppPreferences.getHistoryLocationCityCode();
        if (TextUtils.isEmpty(businessCircle)) {
            return;
        }
        // The raw district list is chosen by city-code prefix: prefix 03, and any prefix that
        // matches neither branch, use zufang_chongqing_area, while prefix 15 uses
        // zufang_chengdu_area.
        String fileName = "zufang_chongqing_area";
        if (AppPreferences.getHistoryLocationCityCode().startsWith("03")) {
            fileName = "zufang_chongqing_area";
        } else if (AppPreferences.getHistoryLocationCityCode().startsWith("15")) {
            fileName = "zufang_chengdu_area";
        }
        String[] circles = businessCircle.split(",");
        try {
            InputStream is = getResources().openRawResource(getResources().getIdentifier(fileName, "raw",
                    getPackageName()));
            String res = FileUtils.readStream(is);
            JSONArray array = new JSONObject(res).optJSONArray("data");
            // A district matches when its name is contained in address, and a match sets its code.
            // If the district has children (is_child 1), the first child whose name is contained
            // in any circle sets the code and ends the search. Without a child match the scan
            // continues, so a later matching district replaces the code.
            for (int i = 0; i < array.length(); i++) {
                JSONObject districtItem = array.optJSONObject(i);
                if (!TextUtils.isEmpty(this.address) && this.address.contains(districtItem.optString("name"))) {
                    areaId = districtItem.optString("code");
                    // circles is empty only when businessCircle splits into nothing, as with a
                    // lone comma.
                    if (circles.length == 0) {
                        return;
                    }
                    if ("1".equals(districtItem.optString("is_child"))) {
                        JSONArray child = districtItem.optJSONArray("children");
                        for (int j = 0; j < child.length(); j++) {
                            JSONObject childItem = child.optJSONObject(j);
                            for (String circle : circles) {
                                if (circle.contains(childItem.optString("name"))) {
                                    areaId = childItem.optString("code");
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    /**
     * 已缓存的手机号或个人身份不需要验证码
     */
    private void refreshVerificationCodeVisibility() {
        try {
            // The cached phones come from cacheRendData as a JSON array string.
            String phones = AppPreferences.getZufangPhone();
            boolean isSavedPhone = false;
            if (!TextUtils.isEmpty(phones)) {
                JSONArray array = new JSONArray(phones);
                for (int i = 0; i < array.length(); i++) {
                    if (linkPhoneInput.getText().toString().equals(array.getString(i))) {
                        isSavedPhone = true;
                        break;
                    }
                }
            }
            // The code row is hidden when the entered phone is one of the cached phones, or when
            // the stored publisher type is personal (1). Otherwise it shows.
            if (isSavedPhone || "1".equals(AppPreferences.getPersonalOrIntermediary())) {
                verificationCodeLayout.setVisibility(View.GONE);
                getCodeButton.setVisibility(View.GONE);
            } else {
                verificationCodeLayout.setVisibility(View.VISIBLE);
                getCodeButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            // Malformed cached JSON leaves the visibility as it was.
            e.getLocalizedMessage();
        }
    }
}
