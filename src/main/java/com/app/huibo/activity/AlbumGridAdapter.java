/*
 * Shows up to six album photos in a grid of equal square cells, each sized from the screen width
 * once, at construction. setData swaps in the caller's list and delete flag and refreshes the
 * grid. getView parses each entry as a JSON string and reads its "url" field. The value "add"
 * draws an upload tile. Any other value is loaded as a photo with an optional delete button.
 */
package com.app.huibo.activity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AlbumGridAdapter extends BaseAdapter {

    private Activity activity;
    /**
     * Each element is a JSON object string whose "url" field is read in getView; the list object
     * passed to setData is held directly.
     */
    private List<String> urls = new ArrayList<>();
    private boolean showDelete = false;
    private int itemSize;

    public AlbumGridAdapter(Activity activity) {
        this.activity = activity;
        itemSize = computeItemSize();
    }

    /**
     * A null list keeps the previous data, but the delete flag is still updated and the grid still
     * refreshes.
     */
    public void setData(List<String> urls, boolean showDelete) {
        if (urls != null) {
            this.urls = urls;
        }
        this.showDelete = showDelete;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Lists of seven or more entries are capped at six cells; a list of three gives three
        // cells.
        return urls.size() >= 7 ? 6 : urls.size();//只显示6张图片
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AlbumHolder holder;
        // Only a freshly inflated row is resized, because every cell uses the same itemSize and
        // recycled rows already carry it.
        if (convertView == null) {
            holder = new AlbumHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_album, null);
            holder.imageView = (ImageView) convertView.findViewById(R.id.iv_album);
            holder.deleteButton = (ImageView) convertView.findViewById(R.id.iv_deleteButton);
            applyItemSize(holder.imageView);
            convertView.setTag(holder);
        } else {
            holder = (AlbumHolder) convertView.getTag();
        }
        try {
            JSONObject object = new JSONObject(urls.get(position));
            String url = object.optString("url");
            // The URL is stored as the image view's tag so the image loader can match a recycled
            // cell to the URL it should show.
            holder.imageView.setTag(url);
            // The upload tile never shows a delete button and is hidden while delete mode is on.
            if (url.equals("add")) {
                holder.deleteButton.setVisibility(View.GONE);
                holder.imageView.setVisibility(showDelete || getCount() == 7 ? View.GONE : View.VISIBLE);
                holder.imageView.setBackgroundResource(R.drawable.shangchuantupian_bg);
                convertView.setBackground(null);
            } else {
                holder.imageView.setVisibility(View.VISIBLE);
                holder.imageView.setBackgroundResource(R.mipmap.morenzhaopian);
                holder.deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
                ImageLoader.getInstance().displayInternal(activity, url, holder.imageView, R.mipmap.morenzhaopian, null, true, true);
            }
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
        return convertView;
    }

    private void applyItemSize(ImageView imageView) {
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.width = params.height = itemSize;
        imageView.setLayoutParams(params);
    }

    /**
     * Subtracts 44 dp from the screen width and splits the rest into three columns: a 1080 px
     * screen where 44 dp is 132 px gives (1080 - 132) / 3 = 316 px per cell.
     */
    private int computeItemSize() {
        int width = CommonUtils.getDisplayMetrics(activity).widthPixels - CommonUtils.dpToPx(44.0F);
        return width / 3;
    }

    class AlbumHolder {
        private ImageView imageView;
        private ImageView deleteButton;
    }
}
