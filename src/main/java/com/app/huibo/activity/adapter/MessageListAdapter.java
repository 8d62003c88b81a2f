/*
 * Lists conversation summaries. Type 0 rows are one-to-one chats with a remote avatar, a name and
 * emoji-processed text, while types 1 to 4 are fixed system channels with built-in titles and
 * icons. Each row shows an unread badge and a shortened date. Deleting or opening a row subtracts
 * its unread count from a shared counter in AppConfig, then asks MainActivity to refresh its
 * badge. Chats are subtracted from unreadCount and other types from unreadMessageCount. Deletion
 * goes through the owning MessageFragment, and opening starts either the chat screen or the system
 * message detail screen for a result.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.ChatActivity;
import com.app.huibo.activity.MainActivity;
import com.app.huibo.activity.MessageFragment;
import com.app.huibo.activity.SystemMessageDetailActivity;
import com.app.huibo.utils.AppConfig;
import com.app.huibo.utils.DateUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.widget.EmojiManager;
import com.makeramen.roundedimageview.RoundedImageView;
import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class MessageListAdapter extends BaseAdapter {

    private Activity activity;
    private List<JSONObject> items = new ArrayList<JSONObject>();
    /**
     * Receives summary removals and launches the detail screens, so their results return to the
     * fragment.
     */
    private MessageFragment fragment;

    public MessageListAdapter(Activity activity, MessageFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public void setItems(List<JSONObject> items) {
        // The list must be non-null, as getCount reads its size directly.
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

        MessageViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.fragment_message_item, null);
            holder = new MessageViewHolder();
            holder.ivHead = (RoundedImageView) convertView.findViewById(R.id.iv_head);
            holder.tvUnReadCount = (TextView) convertView.findViewById(R.id.tv_unReadCount);
            holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tv_date);
            holder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            holder.tvDel = (TextView) convertView.findViewById(R.id.tv_del);
            holder.rlItem = (RelativeLayout) convertView.findViewById(R.id.rl_item);
            holder.swipeMenuLayout = (SwipeMenuLayout) convertView.findViewById(R.id.swipeMenuLayout);
            convertView.setTag(holder);
        } else {
            holder = (MessageViewHolder) convertView.getTag();
        }

        // Binding is wrapped so an item that fails is logged and its row view is still returned.
        try {
            final JSONObject item = items.get(position);
            final int type = item.optInt("type");
            String content = item.optString("content");
            final int unReadCount = item.optInt("unReadCount");
            holder.tvDate.setText(formatDate(item.optString("date")));

            if (unReadCount > 0) {
                holder.tvUnReadCount.setVisibility(View.VISIBLE);
                // Counts up to 99 show the number on the round badge; larger counts show "99+" on
                // a second badge drawable, so 5 shows "5" and 150 shows "99+".
                if (unReadCount <= 99) {
                    holder.tvUnReadCount.setBackground(activity.getResources().getDrawable(R.drawable.red_rang));
                    holder.tvUnReadCount.setText(String.valueOf(unReadCount));
                } else {
                    holder.tvUnReadCount.setBackground(activity.getResources().getDrawable(R.drawable.red_rang_ellipse2));
                    holder.tvUnReadCount.setText("99+");
                }
            } else {
                holder.tvUnReadCount.setVisibility(View.GONE);
            }
            if (type == 0) {
                // The default logo is set before any load so a recycled row does not keep another
                // contact's avatar; it also stays when the head URL is empty.
                holder.ivHead.setImageResource(R.mipmap.sign_logo_icon);
                String headImg = item.optString("im_targetUserHead");
                holder.ivHead.setTag(headImg);
                if (!TextUtils.isEmpty(headImg)) {
                    ImageLoader.getInstance().display(activity, headImg, holder.ivHead, R.mipmap.sign_logo_icon);
                }
                holder.tvTitle.setText(item.optString("im_targetUserName"));
                // Chat content goes through EmojiManager so expressions are applied as spans;
                // system channel content in the else branch is set as plain text.
                SpannableString spannableString = EmojiManager.getInstance().applyExpressions(activity, content, -1);
                holder.tvContent.setText(spannableString);
            } else {
                holder.tvContent.setText(content);
                if (type == 1) {
                    holder.tvTitle.setText("求职小秘书");
                    holder.ivHead.setImageResource(R.mipmap.news_recruit_icon);
                } else if (type == 2) {
                    holder.tvTitle.setText("兼职小秘书");
                    holder.ivHead.setImageResource(R.mipmap.news_part_time_icon);
                } else if (type == 3) {
                    holder.tvTitle.setText("系统通知");
                    holder.ivHead.setImageResource(R.mipmap.news_notice_icon);
                } else if (type == 4) {
                    holder.tvTitle.setText("示例客服");
                    holder.ivHead.setImageResource(R.mipmap.news_service_icon);
                }
            }

            // A final copy lets the click listeners reach this row's views.
            final MessageViewHolder finalHolder = holder;

            holder.tvDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The swipe menu is closed first so the row does not stay open after its
                    // summary is removed.
                    finalHolder.swipeMenuLayout.quickClose();
                    // Chats are removed by target user id with type 0, and system channels by
                    // their type with an empty id. The row's unread count is taken off the
                    // matching global counter first; for example, a chat with 3 unread lowers
                    // AppConfig.unreadCount by 3 before the badge is refreshed.
                    if (type == 0) {
                        if (unReadCount > 0) {
                            AppConfig.unreadCount = AppConfig.unreadCount - unReadCount;
                        }
                        fragment.removeSummary(0, item.optString("im_targetUserId"));
                    } else {
                        if (unReadCount > 0) {
                            AppConfig.unreadMessageCount = AppConfig.unreadMessageCount - unReadCount;
                        }
                        fragment.removeSummary(type, "");
                    }
                    MainActivity.instance.refreshBadge(1);
                }
            });

            holder.rlItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the badge at once instead of waiting for the list to be reloaded.
                    finalHolder.tvUnReadCount.setVisibility(View.GONE);
                    if (type == 0) {
                        HashMap<String, String> params = buildChatParams(item);
                        if (unReadCount > 0) {
                            AppConfig.unreadCount = AppConfig.unreadCount - unReadCount;
                        }
                        Intent intent = new Intent();
                        intent.setClass(activity, ChatActivity.class);
                        intent.putExtra("param_map", params);
                        // The chat and system screens use distinct request codes, which lets the
                        // fragment tell which one returned.
                        fragment.startActivityForResult(intent, 259);
                    } else {
                        if (unReadCount > 0) {
                            AppConfig.unreadMessageCount = AppConfig.unreadMessageCount - unReadCount;
                        }
                        Intent intent = new Intent(activity, SystemMessageDetailActivity.class);
                        intent.putExtra("type", type);
                        fragment.startActivityForResult(intent, 260);
                    }
                    MainActivity.instance.refreshBadge(1);
                }
            });
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    /**
     * Copies the target user's id, name, head and card info into the map passed as param_map;
     * absent keys become empty strings through optString.
     */
    private HashMap<String, String> buildChatParams(JSONObject object) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            map.put("im_targetUserId", object.optString("im_targetUserId"));
            map.put("im_targetUserName", object.optString("im_targetUserName"));
            map.put("im_targetUserHead", object.optString("im_targetUserHead"));
            map.put("cardInfo", object.optString("cardInfo"));
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return map;
    }

    /**
     * Expects a date string whose first 10 characters are the day part, and an empty or null date
     * gives an empty string. Today's entries show what follows index 10, trimmed, so 10 date
     * characters, a space and a 5-character time show just the time. Yesterday's entries show the
     * yesterday label, and older ones show only the first 10 characters.
     */
    private String formatDate(String date) {
        if (TextUtils.isEmpty(date))
            return "";

        if (DateUtils.isToday(date)) {
            return date.substring(10, date.length()).trim();
        } else if (DateUtils.isYesterday(date)) {
            return "昨天";
        } else {
            return date.substring(0, 10);
        }
    }

    class MessageViewHolder {
        private ImageView ivHead;
        private TextView tvUnReadCount;
        private TextView tvTitle;
        private TextView tvDate;
        private TextView tvContent;
        private TextView tvDel;
        private RelativeLayout rlItem;
        private SwipeMenuLayout swipeMenuLayout;
    }
}
