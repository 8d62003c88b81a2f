/*
 * Shows a dimmed dialog with take-photo, album and cancel buttons. Every button dismisses the
 * dialog. The photo and album buttons first notify the PhotoSelectListener, if one is set.
 */
package com.app.huibo.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.app.huibo.R;

/**
 * 上传照片选择弹窗
 */
public class PhotoSelectDialog extends BaseDialog implements View.OnClickListener {

    private PhotoSelectListener listener;

    /**
     * 选择照片监听
     */
    public interface PhotoSelectListener {
        void onTakePhoto();
        void onAlbumClick();
    }

    /**
     * 构造函数
     */
    public PhotoSelectDialog(Context context) {
        super(context, R.style.Alert_Dialog);
    }

    /**
     * 设置选择监听
     */
    public void setListener(PhotoSelectListener listener) {
        // Optional. Without a listener, the photo and album buttons just close the dialog.
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_phtoto_select);
        // Called after setContentView, once the layout is in place.
        setDimAmount(0.7f);
        initViews();
    }

    /**
     * 初始化UI
     */
    private void initViews() {
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_photo).setOnClickListener(this);
        findViewById(R.id.tv_album).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
       switch (v.getId()) {
           case R.id.tv_cancel:
               dismiss();
               break;
           case R.id.tv_photo:
               if(listener != null) {
                   // The listener is called before dismiss, so it runs while the dialog is still
                   // showing.
                   listener.onTakePhoto();
               }
               dismiss();
               break;
           case R.id.tv_album:
               if(listener != null) {
                   listener.onAlbumClick();
               }
               dismiss();
               break;
       }
    }

}
