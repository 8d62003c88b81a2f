/*
 * Feeds a list of job fair days into a ListView. setData swaps in the JSON rows. getView reuses
 * one inflated row per visible item through a holder kept in the view's tag, fills in the day's
 * text, and makes a tap open JobFairCompanyListActivity for that day.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.JobFairCompanyListActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class JobFairAdapter extends BaseAdapter {

	private Activity activity;
	private List<JSONObject> jobs = new ArrayList<JSONObject>();
	
	public JobFairAdapter(Activity context){
		activity =context;
	}
	
	/**
	 * Keeps the caller's list object itself rather than a copy; a null argument leaves the current
	 * rows in place and skips the refresh.
	 */
	public void setData(List<JSONObject> datas){
		if(datas!=null){
			jobs =datas;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return jobs.size();
	}

	@Override
	public Object getItem(int i) {
		return null;
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		JobFairViewHolder fairHolder;
		if (view == null) {
			LayoutInflater fairListLayout = LayoutInflater.from(activity);
			// Passing the parent with attachToRoot false lets the row take layout parameters from
			// the list without being added to it here; ListView adds it itself.
			view = fairListLayout.inflate(R.layout.item_job_fair, viewGroup, false);
			fairHolder = new JobFairViewHolder();
			fairHolder.weekText = (TextView) view.findViewById(R.id.tv_week);
			fairHolder.dateText = (TextView) view.findViewById(R.id.tv_date);
			fairHolder.contentText = (TextView) view.findViewById(R.id.tv_content);
			view.setTag(fairHolder);
		} else {
			fairHolder = (JobFairViewHolder) view.getTag();
		}
		try {
			final JSONObject jsonObject = jobs.get(i);
			final String week = jsonObject.optString("week");
			final String date = jsonObject.optString("date");
			fairHolder.weekText.setText(week);
			fairHolder.dateText.setText(date);
			fairHolder.contentText.setText(jsonObject.optString("describe"));
			// The listener is set again on every bind, replacing the one left from the view's
			// previous position, so a recycled row opens its own day.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					HashMap<String, String> params = new HashMap<String, String>();
					// The label is the date and week text joined by a single space.
					params.put("day_week", date+" "+week);
					params.put("date_url", jsonObject.optString("date_url"));
					CommonUtils.launchActivityWithParams(activity, JobFairCompanyListActivity.class, params);
				}
			});
		} catch (Exception e) {
			// Any failure while binding is only logged, and the row is still returned with
			// whatever text it already held.
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
		return view;
	}

	/**
	 * 招聘会列表条目的控件
	 */
	class JobFairViewHolder {
		TextView weekText;
		TextView dateText;
		TextView contentText;
	}
}
