/*
 * Hosts a GossipFragment in lv_fragment_container and passes it a parameter map built from the
 * "whichPage" intent extra.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.app.huibo.R;

import java.util.HashMap;

/**
 * 我的八卦
 *
 */
public class GossipMyPostActivity extends BaseActivity{

	private HashMap<String, String> params = new HashMap<>();

	private String whichPage = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mypost_result);
		initNormalParams();
		addFragment();
	}

	private void initNormalParams() {
		whichPage = getIntent().getStringExtra("whichPage");
		params.put("whichPage",whichPage);
		// When opened from the discovery tab with "FindFragmentGossip", the map is emptied so the
		// fragment receives no parameters. Otherwise it holds whichPage, which is null if the
		// extra was absent, since HashMap accepts null values.
		if("FindFragmentGossip".equals(whichPage)){
			params.clear();
		}
	}

    private void addFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.lv_fragment_container, GossipFragment.newInstance(params));
        transaction.commit();
    }

}
