/*
 * Singleton that runs the avatar pick flow: photoSelect clears the temp files and shows a bottom
 * dialog, the camera choice goes through a camera permission request that reports back to
 * checkPermissionCallBack, and the album choice opens a content picker. selectPhotoReturn handles
 * the results that come back under these request codes, opening the given edit activity with the
 * image path under PHOTO_EDIT. The edit result's "image_data" extra is finally handed to
 * PhotoResultCallback. The camera always writes to selectCameraImagePath, which the camera branch
 * then reads back.
 */
package com.app.huibo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.Toast;

import com.app.huibo.widget.PhotoSelectDialog;
import com.example.librarydemo.GetPhotoAlbumPath;

import java.io.File;
import java.util.List;

/**
 * 头像处理
 */

public class PhotoSelectAndUploadUtils implements PermissionManager.PermissionCallback{
    /**
     * Request codes passed to startIntentForResult and matched again in selectPhotoReturn; they
     * must stay distinct, and since they are not final, changing one at runtime also changes how
     * later results are routed.
     */
    public static int PHOTO_ALBUM_SELECT = 102;
    public static int PHOTO_CAMERA_SELECT = 119;
    public static int PHOTO_EDIT = 136;

    /**
     * The camera writes here under baseDir. HEAD_TEMP_PATH is a separate file under imageDir.
     */
    public static  String selectCameraImagePath = AppPaths.baseDir + "/resumeheadimage_temp.jpg";
    public static String HEAD_TEMP_PATH = AppPaths.imageDir + "/resumeheadimage_temp.jpg";
    private static final PhotoSelectAndUploadUtils INSTANCE = new PhotoSelectAndUploadUtils();

    private PhotoSelectAndUploadUtils() {

    }

    public static PhotoSelectAndUploadUtils getInstance() {
        return PhotoSelectAndUploadUtils.INSTANCE;
    }

    /**
     * @param view 用于获取Activity的对象
     */
    public void photoSelect(final Object view) {
        try {
            Activity activity = CommonUtils.getActivity(view);
            if (activity == null) {
                return;
            }
            // Directories are created first so the empty camera file can be created below; the
            // file is recreated empty so each capture starts from a fresh file at the path the
            // camera writes to.
            FileUtils.createDirs();
            File headTempFile = new File(PhotoSelectAndUploadUtils.selectCameraImagePath);
            if (headTempFile.exists()) { //删除文件
                headTempFile.delete();
            }
            headTempFile.createNewFile();

            File headFile1 = new File(PhotoSelectAndUploadUtils.HEAD_TEMP_PATH);
            if (headFile1.exists()) {
                headFile1.delete();
            }

            PhotoSelectDialog photoSelectDialog = new PhotoSelectDialog(activity);
            photoSelectDialog.setListener(new PhotoSelectDialog.PhotoSelectListener() {
                @Override
                public void onTakePhoto() {
                    PhotoSelectAndUploadUtils.getInstance().clickCamera(view);
                }

                @Override
                public void onAlbumClick() {
                    PhotoSelectAndUploadUtils.getInstance().clickAlbum(view);
                }
            });
            Window photoSelectWindow = photoSelectDialog.getWindow();
            if (photoSelectWindow != null) {
                photoSelectWindow.setGravity(Gravity.BOTTOM);
            }
            photoSelectDialog.setCanceledOnTouchOutside(false);
            photoSelectDialog.show();
        } catch (Exception ex) {
            // Any failure here, such as createNewFile throwing, ends in a toast asking the user to
            // check permissions.
            ex.printStackTrace();
            Activity activity = CommonUtils.getActivity(view);
            if (activity != null) {
                Toast.makeText(activity, "无法获取图片,请检查相关权限是否开启！", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * 头像选择-照相
     */
    public void clickCamera(final Object view) {
        try {
            // Registers this singleton as the callback before requesting, so that
            // PermissionManager can report back to checkPermissionCallBack.
            PermissionManager.getInstance().setCallback(this);
            PermissionManager.getInstance().requestPermission(view, PermissionManager.REQUEST_CAMERA);
        } catch (Exception ex) {
            ex.getLocalizedMessage();
        }
    }

    /**
     * 头像选择-选相册
     */
    public void clickAlbum(Object view) {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            CommonUtils.startIntentForResult(view, intent, PHOTO_ALBUM_SELECT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 处理图片选择返回结果
     *
     * @param data
     * @param requestCode
     * @param resultCode
     */
    public void selectPhotoReturn(Intent data, int requestCode, int resultCode, Object view,Class toActivity,PhotoResultCallback callback) {
        // Passes an empty curActivity, so the caller's name is derived from the Activity in the
        // overload below.
        selectPhotoReturn(data, requestCode, resultCode, view,toActivity,"", callback);
    }

    public void selectPhotoReturn(Intent data, int requestCode, int resultCode, Object view,Class toActivity,String curActivity, PhotoResultCallback callback) {
        // Only RESULT_OK results are handled; a cancelled pick or edit falls through every branch
        // and does nothing.
        if (resultCode == Activity.RESULT_OK && requestCode == this.PHOTO_ALBUM_SELECT) {
            if (data == null || view == null) {
                return;
            }
            try {

                Activity activity = CommonUtils.getActivity(view);
                // When no name is given it comes from getLocalClassName, cut after the last dot
                // when it starts with "activity."; for example "activity.resume.EditActivity"
                // becomes "EditActivity", while "MainActivity" stays as is.
                if (TextUtils.isEmpty(curActivity)) {
                    curActivity = activity.getLocalClassName();
                    if (curActivity.startsWith("activity.")) {
                        curActivity = curActivity.substring(curActivity.lastIndexOf(".") + 1, curActivity.length());
                    }
                }
                String path = GetPhotoAlbumPath.getPath(activity, data.getData()); // 从Uri中获取绝对路径图
                // An empty path leads to the permission toast and a path that isImageFile rejects
                // leads to the format toast; only an image file opens the editor.
                if (!TextUtils.isEmpty(path)) {
                    if (CommonUtils.isImageFile(path)) {
                        Intent i = new Intent(activity,toActivity);
                        i.putExtra("comeFromThatActivity", curActivity);
                        i.putExtra("selectedImagePath", path);
                        CommonUtils.startIntentForResult(view, i, this.PHOTO_EDIT);

                    } else {
                        Toast.makeText(activity, "选择图片文件格式不正确，请重新选择！", Toast.LENGTH_LONG).show();
                    }

                }
                else {
                    Toast.makeText(activity, "无法获取图片,请检查相关权限是否开启！", Toast.LENGTH_LONG).show();

                }



            } catch (IllegalArgumentException e) {
                // Only IllegalArgumentException is caught here; other exceptions reach the caller.
                e.printStackTrace();
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == PHOTO_CAMERA_SELECT) {
            if (view == null) {
                return;
            }
            Activity activity = CommonUtils.getActivity(view);
            if (TextUtils.isEmpty(curActivity)) {
                curActivity = activity.getLocalClassName();
                if (curActivity.startsWith("activity.")) {
                    curActivity = curActivity.substring(curActivity.lastIndexOf(".") + 1, curActivity.length());
                }
            }


            // No data is read from the camera result: the image is the file the camera was told to
            // write, at selectCameraImagePath.
            Intent i = new Intent(activity,toActivity);
            i.putExtra("comeFromThatActivity", curActivity);
            i.putExtra("selectedImagePath", selectCameraImagePath);
            CommonUtils.startIntentForResult(view, i, this.PHOTO_EDIT);
        } else if (requestCode == this.PHOTO_EDIT && resultCode == Activity.RESULT_OK) {
            // image_data defaults to an empty string when no data comes back, but getStringExtra
            // still gives null when the extra is absent.
            String image_data = "";
            if (data != null) {
                image_data = data.getStringExtra("image_data");
            }
            if (callback != null) {
                callback.onPhotoResult(image_data, PHOTO_EDIT);
            }

        }

    }

    @Override
    public void checkPermissionCallBack(final Object view, List<String> permissions, boolean has) {
        Activity activity = CommonUtils.getActivity(view);


        // The camera opens only when the permissions are actually granted and the caller also
        // passes has as true, and only for a CAMERA entry in the list; otherwise nothing happens.
        if (com.yanzhenjie.permission.AndPermission.hasPermission((Context) activity, permissions) && has) {
            for (String p : permissions) {
                if (p.equals(Manifest.permission.CAMERA)) {
                    Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    File file = new File(selectCameraImagePath);
                    Uri fileUri;
                    if (Build.VERSION.SDK_INT >= 24) {
                        fileUri = FileProvider.getUriForFile(activity, "com.app.huibo.fileProvider", file);//通过FileProvider创建一个content类型的Uri
                        openCameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); //设置标志
                    } else {
                        fileUri = Uri.fromFile(file);
                    }
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);// 告诉相机拍摄完毕输出图片到指定的Uri

                    CommonUtils.startIntentForResult(view, openCameraIntent, PHOTO_CAMERA_SELECT);

                }
            }
        }
    }

    /**
     * Receives the edited image data together with the request code PHOTO_EDIT.
     */
    public interface PhotoResultCallback {
        void onPhotoResult(String imageData, int type);
    }
}
