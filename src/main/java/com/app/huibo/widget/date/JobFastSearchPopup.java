/*
 * A full-screen popup for a job search where the user picks tags to look for and tags to hide, and
 * reports the choice through FastSearchListener. The shared state is selectedCodes, a map from tag
 * code to display name: each tag view reads it when drawn and writes it when tapped.
 * showSearchResults fills selectedTags, and refreshTags(false) and submitSelection read that list,
 * so showSearchResults needs to run before either. OK turns selectedCodes and selectedTags into
 * comma-joined strings for onSelected. Deleting a custom hide tag reports the trimmed result array
 * through onResultsUpdated.
 */
package com.app.huibo.widget.date;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.activity.AddShieldCompanyActivity;
import com.app.huibo.activity.ShieldCompanyActivity;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.JsonUtils;
import com.app.huibo.widget.AutoLineFeedWidget;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobFastSearchPopup extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private FastSearchListener listener;
    /**
     * When true, the two fixed hide tags start selected and the add-condition link can be shown.
     */
    private boolean showIntermediaryOptions;
    /**
     * Custom hide tags are keyed as hideCodePrefix plus their list index, so buildTagList rebuilds
     * this map whenever the list is rebuilt.
     */
    private HashMap<String, String> selectedCodes = new HashMap<>();
    private JSONArray categoryTags = null;
    /**
     * Hide-tag list built by buildTagList: positions 0 and 1 hold the two fixed tags, and custom
     * tags start at position 2.
     */
    private JSONArray selectedTags = null;
    /**
     * Index i here matches index i + 2 in selectedTags; the delete handler relies on that offset.
     */
    private JSONArray searchResults = null;
    private AutoLineFeedWidget wantLookWidget;
    private AutoLineFeedWidget notWantLookWidget;
    private TextView rejectCompanyText;
    private TextView addConditionText;
    private final String hideCodePrefix = "customHideCode";

    public JobFastSearchPopup(Activity activity, boolean showIntermediaryOptions) {
        this.activity = activity;
        this.showIntermediaryOptions = showIntermediaryOptions;
        try {
            // org.json accepts single-quoted strings; if parsing throws, categoryTags stays null
            // and refreshTags(true) draws nothing.
            categoryTags = new JSONArray("[{'code':'07','name':'聊工作'},{'code':'01','name':'回复率高'},{'code':'02','name':'急聘'},{'code':'03','name':'名企'},{'code':'04','name':'简历必回'}]");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (showIntermediaryOptions) {
            selectedCodes.put("05", "假招聘转招生机构");
            selectedCodes.put("06", "中介/代招机构");
        }

        initView();
    }

    /**
     * Rebuilds the hide list from results, shows the reject-company line with keyword underlined,
     * then redraws both tag rows.
     */
    public void showSearchResults(JSONArray results, String rejectCompany, String keyword, String selectedName) {
        buildTagList(results, selectedName);

        rejectCompanyText.setVisibility(TextUtils.isEmpty(rejectCompany) ? View.GONE : View.VISIBLE);
        if (!TextUtils.isEmpty(rejectCompany)) {
            int pos = rejectCompany.indexOf(keyword);
            // Wraps the first occurrence of keyword in underline tags, e.g. rejectCompany "ABCD"
            // with keyword "BC" becomes "A<u>BC</u>D".
            String result = rejectCompany.substring(0, pos) + "<u>" + keyword + "</u>" + rejectCompany.substring(pos + keyword.length(), rejectCompany.length());
            rejectCompanyText.setText(CommonUtils.parseHtml("<font color=#999999>" + result));
        }

        // Stored after the list is rebuilt so the delete handlers can trim it in step with
        // selectedTags.
        searchResults = results;
        refreshTags(true);
        refreshTags(false);
    }

    private void initView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.popup_job_list_fast_search, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
        setBackgroundDrawable(colorDrawable);
        LinearLayout ll_popup = view.findViewById(R.id.ll_popup);
        ll_popup.getBackground().setAlpha(110);

        wantLookWidget = view.findViewById(R.id.al_wantLookSearch);
        notWantLookWidget = view.findViewById(R.id.al_notWantLookSearch);
        rejectCompanyText = view.findViewById(R.id.tv_rejectCompanyName);
        addConditionText = view.findViewById(R.id.tv_addSearchCondition);

        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        // ll_data has no case in onClick, so taps inside the content area are consumed and do not
        // reach the root view's dismiss listener.
        view.findViewById(R.id.ll_data).setOnClickListener(this);
        view.findViewById(R.id.btn_ok).setOnClickListener(this);
        addConditionText.setOnClickListener(this);
        rejectCompanyText.setOnClickListener(this);
        // The root view fills the whole window, so a tap on the dimmed area outside the content
        // closes the popup.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * isSearch true draws categoryTags into wantLookWidget; false draws selectedTags into
     * notWantLookWidget. Each tag's selected state comes from selectedCodes, and the view tag "1"
     * or "0" mirrors that state for the click handlers.
     */
    private void refreshTags(boolean isSearch) {
        JSONArray tags = isSearch ? categoryTags : selectedTags;
        if (!isSearch) {
            // The link is visible while the hide list holds at most 6 tags, which is the 2 fixed
            // tags plus up to 4 custom ones.
            addConditionText.setVisibility(showIntermediaryOptions && selectedTags.length() < 7 ? View.VISIBLE : View.GONE);
        }
        // The null check comes after the link update, so the link's visibility is refreshed even
        // when there is no list to draw.
        if (tags == null) return;

        AutoLineFeedWidget widget = isSearch ? wantLookWidget : notWantLookWidget;
        widget.removeAllViews();

        for (int i = 0; i < tags.length(); i++) {
            JSONObject obj = tags.optJSONObject(i);
            final View view = LayoutInflater.from(activity).inflate(R.layout.common_dialog_rectangle_item, null);
            final TextView textView = view.findViewById(R.id.textView);
            View deleteView = view.findViewById(R.id.iv_delete);
            final String name = obj.optString("name");
            textView.setText(name);
            final String code = obj.optString("code");
            deleteView.setVisibility(isSearch ? View.GONE : View.VISIBLE);
            // The two fixed hide tags at positions 0 and 1 cannot be deleted.
            if (i < 2) deleteView.setVisibility(View.GONE);
            textView.setTag("0");
            for (final String key : selectedCodes.keySet()) {
                if (code.equals(key)) {
                    textView.setSelected(true);
                    textView.setTag("1");
                }
            }

            final int position = i;
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedTags = JsonUtils.removeAt(selectedTags, position);
                    if (searchResults != null && searchResults.length() > 0) {
                        // The result index is the tag position minus the 2 fixed tags, e.g.
                        // deleting position 3 removes results[1].
                        if (position >= 2) {
                            listener.onResultsUpdated(JsonUtils.removeAt(searchResults, position - 2));
                        }
                    }
                    // Only a selected tag has an entry in selectedCodes to remove.
                    if ("1".equals(CommonUtils.getViewTag(textView))) {
                        selectedCodes.remove(code);
                    }
                    // Only the hide row is redrawn; the search row does not change.
                    refreshTags(false);
                }
            });

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (textView.getTag() != null) {
                        // The tag is toggled, and selectedCodes is updated to match, so OK sees
                        // the new state without a redraw.
                        boolean selected = textView.getTag().toString().equals("1");
                        textView.setSelected(!selected);
                        textView.setTag(selected ? "0" : "1");
                        if (selected) {
                            selectedCodes.remove(code);
                        } else {
                            selectedCodes.put(code, name);
                        }
                    }
                }
            });

            widget.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clearing empties the selection, including the preselected fixed tags, then redraws
            // both rows unselected.
            case R.id.btn_clear:
                selectedCodes.clear();
                refreshTags(false);
                refreshTags(true);
                break;
            case R.id.btn_ok:
                submitSelection();
                break;
            case R.id.tv_addSearchCondition:
                Intent intent = new Intent(activity, AddShieldCompanyActivity.class);
                intent.putExtra("comeFromThatActivity", JobFastSearchPopup.class.getSimpleName());
                // The extra names this popup as the caller; the result returns to the activity's
                // onActivityResult with request code 259.
                activity.startActivityForResult(intent, 259);
                break;
            case R.id.tv_rejectCompanyName:
                // Opens the company-shield screen and closes the popup.
                CommonUtils.launchActivity(activity, ShieldCompanyActivity.class);
                dismiss();
                break;
        }
    }

    /**
     * Selected keys containing the custom prefix add their names to filterId; every other selected
     * key adds its code to filterType. filterName lists every custom tag in selectedTags, whether
     * selected or not. Example: selectedCodes {"05", customHideCode0→"X"} with tags [fixed, fixed,
     * X, Y] gives types "05", ids "X", names "X,Y". The order within types and ids follows HashMap
     * iteration.
     */
    private void submitSelection() {
        String filterType = "", filterId = "", filterName = "";
        Iterator<String> iterator = selectedCodes.keySet().iterator();
        boolean hasSelection = false;
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.contains("customHideCode")) {
                filterId += selectedCodes.get(key) + ",";
            } else {
                filterType += key + ",";
            }
        }

        for (int i = 0; i < selectedTags.length(); i++) {
            // Skips the two fixed tags at positions 0 and 1.
            if (i > 1) {
                JSONObject obj = selectedTags.optJSONObject(i);
                filterName += obj.optString("name") + ",";
            }
        }
        // Drops the trailing comma each loop leaves.
        if (!TextUtils.isEmpty(filterId) && filterId.endsWith(",")) {
            filterId = filterId.substring(0, filterId.length() - 1);
        }
        if (!TextUtils.isEmpty(filterType) && filterType.endsWith(",")) {
            filterType = filterType.substring(0, filterType.length() - 1);
        }
        if (!TextUtils.isEmpty(filterName) && filterName.endsWith(",")) {
            filterName = filterName.substring(0, filterName.length() - 1);
        }

        // True when anything is selected, whether a category tag, a fixed tag or a custom tag.
        if (selectedCodes.size() > 0) hasSelection = true;
        // Without a listener nothing is reported, and the popup does not dismiss itself here.
        if (listener != null) {
            listener.onSelected(filterType, filterId, filterName, hasSelection);
        }
    }

    /**
     * Builds a new hide list: the two fixed tags, then one tag per string in tags with code
     * hideCodePrefix+i. The new map keeps every non-custom selection. It re-keys an old custom
     * selection to its new index when that text is still present.
     */
    private void buildTagList(JSONArray tags, String selectedName) {
        try {
            JSONArray array = new JSONArray();
            JSONObject json1 = new JSONObject();
            json1.put("code", "05");
            json1.put("name", "假招聘转招生机构");
            JSONObject json2 = new JSONObject();
            json2.put("code", "06");
            json2.put("name", "中介/代招机构");
            array.put(json1);
            array.put(json2);

            HashMap<String, String> codes = new HashMap<>();
            HashMap<String, String> oldCustom = new HashMap<>();
            for (String key : selectedCodes.keySet()) {
                if (key.startsWith(hideCodePrefix)) {
                    oldCustom.put(key, selectedCodes.get(key));
                } else {
                    codes.put(key, selectedCodes.get(key));
                }
            }

            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject obj = new JSONObject();
                    String statement = tags.optString(i);
                    obj.put("name", statement);
                    obj.put("code", hideCodePrefix + i);
                    // Matching is by text, so if the same text appears twice in tags, both entries
                    // become selected.
                    if (oldCustom.containsValue(statement)) {
                        codes.put(hideCodePrefix + i, statement);
                    }
                    /**
                     * 传入的name与某条屏蔽描述相同时，默认将这条筛选条件选中
                     */
                    if (!TextUtils.isEmpty(selectedName)) {
                        if (statement.equals(selectedName)) {
                            // An entry whose text equals selectedName is preselected. Entries
                            // selected earlier stay selected if their text is still in the list.
                            codes.put(hideCodePrefix + i, statement);
                        }
                    }
                    array.put(obj);
                }
            }
            // Both fields are replaced together at the end, so an exception leaves the previous
            // list and selection in place.
            selectedTags = array;
            selectedCodes = codes;
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    public void setListener(FastSearchListener listener) {
        this.listener = listener;
    }

    /**
     * On API 24+ the height is the space below the anchor, e.g. a 1920 px screen with the anchor
     * bottom at 400 gives 1520. On older versions it stays MATCH_PARENT.
     */
    @Override
    public void showAsDropDown(View anchor) {
        // 高度限制为锚点下方的屏幕区域
        if (Build.VERSION.SDK_INT >= 24) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);
            int h = anchor.getResources().getDisplayMetrics().heightPixels - rect.bottom;
            setHeight(h);
        }
        super.showAsDropDown(anchor);
    }

    /**
     * onSelected receives the comma-joined strings from submitSelection; onResultsUpdated receives
     * the results minus the deleted entry.
     */
    public interface FastSearchListener {
        void onSelected(String types, String ids, String names, boolean hasSelection);

        void onResultsUpdated(JSONArray results);
    }
}
