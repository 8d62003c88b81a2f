/*
 * Displays one image that can be zoomed. It loads the small URL first and attaches a
 * PhotoViewAttacher that zooms and closes the activity on tap. If a big URL is set, it then loads
 * that once, with a progress bar, and the big image replaces the small one. Both URLs arrive as
 * fragment arguments through newInstance.
 */
package com.app.huibo.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.app.huibo.R;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.ToastUtils;

/**
 * 查看图片细节
 */
public class LookAtTheBigPictureFragment extends BaseFragment {

    /**
     * Kept between onCreateView calls so the layout is inflated once per fragment instance; the
     * small image is still reloaded each time.
     */
    private View rootView;
    private PhotoViewAttacher photoAttacher;
    private ImageView imageView;
    private ProgressBar progressBar;

    private String smallImageUrl, bigImageUrl;
    /**
     * Set when the big load starts and never reset in this class, so later loads do not start the
     * big image again.
     */
    private boolean bigImageLoading = false;


    public static LookAtTheBigPictureFragment newInstance(String smallImageUrl, String bigImageUrl) {
        LookAtTheBigPictureFragment fragment = new LookAtTheBigPictureFragment();
        Bundle bundle = new Bundle();
        bundle.putString("smallImageUrl",smallImageUrl);
        bundle.putString("bigImageUrl", bigImageUrl);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            smallImageUrl = getArguments().getString("smallImageUrl");
            bigImageUrl = getArguments().getString("bigImageUrl");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_look_big_picture, container, false);
            imageView = (ImageView) rootView.findViewById(R.id.iv_image);
            progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        }
        loadImage(smallImageUrl);
        return rootView;
    }

    private void loadImage(String url) {
        ImageLoader.getInstance().display(getActivity(), url, new ImageLoader.BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap) {
                // A null bitmap hides the progress bar and shows a failure toast, with no retry.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    // A new attacher is built for every loaded bitmap, both small and big.
                    if (photoAttacher == null){
                        photoAttacher = new PhotoViewAttacher(imageView);
                    }else {
                        photoAttacher = null;
                        photoAttacher = new PhotoViewAttacher(imageView);
                    }
                    // 实现点击退出
                    photoAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                        @Override
                        public void onViewTap(View view, float x, float y) {
                            // getActivity is null once the fragment is detached, so the tap is
                            // then ignored.
                            if (getActivity() != null){
                                getActivity().finish();
                            }
                        }
                    });

                    // 是否需要更新成大图，继续下载大图
                    if (TextUtils.isEmpty(bigImageUrl) || bigImageLoading){
                        progressBar.setVisibility(View.GONE);
                    }else{
                        bigImageLoading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        loadImage(bigImageUrl);
                    }
                } else {
                    progressBar.setVisibility(View.GONE);
                    ToastUtils.showToast("下载图片失败");
                }
            }
        });
    }
}
