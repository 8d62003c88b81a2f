/*
 * Shows the positions whose batch delivery failed, in a list backed by BatchDeliveryFailAdapter.
 * The positions come as a serialized List in the "fail_position" intent extra. When that extra is
 * null or empty, the list is hidden and the failure text is shown instead.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.adapter.BatchDeliveryFailAdapter;

import java.util.List;

public class BatchDeliveryFailActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_campus_recruit_position_list);
		initView();
	}
	
	private void initView() {
		initTitleBar();
		setTitle2("投递失败职位");
		ListView listView = (ListView) findView(R.id.listView);
		BatchDeliveryFailAdapter adapter =new BatchDeliveryFailAdapter(this);
		listView.setAdapter(adapter);
		
		TextView tvFailure = (TextView) findViewById(R.id.tv_LoadingFail);
		// Raw, unchecked List; the adapter gets it as is after the visibility choice, including
		// when it is null.
		List dataList = (List) getIntent().getSerializableExtra("fail_position");
		if(null == dataList || dataList.size() == 0){
			tvFailure.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}else{
			tvFailure.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
		adapter.setData(dataList);
	}
	
	@Override
	public void onBackClick() {
		super.onBackClick();
		finish();
	}
}
