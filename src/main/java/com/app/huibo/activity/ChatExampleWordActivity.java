/*
 * Lets the user pick from and add to a list of saved chat phrases kept on the server. On creation
 * it builds the title bar and the loading and failure views, shows the loading state and requests
 * the templates; the callback fills wordList and hands it to ExampleWordAdapter. The title bar's
 * right "添加" action opens AddExampleWordDialog, whose text is posted to the server and, on
 * success, appended locally with the returned id, so the list grows without a reload. wordList
 * backs the load callback, the add callback and the ten-item limit check.
 */
package com.app.huibo.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.ExampleWordAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AddExampleWordDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 沟通页面-选择常用语
 */
public class ChatExampleWordActivity extends BaseActivity {

    /** 控件变量 */
    private ListView listView;
    /**
     * 常用语适配器
     */
    private ExampleWordAdapter adapter;
    /** 数据变量 */
    private List<JSONObject> wordList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_example_word);
        // setupViews must run after setContentView because every view it looks up comes from that
        // layout.
        setupViews();
    }
    /********************************************* 初始化 ****************************************************************/
    /** 初始化界面 */
    private void setupViews() {
        initTitleBar();
        initLoadingFailViews();
        initLoadingViews();
        setTitle2("选择常用语");
        setRightTextWithVisibility(true, "添加");
        initListView();
        // State 1 is loading; the overridden showLoadingState hides the list for every state but
        // 2, so the list stays hidden until a result arrives.
        showLoadingState(1);
        loadTemplates();
    }
    /** 初始化列表 */
    private void initListView() {
        listView = (ListView) findView(R.id.listView);
        adapter = new ExampleWordAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * 加载已添加常用语模板数据<br>
     * 有数据则显示列表，否则显示暂无数据或失败信息
     * api：get_qroud_template_msg
     */
    private void loadTemplates() {
        // Passes no parameters; the callback ends in one of three outcomes: the list (state 2), an
        // empty message, or the server's failure message.
        ApiClient.request(this, "get_qroud_template_msg", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    boolean success = jsonObject.optBoolean("success");
                    if (success) {
                        // The list is cleared only on success, so a failed reload keeps the
                        // earlier entries; the count check below then keeps state 2 and only a
                        // toast reports the failure.
                        wordList.clear();
                        JSONArray list = jsonObject.optJSONArray("data");
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject jsonObject1 = list.optJSONObject(i);
                            wordList.add(jsonObject1);
                        }
                    }
                    if (wordList.size() > 0) {
                        showLoadingState(2);
                        if (!success) {
                            ToastUtils.showToast("数据加载失败!");
                        }
                    } else {
                        // For example, success with an empty data array shows "暂无数据", while
                        // success false with nothing loaded shows the server's msg.
                        String msg = success ? "暂无数据" : jsonObject.optString("msg");
                        showLoadingState(3, msg);
                    }
                } catch (JSONException e) {
                    showLoadingState(3, "对不起，没找到您要的信息");
                    e.printStackTrace();
                } finally {
                    // The finally block runs on every path, including a parse error, so the
                    // adapter always receives the current wordList.
                    adapter.setItems(wordList);
                }
            }
        });
    }


    /**
     * 显示新增常用语弹窗
     */
    private void showAddDialog() {
        AddExampleWordDialog wordDialog = new AddExampleWordDialog(this);
        wordDialog.setListener(new AddExampleWordDialog.InputListener() {
            @Override
            public void onInput(final String content) {
                // The text is Uri-encoded and appended to the action string as a query parameter,
                // so characters such as & or spaces cannot split the request.
                ApiClient.request(ChatExampleWordActivity.this, "add_qroud_template_msg&content=" + Uri.encode(content), null, new StringCallback() {
                    @Override
                    public void onResult(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.optBoolean("success")) {
                                JSONObject contentJson = new JSONObject();
                                // Builds an entry with the same id and content fields the loaded
                                // items carry, taking the id from the server's data object and the
                                // content from the dialog input.
                                contentJson.put("id", jsonObject.optJSONObject("data").optString("id"));
                                contentJson.put("content", content);
                                wordList.add(contentJson);
                                // Switches to state 2 because the list may have been hidden by the
                                // empty state before the first phrase was added.
                                showLoadingState(2);

                                adapter.setItems(wordList);
                            } else {
                                ToastUtils.showToast(jsonObject.optString("msg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        wordDialog.show();
    }

    /********************************************* 监听 ******************************************************************/

    @Override
    public void onLoadingFailClick() {
        super.onLoadingFailClick();
        // Retry returns to the loading state and repeats the full fetch.
        showLoadingState(1);
        loadTemplates();
    }

    @Override
    public void onRightClick() {
        super.onRightClick();
        // The limit is checked against the local list only; with 10 entries the dialog is never
        // opened and a toast is shown instead.
        if (wordList.size() >= 10) {
            ToastUtils.showToast("常用语最多保存10条");
        } else {
            // 显示对话框
            showAddDialog();
        }
    }
    @Override
    public void onBackClick() {
        super.onBackClick();
        finish();
    }

    /********************************************* 其他 ******************************************************************/
    @Override
    public void showLoadingState(int state) {
        super.showLoadingState(state);
        // Only state 2 shows the list; states 1 and 3 leave the screen to the base class's loading
        // and failure views.
        listView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
