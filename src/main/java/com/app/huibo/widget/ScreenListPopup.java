/*
 * Full-screen single-choice popup for company search filters: type 1 lists company sizes, and any
 * other non-empty type lists company ownership kinds. creator builds one row per entry from an
 * inline JSON array. Rows whose codes are found in selected_list get a check icon and a highlight
 * color. Tapping a row replaces the contents of selected_list with that code, reports the code and
 * name to the ScreenItemListener and dismisses the popup.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**  筛选列表pop
 */
public class ScreenListPopup extends PopupWindow implements View.OnClickListener {

	private Activity       context;
	private LinearLayout   item_ll;
	private String         type="";
	/**
	 * Replaced by the caller's list when one is given, so a tap changes that same list object.
	 */
	private List<String>   selected_list = new ArrayList<>(); //选中状态

	private ScreenItemListener listener;

	public interface ScreenItemListener {
		void onItemSelected(String code, String name);
	}

	public void setListener(ScreenItemListener listener) {
		this.listener = listener;
	}

	public ScreenListPopup(Activity activity, String type, List<String> list) {
		this.context = activity;
		this.type = type;

		if (list != null) {
			selected_list = list;
		}

		initView();
		creator();
	}

	//更新数据
	public void update(String type, List<String> list) {
		if (list != null) {
			selected_list = list;
		}
		this.type = type;
		creator();
	}

	private void initView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View           view     = inflater.inflate(R.layout.dialog_search_list_screen_and_time_condition, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(0)); //透明背景

		item_ll = (LinearLayout) view.findViewById(R.id.ll_item);

		LinearLayout ll_popup = (LinearLayout) view.findViewById(R.id.ll_popup);
		ll_popup.getBackground().setAlpha(110);

		View btn_clear = view.findViewById(R.id.btn_clear);
		btn_clear.setOnClickListener(this);
		View btn_ok = view.findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		View ll_btn = view.findViewById(R.id.ll_btn);
		// The button row is hidden, so choices are made only by tapping rows.
		ll_btn.setVisibility(View.GONE);
	}

	private void creator() {
		// An empty type returns before clearing, so rows from the previous call stay on screen.
		if (TextUtils.isEmpty(type) || context == null) {
			return;
		}

		item_ll.removeAllViews();

		try {
			JSONArray array = null;

			if ("1".equals(type)) { //企业规模

				String temp = "[{'code':'','name':'不限'},{'code':'01','name':'50人以下'},{'code':'02','name':'51-100人'},{'code':'03','name':'101-500人'},{'code':'04','name':'501-1000人'},{'code':'05','name':'1000人以上'}]";

				array = new JSONArray(temp);

			} else {

				// One entry has a numeric code; optString turns it into its string form, so
				// comparing it against selected_list still works.
				String temp = "[{'code':'','name':'不限'},{'code':'01','name':'私营/民营'},{'code':'02','name':'国有企业'},{'code':'03','name':'合资'},{'code':'04','name':'外资'},{'code':'05','name':'政府机关'},{'code':'06','name':'事业单位'},{'code':'07','name':'非盈利机构'},{'code':99,'name':'其他'}]";

				array = new JSONArray(temp);

			}

			for (int i = 0; i < array.length(); i++) {

				JSONObject resultObject = array.optJSONObject(i);

				View view = LayoutInflater.from(context).inflate(R.layout.dialog_search_list_scren_and_time_condition_item, null);

				TextView  tv_name    = (TextView) view.findViewById(R.id.tv_name);
				ImageView iv_select  = (ImageView) view.findViewById(R.id.iv_select);
				final String name = resultObject.optString("name");
				tv_name.setText(name);
				// Each row starts unselected, with tag 0, gray text and no icon, and is marked 1
				// if its code is in selected_list.
				view.setTag("0"); //0说明没有选中  1说明选中
				tv_name.setTextColor(Color.parseColor("#666666"));
				iv_select.setVisibility(View.GONE);

				final String code = resultObject.optString("code");
				for (String s : selected_list) {
					// With selected_list holding 02, only the row coded 02 is checked and colored.
					if (code.equals(s)) {

						iv_select.setVisibility(View.VISIBLE);
						tv_name.setTextColor(Color.parseColor("#0ddfce"));
						view.setTag("1"); //1说明有选中
					}
				}

				item_ll.addView(view);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (view.getTag() != null) {
							// Clearing first makes the choice single-valued: after a tap the list
							// holds exactly that row's code.
							selected_list.clear();//先清空

								selected_list.add(code); //添加code值

							if (listener != null) {
								listener.onItemSelected(code, name);
								// Dismissal happens only when a listener is set.
								ScreenListPopup.this.dismiss();
							}
						}
					}
				});

			}

		} catch (Exception e) {
			e.getLocalizedMessage();
		}

	}


	@Override
	public void onClick(View v) {

		switch (v.getId()) {
			case R.id.btn_clear: {

				break;
			}

			case R.id.btn_ok: {
				break;
			}
		}

	}

	//修复popupWindow 7.0报错问题
	@Override
	public void showAsDropDown(View anchor) {
		// On API 24 and up the height becomes the screen height minus the anchor's visible bottom,
		// so the popup fills only the space below the anchor.
		if (Build.VERSION.SDK_INT >= 24) {
			Rect rect = new Rect();
			anchor.getGlobalVisibleRect(rect);
			int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
			setHeight(h);
		}
		super.showAsDropDown(anchor);
	}

}
