/*
 * Shows one rental listing: on create it reads the launch parameters, requests "get_rentout_desc"
 * with them, and binds the returned data object into the image area, header texts, facility grid,
 * requirement labels and contact bar. paramMap is shared state: it carries the request parameters,
 * and bindHouseDetail later adds chat-card, IM target and person_id entries that the chat and
 * listing-count clicks pass on. Report, call, chat and favourite first check for a login token
 * and, without one, open LoginActivity with request code 257; a RESULT_OK return reloads the
 * detail. Favouriting calls fav_rent or del_fav_rent depending on isFav and flips the flag only
 * when the server reports success.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.JsonUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 租房详情
 */
public class RentalHouseDetailActivity extends BaseActivity{

    private  ScrollView scrollView;                                 //scrollView
    private  HorizontalScrollView smallScrollView;                  //smallScrollView
    private ViewPager bigImageViewPager;                            //bigViewPager
    private FrameLayout bigImageLayout;                             //图片
    private RelativeLayout bottomLayout;                            //底部
    private LinearLayout small_parent;                              //小图容器
    private LinearLayout ll_addFurniture;                           //家具
    private AutoLineFeedWidget labelLayout;					        //标签位置
    private TextView tv_indicator;                                  //页数
    private TextView tv_houseTitleName;                             //房屋名
    private TextView tv_priceAndDeposit;                            //房租租金
    private TextView tv_browsingVolume;                             //浏览量
    private TextView tv_sourceAndReleaseTime;                       //来源和发布时间
    private TextView tv_leaseRoomName;                              //出租房名称
    private TextView tv_houseTotalArea;                             //房屋总面积
    private TextView tv_apartmentLayout;                            //户型
    private TextView tv_floor;                                      //楼层
    private TextView tv_detailedDescription;                        //详细描述
    private TextView tv_residentialAreasName;                       //小区名称
    private TextView tv_address;                                    //详细地址
    private TextView tv_contactsAndSource;                          //联系人和来源
    private TextView tv_rentHouseNumberInfo;                        //租房源信息
    private ImageView iv_collectionHouse;                            //收藏
    private RelativeLayout rl_chat;                                 //聊天

    /**
     * Filled from rent_qcloud_identifier after a successful bind; while it is empty, a chat click
     * shows the "cannot chat now" toast.
     */
    private String im_userId = "";
    /**
     * Set from link_mobile in the detail response; before a load it is still empty when the call
     * button passes it to dialPhone.
     */
    private String link_mobile = "";
    /**
     * Read from is_report on each load; a true value makes the report button show a toast instead
     * of opening the report screen.
     */
    private boolean isReport = false;                               //是否以举报
    /**
     * Chooses both the favourite icon and which favourite API toggleCollection calls; it is
     * flipped only after a successful response.
     */
    private boolean isFav = false;                               //是否以收藏
    /**
     * Replaced in loadParams by the parameters the screen was launched with, then extended by
     * bindHouseDetail and forwarded to the report, chat and favourite requests.
     */
    private HashMap<String, String> paramMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rental_house_detail);

        initViews();
        loadParams();
    }

    /**
     * Views fetched through findViewWithClick are routed to onClick; the others are only bound
     * with data.
     */
    private void initViews(){
        initLoadingViews();
        initLoadingFailViews();
        scrollView                                          =(ScrollView) findView(R.id.scrollView);
        smallScrollView                                     =(HorizontalScrollView) findView(R.id.horizontalScrollView_smallImage);
        bigImageViewPager                                   =(ViewPager) findView(R.id.viewpager_bigImage);
        bigImageLayout                                      =(FrameLayout) findView(R.id.fl_bigImage);
        bottomLayout                                        =(RelativeLayout) findView(R.id.rl_bottomButton);
        small_parent                                        =(LinearLayout) findView(R.id.ll_addSmallImage);
        ll_addFurniture                                     =(LinearLayout) findView(R.id.ll_addFurniture);
        labelLayout                                         =(AutoLineFeedWidget) findView(R.id.al_rentHouseLimit);
        tv_indicator                                        =(TextView) findView(R.id.tv_indicator);
        tv_houseTitleName                                   =(TextView) findView(R.id.tv_houseTitleName);
        tv_priceAndDeposit                                  =(TextView) findView(R.id.tv_priceAndDeposit);
        tv_browsingVolume                                   =(TextView) findView(R.id.tv_browsingVolume);
        tv_sourceAndReleaseTime                             =(TextView) findView(R.id.tv_sourceAndReleaseTime);
        tv_leaseRoomName                                    =(TextView) findView(R.id.tv_leaseRoomName);
        tv_houseTotalArea                                   =(TextView) findView(R.id.tv_houseTotalArea);
        tv_apartmentLayout                                  =(TextView) findView(R.id.tv_apartmentLayout);
        tv_floor                                            =(TextView) findView(R.id.tv_floor);
        tv_address                                          =(TextView) findView(R.id.tv_address);
        tv_detailedDescription                              =(TextView) findView(R.id.tv_detailedDescription);
        tv_residentialAreasName                             =(TextView) findView(R.id.tv_residentialAreasName);
        tv_contactsAndSource                                =(TextView) findView(R.id.tv_contactsAndSource);
        tv_rentHouseNumberInfo                              =(TextView) findViewWithClick(R.id.tv_rentHouseNumberInfo, true);
        iv_collectionHouse                                   =(ImageView) findViewWithClick(R.id.iv_collectionHouse, true);
        rl_chat                                             =(RelativeLayout) findViewWithClick(R.id.rl_chat, true);
        findViewWithClick(R.id.iv_back, true);
        findViewWithClick(R.id.iv_report, true);
        findViewWithClick(R.id.rl_callPhone, true);
        findViewWithClick(R.id.rl_address, true);
        labelLayout.setSpacing(10,10);
    }

    /**
     * A null parameter map puts the screen into the error state, and no detail request is sent.
     */
    private void loadParams(){
        paramMap = CommonUtils.getParamMap(this);
        if(paramMap == null){
            showLoadingState(3,"对不起，没找到您要的信息！");
            return;
        }
        loadDetail();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_collectionHouse://收藏
                toggleCollection();
                break;
            case R.id.iv_report://举报
                // No token sends the user to login with code 257; isReport only reflects the last
                // loaded response.
                if(TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivityForResult(this, LoginActivity.class, 257);
                }else{
                    if(isReport){
                        ToastUtils.showToast("你已举报了该信息");
                    }else{
                        CommonUtils.launchActivityWithParams(this,ZuFangJuBaoActivity.class,paramMap);
                    }
                }
                break;
            // The map screen gets the address from the tag, which bindHouseDetail sets to
            // map_address, not from the visible address text.
            case R.id.rl_address://地址 -》地图
                HashMap<String,String> params=new HashMap<String,String>();
                params.put("address", CommonUtils.getViewTag(tv_address));
                params.put("company_name", tv_residentialAreasName.getText().toString());
                params.put(BaiDuNavigationActivity.mapLayoutKey, "1");
                CommonUtils.launchActivityWithParams(this, BaiDuNavigationActivity.class, params);
                break;
            case R.id.rl_callPhone://打电话
                if(TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivityForResult(this, LoginActivity.class, 257);
                }else{
                    CommonUtils.dialPhone(this,link_mobile);
                }
                break;
            case R.id.rl_chat://在线聊天
                if(TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivityForResult(this, LoginActivity.class, 257);
                }else{
                    // Chat opens only when both IM ids are non-empty and differ; an equal pair
                    // shows the "cannot chat with yourself" toast first.
                    String myUserId = AppPreferences.getTencentIMUserId();
                    if(!TextUtils.isEmpty(im_userId) && !TextUtils.isEmpty(myUserId) &&
                            im_userId.equals(myUserId)){
                        ToastUtils.showToast("不能与自己聊天");
                    }else if(TextUtils.isEmpty(im_userId) || TextUtils.isEmpty(myUserId)){
                        ToastUtils.showToast("暂不能聊天");
                    }else{
                        CommonUtils.launchActivityWithParams(this, ChatActivity.class, paramMap);
                    }
                }
                break;
            case R.id.tv_rentHouseNumberInfo://在招租房源
                // person_id is put into paramMap only by bindHouseDetail, so this passes the
                // publisher of the currently loaded listing.
                CommonUtils.launchActivityWithExtra(this,RentalHouseRecentlyReleaseActivity.class,"getPersonId",paramMap.get("person_id"));
                break;
        }
    }

    /**
     * State 1 is shown while the request runs; on success, state 2 is set before binding, so the
     * content is visible even if binding stops part way. A non-JSON reply or any exception while
     * parsing shows the fixed not-found message.
     */
    private void loadDetail() {
        showLoadingState(1);
        ApiClient.request(this, "get_rentout_desc", paramMap, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    if (jsonObject.optBoolean("success")) {//请求成功
                        showLoadingState(2);
                        JSONObject data = jsonObject.optJSONObject("data");
                        bindHouseDetail(data);
                    } else {
                        showLoadingState(3, jsonObject.optString("msg"));
                    }
                } catch (Exception e) {
                    showLoadingState(3,"对不起，没找到您要的信息！");
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Only state 2 shows the favourite icon, the scroll content and the bottom bar; loading and
     * error states hide all three.
     */
    @Override
    public void showLoadingState(int state, String errorMsg) {
        super.showLoadingState(state, errorMsg);
        boolean isLoaded = (state == 2);
        iv_collectionHouse.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
        scrollView.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
        bottomLayout.setVisibility(isLoaded ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoadingFailClick(){
        super.onLoadingFailClick();
        loadDetail();
    }

    /**
     * 257 is the request code for every login launch here; reloading after a successful login
     * refreshes is_report, is_fav and the other token-dependent fields.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 257:
                if (resultCode == RESULT_OK) {
                    loadDetail();
                }
                break;
        }
    }

    /**
     * Everything runs inside one try, so an exception stops binding at that step and leaves the
     * later fields (link_mobile, isFav, im_userId and the paramMap entries) at their previous
     * values.
     */
    private void bindHouseDetail(JSONObject data){
        try{
            JSONArray jsonArray = data.optJSONArray("imgs");
            bindImages(jsonArray);
            tv_houseTitleName.setText(data.optString("title"));
            // The fee name is rendered enlarged, followed by the pay type in grey and a
            // non-breaking space.
            tv_priceAndDeposit.setText(CommonUtils.parseHtml("<big>" +
                    data.optString("fee_name") +
                    "</big>" +
                    "<font color=#666666>" +
                    data.optString("pay_type_info") + "&nbsp;" +
                    "</font>"));
            tv_browsingVolume.setText("浏览量："+data.optString("visit_count"));
            // Builds the line as time + "发布/" + publisher type, followed by the contract type in
            // orange only when it is non-empty; for example, issue time T, recruit_type "2" and an
            // empty contract type give "T发布/中介".
            String textStr = data.optString("short_issue_time") + "发布/";
            // Only recruit_type "2" gives 中介; any other value, or a missing one, gives 个人.
            // publisherType is reused in the contact line below.
            String publisherType = "2".equals(data.optString("recruit_type")) ? "中介" : "个人";
            String rental_style = data.optString("contract_type_text");
            textStr+=publisherType;
            textStr+=TextUtils.isEmpty(rental_style)?"":"<font color=#ff9600>"+rental_style+"</font>";
            tv_sourceAndReleaseTime.setText(CommonUtils.parseHtml(textStr));
            // Combines the rent-out type name, the rented area and the "m2" suffix into one string
            // shown after the "出租：" prefix.
            String rentout_type = data.optString("rentout_type_name")+data.opt("rentout_acreage")+"m2";
            tv_leaseRoomName.setText(CommonUtils.createColoredText("出租："+
                    rentout_type,ContextCompat.getColor(this,R.color.color_333333),3));
            tv_apartmentLayout.setText(CommonUtils.parseHtml("户型：<font color=#333333>" + data.optString("house_type_name") + "</font>"));
            tv_houseTotalArea.setText(CommonUtils.createColoredText("面积：" + data.optString("acreage")+"m2",ContextCompat.getColor(this,R.color.color_333333),3));
            tv_floor.setText(CommonUtils.parseHtml("楼层：<font color=#333333>" + data.optString("floor") + "</font>"));
            bindSupportFacilities(data.optJSONArray("support_facility_json"));
            tv_detailedDescription.setText(data.optString("content"));
            // The description view is hidden when the response has no content text.
            tv_detailedDescription.setVisibility(TextUtils.isEmpty(tv_detailedDescription.getText().toString())?View.GONE:View.VISIBLE);
            tv_residentialAreasName.setText(data.optString("court"));
            tv_address.setText(data.optString("address"));
            // The tag holds map_address for the map launch in onClick, while the text shows the
            // plain address.
            tv_address.setTag(data.optString("map_address"));
            //用于处理在招房源 - 套
            String publishedCount = data.optString("total_pub");
            // Only the exact string "0" hides the count; a missing total_pub gives "" from
            // optString, which still shows the row.
            boolean hasRentOut = !"0".equals(publishedCount);
            tv_rentHouseNumberInfo.setVisibility(hasRentOut?View.VISIBLE:View.GONE);
            // For example, total_pub "5" and report_count "2" show "5套在租房源 (2次举报)".
            tv_rentHouseNumberInfo.setText(publishedCount+"套在租房源 ("+data.optString("report_count")+"次举报)");
            JSONArray  requireInfo = data.optJSONArray("other_require_json");
            String sex = data.optString("sex_name");
            // Unless the sex requirement is "不限", it is inserted as the first requirement label; a
            // missing sex_name gives "", which is inserted too, but bindLimitLabels then skips it
            // because its name is empty.
            if(!"不限".equals(sex)){
                JSONObject requireObj = new JSONObject();
                requireObj.put("code",data.optString("sex"));
                requireObj.put("name",sex);
                requireInfo = JsonUtils.insertAt(0,requireInfo,requireObj);
            }
            bindLimitLabels(requireInfo);
            // The contact line reuses the publisher type worked out above, for example "name(个人)".
            tv_contactsAndSource.setText(data.optString("link_short_man")+"("+publisherType+")");
            link_mobile = data.optString("link_mobile");
            // optBoolean yields false for a missing or non-boolean value, so such a response
            // counts as not reported and not favourited.
            isReport = data.optBoolean("is_report");
            isFav = data.optBoolean("is_fav");
            iv_collectionHouse.setImageResource(isFav?
                    R.mipmap.renting_collection_on_icon:R.mipmap.renting_collection_icon);
            //处理聊天card参数传递
            JSONObject cardInfo = new JSONObject();
            // The card description is serialised into paramMap so that ChatActivity receives it
            // with the other parameters; in_flag and out_flag are copied from the launch
            // parameters.
            cardInfo.put("chatCardType","3");
            cardInfo.put("in_flag",CommonUtils.getMapValue(paramMap,"in_flag"));
            cardInfo.put("out_flag",CommonUtils.getMapValue(paramMap,"out_flag"));
            paramMap.put("cardInfo",cardInfo.toString());
            im_userId = data.optString("rent_qcloud_identifier");
            // The chat target's id, user name and photo go into paramMap, which the chat click
            // passes to ChatActivity as it is.
            paramMap.put("im_targetUserId",im_userId);
            paramMap.put("im_targetUserName",data.optString("person_user_name"));
            paramMap.put("im_targetUserHead",data.optString("person_photo"));
            //处理点击在招房源传入的参数
            paramMap.put("person_id",data.optString("person_id"));
        }catch (Exception e){
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * A null or empty list hides the label widget. Otherwise the widget is cleared and one label
     * is inflated per entry, but only entries with a non-empty name are added, so the widget can
     * be visible yet empty.
     */
    private void bindLimitLabels(JSONArray limit_list) {
        if (limit_list == null || limit_list.length() == 0) {
            labelLayout.setVisibility(View.GONE);
            return;
        }
        labelLayout.setVisibility(View.VISIBLE);
        labelLayout.removeAllViews();
        for (int i = 0; i < limit_list.length(); i++) {
            JSONObject jsonObject = limit_list.optJSONObject(i);
            View labelView = LayoutInflater.from(this)
                    .inflate(R.layout.item_search_company_label, null);
            TextView tv_companyLabel = ((TextView) labelView.findViewById(R.id.tv_companyLabel));
            String name = jsonObject.optString("name");
            tv_companyLabel.setText(name);
            if (!TextUtils.isEmpty(name)) {
                labelLayout.addView(labelView);
            }

        }
    }

    /**
     * Lays out a fixed list of 12 facility names, five per row: 12 % 5 = 2, so there are 12 / 5 +
     * 1 = 3 rows. After the row count is worked out, number is reused as a 1-based running index
     * across all cells, so the cells after the twelfth (13–15) get empty text and keep the columns
     * even. An exception is logged and leaves the rows built so far.
     */
    private void bindSupportFacilities(JSONArray jsonArray){
        try{
            int line = 0;   //行数
            int number = 5; //每行个数
            int strLen = 0; //字符串长度
            String[] FACILITIES = {"床","衣柜","冰箱","洗衣机","热水器","宽带","空调","暖气","天然气","微波炉","沙发","电视"};
            strLen = FACILITIES.length;
            line = strLen%number == 0?strLen/number:strLen/number+1;
            number = 1;                               //当前条目
            ll_addFurniture.removeAllViews();
            for(int i=0;i<line;i++){
                LinearLayout linearLayout = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // Every row after the first gets a 10dp top margin; strLen is the constant 12
                // here, so the inner check always passes.
                if(i!=0){//间距
                    if(strLen>1) {
                        params.setMargins(0, CommonUtils.dpToPx(10), 0, 0);
                    }
                }
                linearLayout.setLayoutParams(params);
                linearLayout.setVerticalGravity(7);
                // The cell count is fixed at 5 here, matching the value number held when the row
                // count was worked out.
                for(int j=0;j<5;j++,number++){
                    TextView textView = new TextView(this);
                    textView.setTextColor(ContextCompat.getColor(this,R.color.color_cccccc));
                    textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);  //中划线
                    textView.setTextSize(15);
                    // Weight 1 on every cell splits each row's width equally among its five cells.
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams( //宽度平分
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,1);
                    textView.setLayoutParams(cellParams);
                    String item = number>FACILITIES.length?"":FACILITIES[number-1];
                    textView.setText(item);
                    // Each cell starts grey and struck through; it is highlighted when any entry's
                    // support_facility parses to the cell's 1-based index, for example "3"
                    // highlights 冰箱.
                    if(number<=FACILITIES.length && jsonArray!=null && jsonArray.length()>0){
                        for(int k=0;k<jsonArray.length();k++){
                            String facilityCode = jsonArray.optJSONObject(k).optString("support_facility");
                            int facilityIndex = Integer.valueOf(facilityCode);
                            if(facilityIndex == number){
                                textView.setTextColor(ContextCompat.getColor(this, R.color.base_color));
                                // Setting the paint flags to 0 removes the strike-through set
                                // above, along with any other paint flags.
                                textView.getPaint().setFlags(0);
                                break;
                            }
                        }
                    }
                    linearLayout.addView(textView);
                }
                ll_addFurniture.addView(linearLayout);
            }
        }catch (Exception e){
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * With no images, both the large pager and the thumbnail strip are hidden. Without Wi-Fi,
     * small_url thumbnails go into a horizontal strip, and each one opens the viewer with its own
     * small and full URL. On Wi-Fi, full-size images go into a paged view with a "page/total"
     * indicator, and each page opens the viewer at its position with every URL. Any exception
     * hides both areas.
     */
    private void bindImages(JSONArray imageArray){
        if (imageArray == null || imageArray.length() == 0) {
            bigImageLayout.setVisibility(View.GONE);
            smallScrollView.setVisibility(View.GONE);
            return;
        }
        try{
            if(!CommonUtils.isWifiConnected()) {//不是wifi环境
                small_parent.removeAllViews();
                for (int i = 0; i < imageArray.length(); i++) {
                    JSONObject jsonObject = imageArray.optJSONObject(i);
                    final String small_url = jsonObject.optString("small_url");
                    final String url = jsonObject.optString("url");
                    ImageView thumbView = createImageView(true);
                    //加载图片
                    thumbView.setBackgroundResource(R.mipmap.weijiazaizhaopianx1);
                    ImageLoader.getInstance().display(this, small_url, thumbView, R.mipmap.weijiazaizhaopianx1);
                    //进入大图
                    thumbView.setTag(i);
                    thumbView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LookAtTheBigPictureActivity.startWithUrls(RentalHouseDetailActivity.this, small_url, url);
                        }
                    });
                    small_parent.addView(thumbView);
                }
                smallScrollView.setVisibility(View.VISIBLE);
            }else{
                final List<View> viewList = new ArrayList<>();
                final List<String> urlList = new ArrayList<>();
                final List<String> smallList = new ArrayList<>();
                //处理页数
                tv_indicator.setText(1+"/"+imageArray.length());
                for (int i = 0; i < imageArray.length(); i++) {
                    final JSONObject jsonObject = imageArray.optJSONObject(i);
                    final String url = jsonObject.optString("url");
                    final String small_url = jsonObject.optString("small_url");
                    ImageView imageView = createImageView(false);
                    //加载图片
                    imageView.setBackgroundResource(R.mipmap.fangyuanmorenbeijing);
                    ImageLoader.getInstance().display(this, url,imageView,R.mipmap.fangyuanmorenbeijing);
                    //查看大图
                    imageView.setTag(i);
                    // A final copy of the loop index is captured by the click listener, so each
                    // page opens the viewer at its own position.
                    final int position = i;
                    viewList.add(imageView);
                    urlList.add(url);
                    // Views, full URLs and thumbnail URLs are added in the same order, so one
                    // index addresses the same image in all three lists.
                    smallList.add(small_url);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LookAtTheBigPictureActivity.startWithImages(RentalHouseDetailActivity.this, position, smallList, urlList);
                        }
                    });
                }
                // Pages are the views built above: instantiateItem adds the stored view and
                // returns it as the page key, destroyItem removes it, and isViewFromObject
                // compares by identity.
                PagerAdapter pagerAdapter = new PagerAdapter() {
                    @Override
                    public int getCount() {
                        return viewList.size();
                    }

                    @Override
                    public Object instantiateItem(ViewGroup container, int position) {
                        container.addView(viewList.get(position));
                        return viewList.get(position);
                    }

                    @Override
                    public void destroyItem(ViewGroup container, int position, Object object) {
                        container.removeView((View) object);
                    }

                    @Override
                    public boolean isViewFromObject(View view, Object object) {
                        return view == object;
                    }
                };
                bigImageViewPager.setAdapter(pagerAdapter);
                bigImageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                    @Override
                    public void onPageSelected(int position) {
                        // Converts the 0-based page index to the 1-based number shown, for example
                        // page 2 of 4 shows "3/4".
                        tv_indicator.setText((position+1)+"/"+viewList.size());
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });
                bigImageLayout.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            bigImageLayout.setVisibility(View.GONE);
            smallScrollView.setVisibility(View.GONE);
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    /**
     * Thumbnails are a 120dp square with right padding as the gap between them; pager images fill
     * their parent. FIT_XY stretches both to the view bounds.
     */
    private ImageView createImageView(boolean isSmall) {
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams layoutParams;
        if(!isSmall) {
            layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
        }else{
            int width = CommonUtils.dpToPx(120);
            layoutParams = new LinearLayout.LayoutParams(width,width);
            imageView.setPadding(0,0, getResources().getDimensionPixelSize(R.dimen.dimen_5dp),0);
        }
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * 收藏和取消收藏
     */

    private void toggleCollection() {
        if (TextUtils.isEmpty(AppPreferences.getTokens())) {
            CommonUtils.launchActivityForResult(this, LoginActivity.class, 257);
        }else {
            // The API is chosen from the current isFav; the button stays disabled until the
            // callback's finally re-enables it, so repeated taps cannot start overlapping
            // requests.
            final String purpose = isFav ? "del_fav_rent" : "fav_rent";
            iv_collectionHouse.setEnabled(false);
            ApiClient.request(this, purpose, paramMap, new StringCallback() {
                @Override
                public void onResult(String result) {
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.getBoolean("success")) {
                            // The icon and toast are chosen from the old isFav before it is
                            // flipped, for example a favourited item shows the plain icon and the
                            // "取消收藏成功" toast.
                            iv_collectionHouse.setImageResource(isFav ? R.mipmap.renting_collection_icon : R.mipmap.renting_collection_on_icon);
                            ToastUtils.showToast(isFav?"取消收藏成功":"收藏成功");
                            isFav = !isFav;
                        } else {//请求失败，给出响应提示
                            // getString throws when msg is missing; the JSONException is caught
                            // and logged, and the button is still re-enabled.
                            ToastUtils.showToast(jsonObject.getString("msg"));
                        }
                    } catch (JSONException e) {
                        ExceptionLog.logMessage(e.getLocalizedMessage());
                    } finally {
                        iv_collectionHouse.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
