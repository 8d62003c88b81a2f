/*
 * Lets the user pick a residential place by name: typed text is searched as points of interest in
 * the current city, up to 15 hits are listed, and tapping one returns it to the caller through
 * setResult. The search listener feeds showResults, which builds one row per hit and starts a
 * reverse geocode for each. Those lookups fill each row's address text and tags asynchronously,
 * and the row's click handler reads the tags when tapped. If the search yields no list, the typed
 * text itself is offered as the only choice.
 */
package com.app.huibo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.LocationHelper;
import com.app.huibo.utils.StatParams;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;

public class PoiSearchActivity extends BaseActivity {
	private EditText addressInput;
	private LinearLayout resultContainer;
	private PoiSearch poiSearch;
	private ImageView clearButton;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_house);
		initViews();
		initSearch();
	}

	private void initViews() {
		initTitleBar();
		initLoadingFailViews();

		addressInput = (EditText) findView(R.id.et_address);
		resultContainer = (LinearLayout) findView(R.id.ll_addressArea);
		findViewWithClick(R.id.tv_search, true);
		clearButton = (ImageView) findViewWithClick(R.id.iv_clearAddress, true);

		addressInput.setFocusable(true);
		addressInput.setFocusableInTouchMode(true);
		addressInput.requestFocus();
		addressInput.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			// Every non-empty edit starts a new city search, so results follow typing; clearing
			// the text only hides the clear button and leaves the old list in place.
			@Override public void afterTextChanged(Editable editable) {
				if (!TextUtils.isEmpty(editable.toString())) {
					clearButton.setVisibility(View.VISIBLE);
					// The city comes from StatParams key "15", with a fixed city name when that is
					// empty; the search button uses the same rule.
					String city = TextUtils.isEmpty(StatParams.get("15")) ? "重庆" : StatParams.get("15");
					poiSearch.searchInCity((new PoiCitySearchOption())
							.city(city)
							.keyword(addressInput.getText().toString()));
				} else {
					clearButton.setVisibility(View.GONE);
				}
			}

			@Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}
		});

		// Any state other than 2 hides the result list, so it stays hidden until the first search
		// result arrives.
		showLoadingState(3, "");
	}

	private void initSearch() {
		setTitle2("选择小区");

		poiSearch = PoiSearch.newInstance();
		poiSearch.setOnGetPoiSearchResultListener(poiResultListener);
		LocationHelper.getInstance().requestLocation(this, null);
		InputMethodManager imm = (InputMethodManager) addressInput.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(addressInput, 0);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			case R.id.iv_clearAddress:
				addressInput.setText("");
				break;
			case R.id.tv_search:
				String city = TextUtils.isEmpty(StatParams.get("15")) ? "重庆" : StatParams.get("15");
				poiSearch.searchInCity(new PoiCitySearchOption().city(city)
						.keyword(addressInput.getText().toString()));
				break;
		}
	}

	@Override public void onBackClick() {
		super.onBackClick();
		hideKeyboard();
		finish();
	}

	@Override protected void onDestroy() {
		super.onDestroy();
		// The search instance created in initSearch is released here.
		poiSearch.destroy();
	}

	OnGetPoiSearchResultListener poiResultListener = new OnGetPoiSearchResultListener() {
		@Override public void onGetPoiResult(PoiResult poiResult) {
			// State 2 makes the list visible before it is refilled.
			showLoadingState(2);
			showResults(poiResult);
		}

		@Override public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
			poiDetailResult.getAddress();
		}
	};

	private void showResults(PoiResult result) {
		// Old rows are removed first, so each result replaces the previous list instead of adding
		// to it.
		resultContainer.removeAllViews();
		if (result == null || result.getAllPoi() == null) {
			// No results: offer the typed text itself as the choice
			View item = LayoutInflater.from(PoiSearchActivity.this).inflate(R.layout.item_house_address, null);
			TextView houseNameTv = (TextView) item.findViewById(R.id.tv_houseName);
			TextView houseAddressTv = (TextView) item.findViewById(R.id.tv_houseAddress);
			// The name is captured when the row is built, so later edits do not change what this
			// row returns.
			final String name = addressInput.getText().toString();
			houseNameTv.setText(addressInput.getText().toString());
			houseAddressTv.setVisibility(View.GONE);
			resultContainer.addView(item);
			item.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Intent intent = new Intent();
					// The other three extras are empty strings, so the caller receives the same
					// four keys as from a real hit.
					intent.putExtra("area", "");
					intent.putExtra("name", name);
					intent.putExtra("detailAddress", "");
					intent.putExtra("businessCircle", "");
					setResult(RESULT_OK, intent);
					hideKeyboard();
					finish();
				}
			});
			return;
		}
		int size = result.getAllPoi().size();
		// At most the first 15 hits become rows: 20 hits give 15 rows and 7 hits give 7.
		for (int i = 0; i < (size > 15 ? 15 : size); i++) {
			View item = LayoutInflater.from(PoiSearchActivity.this).inflate(R.layout.item_house_address, null);
			TextView houseNameTv = (TextView) item.findViewById(R.id.tv_houseName);
			final TextView houseAddressTv = (TextView) item.findViewById(R.id.tv_houseAddress);
			final PoiInfo poiInfo = result.getAllPoi().get(i);
			houseNameTv.setText(poiInfo.name);
			// Each row starts its own reverse geocode, and its address line and tags appear only
			// when that lookup answers.
			showAddressForLocation(poiInfo.location.latitude, poiInfo.location.longitude, houseAddressTv);
			item.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View view) {
					Intent intent = new Intent();
					// If the row is tapped before its geocode answers, or the lookup failed, the
					// tags are null and area and businessCircle are sent as empty strings.
					intent.putExtra("area",
							houseAddressTv.getTag(R.id.rental_house_area) == null
									? "" : houseAddressTv.getTag(R.id.rental_house_area).toString());
					intent.putExtra("businessCircle",
							houseAddressTv.getTag(R.id.rental_house_business_circle) == null
									? "" : houseAddressTv.getTag(R.id.rental_house_business_circle).toString());
					intent.putExtra("name", poiInfo.name);
					intent.putExtra("detailAddress", poiInfo.address);
					setResult(RESULT_OK, intent);
					hideKeyboard();
					finish();
				}
			});
			resultContainer.addView(item);
		}
	}

	/**
	 * Besides the base class display, every state except 2 hides the result container.
	 */
	@Override public void showLoadingState(int state, String message) {
		super.showLoadingState(state, message);
		resultContainer.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
	}

	/**
	 * The one-element array lets the listener reach its own coder and destroy it after the answer,
	 * so each call creates and frees one GeoCoder.
	 */
	public void showAddressForLocation(double latitude, double longitude, final TextView addressTv) {
		final GeoCoder[] geoCoders = {GeoCoder.newInstance()};
		geoCoders[0].reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(latitude, longitude)));
		geoCoders[0].setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
			@Override public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
			}

			@Override public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
				StringBuilder s = new StringBuilder();
				if (reverseGeoCodeResult != null
						&& reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR) {
					ReverseGeoCodeResult.AddressComponent component
							= reverseGeoCodeResult.getAddressDetail();
					String circle = reverseGeoCodeResult.getBusinessCircle();
					// The full business-circle string is stored as the tag, while the shown text
					// and the area tag use only its first comma-separated entry. For example,
					// circle "A,B" in province P and district D shows "P-D-A" and stores area
					// "D-A".
					addressTv.setTag(R.id.rental_house_business_circle, circle);
					if (!TextUtils.isEmpty(circle)) circle = circle.split(",")[0];
					s.append(component.province).append("-").append(component.district)
							.append(TextUtils.isEmpty(circle) ? "" : "-").append(circle);
					addressTv.setText(s);
					addressTv.setTag(R.id.rental_house_area, component.district + "-" + circle);
				} else {
					// A failed lookup sets no tags, so a tap on this row returns empty area and
					// businessCircle.
					addressTv.setText("未找到相关信息");
				}
				geoCoders[0].destroy();
			}
		});
	}
}
