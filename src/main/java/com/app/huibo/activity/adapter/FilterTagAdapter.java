/*
 * Shows a list of text tags, each carrying a hidden value, where at most one value is selected at
 * a time. setData supplies two parallel arrays, display names and values. getView draws the row
 * whose value equals selectedValue with a different left icon. Tapping a tag toggles
 * selectedValue, passes the new value to the listener and redraws every row.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;

/**
 * 标签适配器
 */

public class FilterTagAdapter extends BaseAdapter {

    private Activity activity;

    /**
     * Empty arrays make getCount return 0 before setData is called; the two arrays are read by the
     * same index, so tags needs at least as many entries as names.
     */
    private String[] names = new String[0], tagValues = new String[0];

    /**
     * Starts null, so no row matches until the first tap; deselecting sets it to "" rather than
     * null.
     */
    private String selectedValue;

    private OnTagSelectedListener listener;

    public FilterTagAdapter(Activity activity, OnTagSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setData(String[] names, String[] tags) {
        this.names = names;
        this.tagValues = tags;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        return names[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is not reused; every call builds a fresh TextView.
        TextView textView = new TextView(activity);
        textView.setTextSize(13);
        textView.setText(names[position]);
        // The value is kept as the view tag and read back through CommonUtils.getViewTag, both to
        // pick the icon and in the click handler.
        textView.setTag(tagValues[position]);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.color_666666));
        textView.setCompoundDrawablesWithIntrinsicBounds(
                CommonUtils.getViewTag(textView).equals(selectedValue) ? R.mipmap.dianjixiaoguo : R.mipmap.jubaomorenyuan,
                0, 0, 0);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setCompoundDrawablePadding(8);
        // Odd positions (1, 3, 5…) get 5dp extra left padding; even positions get none.
        if (position % 2 != 0) {
            textView.setPadding(CommonUtils.dpToPx(5), 0, 0, 0);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = CommonUtils.getViewTag(view);
                // Tapping the already selected tag clears the selection, so the listener receives
                // "" for "nothing selected"; tapping any other tag replaces it.
                if (value.equals(selectedValue)) {
                    selectedValue = "";
                } else {
                    selectedValue = value;
                }
                if (listener != null) {
                    listener.onTagSelected(selectedValue);
                }
                // Redrawing is what removes the selected icon from the previously chosen row.
                notifyDataSetChanged();

            }
        });

        return textView;
    }


    /**
     * 控件的选中点击接口
     */
    public interface OnTagSelectedListener {
        void onTagSelected(String s);
    }
}
