/*
 * Drives a looping ViewPager of profile cards. Pages are built from prepared views, and their text
 * and image come from the JSON items. With exactly one item the pager has one page. Any other
 * count reports Integer.MAX_VALUE pages, so swiping appears endless. instantiateItem maps each
 * pager position onto a view and item by the same modulo index and fills the card.
 */
package com.app.huibo.activity.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ImageLoader;

import java.util.List;

import org.json.JSONObject;

public class MyViewPagerAdapter extends PagerAdapter {

    private List<View> views;
    private List<JSONObject> items;
    /**
     * Fixed at construction, so adding views to the list later does not change the wrap-around
     * cycle.
     */
    private int viewCount;
    private Activity activity;

    public MyViewPagerAdapter(Activity activity, List<View> views, List<JSONObject> items) {
        this.activity = activity;
        this.views = views;
        this.items = items;
        viewCount = views.size();
    }

    @Override
    public int getCount() {
        // Reporting a huge count lets the pager scroll far in either direction while positions
        // keep wrapping through the real items.
        return items.size() != 1 ? Integer.MAX_VALUE : 1;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // With three views, position 7 maps to index 1, and the same index picks the JSON item, so
        // items needs at least as many entries as views.
        int index = position % viewCount;
        View view = views.get(index);
        ImageView imageView = (ImageView) view.findViewById(R.id.iv_productIntroduce);
        TextView title = (TextView) view.findViewById(R.id.tv_productTitle);
        TextView position_name = (TextView) view.findViewById(R.id.tv_positionName);
        TextView content = (TextView) view.findViewById(R.id.tv_productIntroduce);
        View imageNumber = view.findViewById(R.id.tv_productImageNumber);
        imageNumber.setVisibility(View.GONE);
        content.setMaxLines(5);
        position_name.setVisibility(View.VISIBLE);
        JSONObject object = items.get(index);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The image is fixed at 95 dp by 110 dp with a 10 dp end margin, replacing whatever size
        // the layout gave it.
        lp.height = CommonUtils.dpToPx(110.0F);
        lp.width = CommonUtils.dpToPx(95.0F);
        lp.setMarginEnd(CommonUtils.dpToPx(10.0F));
        imageView.setLayoutParams(lp);
        ImageLoader.getInstance().display(activity, object.optString("single_img"), imageView, R.mipmap.weijiazaizhaopianx1);
        title.setText(object.optString("name"));
        // The position text is prefixed with " / " so it reads as a continuation of the name shown
        // in the title view.
        position_name.setText(" / " + object.optString("position"));
        content.setText(object.optString("details"));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The view is detached so the same reused view object can be added again when its index
        // comes round.
        container.removeView((View) object);
    }
}
