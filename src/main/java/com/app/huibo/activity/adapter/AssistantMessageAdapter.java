/*
 * Binds a JSON array of assistant messages to list rows, each showing date, title, optional
 * content text, and two blocks of "name: content" lines rebuilt from the item's top_items and
 * bottom_items on every bind. Nothing shows until setItems supplies a non-null array, which also
 * stores the listType that clicks read later. A row is clickable only when its url_type is
 * non-empty. A click then opens a web view, a fixed screen, or a company or job detail page built
 * from the item's other_params key/value list, chosen by listType and url_type.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.BlueCreateAndEditResumeActivity;
import com.app.huibo.activity.CompanyDetailActivity;
import com.app.huibo.activity.InterviewNoteActivity;
import com.app.huibo.activity.JobDetailSlideActivity;
import com.app.huibo.activity.MyAlreadyReleasedHouseActivity;
import com.app.huibo.activity.NewUserGuideMessageActivity;
import com.app.huibo.activity.RentHouseBrokerActivity;
import com.app.huibo.activity.ResumeEditActivity;
import com.app.huibo.activity.WhoLookMyResumeActivity;
import com.app.huibo.activity.X5WebView;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AssistantMessageAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Starts as an empty array so getCount returns 0 before setItems is called; later it holds the
     * caller's array object itself.
     */
    private JSONArray items = new JSONArray();
    /**
     * Read only inside click handlers at click time; the value 2 sends every clickable row to the
     * web view whatever its url_type.
     */
    private int listType;
    public AssistantMessageAdapter(Activity activity) {

        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
    }

    /**
     * A null array is ignored and keeps the previous rows and listType; otherwise both are
     * replaced together and the list redraws.
     */
    public void setItems(JSONArray items, int listType) {
        if (items != null) {
            this.items = items;
            this.listType = listType;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        // opt returns null for an out-of-range position instead of throwing.
        return items.opt(position);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        AssistantViewHolder holder = null;
        // The first bind inflates the layout and caches its views in a holder on the tag; recycled
        // rows reuse that holder.
        if (convertView == null) {
            holder = new AssistantViewHolder();
            convertView = inflater.inflate(R.layout.activity_assistant_message_item, null);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.title = (TextView) convertView.findViewById(R.id.tv_messageTitle);
            holder.topItems = (LinearLayout) convertView.findViewById(R.id.ll_topItems);
            holder.content = (TextView) convertView.findViewById(R.id.tv_content);
            holder.bottomItems = (LinearLayout) convertView.findViewById(R.id.ll_bottomItems);
            holder.arrow = (ImageView)convertView.findViewById(R.id.iv_arrow);
            holder.line = convertView.findViewById(R.id.view_line);
            holder.titleLine = convertView.findViewById(R.id.view_titleLine);
            convertView.setTag(holder);
        } else {
            holder = (AssistantViewHolder) convertView.getTag();
        }
        // Every field, child list and listener is set again below because a recycled row still
        // carries the previous message's state.
        final JSONObject item = items.optJSONObject(position);
        // optString returns an empty string for a missing key, so absent content hides the view
        // instead of leaving a blank gap.
        holder.content.setVisibility(TextUtils.isEmpty(item.optString("content"))
                ? View.GONE : View.VISIBLE);
        holder.content.setText(item.optString("content"));
        holder.time.setText(item.optString("date"));
        holder.title.setText(item.optString("title"));
        final JSONArray topJsonArray = item.optJSONArray("top_items");
        final JSONArray bottomJsonArray = item.optJSONArray("bottom_items");
        // Both containers are emptied first; without this, lines from the row this view showed
        // before would pile up under the new ones.
        holder.topItems.removeAllViews();
        holder.bottomItems.removeAllViews();
        final int topCount = topJsonArray.length();
        final int bottomCount = bottomJsonArray.length();
        for (int i = 0; i < topCount; i++) {
            JSONObject topObject = topJsonArray.optJSONObject(i);
            View topView = inflater.inflate(R.layout.activity_assistant_message_text_item, null);
            TextView topText = (TextView)topView.findViewById(R.id.tv_reportSure);
            // For important lines only the value is wrapped in a coloured font span, and concat
            // keeps that span. For example name "Salary", content "5k", is_important "1" gives
            // "Salary: 5k" with only "5k" coloured.
            if (topObject.optString("is_important").equals("1")) {
                topText.setText(TextUtils.concat(topObject.optString("target_name") + ": ", Html.fromHtml("<font color='#ff9600'>" + topObject.optString("target_content")+"</font>")));
            } else {
                topText.setText(topObject.optString("target_name") + ": " + topObject.optString("target_content"));
            }
            holder.topItems.addView(topView);
        }
        for (int i = 0; i < bottomCount; i++) {
            JSONObject bottomObject = bottomJsonArray.optJSONObject(i);
            View bottomView = inflater.inflate(R.layout.activity_assistant_message_text_item, null);
            TextView bottomText = (TextView)bottomView.findViewById(R.id.tv_reportSure);
            String isImportant = bottomObject.optString("is_important");
            // Bottom lines sit wholly inside an outer grey font span; an important value gets a
            // nested span, so only the value takes the highlight colour.
            if ("1".equals(isImportant)) {
                bottomText.setText(Html.fromHtml("<font color='#999999'>" + bottomObject.optString("target_name") + ": <font color='#ff9600'>" + bottomObject.optString("target_content")+"</font>"+"</font>"));
            } else {
                bottomText.setText(Html.fromHtml("<font color='#999999'>" + bottomObject.optString("target_name") + ": " + bottomObject.optString("target_content")+"</font>"));
            }
            holder.bottomItems.addView(bottomView);
        }

        // Example: topCount 2, bottomCount 0 shows the top block, hides the bottom block and the
        // separator, and shows titleLine. Only when both blocks have lines does the separator
        // appear and titleLine hide.
        holder.topItems.setVisibility(topCount > 0 ? View.VISIBLE:View.GONE);
        holder.bottomItems.setVisibility(bottomCount > 0 ? View.VISIBLE:View.GONE);
        holder.line.setVisibility(topCount > 0 && bottomCount > 0 ? View.VISIBLE : View.GONE);
        holder.titleLine.setVisibility(topCount > 0 && bottomCount > 0 ? View.GONE : View.VISIBLE);

        // An empty or missing url_type hides the arrow and leaves the row without a click action.
        final String urlType = item.optString("url_type");
        if (!TextUtils.isEmpty(urlType)) {
            holder.arrow.setVisibility(View.VISIBLE);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listType 2 overrides every url_type branch below and opens the item's url in
                    // the web view.
                    if (listType == 2) {
                        CommonUtils.launchActivityWithExtra(activity, X5WebView.class, "url", item.optString("url"));
                    } else {
                        // Each url_type string maps to one destination. A non-empty value not
                        // listed here, such as "1", still shows the arrow, but a click does
                        // nothing.
                        if (urlType.equals("-1")) {
                            CommonUtils.launchActivity(activity, NewUserGuideMessageActivity.class);
                        } else if (urlType.equals("0")) {
                            CommonUtils.launchActivityWithExtra(activity, X5WebView.class, "url", item.optString("url"));
                        } else if (urlType.equals("2")) {
                            // The resume editor is picked by AppPreferences.getChange(), and the
                            // current activity is then finished.
                            CommonUtils.launchActivity(activity, AppPreferences.getChange() ? BlueCreateAndEditResumeActivity.class : ResumeEditActivity.class);
                            activity.finish();
                        } else if (urlType.equals("3") || urlType.equals("4")) {
                            // Codes "3" and "4" share one path; "4" passes true, giving
                            // showWhichPage "1", and "3" gives "0".
                            openCompanyDetail(item, urlType.equals("4"));
                        } else if (urlType.equals("5")) {
                            CommonUtils.launchActivity(activity, InterviewNoteActivity.class);
                        } else if (urlType.equals("6")) {
                            CommonUtils.launchActivity(activity, WhoLookMyResumeActivity.class);
                        } else if (urlType.equals("7")) {
                            // Codes "7" and "11" open the same screen, differing only in the
                            // currentPage extra ("2" and "3").
                            CommonUtils.launchActivityWithExtra(activity, MyAlreadyReleasedHouseActivity.class, "currentPage", "2");
                        } else if (urlType.equals("8")) {
                            CommonUtils.launchActivity(activity, RentHouseBrokerActivity.class);
                        } else if (urlType.equals("9")) {
                            openJobDetail(item);
                        } else if(urlType.equals("11")){
                            CommonUtils.launchActivityWithExtra(activity,MyAlreadyReleasedHouseActivity.class,"currentPage","3");
                        }
                    }
                }
            });
        } else {
            holder.arrow.setVisibility(View.GONE);
            // Both the listener and the clickable flag are reset, since a recycled view may still
            // carry a listener from a clickable row.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so getView avoids repeated findViewById calls on recycled rows.
     */
    public class AssistantViewHolder {
        private TextView time;
        private TextView title;
        private TextView content;
        private LinearLayout topItems;
        private LinearLayout bottomItems;
        private ImageView arrow;
        private View line;
        private View titleLine;
    }

    /**
     * Turns an array of {"key","value"} objects into a map. For example
     * [{"key":"job_flag","value":"a1"}] gives {job_flag=a1}. A repeated key keeps its last value.
     * A null or empty array returns null, and any exception while building, such as a non-object
     * element, also returns null.
     */
    private HashMap<String, String> parseParams(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                HashMap<String, String> hashMap = new HashMap<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    hashMap.put(jsonObject.optString("key"), jsonObject.optString("value"));
                }
                return hashMap;
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return null;
    }

    /**
     * Only the job_flag entry of other_params is used; when it is missing or empty, nothing opens.
     * The remaining detail arguments are passed as empty strings and 0.
     */
    private void openJobDetail(JSONObject jsonObject) {
        JSONArray jsonArray = jsonObject.optJSONArray("other_params");
        HashMap<String, String> params = parseParams(jsonArray);
        String jobFlag = "";
        if (params != null && params.size() > 0) {
            jobFlag = CommonUtils.getMapValue(params, "job_flag");
        }
        if (!TextUtils.isEmpty(jobFlag)) {
            JobDetailSlideActivity.startJobDetail(activity, "", jobFlag, "", "", "", 0);
        }
    }

    /**
     * Forwards every other_params pair to the company detail screen plus showWhichPage, which
     * overwrites a same-named key from the server. A missing or empty other_params opens nothing.
     */
    private void openCompanyDetail(JSONObject jsonObject, boolean isCompanyDetail) {
        JSONArray jsonArray = jsonObject.optJSONArray("other_params");
        HashMap<String, String> params = parseParams(jsonArray);
        if (params != null && params.size() > 0) {
            params.put("showWhichPage", isCompanyDetail ? "1" : "0");
            CommonUtils.launchActivityWithParams(activity, CompanyDetailActivity.class, params);
        }
    }
}
