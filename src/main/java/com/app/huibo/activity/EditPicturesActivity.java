/*
 * Lets the user check a picked image, crop it when it is a profile photo, and upload it or hand it
 * back. loadImage reads the path from the intent, decodes it, applies EXIF rotation and shows it,
 * with a crop frame only for the sources in isFromResumeFlow. For GossipReleaseActivity, upload
 * saves a compressed JPEG and returns its path; otherwise a worker thread compresses and posts
 * message 258, whose handler starts FileTransferUtils.uploadFile and later parses message 257 as
 * the server reply. The uploading flag blocks repeat uploads and back in between.
 */
package com.app.huibo.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.app.huibo.R;
import com.app.huibo.cache.InfoRepository;
import com.app.huibo.cache.RepositoryProvider;
import com.app.huibo.model.UserCache;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.utils.FileTransferUtils;
import com.app.huibo.utils.ImageUtils;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.widget.CustomProgressDialog;
import com.app.huibo.widget.CutHeadImageView;
import com.app.huibo.widget.DragImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditPicturesActivity extends BaseActivity
{
    private CutHeadImageView cutHeadView;
    private DragImageView imageView;

    private Bitmap bitmap;

    /**
     * True from the upload tap until the reply arrives or compression fails; read by upload,
     * onBackPressed and the dialog's cancel listener.
     */
    private boolean uploading = false;
    /**
     * Set once in loadImage; decides the crop frame, the crop at upload time, and whether the
     * returned URL is saved to the profile.
     */
    private boolean isProfilePhoto = false;
    private String comeFromActivity = "";
    private String imagePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pictures);
        initViews();
        loadImage();
    }

    public void initViews()
    {
        cutHeadView = (CutHeadImageView) findViewById(R.id.cutHeadImageView);
        imageView = (DragImageView) findView(R.id.iv_image);

        imageView.setDrawingCacheEnabled(true);
        imageView.buildDrawingCache();

        findViewWithClick(R.id.iv_back, true);
        findViewWithClick(R.id.btn_send, true);
    }

    private void loadImage()
    {
        // A missing path ends the screen at once with a permissions hint, before any decoding.
        imagePath = getIntent().getStringExtra("selectedImagePath");
        if (TextUtils.isEmpty(imagePath))
        {
            ToastUtils.showToast("图片获取失败,请检查相关权限是否开启!");
            finish();
            return;
        }

        comeFromActivity = getIntent().getStringExtra("comeFromThatActivity");
        isProfilePhoto = isFromResumeFlow();
        //剪切
        cutHeadView.setVisibility(isProfilePhoto ? View.VISIBLE : View.GONE);

        // Rotation is read from the file before decoding and applied only when positive, so 0
        // keeps the decoded bitmap as is while 90 passes it through rotateBitmap.
        int rotateValue = ImageUtils.readExifRotation(imagePath);

        bitmap = ImageUtils.decodeBitmap(this, imagePath, 0, 0, true);
        if (null == bitmap)
        {
            ToastUtils.showToast("图片获取失败,请检查相关权限是否开启!");
            finish();
            return;
        }

        if (rotateValue > 0)
            bitmap = ImageUtils.rotateBitmap(bitmap, rotateValue);

        imageView.setImageBitmap(bitmap);
        imageView.setActivity(this);
    }

    @Override
    public void onClick(View view)
    {
        super.onClick(view);
        int id = view.getId();

        if (id == R.id.btn_send)
            upload();
        else if (id == R.id.iv_back)
            finish();
    }

    /*
    上传图片
     */
    private void upload()
    {
        if (uploading)
            return;

        // Gossip images skip the server: the compressed file's path is returned with RESULT_OK. If
        // saving fails, nothing is returned and the screen stays open.
        if (!TextUtils.isEmpty(comeFromActivity) && comeFromActivity.equals(GossipReleaseActivity.class.getSimpleName()))
        {
            // 压缩图片
            if (ImageUtils.saveJpegWithLimit(bitmap, PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 150))
            {
                Intent intent = new Intent();
                intent.putExtra("image_data", PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
        else
        {
            // Set on the main thread before the worker starts, so a second tap in between already
            // returns at the guard.
            uploading = true;
            showLoading("上传中...");
            new Thread()
            {
                @Override
                public void run()
                {
                    super.run();
                    uploading = true;
                    Bitmap captureBitmap = null;

                    //将图片压缩
                    boolean compressSuccess = false;
                    // Profile photos upload the cropped screen capture, other sources the whole
                    // decoded bitmap; both are written to the same HEAD_TEMP_PATH.
                    if(isProfilePhoto)
                    {
                        captureBitmap = captureCutArea();

                        compressSuccess = ImageUtils.saveJpegWithLimit(captureBitmap, PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 100);
                    }
                    else
                        compressSuccess = ImageUtils.saveJpegWithLimit(bitmap, PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, 100);

                    // uploadHandler was created along with the activity on the main thread, so the
                    // result is handled there and the upload and dialog calls start from that
                    // thread.
                    Message message = new Message();
                    message.what = 258;
                    message.obj = compressSuccess;
                    uploadHandler.sendMessage(message);
                }
            }.start();
        }
    }

    private Handler uploadHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // 257 carries the reply as a String; an empty reply, "success" false or missing, or
            // invalid JSON all take the failure path, and the finally clears uploading in every
            // case.
            if (msg.what == 257)// 上传完成
            {
                try
                {
                    String result = (String) msg.obj;
                    if (!TextUtils.isEmpty(result))
                    {
                        JSONObject object = new JSONObject(result);
                        boolean success = object.getBoolean("success");
                        if (success)
                        {
                            JSONObject jsonData =  object.optJSONObject("data");
                            String imageUrl =  jsonData.optString("url");
                            ImageUtils.moveToDir(imageUrl, PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
                            Intent intent = new Intent();
                            // Profile photos return only the URL and also save it to preferences
                            // and the cached profile; other sources return the whole "data" object
                            // as a JSON string.
                            if (isProfilePhoto)
                            {
                                savePhotoToProfile(imageUrl);
                                intent.putExtra("image_data", imageUrl);
                                setResult(RESULT_OK, intent);
                            }
                            else
                            {
                                intent.putExtra("image_data", jsonData.toString());
                                setResult(RESULT_OK, intent);
                            }

                            finishLoading("上传成功", true, true);
                        }
                        else
                        {
                            finishLoading("上传失败", false, false);
                        }
                    }
                    else
                    {
                        finishLoading("上传失败", false, false);
                    }

                }
                catch (JSONException e)
                {
                    finishLoading("上传失败", false, false);
                    e.printStackTrace();
                }
                finally
                {
                    uploading = false;
                }
            }
            else if (msg.what == 258)
            {
                //压缩结果true/false
                boolean compressSuccess = (boolean)msg.obj;
                if(compressSuccess)
                    FileTransferUtils.uploadFile(PhotoSelectAndUploadUtils.HEAD_TEMP_PATH, comeFromActivity, uploadHandler);
                else
                {
                    uploading = false;
                    dismissLoading();
                    ToastUtils.showToast("图片上传失败，请稍后重试！");
                }
            }
            // Returning false also lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * 捕捉裁剪区域，生成新的图片
     */
    private Bitmap captureCutArea()
    {
        DisplayMetrics metrics = CommonUtils.getDisplayMetrics(this);
        // The frame's width also serves as the crop height, so the crop is square; its bottom is
        // turned into a distance from the screen bottom, e.g. a 1920-pixel screen and bottom 1400
        // give startY 520.
        Rect cutRect = cutHeadView.getCutRect();

        // 裁剪区域底部到屏幕底部的高度
        int startY = metrics.heightPixels - Math.abs(cutRect.bottom);
        //截取部分图片
        int cutSize = Math.abs(cutRect.right) - Math.abs(cutRect.left);
        // The capture is the rendered window, so it follows how the user dragged or scaled the
        // image under the frame rather than the source bitmap.
        View view = this.getWindow().getDecorView();
        view.setDrawingCacheEnabled(true);  //图片缓存
        view.buildDrawingCache();
        Bitmap windowBitmap = view.getDrawingCache();
        // Crops a square 5 px inside the cut frame from the rendered window. Left 100 and right
        // 700 give cutSize 600, so a 594x594 bitmap is cut at (105, 525). The area must lie inside
        // the window bitmap or createBitmap throws.
        return Bitmap.createBitmap(windowBitmap, cutRect.left + 5, startY + 5, cutSize - 6, cutSize - 6);
    }

    /**
     * 将头像路径更新到用户信息中
     */
    private void savePhotoToProfile(String photoUrl)
    {
        try
        {
            InfoRepository repo = RepositoryProvider.getInstance().createRepository();

            // The preference is written first, so it holds the new URL even when the cached
            // profile is missing or lacks "data" or "basic"; those cases only get logged by the
            // catch.
            AppPreferences.setUserHead(photoUrl);
            UserCache userCache = repo.loadCache(CommonUtils.getStrippedUserId());
            if (userCache != null && !TextUtils.isEmpty(userCache.getJson()))
            {
                JSONObject cacheJson = new JSONObject(userCache.getJson());
                JSONObject data = cacheJson.getJSONObject("data");
                JSONObject basic = data.getJSONObject("basic");
                basic.put("photo_display", photoUrl);
                repo.saveBasicInfo(cacheJson.toString());
            }
        }
        catch (Exception e)
        {
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }
    /**
     * 是否为头像上传(简历流程或个人中心)
     * @return true 是
     */
    private boolean isFromResumeFlow()
    {
        // Profile-photo sources: three resume screens and MyCenterFragment, matched by simple
        // class name; any other or empty source counts as a plain upload.
        return (!TextUtils.isEmpty(comeFromActivity) && (comeFromActivity.equals("BlueCreateAndEditResumeActivity")
                || comeFromActivity.equals("ResumeBaseInfoActivity") || comeFromActivity.equals("ResumeEditActivity") || comeFromActivity.equals(MyCenterFragment.class.getSimpleName())));
    }

    private void showUploadDialog()
    {
        CustomProgressDialog dialog = getLoadingDialog();
        if(dialog != null)
        {
            // The dialog cannot be cancelled by the user, and the listener further dismisses it
            // only when no upload is running.
            dialog.setCancelable(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (!uploading)// 上传的时候不让用户返回
                        dismissLoading();
                }
            });
        }
    }

    @Override
    public void showLoading(String content)
    {
        super.showLoading(content);

        showUploadDialog();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        dismissLoading();
        recycleBitmap();
    }

    private void recycleBitmap()
    {
        // The null and isRecycled checks let this run more than once without recycling twice.
        if (null != bitmap && !bitmap.isRecycled())
        {
            bitmap.recycle();
            bitmap = null;
            System.gc();
        }
    }

    @Override
    public void onBackPressed()
    {
        if (!uploading)
            super.onBackPressed();
    }
}
