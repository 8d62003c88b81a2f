/*
 * Lists the companies the user has shielded, loaded from the "get_blench_keywords" endpoint, and
 * opens AddShieldCompanyActivity from the title bar's right button to add more. Loading starts in
 * onCreate and runs again after a successful return from that screen or a retry tap. Each response
 * refills shieldedCompanies and passes it to the adapter. showLoadingState decides which of the
 * list, the explanation link and the explanation panel are visible. The back key closes the panel
 * when there are companies to return to.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.ShieldCompanyAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 屏蔽公司列表
 */

public class ShieldCompanyActivity extends BaseActivity {

    private ListView listView;

    private TextView aboutText;

    private LinearLayout aboutLayout;

    private ShieldCompanyAdapter adapter;

    private List<JSONObject> shieldedCompanies = new ArrayList<>();

    /**
     * Request code for the add screen; onActivityResult reloads only for this code with RESULT_OK.
     */
    private final int requestCode = 0x101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shield_company);

        initViews();

        setupToolbar();
    }

    private void initViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        aboutText = findViewWithClick(R.id.tv_aboutShieldCompany, true);
        aboutLayout = findView(R.id.ll_aboutShiedCompany);
        listView = findView(R.id.listView);
        adapter = new ShieldCompanyAdapter(this);
        listView.setAdapter(adapter);
        showLoadingState(1);
    }

    private void setupToolbar() {

        setTitle2("屏蔽的公司");

        setRightTextWithVisibility(true, "添加");

        // Loading starts only after initViews has created the adapter that the response fills.
        loadShieldedCompanies();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Opening the explanation hides the list, its link and the add button; onBackPressed
        // restores them when there are companies.
        if (v.getId() == R.id.tv_aboutShieldCompany) {
            listView.setVisibility(View.GONE);
            aboutLayout.setVisibility(View.VISIBLE);
            setRightVisible(false);
            aboutText.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (this.requestCode == requestCode && RESULT_OK == resultCode) {
            showLoadingState(1);
            loadShieldedCompanies();
        }
    }

    private void loadShieldedCompanies() {

        ApiClient.post(this, "get_blench_keywords", null, new StringCallback() {

            @Override
            public void onResult(String result) {

                try {

                    JSONObject jsonObject = new JSONObject(result);

                    boolean success = jsonObject.optBoolean("success");

                    if (success) {

                        // Old rows are dropped only on a successful response, so a failed reload
                        // leaves the previous entries in shieldedCompanies.
                        if (listView != null && shieldedCompanies.size() > 0)
                            shieldedCompanies.clear();

                        JSONArray array = jsonObject.optJSONArray("data");

                        for (int i = 0; i < array.length(); i++) {

                            shieldedCompanies.add(array.optJSONObject(i));
                        }

                        showLoadingState(2);

                    } else {

                        showLoadingState(3, jsonObject.optString("msg"));
                    }

                } catch (JSONException e) {

                    showLoadingState(3, "对不起，没找到您要的信息");

                    ExceptionLog.logMessage(e.getLocalizedMessage());

                } finally {

                    // Runs on success and failure alike, so the adapter always receives the
                    // current list.
                    adapter.setItems(shieldedCompanies);
                }

            }
        });

    }

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        showLoadingState(1);
        loadShieldedCompanies();
    }

    @Override
    public void onRightClick() {

        Intent intent = new Intent(this, AddShieldCompanyActivity.class);

        intent.putExtra("comeFromThatActivity", ShieldCompanyActivity.class.getSimpleName());

        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackClick() {
        super.onBackClick();
        // The title-bar back button uses the same path as the hardware back key.
        onBackPressed();
    }

    @Override
    public void showLoadingState(int state, String hint) {

        super.showLoadingState(state, hint);

        // State 2 with at least one company shows the list and explanation link; state 2 with none
        // shows the explanation panel instead. The add button is visible in state 2 and hidden in
        // all other states.
        boolean success = (state == 2);

        listView.setVisibility(success && shieldedCompanies.size() > 0 ? View.VISIBLE : View.GONE);

        aboutText.setVisibility(listView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);

        aboutLayout.setVisibility(listView.getVisibility() == View.GONE && success ? View.VISIBLE : View.GONE);

        setRightVisible(success && listView.getVisibility() == View.VISIBLE || aboutLayout.getVisibility() == View.VISIBLE);
    }

    /**
     * 点击返回键，隐藏屏蔽说明
     */
    @Override
    public void onBackPressed() {
        // Back leaves the explanation for the list only when companies exist; with an empty list
        // the panel is the only content, so back finishes the activity.
        if (aboutLayout.getVisibility() == View.VISIBLE && shieldedCompanies.size() > 0) {
            aboutLayout.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
            setRightVisible(true);
            aboutText.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }
}
