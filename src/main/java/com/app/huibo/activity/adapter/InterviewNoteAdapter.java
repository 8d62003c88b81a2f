/*
 * Shows the user's interview notices in swipeable rows: setData supplies the JSON rows, and
 * getView fills the station, company, time and a coloured status badge. getView also marks the
 * company name with an icon chosen by recruit_type. Tapping a row opens the detail screen for its
 * invite_id with request code 17. The swipe-menu delete button closes the menu and calls
 * deleteInvite, which sends a delete request and removes the row once the server reports success.
 * deleteInvite relies on the InterviewNoteActivity host for the loading dialog and the empty-list
 * state, so the adapter must be built with that activity.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.InterviewNoteActivity;
import com.app.huibo.activity.InterviewNoteDetailActivity;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ToastUtils;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 面试通知适配器
 */

public class InterviewNoteAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> jobs = new ArrayList<>();
    /**
     * Stays empty and is passed to each delete request, because the invite id travels in the
     * action string instead.
     */
    private HashMap<String, String> deleteParams = new HashMap<>();


    public InterviewNoteAdapter(Activity context) {

        activity = context;
    }

    public void setData(List<JSONObject> data){

        jobs = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {

        return jobs.size();
    }

    @Override
    public Object getItem(int i) {

        return jobs.get(i);
    }

    @Override
    public long getItemId(int i) {

        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        View view = convertView;

        try {

            final JSONObject jsonObject = jobs.get(position);
            final InterviewViewHolder holder;

            if (view == null) {

                // The holder caches the seven child views so that recycled rows skip findViewById.
                view = LayoutInflater.from(activity).inflate(R.layout.activity_interview_note_item, null);
                holder = new InterviewViewHolder();

                holder.statusText = (TextView) view.findViewById(R.id.tv_status);
                holder.companyName = (TextView) view.findViewById(R.id.tv_companyName);
                holder.auditionTime = (TextView) view.findViewById(R.id.tv_auditionTime);
                holder.stationName = (TextView) view.findViewById(R.id.tv_stationName);
                holder.deleteButton = (TextView) view.findViewById(R.id.tv_interviewDelete);
                holder.itemLayout = (LinearLayout) view.findViewById(R.id.ll_interviewItem);
                holder.swipeMenu = (SwipeMenuLayout) view.findViewById(R.id.swipeMenuLayout);

                view.setTag(holder);

            } else {
                holder = (InterviewViewHolder) view.getTag();
            }

            final String inviteId = jsonObject.optString("invite_id");

            // Listeners are set again on every bind so that a recycled row acts on its current
            // invite_id, not on an old one.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    CommonUtils.launchActivityWithExtraForResult(activity, InterviewNoteDetailActivity.class, "invite_id",
                            inviteId, 17);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Closes the swipe menu before the request, so the recycled row is not left
                    // open when the list refreshes.
                    holder.swipeMenu.quickClose();
                    deleteInvite(position, inviteId);
                }
            });

            holder.stationName.setText(jsonObject.optString("station"));
            holder.companyName.setText(jsonObject.optString("companyname"));
            holder.auditionTime.setText(jsonObject.optString("auditiontime"));

            bindStatus(holder.statusText, jsonObject.optInt("re_status"));

            String recruitType = jsonObject.optString("recruit_type");

            // Only recruit_type "2", "3" and "4" get a right-hand icon. Any other value clears the
            // drawable so that a recycled row does not keep the previous row's icon.
            if ("2".equals(recruitType)) {

                Drawable drawable = activity.getResources().getDrawable(R.mipmap.home_intermediary_img);
                holder.companyName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            } else if ("3".equals(recruitType)) {

                Drawable drawable = activity.getResources().getDrawable(R.mipmap.home_false_img);
                holder.companyName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            } else if ("4".equals(recruitType)) {

                Drawable drawable = activity.getResources().getDrawable(R.mipmap.home_generation_organization_img);
                holder.companyName.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            } else {

                holder.companyName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
            }

            return view;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    /**
     * Shows a loading dialog, then asks the server to delete the invite. The row is removed from
     * jobs only when the reply has success true. If that leaves the list empty, the host shows
     * state 3 with a prompt to apply for jobs. Otherwise a failure shows the server's msg as a
     * toast.
     */
    private void deleteInvite(final int position, String inviteId) {

        ((InterviewNoteActivity) activity).showLoading("删除中...");

        // The invite id is appended to the action string; the callback's result is parsed as JSON.
        ApiClient.get(activity, "del_invite&invite_id=" + inviteId, deleteParams, new StringCallback() {
            @Override
            public void onResult(String result) {

                try {

                    JSONObject object = new JSONObject(result);

                    if (object.optBoolean("success")) {
                        // Removes by the position captured when the row was bound.
                        jobs.remove(position);
                        if (jobs.size() <= 0) {
                            ((InterviewNoteActivity) activity).showLoadingState(3, "没有面试通知显示,去找找自己心仪的职位投递吧！");
                        }
                    } else {
                        // getString throws when msg is absent, and that lands in the JSONException
                        // catch with no toast shown.
                        ToastUtils.showToast(object.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    ((InterviewNoteActivity) activity).dismissLoading();
                    notifyDataSetChanged();
                }

            }
        });
    }

    /**
     * Maps re_status 0 to 3 to a label and background colour: 0 pending (red), 1 accepted (green),
     * 2 rejected and 3 expired (both grey). Any other value gives an empty label and colour -1,
     * which as an ARGB int is opaque white.
     */
    private void bindStatus(TextView statusText, int status) {

        String state = "";
        int color;

        if (status == 0) {

            state = "待处理";
            color = activity.getResources().getColor(R.color.color_ff6563);

        } else if (status == 1) {

            state = "已同意";
            color = activity.getResources().getColor(R.color.color_8cc84d);

        } else if (status == 2) {

            state = "已拒绝";
            color = activity.getResources().getColor(R.color.color_cccccc);

        } else if (status == 3) {

            state = "已过期";
            color = activity.getResources().getColor(R.color.color_cccccc);

        } else {
            color = -1;
        }

        statusText.setBackgroundColor(color);
        statusText.setText(state);
    }

    class InterviewViewHolder {
        TextView statusText;
        TextView companyName;
        TextView auditionTime;
        TextView stationName;
        TextView deleteButton;
        LinearLayout itemLayout;
        SwipeMenuLayout swipeMenu;
    }
}
