/*
 * Full-screen single-choice popup listing rental search conditions, either price ranges or rental
 * mode, chosen by the condition string. creator builds one row per entry from an inline JSON array
 * and highlights the row whose code equals selectedKey. Tapping a row reports its code and name to
 * the ConditionListener. update swaps the condition and selected key and rebuilds the rows.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 租房搜索条件popup
 */
public class RentalConditionPopup extends PopupWindow {

	private LinearLayout itemContainerLayout;//内容容器
	private Activity activity;
	/**
	 * Either clickPriceCondition or clickModeCondition; any other value gives an empty list.
	 */
	public  String condition; //条件类型
	private String selectedKey = ""; //选中的key

	private ConditionListener listener;

	public RentalConditionPopup(Activity activity, String condition, String selectedKey) {
		this.activity = activity;
		this.condition = condition;
		this.selectedKey = selectedKey;
		initView();
		creator();
	}

	/**
	 * 更新数据
	 */
	public void update(String condition, String key) {
		this.selectedKey = key;
		this.condition = condition;
		creator();
	}

	private void initView() {
		View view = LayoutInflater.from(activity).inflate(R.layout.popup_rental_house_search_condition, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setOutsideTouchable(false);
		setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.color_00000000))); //透明背景
		view.getBackground().setAlpha(110);

		itemContainerLayout = (LinearLayout) view.findViewById(R.id.ll_addConditionItem);
	}


	private void creator() {
		// Clears before the early return, so an empty or unknown condition leaves the popup empty
		// rather than showing old rows.
		itemContainerLayout.removeAllViews();

		if (TextUtils.isEmpty(condition) || activity == null) {
			return;
		}

		try {
			JSONArray resultArray = null;

			if (condition.equals("clickPriceCondition")) { //价格
				// The inline arrays use single-quoted JSON, which the org.json parser accepts;
				// each entry has a code and a display name.
				String temp = "[{'code':'','name':'不限'},{'code':'1','name':'300元以下'},{'code':'2','name':'300-500元'},{'code':'3','name':'500-800元'},{'code':'4','name':'800-1200元'},{'code':'5','name':'1200-1500元'},{'code':'6','name':'1500-2000元'},{'code':'7','name':'2000-2500元'},{'code':'8','name':'2500-3000元'},{'code':'9','name':'3000元以上'}]";
				resultArray = new JSONArray(temp);
			} else if (condition.equals("clickModeCondition")) { //出租方式
				String temp = "[{'code':'','name':'不限'},{'code':'1','name':'次卧'},{'code':'2','name':'主卧'},{'code':'3','name':'隔断'},{'code':'4','name':'床位'},{'code':'5','name':'整租'}]";
				resultArray = new JSONArray(temp);
			}

			if (resultArray == null) {
				return;
			}

			for (int i = 0; i < resultArray.length(); i++) {
				final JSONObject resultObject = resultArray.optJSONObject(i);
				View view = LayoutInflater.from(activity).inflate(R.layout.common_item_rental_condition_list, itemContainerLayout, false);

				TextView tv_name = (TextView) view.findViewById(R.id.tv_conditionName);
				View     view_line = view.findViewById(R.id.view_divisionLine);

				final String name = resultObject.optString("name");
				final String code = resultObject.optString("code");

				tv_name.setText(name);

				// Rows start in the layout's default color; only the row whose code matches is
				// recolored.
				if (selectedKey.equals(code)) {
					tv_name.setTextColor(activity.getResources().getColor(R.color.base_color));
				}

				// Hides the divider on the last row only when there is more than one row. With ten
				// price rows, row 9 has no divider, while a single-row list keeps its divider.
				view_line.setVisibility((i > 0 && i == resultArray.length() - 1) ? View.GONE : View.VISIBLE);

				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							// The popup is not dismissed here; the listener decides what happens
							// next.
							listener.onConditionSelected(code, name);
						}
					}
				});

				itemContainerLayout.addView(view);
			}
		} catch (Exception e) {
			// Any failure while parsing or inflating is logged, and the rows built so far remain.
			com.app.huibo.utils.ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	//修复popupWindow 7.0报错问题
	@Override
	public void showAsDropDown(View anchor) {
		// On API 24 and up the height becomes the screen height minus the anchor's visible bottom,
		// so the popup covers only the area below the anchor.
		if (Build.VERSION.SDK_INT >= 24) {
			Rect rect = new Rect();
			anchor.getGlobalVisibleRect(rect);
			int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
			setHeight(h);
		}
		super.showAsDropDown(anchor);
	}

	public void setListener(ConditionListener listener) {
		this.listener = listener;
	}

	public interface ConditionListener {
		void onConditionSelected(String key, String name);
	}

}
