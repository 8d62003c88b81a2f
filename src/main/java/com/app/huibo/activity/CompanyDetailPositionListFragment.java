/*
 * Shows a company's job positions as a paged list with pull-down refresh, pull-up paging and a row
 * of category tags that filters the query. Every load goes through loadPositions, which sends
 * queryParams with the current page, page size and defaultText, merges the reply into positions
 * and hands that list to the adapter. The first successful reply also builds the tags via
 * showScreenOptions; tapping a tag writes its code into queryParams and restarts from page one
 * through resetAndReload. Each reload must reset pageIndex and defaultText before calling
 * loadPositions.
 */
package com.app.huibo.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.activity.adapter.JobListAdapter;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.AutoLineFeedWidget;
import com.app.huibo.widget.SListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 企业详情-职位列表
 */
public class CompanyDetailPositionListFragment extends BaseFragment implements AutoLineFeedWidget.LinesListener
{
	private View rootView;
	private SListView listView;
	private JobListAdapter adapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	private RelativeLayout screeningLayout;                                 	//职位筛选view(首次加载时判断是否显示)
	private TextView selectedTextView = null;                                   //筛选所选中的view
	private AutoLineFeedWidget positionLabelWidget;                         	//职位类别标签
	private ImageView showAllIcon;                                              //显示更多的开关
	private HashMap<String, String> queryParams = new HashMap<>();           	//查询参数
	private List<JSONObject> positions = new ArrayList<>();                  	//企业职位
	private JSONArray jobSortList = null;                                       //筛选职位类别数据
	/**
	 * Collapsed limit for the tag row, and also the line count above which onLinesCounted shows
	 * the expand icon.
	 */
	private int  maxCollapsedLines = 3;

	private boolean loading = false;

	/**
	 * Wraps the query map in the arguments Bundle under "data"; with null no arguments are set, so
	 * onCreate keeps the empty default map.
	 */
	public static CompanyDetailPositionListFragment newInstance(HashMap<String, String> queryParams)
	{
		CompanyDetailPositionListFragment fragment = new CompanyDetailPositionListFragment();
		if(queryParams != null)
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable("data", queryParams);
			fragment.setArguments(bundle);
		}
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if(getArguments() != null)
			queryParams = (HashMap<String, String>) getArguments().getSerializable("data");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept across view recreations and detached from its previous parent
		// below, since a view can have only one parent; loading then starts again with the current
		// paging values.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.fragment_company_detail_position, null);
			initViews();
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();
		if(parent != null)
			parent.removeView(rootView);

		// 1:加载中 2:加载成功 3:加载失败
		showLoadingState(1);
		loadPositions();
		return rootView;
	}

	private void initViews()
	{
		initLoadingFailViews(rootView);
		initLoadingViews(rootView);
		initListViews();

		screeningLayout = (RelativeLayout) findChildView(rootView, R.id.rl_screeningPositions);
		positionLabelWidget = (AutoLineFeedWidget) findChildView(rootView, R.id.al_positionLabel);
		screeningLayout.setVisibility(View.GONE);

		showAllIcon = (ImageView) findChildViewWithClick(rootView, R.id.iv_showAllJobCategory, true);
	}

	private void initListViews()
	{
		// 实例化
		listView = (SListView) findChildView(rootView, R.id.listView);
		swipeRefreshLayout = (SwipeRefreshLayout) findChildView(rootView, R.id.swipeRefreshLayout);
		listView.setSwipeRefreshLayout(swipeRefreshLayout);
		//adapter
		adapter = new JobListAdapter(getActivity());
		listView.setAdapter(adapter);
		//下拉刷新
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			public void onRefresh()
			{
				swipeRefreshLayout.setRefreshing(true);
				// A pull-down goes back to page one and clears defaultText, so the reply's "time"
				// becomes the new token for later pages.
				pageIndex = 1;
				defaultText = "";
				loadPositions();
			}
		});
		//向上拉加载下一页
		listView.setUpPullRefreshListener(new SListView.OnUpPullRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				++pageIndex;
				loadPositions();
			}
		});
	}

	@Override
	public void onClick(View view)
	{
		super.onClick(view);
		int id = view.getId();

		if (id == R.id.iv_showAllJobCategory)
		{
			// Toggles the tag row: a current limit of 0 rebuilds it with maxCollapsedLines (3),
			// any other limit rebuilds it with 0; the icon is then picked from the new limit.
			showScreenOptions(positionLabelWidget.getMaxShowLines() == 0 ? maxCollapsedLines : 0);
			showAllIcon.setImageResource(positionLabelWidget.getMaxShowLines() == 0 ?
					R.mipmap.enterprise_upper_icon : R.mipmap.enterprise_lower_icon);
		}
	}

	/*
	加载企业职位
	*/
	private void loadPositions()
	{
		//添加分页参数
		queryParams.put("page_pageno", ""+pageIndex);
		queryParams.put("page_pagesize", ""+pageSize);
		// defaultText is "" for the first page and afterwards holds the "time" from the first
		// page's reply, so every later page of the same listing sends the same token.
		queryParams.put("updateflag", defaultText);

		ApiClient.request(getActivity(), "query_company_position", queryParams, new StringCallback() {
			@Override
			public void onResult(String json)
			{
				// success is the server flag; loadSuccess is true only when this page returned at
				// least one item, and both go to the list view to end its paging state.
				boolean success = false, loadSuccess = false;
				try
				{
					JSONObject object = new JSONObject(json);
					success = object.optBoolean("success");
					if (success)
					{
						// Page 1 or below replaces the list instead of appending and stores the
						// reply's "time" for the following pages.
						if (pageIndex <= 1)
						{
							//初始化
							pageIndex = 1;
							defaultText = object.optString("time");
							positions.clear();
						}
						JSONObject data = object.optJSONObject("data");
						JSONArray array = data.optJSONArray("data");
						int len = array.length();
						for (int i = 0; i < len; i++)
							positions.add(array.optJSONObject(i));
						//设置职位筛选标签
						if (screeningLayout.getVisibility() == View.GONE)
						{
							jobSortList = data.optJSONArray("jobsort_list");
							showScreenOptions(maxCollapsedLines);
						}
						len = array.length();
						loadSuccess = len > 0;
					}
					listView.onLoadDataOver(success, loadSuccess);
					// With items already shown, a failed page only raises a toast; an empty list
					// switches to the error state, with a no-positions message when the call
					// succeeded or the server "msg" when it did not.
					if (positions.size() > 0)
					{
						showLoadingState(2);
						if (!success)
							ToastUtils.showToast("加载数据失败!");
					}
					else
					{
						String errorMsg = success ? "该公司暂时没有招聘职位!" : object.optString("msg");
						showLoadingState(3, errorMsg);
					}
				}
				catch (JSONException e)
				{
					showLoadingState(3, "对不起，没找到您要的信息！");
					ExceptionLog.logMessage(e.getLocalizedMessage());
				}
				finally
				{
					// Runs even after a parse error: a failed page above 1 steps pageIndex back,
					// e.g. a failed page 3 leaves 2, so the next pull-up asks for 3 again. The
					// adapter always receives the current list.
					if (!success && pageIndex > 1)
						pageIndex--;
					swipeRefreshLayout.setRefreshing(false);
					adapter.setItems(positions);
				}
			}
		});
	}

	//显示状态
	@Override
	public void showLoadingState(int mLoadingState)
	{
		super.showLoadingState(mLoadingState);
		// The list area is visible only in state 2; loading and failure states hide it.
		swipeRefreshLayout.setVisibility(mLoadingState == 2 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onLoadingFailClick()
	{
		super.onLoadingFailClick();
		resetAndReload();
	}

	private void resetAndReload()
	{
		pageIndex = 1;
		defaultText = "";
		showLoadingState(1);
		loadPositions();
	}

	/*
	显示职位类别筛选标签
	 */
	private void showScreenOptions(int limit)
	{
		try
		{
			if (jobSortList == null || jobSortList.length() <= 1)
			{
				screeningLayout.setVisibility(View.GONE);
				return;
			}
			screeningLayout.setVisibility(View.VISIBLE);

			positionLabelWidget.removeAllViews();
			positionLabelWidget.setSpacing(10, 10);
			positionLabelWidget.setMaxShowLines(limit);
			positionLabelWidget.setLinesListener(this);
			for (int i = 0; i < jobSortList.length(); i++)
			{
				//加载布局
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_company_detial_screen_position, null);
				final TextView txt = (TextView) view.findViewById(R.id.tv_screenPosition);
				final JSONObject obj = jobSortList.optJSONObject(i);
				txt.setText(obj.optString("name"));
				final String code = obj.optString("code");
				// Tag "1" marks the selected button and "0" the others; a category whose code
				// equals the "code" already in queryParams starts selected.
				txt.setTag("0");
				if (code.equals(CommonUtils.getMapValue(queryParams, "code")))
				{
					queryParams.put("code", code);					//设置参数
					txt.setTag("1");
					selectedTextView = txt;
				}
				styleScreenButton(txt, CommonUtils.getViewTag(txt).equals("1"));
				txt.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Tapping the selected tag does nothing; another tag restyles the previous
						// one, stores its code and reloads from page one.
						if (!CommonUtils.getViewTag(txt).equals("1"))
						{
							//将之前的样式还原
							styleScreenButton(selectedTextView, false);
							selectedTextView = txt;
							styleScreenButton(txt, true);
							queryParams.put("code", code);
							resetAndReload();
						}
					}
				});
				positionLabelWidget.addView(view);
			}
		}
		catch (Exception e)
		{
			// Any failure while building the tags hides the whole row instead of leaving it partly
			// built.
			screeningLayout.setVisibility(View.GONE);
			ExceptionLog.logMessage(e.getLocalizedMessage());
		}
	}

	/*
	切换筛选按钮样式
	 */
	private void styleScreenButton(TextView button, boolean normal)
	{
		// true gives the selected look (white text, submit background, tag "1"), false the
		// unselected look with tag "0". Null is skipped, which covers the first tap when nothing
		// was selected yet.
		if (button != null)
		{
			button.setTextColor(ContextCompat.getColor(getActivity(), normal ? R.color.white : R.color.color_666666));
			button.setBackgroundResource(normal ?
					R.drawable.common_submit_btn_style : R.drawable.common_cancel_btn_style);
			button.setTag(normal ? "1" : "0");
		}
	}

	@Override
	public void onLinesCounted(int linesCount)
	{
		// The icon shows only when the tags need more than 3 lines; INVISIBLE rather than GONE
		// keeps its space in the layout.
		showAllIcon.setVisibility(linesCount <= maxCollapsedLines ? View.INVISIBLE : View.VISIBLE);
	}
}
