/*
 * Lists reusable quick-message templates held as JSON objects and lets the user pick, edit or
 * delete them. Tapping a template's text returns it to the calling activity as the "message" extra
 * and finishes that activity. Edit opens an input dialog prefilled with the text and sends the new
 * value with the template's id, and delete sends the id. Both replies find the entry by id through
 * indexOfId, not by row position, and then refresh the list. Swiping is turned off for entries
 * whose id is empty.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AddExampleWordDialog;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExampleWordAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Empty until setItems, so the list shows no rows before data arrives.
     */
    private List<JSONObject> items = new ArrayList<>();

    public ExampleWordAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Stores the given list and refreshes immediately, so the new rows show without a separate
     * call.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ExampleWordHolder holder;
        // Inflating with the parent and attachToRoot false gives the row the parent's layout
        // params without adding it to the parent, which the ListView does itself.
        if (convertView == null) {
            holder = new ExampleWordHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_example_word, parent, false);
            holder.wordView = (TextView) convertView.findViewById(R.id.tv_exampleWord);
            holder.editView = (TextView) convertView.findViewById(R.id.tv_editExampleWord);
            holder.deleteView = (TextView) convertView.findViewById(R.id.tv_deleteExampleWord);
            holder.swipeMenu = (SwipeMenuLayout) convertView.findViewById(R.id.rootView);
            convertView.setTag(holder);
        } else {
            holder = (ExampleWordHolder) convertView.getTag();
        }
        JSONObject item = items.get(position);
        final String content = item.optString("content");
        holder.wordView.setText(content);
        final String id = item.optString("id");
        // Both branches set the swipe state because rows are recycled; without the else branch, a
        // row reused for an entry that has an id could keep swiping turned off.
        if(TextUtils.isEmpty(id)) {
            holder.swipeMenu.setIos(false).setSwipeEnable(false);
        } else {
            holder.swipeMenu.setIos(true).setSwipeEnable(true);
        }
        // A final copy is needed because holder is assigned in two branches, and the anonymous
        // listeners below can only use effectively final locals.
        final ExampleWordHolder clickHolder = holder;
        holder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog starts with the current text, and its input goes to saveWord with
                // this row's id.
                AddExampleWordDialog addExampleWordDialog=new AddExampleWordDialog(activity,content);
                addExampleWordDialog.setListener(new AddExampleWordDialog.InputListener() {
                    @Override
                    public void onInput(String value) {
                        saveWord(position, id, value);
                    }
                });
                addExampleWordDialog.show();
                // Closes this row's swipe menu once the dialog is showing, so the row is no longer
                // left open.
                clickHolder.swipeMenu.quickClose();
            }
        });
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteWord(position, id);
                clickHolder.swipeMenu.quickClose();
            }
        });
        holder.wordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked text goes back as the "message" extra with RESULT_OK, and the picker
                // closes.
                Intent intent = new Intent();
                intent.putExtra("message", content);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            }
        });
        return convertView;
    }

    /**
     * 修改示例语
     *
     * @param position 位置
     * @param id       示例语 ID
     * @param content  示例语内容
     */
    private void saveWord(final int position, final String id, final String content) {
        // Sending an existing id together with the new content is how an edit is requested from
        // this endpoint.
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("content", content);
        ApiClient.request(activity, "add_qroud_template_msg", params, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.optBoolean("success")) {
                        JSONObject item = new JSONObject();
                        // The row is rebuilt from the server's data.id and the entered text, then
                        // replaces the item that still carries the id that was sent.
                        item.put("id", resultJson.optJSONObject("data").optString("id"));
                        item.put("content", content);
                        // The entry is found by the id that was sent, not by position, so it is
                        // still found if it moved before the reply came; when it is gone, -1 skips
                        // the replacement and only a refresh follows.
                        int index = indexOfId(id);
                        if (index >= 0) {
                            items.set(index, item);
                        }
                        notifyDataSetChanged();
                        ToastUtils.showToast("修改成功");
                    } else {
                        // On failure the server's own msg text is shown as the toast.
                        ToastUtils.showToast(resultJson.optString("msg"));
                    }
                } catch (JSONException e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * 删除示例语
     *
     * @param position 位置
     * @param id       示例语 ID
     */
    private void deleteWord(final int position, final String id) {
        // The id goes into the request path, and no params map is sent.
        ApiClient.request(activity, "delete_qroud_template_msg&id=" + id, null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject resultJson = new JSONObject(result);
                    if (resultJson.optBoolean("success")) {
                        // Found by id for the same reason as in saveWord; a missing entry leaves
                        // the list unchanged.
                        int index = indexOfId(id);
                        if (index >= 0) {
                            items.remove(index);
                        }
                        notifyDataSetChanged();
                        ToastUtils.showToast("删除成功");
                    } else {
                        ToastUtils.showToast(resultJson.optString("msg"));
                    }
                } catch (Exception e) {
                    ExceptionLog.logMessage(e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Scans the list in order and returns the first entry whose id matches: with ids "7","9",
     * looking up "9" gives 1 and "5" gives -1. Ids read with optString are never null, and a
     * missing id reads as "".
     */
    private int indexOfId(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).optString("id"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Caches a row's child views and its swipe menu for reuse on recycled rows.
     */
    class ExampleWordHolder {
        private TextView wordView;
        private TextView editView;
        private TextView deleteView;
        private SwipeMenuLayout swipeMenu;
    }
}
