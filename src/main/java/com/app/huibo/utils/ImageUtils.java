/*
 * Static bitmap helpers for reading streams, decoding with downsampling, saving JPEGs, reading
 * EXIF rotation, rotating, capturing views and grabbing a video frame, plus moving a file into the
 * image directory. The methods share no state; each opens and closes its own stream or retriever.
 * readStream, decodeBitmap, both save methods and extractVideoFrame report failure by logging and
 * returning null or false rather than throwing.
 */
package com.app.huibo.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {
    /**
     * Copies the whole stream into a byte array in 1 KB reads and closes the input stream on both
     * success and failure; returns null if reading fails.
     */
    public static byte[] readStream(InputStream inStream) {

        try {

            ByteArrayOutputStream outStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[1024];

            int len = -1;

            while ((len = inStream.read(buffer)) != -1) {

                outStream.write(buffer, 0, len);

            }

            outStream.close();

            inStream.close();

            return outStream.toByteArray();

        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            try {
                inStream.close();
            } catch (Exception ignored) {
            }

            return null;

        }

    }



    /**
     * 压缩后的图片
     * 当 scale==true时，按unacceptableWidth、unacceptableHeight（为0时取屏幕宽高）计算采样率进行压缩
     */
    public static Bitmap decodeBitmap(Activity activity, String imagePath, int unacceptableWidth, int unacceptableHeight, boolean scale) {
        // Null is returned for an empty path, a null activity or a missing file, before any
        // decoding.
        if (TextUtils.isEmpty(imagePath) || activity == null) return null;
        File image_file = new File(imagePath);
        if (!image_file.exists()) {
            return null;
        }
        FileInputStream fis = null;
        try {
            if (!scale) {
                return BitmapFactory.decodeFile(imagePath);
            } else {
                // A zero in either bound replaces both bounds with the screen size.
                if (unacceptableWidth == 0 || unacceptableHeight == 0) {
                    DisplayMetrics tempDm = CommonUtils.getDisplayMetrics(activity);
                    unacceptableWidth = tempDm.widthPixels;
                    unacceptableHeight = tempDm.heightPixels;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                // 设置成了true,不占用内存，只获取bitmap宽高
                options.inJustDecodeBounds = true;
                // RGB_565 uses half the memory of ARGB_8888 and has no transparency.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                BitmapFactory.decodeFile(imagePath, options);
                int realImageHeight = options.outHeight;
                int realImageWidth = options.outWidth;

                int inSampleSize = 1;
                // The sample size is the smaller of the two rounded ratios. E.g. a 4000x3000 image
                // with bounds 1080x1920: 4000/1080 rounds to 4 and 3000/1920 rounds to 2, so 2 is
                // used and the result is about 2000x1500. A ratio can round to 0 when only one
                // side is too large; the decoder treats values below 1 as 1.
                if (realImageHeight > unacceptableHeight || realImageWidth > unacceptableWidth) {
                    int inSampleSizeHeight = Math.round((float) realImageHeight
                            / (float) unacceptableHeight);
                    int inSampleSizeWidth = Math.round((float) realImageWidth
                            / (float) unacceptableWidth);
                    inSampleSize = inSampleSizeHeight < inSampleSizeWidth ? inSampleSizeHeight
                            : inSampleSizeWidth;
                }

                options.inSampleSize = inSampleSize;
                options.inJustDecodeBounds = false;// 记住设置为false
                // The second pass decodes from a file descriptor with the same options; fis is
                // closed in finally.
                fis = new FileInputStream(image_file);
                return BitmapFactory.decodeFileDescriptor(fis.getFD(), null,
                        options);
            }

        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * 保存高质量的压缩到80
     */
    public static boolean saveJpeg(Bitmap bitmap, String path) {
        // Writes at fixed quality 80, replacing any file at path; returns false for an empty path,
        // a null bitmap or a write error.
        FileOutputStream out = null;
        try {
            if (TextUtils.isEmpty(path) || bitmap == null) return false;
            File file = new File(path);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
            return true;
        } catch (Exception e) {
            ExceptionLog.logMessage(e.getLocalizedMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Starts from a quality-100 encoding, then re-encodes at 70, 60 and so on down to 10 until the
     * size fits limitSizeKB. Size is counted in whole KB by integer division, so 1500 bytes counts
     * as 1 KB. If even quality 10 is too large, that last encoding is written anyway.
     */
    public static boolean saveJpegWithLimit(Bitmap bitmap, String path, int limitSizeKB) {
        if (TextUtils.isEmpty(path) || bitmap == null) return false;
        FileOutputStream out = null;
        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            int quality = 80;
            while ((baos.toByteArray().length / 1024) > limitSizeKB) {
                if (quality <= 11) {
                    break;
                }
                baos.reset();
                quality -= 10;
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
            }
            File file = new File(path);
            out = new FileOutputStream(file);
            out.write(baos.toByteArray());
            out.flush();
            out.close();
            baos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * 计算图片旋转角度
     */
    public static int readExifRotation(String filepath) {
        // Returns 90, 180 or 270 for those EXIF orientations, and -1 for normal, any other
        // orientation including flips, or a file that cannot be read.
        int angle = -1;
        try {
            ExifInterface exif;
            exif = new ExifInterface(filepath);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (ori) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return angle;
    }


    /**
     * 旋转图片
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int rotate) {
        // Rotates with filtering on; createBitmap sizes the result to the rotated bounds, so 90 or
        // 270 swaps width and height.
        Matrix matrix = new Matrix();
        matrix.postRotate(rotate);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    /**
     * Draw a view into a bitmap.
     */
    public static Bitmap captureView(View view) {
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw. The white fill shows wherever the view is transparent, since RGB_565 has no
        // alpha.
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
                view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return returnedBitmap;
    }

    /**
     * 将toDir指向的文件移到图片目录，文件名取自filePath
     *
     * @param filePath 取其文件名的路径
     * @param toDir    要移动的文件
     */
    public static void moveToDir(String filePath, String toDir) {
        try {
            // The name keeps its leading slash, e.g. "/a/b.jpg" gives "/b.jpg", so the target
            // becomes imageDir followed by "//b.jpg".
            int index = filePath.lastIndexOf("/");
            String fileName = filePath.substring(index, filePath.length());
            File tempFile = new File(toDir);
            // The file moved is the one at toDir; filePath only supplies the name.
            tempFile.renameTo(new File(AppPaths.imageDir + "/" + fileName));
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }


    /**
     * 提取视频首帧
     */
    public static Bitmap extractVideoFrame(String videoPath) {
        MediaMetadataRetriever mMMR = new MediaMetadataRetriever();
        try {
            mMMR.setDataSource(videoPath);
            // Time 0 with OPTION_CLOSEST_SYNC returns the sync frame nearest the start; null if
            // the source cannot be opened. The retriever is released on every path.
            return mMMR.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                mMMR.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
