/*
 * Lists replies and agreements on gossip posts, one row per JSON entry. Entries of type "1" show
 * only the agree label with the sender's name; other types show the name and reply text as
 * formatted HTML. Every row also shows the target's name and content and the creation time.
 * Tapping a row opens the gossip detail screen for that entry's gossip_id.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.GossipDetailActivity;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GossipReplyAdapter extends BaseAdapter {
    private List<JSONObject> items=new ArrayList<>();
    private Activity activity;
    /**
     * Created once in the constructor and reused for every row that is inflated.
     */
    private final LayoutInflater inflater;

    public GossipReplyAdapter(Activity activity){
        // Later used both to build the inflater and as the launch context when a row is tapped.
        this.activity=activity;
        inflater=LayoutInflater.from(activity);
    }

    public void setItems(List<JSONObject> items){
        // Stores the given list and refreshes at once.
        this.items=items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        GossipReplyHolder holder;
        JSONObject item = items.get(position);
        if(null==convertView){
            holder=new GossipReplyHolder();
            convertView=inflater.inflate(R.layout.activity_gossip_reply_message_item,null);
            holder.replyView= (TextView) convertView.findViewById(R.id.tv_replyNameAndContent);
            holder.agreeView= (TextView) convertView.findViewById(R.id.tv_replyAgree);
            holder.contentView= (TextView) convertView.findViewById(R.id.tv_baGuaContent);
            holder.timeView= (TextView) convertView.findViewById(R.id.tv_replyTime);
            convertView.setTag(holder);
        }else {
            holder= (GossipReplyHolder) convertView.getTag();
        }
        // Both visibilities are set on every bind from the same type test, so exactly one of the
        // two views shows, and a recycled row never keeps the previous entry's choice.
        holder.agreeView.setVisibility("1".equals(item.optString("type"))?View.VISIBLE:View.GONE);
        holder.replyView.setVisibility("1".equals(item.optString("type"))?View.GONE:View.VISIBLE);
        String name = item.optString("name");
        String toName = item.optString("to_name");
        String content = item.optString("content");
        String toContent = item.optString("to_content");
        String time = item.optString("create_time");
        holder.agreeView.setText(name + " :");
        // The name and content are HTML-escaped before they go around the font tag, so a "<" typed
        // by a user shows as text instead of being read as markup; only the content is colored
        // #333333.
        holder.replyView.setText(Html.fromHtml(TextUtils.htmlEncode(name) + " : <font color='#333333'>" + TextUtils.htmlEncode(content) + "</font>"));
        // The separator appears only when there is a target name: to_name "A" and to_content "hi"
        // give "A : hi", and an empty name gives just "hi".
        holder.contentView.setText(toName + (TextUtils.isEmpty(toName) ? "" : " : ") + toContent);
        holder.timeView.setText(time);
        final String gossipId = item.optString("gossip_id");
        // Set on the whole row at each bind, so a recycled row opens the gossip_id of the entry it
        // now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.launchActivityWithExtra(activity, GossipDetailActivity.class, "gossip_id", gossipId);
            }
        });
        return convertView;
    }

    class GossipReplyHolder{
        TextView replyView;
        TextView agreeView;
        TextView contentView;
        TextView timeView;
    }
}
