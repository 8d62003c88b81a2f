/*
 * Feeds a RecyclerView with one image per CodeName entry and loads each with Glide from urlPrefix
 * joined to the entry's name. A RotateTransformation built with cornerRadius is applied to each
 * image. An optional fixed width can be set for each image. The setters only store values and
 * trigger no refresh, so they take effect for rows bound after the call.
 */
package com.app.huibo.activity.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.huibo.R;
import com.app.huibo.db.CodeName;
import com.app.huibo.utils.RotateTransformation;
import com.bumptech.glide.Glide;

import java.util.List;

public class ImageListAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Held as given by the caller, and getItems hands back the same list object.
     */
    private List<CodeName> items;
    /**
     * Must be set before binding: a null prefix would be joined as the text "null", giving
     * "nullphoto.jpg" for a name of "photo.jpg".
     */
    private String urlPrefix;
    /**
     * -1 means keep the layout's own width; any positive value overrides only the width, and the
     * height stays as laid out.
     */
    private int imageWidth = -1;
    private float cornerRadius = 0.0F;

    public ImageListAdapter(Context context, List<CodeName> items) {
        this.context = context;
        this.items = items;
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public ImageHolder createImageHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_per_image, parent, false);
        return new ImageHolder(view);
    }

    public void bindImage(ImageHolder holder, int position) {
        if (imageWidth > 0) {
            ViewGroup.LayoutParams params = holder.image.getLayoutParams();
            params.width = imageWidth;
            holder.image.setLayoutParams(params);
        }
        Glide.with(context)
                .load(urlPrefix + items.get(position).getName())
                .transform(new RotateTransformation(context, cornerRadius))
                .into(holder.image);
    }

    public List<CodeName> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the view shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns ImageHolder instances.
        bindImage((ImageHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createImageHolder(parent, viewType);
    }

    public void setUrlPrefix(String urlPrefix) {
        this.urlPrefix = urlPrefix;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    class ImageHolder extends RecyclerView.ViewHolder {
        public ImageView image;

        public ImageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.img);
        }
    }
}
