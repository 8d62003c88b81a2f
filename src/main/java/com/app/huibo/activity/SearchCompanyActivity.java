/*
 * Shows the company search screen by adding a SearchCompanyFragment, built from the activity's
 * parameter map plus a whichPage entry naming this activity, into the fragment container.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

import java.util.HashMap;

public class SearchCompanyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_company);
		HashMap<String,String> map = CommonUtils.getParamMap(this);
		map.put("whichPage","SearchCompanyActivity");
		FragmentTransaction transaction=getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.lv_fragment_container, SearchCompanyFragment.newInstance(map));
		transaction.commit();
	}


}
