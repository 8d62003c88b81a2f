/*
 * Full-screen popup that lets the user pick up to five industry codes, grouped under headings read
 * from the raw JSON resource company_search_industry. creator rebuilds one row per group, and
 * renderChildren fills each row with clickable labels. setLabelSelected keeps each label's tag,
 * its look and the selectedViews list in step. selectedCodeList is shared state: label taps add
 * and remove codes in it, clear empties it, and OK hands it to the IndustryListener and dismisses.
 */
package com.app.huibo.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.huibo.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 行业选择控件
 */
public class IndustryPopup extends PopupWindow implements View.OnClickListener {

	private Activity   activity;
	private ScrollView scrollview;//滚动View
	private LinearLayout itemContainerLayout; //item容器

	/**
	 * Replaced by the caller's list when one is given, so taps change that same list object.
	 */
	private List<String>   selectedCodeList = new ArrayList<>(); //选择的code
	/**
	 * Labels currently drawn as selected, kept so the clear button can reset them without walking
	 * the view tree.
	 */
	private List<TextView> selectedViews    = new ArrayList<>(); //选中的view

	private LayoutInflater inflater;

	private IndustryListener listener;

	public interface IndustryListener {
		void onIndustriesSelected(List<String> codes);
	}

	public void setListener(IndustryListener listener) {
		this.listener = listener;
	}

	public IndustryPopup(Activity activity, List<String> selectedCodes) {
		this.activity = activity;

		if (selectedCodes != null) {
			this.selectedCodeList = selectedCodes;
		}

		this.inflater = LayoutInflater.from(activity);

		initView();
		creator();
	}

	//更新数据
	public void update(List<String> selectedCodes) {
		if (selectedCodes != null) {
			this.selectedCodeList = selectedCodes;
		}

		// Rebuilds all rows so the labels reflect the new codes.
		creator();
	}

	private void initView() {
		View view = inflater.inflate(R.layout.popwindow_search_company_industry, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		setBackgroundDrawable(new ColorDrawable(0x00000000));

		scrollview = (ScrollView) view.findViewById(R.id.scrollview);
		itemContainerLayout = (LinearLayout) view.findViewById(R.id.ll_items);


		view.findViewById(R.id.btn_clear).setOnClickListener(this);
		view.findViewById(R.id.btn_ok).setOnClickListener(this);
	}

	private void creator() {

		try {
			InputStream inputStream = activity.getResources().openRawResource(R.raw.company_search_industry);
			String      string      = com.app.huibo.utils.FileUtils.readStream(inputStream);

			JSONObject jsonObject  = new JSONObject(string);
			// Expected shape: data is an array of groups, each with a name and a child array of
			// entries holding name and code.
			JSONArray  resultArray = jsonObject.optJSONArray("data");

			// Cleared before rebuilding so that update does not stack duplicate groups.
			itemContainerLayout.removeAllViews();

			for (int i = 0; i < resultArray.length(); i++) {

				JSONObject resultObject      = resultArray.optJSONObject(i);
				View       view              = inflater.inflate(R.layout.pop_search_company_industry_item, null);
				TextView   tv_itemName       = (TextView) view.findViewById(R.id.tv_itemName);
				AutoLineFeedWidget al_content = (AutoLineFeedWidget) view.findViewById(R.id.al_content);
				al_content.setSpacing(10, 10);

				String itemName = resultObject.optString("name");
				tv_itemName.setText(itemName);

				JSONArray childArray = resultObject.optJSONArray("child");
				renderChildren(al_content, childArray);

				itemContainerLayout.addView(view);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	private void renderChildren(final AutoLineFeedWidget linearLayout, final JSONArray resultArray) {

		try {
			if (inflater == null || resultArray == null) {
				return;
			}

			linearLayout.removeAllViews();

			for (int i = 0; i < resultArray.length(); i++) {
				final JSONObject itemObject   = resultArray.optJSONObject(i);//获取一个item对象

				final String     itemName = itemObject.optString("name");
				final String     itemCode = itemObject.optString("code");

				View     itemView = inflater.inflate(R.layout.dialog_search_list_more_condition_lable, null);
				final TextView label    = (TextView) itemView.findViewById(R.id.tv_lable);
				label.setText(itemName); //赋值
				// Sets the tag to 0 first so the click handler finds a tag, then marks the label
				// selected if its code is already chosen.
				setLabelSelected(label, false); //初始化为未选中

				//设置选中
				if (selectedCodeList != null && selectedCodeList.size() > 0) {
					for (String code : selectedCodeList) {//循环选中的code

						if (itemCode.equals(code)) {//已选中

							setLabelSelected(label, true);
						}
					}
				}

				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The tag, 1 or 0, set by setLabelSelected is the label's selection state.
						boolean isSelected = "1".equals(label.getTag().toString());

						if (isSelected) { //移除
							selectedCodeList.remove(itemCode);
							setLabelSelected(label, !isSelected); //是否选中状态
							return;
						}

						// Caps the selection at five. With five codes chosen, tapping a sixth
						// label only shows a toast, while tapping one of the five removes it and
						// frees a slot.
						if (selectedCodeList.size() >= 5) {
							com.app.huibo.utils.ToastUtils.showToast("最多只能选择5个");
							return;
						}

						if (label.getTag() == null) {
							return;
						}

						//添加
						selectedCodeList.add(itemCode);
						setLabelSelected(label, !isSelected); //是否选中状态
					}
				});

				linearLayout.addView(itemView); //添加子条目
			}
		} catch (Exception e) {
			e.getLocalizedMessage();
		}

	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_clear: {
				// Only clears the selection; the popup stays open until OK.
				selectedCodeList.clear(); //清空
				//把所有TextView置灰
				for (TextView selectedView : selectedViews) {
					selectedView.setTag("0"); //置为未选中
					selectedView.setTextColor(Color.parseColor("#666666")); //字体变色
					selectedView.setBackground(activity.getResources().getDrawable(R.drawable.common_label_default_style));
				}

				selectedViews.clear(); //集合清空
				break;
			}

			case R.id.btn_ok: {
				if (listener != null) {
					// Passes the live list itself, not a copy.
					listener.onIndustriesSelected(selectedCodeList);
				}

				dismiss();
				break;
			}
		}

	}

	private void setLabelSelected(TextView label, boolean isSelected) {

		if (label == null) {
			return;
		}

		String       textColor = isSelected ? "#0ddfce" : "#666666"; //未选中为灰色
		Drawable background = isSelected ? activity.getResources().getDrawable(R.drawable.common_label_selected_style) : activity.getResources().getDrawable(R.drawable.common_label_default_style);
		String       tag       = isSelected ? "1" : "0"; //1选中 0未选中

		label.setTag(tag);
		label.setTextColor(Color.parseColor(textColor)); //字体变色
		label.setBackground(background); //设置背景

		// Keeps selectedViews matching the labels drawn as selected.
		if (isSelected) {
			selectedViews.add(label);
		} else {
			selectedViews.remove(label);
		}

	}

	//修复popupWindow 7.0报错问题
	@Override
	public void showAsDropDown(View anchor) {
		// On API 24 and up the height is set to the space below the anchor. For a 1920-pixel-high
		// screen and an anchor whose visible bottom is at 300, the popup is 1620 pixels tall.
		if (Build.VERSION.SDK_INT >= 24) {
			Rect rect = new Rect();
			anchor.getGlobalVisibleRect(rect);
			int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
			setHeight(h);
		}
		super.showAsDropDown(anchor);
	}

}
