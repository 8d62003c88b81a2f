package com.app.huibo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.ToastUtils;

import java.io.IOException;

/**
 * Preview screen for one chosen image. It returns RESULT_OK with the thumbnail path under
 * "imagePath" only when the thumbnail is written and send was pressed, in whichever order those
 * two happen.
 */
public class IMUploadImageActivity extends BaseActivity implements View.OnClickListener{

    private String imagePath;

    private Bitmap photoBitmap;
    private String thumbPath = "";
    private ImageView imageView;
    private PhotoViewAttacher photoViewAttacher;

    private boolean sendRequested = false;    //界面标识，是否按下发送键
    private boolean thumbReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ry_photo_change);
        // Must come first: loadImage reads imagePath and imageView set here.
        initViews();
        loadImage();
    }

    public void initViews() {
        imagePath = getIntent().getStringExtra("choosePhoto");

        Drawable topBar = findView(R.id.rl_top).getBackground();
        Drawable bottomBar = findView(R.id.rl_bottom).getBackground();
        topBar.setAlpha(110);
        bottomBar.setAlpha(110);

        findViewWithClick(R.id.cancel, true);
        findViewWithClick(R.id.send, true);

        imageView = (ImageView) findView(R.id.iv_image);
        photoViewAttacher = new PhotoViewAttacher(imageView);
    }

    /**
     * The handler is created with the activity on the main thread. thumbRunnable and this callback
     * therefore run on that thread, so the two flags are only touched there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0x0101) {
                handler.removeCallbacks(thumbRunnable);
                thumbReady = true;
                // 在获取略缩图之前就点击了发送的话直接结束返回
                if (sendRequested) {
                    Intent intent = new Intent();
                    intent.putExtra("imagePath", thumbPath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }
    };

    Runnable thumbRunnable = new Runnable() {
        @Override
        public void run() {
            // 生成图片
            thumbPath = AppPaths.imageDir + "/" + System.currentTimeMillis() + "imThumb.jpg";
            ImageUtils.saveJpegWithLimit(photoBitmap, thumbPath, 100);
            Message msg = new Message();
            msg.what = 0x0101;
            handler.sendMessage(msg);
        }
    };

    private void loadImage() {
        if (TextUtils.isEmpty(imagePath)) {
            ToastUtils.showToast("无法获取图片,请检查相关权限是否开启!");
            finish();
            return;
        }
        // 从相册获取时有可能方向出错，调整方向以保存略缩图
        int exifRotation = getExifRotation();
        photoBitmap = decodeSampledBitmap(imagePath);
        if (photoBitmap == null) {
            ToastUtils.showToast("无法获取图片,请检查相关权限是否开启!");
            finish();
            return;
        }
        // Only 90, 180 and 270 are positive. -1, from a read failure or any other orientation
        // value, leaves the bitmap as decoded.
        if (exifRotation > 0) {
            photoBitmap = rotateBitmap(photoBitmap, exifRotation);
        }
        // 使用略缩图显示
        imageView.setImageBitmap(photoBitmap);
        // Runs after onCreate returns and writes the thumbnail from the already rotated bitmap.
        handler.post(thumbRunnable);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel:
                // Drops the thumbnail job if it has not started yet, so cancelling writes no file.
                handler.removeCallbacks(thumbRunnable);
                finish();
                break;
            case R.id.send:
                if (thumbReady) {
                    Intent intent = new Intent();
                    intent.putExtra("imagePath", thumbPath);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                } else {
                    // The handler completes the send once the thumbnail is ready.
                    sendRequested = true;
                }
        }
        super.onClick(v);
    }

    public int getExifRotation() {
        int result = -1;
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    result = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    result = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    result = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    private Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    private Bitmap decodeSampledBitmap(String pathName) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // First pass reads only the size; no pixels are allocated.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, opts);
        opts.inJustDecodeBounds = false;
        int imageWidth = opts.outWidth;
        int imageHeight = opts.outHeight;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        float screenHeight = windowManager.getDefaultDisplay().getHeight();
        float screenWidth = windowManager.getDefaultDisplay().getWidth();
        int sampleSize = 1;
        if (imageWidth > imageHeight && imageWidth > screenWidth) {
            // Scale is the image's longer side over the matching screen side, truncated. For
            // example, a 4000x3000 image on a 1080-wide screen gives 4000/1080 = 3. The decoder
            // rounds inSampleSize down to a power of two, so this decodes at 2000x1500. A square
            // image matches neither branch and decodes at full size.
            sampleSize = (int) (opts.outWidth / screenWidth);
        } else if (imageWidth < imageHeight && imageHeight > screenHeight) {
            sampleSize = (int) (opts.outHeight / screenHeight);
        }
        if (sampleSize <= 0) {
            sampleSize = 1;
        }
        opts.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(pathName, opts);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (photoBitmap != null && !photoBitmap.isRecycled()) {
            photoBitmap.recycle();
            photoBitmap = null;
            System.gc();
        }
    }
}
