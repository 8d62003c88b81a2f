/*
 * Backs the list of search suggestions: refresh swaps in a list of JSON rows plus the typed
 * keyword and redraws, and getView shows each row's name with matching characters coloured orange.
 * Tapping a row calls back into the hosting HomePageSearchActivity to save the name as history and
 * then search for it, so the adapter must be built with that activity.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.HomePageSearchActivity;
import com.app.huibo.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 搜索适配器
 */

public class HomePageSearchAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater mInflater;
    private List<JSONObject> jobs = new ArrayList<>();
    /**
     * Starts empty so that getView can call toCharArray before the first refresh.
     */
    private String keyword = "";

    public HomePageSearchAdapter(Activity context) {

        activity = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list itself rather than a copy, then redraws the list.
     */
    public void refresh(List<JSONObject> data, String keyword) {

        jobs = data;
        this.keyword = keyword;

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
    public View getView(int i, View convertView, ViewGroup viewGroup) {

        View view = convertView;

        try {

            final JSONObject jsonObject = jobs.get(i);
            SearchViewHolder holder;

            if (view == null) {

                holder = new SearchViewHolder();
                view = mInflater.inflate(R.layout.item_common_home_page_search, null);
                holder.nameText = (TextView) view.findViewById(R.id.tv_searchValue);

                view.setTag(holder);
            } else {
                holder = (SearchViewHolder) view.getTag();
            }

            final String name = jsonObject.optString("name");
            // Colours each name character that appears anywhere in the keyword, one character at a
            // time, so order and repeats in the keyword do not matter. For example, name "Java开发"
            // with keyword "开" gives "Java<font color='#ff7200'>开</font>发". An empty keyword
            // leaves the name unmarked.
            char[] keywordArray = keyword.toCharArray();
            char[] nameArray = name.toCharArray();
            String result = "";

            for (char nameChar : nameArray) {
                String temp = nameChar + "";

                boolean highlight = false;

                for (char keywordChar : keywordArray) {
                    if ((nameChar + "").equals(keywordChar + "")) {
                        highlight = true;
                    }
                }

                if (highlight) {
                    temp = "<font color='#ff7200'>" + temp + "</font>";
                }

                result += temp;
            }

            // The built string is converted with parseHtml so the font tags become colour spans.
            holder.nameText.setText(CommonUtils.parseHtml(result));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ((HomePageSearchActivity) activity).saveHistory(name);
                    ((HomePageSearchActivity) activity).startSearch(name, "");
                }
            });

            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }

    private class SearchViewHolder {

        TextView nameText;
    }
}
