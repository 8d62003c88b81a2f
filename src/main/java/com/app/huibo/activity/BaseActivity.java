/*
 * Provides shared behaviour for activities: a title bar with back and right-hand buttons, a
 * loading/failed state panel, a single reusable progress dialog, and null-tolerant view lookup
 * helpers. Subclasses call initTitleBar, initLoadingViews and initLoadingFailViews after their own
 * setContentView. After that, showLoadingState switches between the loading, success and failure
 * panels. Clicks on the back, right and retry views all come to onClick, which forwards them to
 * the overridable hooks onBackClick, onRightClick and onLoadingFailClick. A restored instance is
 * sent back to WelcomeActivity instead of being rebuilt.
 */
package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.PermissionManager;
import com.app.huibo.widget.CommonHintDialog;
import com.app.huibo.widget.CustomProgressDialog;

/**
 * 通用界面基类
 */
@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity implements View.OnClickListener {
    private TextView titleTextView,rightTextView,loadingTextView,loadingFailTextView;
    private ImageView backButton,loadingImage;
    private RelativeLayout loadingLayout,loadingFailLayout;
    public String defaultText = "";
    /**
     * Paging defaults for subclasses that load lists: 15 items per page, counting from page 1.
     */
    public int pageSize = 15, pageIndex = 1;
    /**
     * At most one progress dialog is tracked at a time. dismissLoading and finishLoading null it
     * so the next showLoading creates a fresh one.
     */
    private CustomProgressDialog loadingDialog = null;
    private InputMethodManager imm = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the system is recreating the activity. It restarts from
        // WelcomeActivity with CLEAR_TOP and finishes this one, but super.onCreate is still called
        // as Android requires.
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        super.onCreate(savedInstanceState);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Placeholder layout; subclasses call setContentView with their own layout, which replaces
        // this one.
        setContentView(R.layout.activity_base);
    }

    /**
     * msg is used only when the dialog is created. If a dialog is already held, it is shown again
     * with its earlier text.
     */
    public void showLoading(String msg) {
        if (loadingDialog == null) {
            loadingDialog = new CustomProgressDialog(this, msg);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } else {
            loadingDialog.show();
        }
    }

    public void finishLoading(String msg, boolean isNetError, boolean dismissImmediately) {
        if (loadingDialog != null) {
            // Hands the result message to the dialog to show. The reference is dropped right away,
            // so dismissing is left to the dialog itself.
            loadingDialog.showResult(msg, isNetError, dismissImmediately);
            loadingDialog = null;
        }
    }

    public void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public CustomProgressDialog getLoadingDialog() {
        return loadingDialog;
    }

    /**
     * Returns null instead of throwing if the lookup fails; the cast to T is unchecked, so the
     * caller must ask for the right view type.
     */
    public <T extends View> T findView(int id) {
        try {
            return findViewById(id);
        } catch (Exception e) {
            Log.e("BaseActivity", e.getLocalizedMessage());
            return null;
        }
    }

    public <T extends View> T findViewWithClick(int id, boolean canClick) {
        try {
            View v = findView(id);
            if (canClick && v != null) {
                // Routing clicks to this activity makes them arrive in onClick, where subclasses
                // match on view id.
                v.setOnClickListener(this);
            }
            return (T) v;
        } catch (Exception e) {
            Log.e("BaseActivity", e.getLocalizedMessage());
            return null;
        }
    }

    protected <T extends View> T findChildView(View parentContainer, int id) {
        try {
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
                v.setOnClickListener(this);
            }
            return (T) v;
        } catch (Exception e) {
            Log.e("BaseActivity", e.getLocalizedMessage());
            return null;
        }
    }

    public void hideKeyboard() {
        if (null != imm) {
            imm.hideSoftInputFromWindow(getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    public void initLoadingViews() {
        try {
            // The null check makes repeated calls cheap and keeps the first lookup. It must run
            // after the subclass's setContentView, or the views are not found.
            if (loadingLayout == null) {
                loadingLayout = findView(R.id.rl_loadingProgress);
                loadingImage =  findView(R.id.iv_loadingProgress);
                loadingTextView  = findView(R.id.tv_loadingText);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public void initLoadingFailViews() {
        try {
            if (loadingFailTextView == null) {
                // The retry text is clickable and reaches onLoadingFailClick through onClick.
                loadingFailTextView = findViewWithClick(R.id.tv_LoadingFail, true);
                loadingFailLayout = findView(R.id.rl_loadingFail);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public void initTitleBar() {
        try {
            if (titleTextView == null) {
                titleTextView = findView(R.id.tv_titleBarName);
                rightTextView = findView(R.id.tv_titleBarRight);
                // The right-hand button starts hidden; subclasses reveal it with setRightVisible
                // or setRightTextWithVisibility.
                rightTextView.setVisibility(View.INVISIBLE);
                rightTextView.setOnClickListener(this);
                backButton = findViewWithClick(R.id.iv_back, true);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }

    }

    protected void setTitle2(String title) {
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
    }

    protected void setRightText(String text) {
        if (rightTextView != null) {
            rightTextView.setText(text);
        }
    }

    protected void setRightTextWithVisibility(boolean visible, String text) {
        if (rightTextView != null) {
            rightTextView.setText(text);
            rightTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    protected void setRightVisible(boolean visible) {
        if (rightTextView != null) {
            rightTextView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setBackVisible(boolean visible) {
        if (backButton != null) {
            backButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public TextView getRightTextView() {
        return rightTextView;
    }

    public void toggleAnimation(ImageView imageView, boolean start) {
        if (imageView != null) {
            // The image's drawable must be an AnimationDrawable; the cast assumes the loading
            // image uses one.
            AnimationDrawable animationDrawable = (AnimationDrawable) imageView
                    .getDrawable();

            if (animationDrawable != null) {
                if (start) {
                    animationDrawable.start();
                } else {
                    animationDrawable.stop();
                }
            }
        }
    }

    /**
     * 参数说明:
     * type(类型)
     * 1-加载状态
     * 2-加载成功
     * 3-加载失败
     **/
    public void showLoadingState(int type, String msg) {
        try {
            // This does nothing until both initLoadingViews and initLoadingFailViews have run,
            // since it needs all three views.
            if (loadingLayout != null && loadingFailTextView != null && loadingFailLayout != null) {
                loadingLayout.setVisibility(type == 1 ? View.VISIBLE : View.GONE);
                toggleAnimation(loadingImage, (type == 1) ? true : false);
                loadingFailLayout.setVisibility(type == 3 ? View.VISIBLE : View.GONE);
                if (3 == type) {
                    // Offline failures always show the network message and ignore msg. Online
                    // failures use msg, or a default text when msg is empty.
                    if (CommonUtils.isNetworkConnected()) {
                        loadingFailTextView.setText(TextUtils.isEmpty(msg) ? "对不起，没找到您要的信息" : msg);
                    } else {
                        loadingFailTextView.setText("网络不给力，请检查后再试！");
                    }
                }
                // Set for every type, so the loading label keeps the last msg even when the panel
                // is hidden.
                loadingTextView.setText(TextUtils.isEmpty(msg) ? "努力加载中..." : msg);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
    }

    public void showLoadingState(int type) {
        // The empty msg selects the default texts in showLoadingState.
        showLoadingState(type,"");
    }

    public void showMessageDialog(String message) {
        CommonHintDialog dialog = new CommonHintDialog(this,message,true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void onLoadingFailClick() {

    }

    public void onBackClick() {

    }

    public void onRightClick() {

    }

    @Override
    public void onClick(View v) {
        // Subclasses that override onClick must call super to keep these title-bar and retry
        // dispatches working.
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
    public Resources getResources() {
        Resources res = super.getResources();
        Configuration config = new Configuration();
        // The configuration is reset to defaults (font scale 1.0 among others) on every call, so
        // resources resolve the same regardless of the device's display settings.
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    @Override
    protected void onPause() {
        // The progress dialog is dismissed whenever the activity leaves the foreground, so it
        // never survives into the next screen.
        dismissLoading();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Runs on every return to the foreground, so the location-permission check repeats each
        // time the activity resumes.
        PermissionManager.getInstance().checkLocationPermission(this, false);
    }
}
