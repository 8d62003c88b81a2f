/*
 * Shows the list of gossip reply notifications. onCreate requests gossip_tip once and appends
 * every returned object to the messages array that MessageAdapter reads by position. It then
 * switches between the data and empty layouts. After a successful load it posts a handler message
 * that sends gossip_tipwatched, whose response is parsed and otherwise ignored. Tapping a row
 * opens GossipDetailActivity with that row's gossip_id.
 */
package com.app.huibo.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.widget.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GossipMessageActivity extends BaseActivity implements View.OnClickListener {

	private XListView listView;
	private LinearLayout emptyDataLayout,dataLayout;
	/**
	 * This array is owned by the activity and only appended to. The adapter's count and rows come
	 * straight from it, so notifyDataSetChanged must follow each change.
	 */
	private JSONArray messages = new JSONArray();
	private MessageAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bagua_message);
		initHeader();
		initList();
		loadGossipTips();
	}

	private void initHeader(){
		findViewWithClick(R.id.back_btn, true);
		((TextView) findViewById(R.id.title_name)).setText("消息");
		emptyDataLayout = (LinearLayout) findViewById(R.id.empty_data_div);
		dataLayout = (LinearLayout) findViewById(R.id.data_div);
	}

	private void initList(){
		listView = (XListView) findViewById(R.id.listView);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn){
			this.finish();
		}
	}

	private void loadGossipTips(){
		showLoading("");
		ApiClient.request(this, "gossip_tip", null, new StringCallback() {
			
			@Override
			public void onResult(String result) {
				try {
					JSONObject jobject = new JSONObject(result);
					// getBoolean throws when "success" is absent, which sends control to the catch
					// branch. That branch still refreshes the list, picks a state and dismisses
					// the loader.
					if (jobject.getBoolean("success")) {
						JSONArray array = jobject.getJSONArray("data");
						for (int i = 0; i < array.length(); i++) {
							messages.put(array.getJSONObject(i));
						}
						adapter.notifyDataSetChanged();
						// The watched call is made only after a successful load. It is posted to
						// the handler, which was created on the main thread with the activity,
						// rather than sent directly from the callback.
						Message message = new Message();
						message.what = 257;
						handler.sendMessage(message);
					}
					listView.checkEndOfList(1,15,0);
					if(messages.length()>0){
						showState(2);
					}else{
						showState(1);
					}
					dismissLoading();
				} catch (JSONException e) {
					e.printStackTrace();
					adapter.notifyDataSetChanged();
					showState(messages.length() > 0 ? 2 : 1);
					dismissLoading();
				}
				
			}
		});
	}

	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message message) {
			// Only the value 257 set in loadGossipTips triggers the request; other messages go
			// straight to the base handler.
			if (message.what == 257) {
				ApiClient.request(GossipMessageActivity.this, "gossip_tipwatched",null, new StringCallback() {
					
					@Override
					public void onResult(String result) {
						try {
							new JSONObject(result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
			super.handleMessage(message);
		};
	};

	/**
	 * State 1 shows the empty layout and state 2 the list; any other value changes nothing.
	 */
	private void showState(int state) {
		switch (state) {
		case 1:
			dataLayout.setVisibility(View.GONE);
			emptyDataLayout.setVisibility(View.VISIBLE);
			break;
		case 2:
			dataLayout.setVisibility(View.VISIBLE);
			emptyDataLayout.setVisibility(View.GONE);
			break;
		}
	}

	class MessageAdapter extends BaseAdapter {

		private Context context;

		public MessageAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return messages.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			try {
				ViewHolder holder = null;
				if (view == null) {
					view = LayoutInflater.from(context).inflate(R.layout.avtivity_bagua_message_item, null);
					holder = new ViewHolder();
					holder.contentText = (TextView) view.findViewById(R.id.bagua_content);
					holder.replyText = (TextView) view.findViewById(R.id.bagua_replay);
					holder.goLookText = (TextView) view.findViewById(R.id.go_look);
					holder.replayTimeText = (TextView) view.findViewById(R.id.replay_time);
					view.setTag(holder);
				} else {
					holder = (ViewHolder) view.getTag();
				}
				// Recycled rows still carry the previous row's listener. Clearing it first means
				// that if getString below throws for a missing gossip_id, the row has no click
				// target instead of opening the old gossip.
				view.setOnClickListener(null);

				JSONObject jobject = messages.getJSONObject(position);
				holder.contentText.setText(jobject.optString("title"));
				holder.replayTimeText.setText(jobject.optString("create_time"));

				String add = jobject.optString("add");
				if(!TextUtils.isEmpty(add)){
					// The add text is appended in red through Html.fromHtml. For example, content
					// "hi" with add "3" renders "hi 3" with the 3 in red; with no add, the plain
					// content is shown.
					holder.replyText.setText (Html.fromHtml(jobject.optString("content")+" <font color=#ff0000>"+add+"</font> "));
				}else{
					holder.replyText.setText(jobject.optString("content"));
				}
				final String gossipId = jobject.getString("gossip_id");
				view.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						CommonUtils.launchActivityWithExtra(GossipMessageActivity.this,
								GossipDetailActivity.class, "gossip_id", gossipId);
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return view;
		}
	}

	class ViewHolder {
		TextView contentText, replyText, goLookText,replayTimeText;
	}
}
