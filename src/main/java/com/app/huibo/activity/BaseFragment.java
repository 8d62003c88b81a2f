/*
 * Gives fragments the same title bar, loading/failure panel, progress dialog and click dispatch
 * that BaseActivity gives activities. Views are looked up inside a root view that the subclass
 * passes in, usually its inflated layout, instead of the activity window. The init methods must be
 * given that view before showLoadingState has any effect. Clicks on the back, right and retry
 * views are routed through onClick to the overridable hooks onBackClick, onRightClick and
 * onLoadingFailClick.
 */
package com.app.huibo.activity;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.ExceptionLog;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CustomProgressDialog;

/**
 * description: 通用界面父类
 */

public class BaseFragment extends Fragment implements View.OnClickListener {
    private TextView loadingTextView,titleTextView,loadingFailTextView, rightTextView;
    private ImageView backButton,loadingImage;
    private RelativeLayout loadingLayout,loadingFailLayout;
    public String defaultText = "";
    /**
     * Paging defaults for list-loading subclasses: 15 items per page starting at page 1.
     */
    public int pageSize = 15, pageIndex = 1;
    /**
     * One progress dialog at a time. It is nulled on dismiss so showLoading builds a new one next
     * time.
     */
    private CustomProgressDialog loadingDialog;
    private InputMethodManager imm = null;

    protected <T extends View> T findChildView(View parentContainer, int id) {
        try {
            // Returns null instead of throwing when parentContainer lacks the id; the cast to T is
            // unchecked.
            return parentContainer.findViewById(id);
        } catch (Exception e) {
            Log.e("BaseActivity", e.getLocalizedMessage());
            return null;
        }
    }

    protected <T extends View> T findChildViewWithClick(View parentContainer, int id, boolean canClick) {
        try {
            View v = parentContainer.findViewById(id);
            if (canClick && v != null) {
                // Registering this fragment as the listener sends the click to onClick, where
                // subclasses match on view id.
                v.setOnClickListener(this);
            }
            return (T) v;
        } catch (Exception e) {
            Log.e("BaseActivity", e.getLocalizedMessage());
            return null;
        }
    }

    protected void initLoadingViews(View view) {
        try {
            // Only the first call looks up the views; later calls keep them even if a different
            // root view is passed.
            if (loadingLayout == null) {
                loadingLayout = findChildView(view, R.id.rl_loadingProgress);
                loadingImage =  findChildView(view, R.id.iv_loadingProgress);
                loadingTextView = findChildView(view, R.id.tv_loadingText);

            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    protected void initLoadingFailViews(View view) {
        try {
            if (loadingFailTextView == null) {
                loadingFailTextView = findChildView(view, R.id.tv_LoadingFail);
                loadingFailLayout = findChildView(view, R.id.rl_loadingFail);
                // If the retry view is missing, this line throws and the exception is caught
                // below. loadingFailTextView then stays null, so showLoadingState does nothing.
                loadingFailTextView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    protected void initTitleBar(View view) {
        try {
            if (titleTextView == null) {
                titleTextView = findChildView(view, R.id.tv_titleBarName);
                rightTextView = findChildView(view,R.id.tv_titleBarRight);
                backButton = findChildView(view,R.id.iv_back);
                // The right-hand button starts hidden until setRightVisible shows it. Both title
                // buttons report through onClick.
                rightTextView.setVisibility(View.INVISIBLE);
                rightTextView.setOnClickListener(this);
                backButton.setOnClickListener(this);
            }
        } catch (Exception e) {
            // A missing title-bar view is logged here instead of crashing the fragment.
            ExceptionLog.logMessage(e.getLocalizedMessage());
        }
    }

    protected void showLoading(String msg) {
        if (loadingDialog == null) {
            // Needs the fragment to be attached, since the dialog is built on getActivity(). msg
            // applies only when the dialog is first created.
            loadingDialog = new CustomProgressDialog(getActivity(), msg);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } else {
            loadingDialog.show();
        }
    }

    protected void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    protected void setTitle(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    protected void setRightVisible(boolean visible) {
        if (rightTextView != null) {
            rightTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setBackVisible(boolean visible) {
        if (backButton != null) {
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     加载状态:1-加载 2-加载成功 3-加载失败
     **/
    protected void showLoadingState(int type, String msg) {
        try {
            // This does nothing until both initLoadingViews and initLoadingFailViews have found
            // their views.
            if (loadingLayout != null && loadingFailTextView != null && loadingFailLayout != null) {
                loadingLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
                toggleAnimation(loadingImage, (type == 1) ? true : false);
                loadingFailLayout.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
                if (3 == type) {
                    // When offline, the network message replaces msg. When online, an empty msg
                    // falls back to the default not-found text.
                    if (CommonUtils.isNetworkConnected()) {
                        loadingFailTextView.setText(TextUtils.isEmpty(msg) ? "对不起，没找到您要的信息" : msg);
                    } else {
                        loadingFailTextView.setText("网络不给力，请检查后再试！");
                    }
                }
                // Type 2 hides both panels, but the loading label is still updated with msg or the
                // default text.
                loadingTextView.setText(TextUtils.isEmpty(msg) ? "努力加载中" : msg);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    protected void toggleAnimation(ImageView imageView,boolean isStart) {
        if (imageView != null) {
            // The cast assumes the loading image's drawable is an AnimationDrawable.
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
            if (animationDrawable != null) {
                if (isStart) {
                    animationDrawable.start();
                } else {
                    animationDrawable.stop();
                }
            }
        }
    }

    public void showLoadingState(int type) {
        // The empty msg selects the default texts in showLoadingState.
        showLoadingState(type,"");
    }

    protected void showMessageDialog(String message) {
        CommonHintDialog dialog = new CommonHintDialog(getActivity(),message,true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    protected void onLoadingFailClick() {

    }

    protected void onBackClick() {

    }

    protected void onRightClick() {

    }

    @Override
    public void onClick(View v) {
        // Subclasses overriding onClick must call super to keep back, right-button and retry
        // handling.
        switch (v.getId()) {
            case R.id.iv_back:
                onBackClick();
                break;

            case R.id.tv_titleBarRight:
                onRightClick();
                break;

            case R.id.tv_LoadingFail:
                onLoadingFailClick();
                break;

            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v("dadsadsakkda", "fragment---onResume");

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v("dadsadsakkda", "fragment---onStart");
    }
}
