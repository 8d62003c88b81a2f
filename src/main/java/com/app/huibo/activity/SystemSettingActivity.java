/*
 * Settings screen that shows the image cache size, clears it on a background thread, checks for
 * updates, opens other settings pages and logs out by opening the login screen. An update red dot
 * follows MainActivity.resumeNoticeState. The install permission result is handled here: on denial
 * it opens the unknown-sources settings page, and when that page returns it starts the installer.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtil;
import com.app.huibo.utils.ToastUtils;
import com.app.huibo.utils.UpdateChecker;
import com.app.huibo.widget.UpdateDialog;

public class SystemSettingActivity extends BaseActivity {

	private TextView updateRedDot, cacheSizeView;
	private RelativeLayout checkUpdateLayout;
	/**
	 * Used for the unknown-sources settings page launched from onRequestPermissionsResult; its
	 * result starts the install.
	 */
	private final int requestCode = 257;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_set);
		initViews();
		showCacheSize();
	}


	private void initViews() {
		initTitleBar();
		checkUpdateLayout = (RelativeLayout) findViewWithClick(R.id.rl_checkUpdate, true);
		updateRedDot = (TextView) findView(R.id.tv_updateRedHot);
		cacheSizeView = (TextView) findView(R.id.tv_cacheNumber);
		findViewWithClick(R.id.tv_modifyPassword, true);
		findViewWithClick(R.id.tv_pushSetting, true);
		findViewWithClick(R.id.tv_aboutOur, true);
		findViewWithClick(R.id.btn_exitLogin, true);
		findViewWithClick(R.id.rl_clearCache, true);
		// A value of 1 marks a pending update; checkForUpdate resets it to 0 when the server has
		// nothing newer.
		updateRedDot.setVisibility(MainActivity.resumeNoticeState == 1 ? View.VISIBLE : View.GONE);
		setTitle2("系统设置");
	}

	private void showCacheSize() {
		cacheSizeView.setText(FileUtil.formatSize(FileUtil.getDirSize(AppPaths.imageDir)));
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tv_modifyPassword:
				CommonUtils.launchActivity(this, ModifyPasswordActivity.class);
				break;
			case R.id.tv_pushSetting:
				CommonUtils.launchActivity(this, PushSettingActivity.class);
				break;
			case R.id.tv_aboutOur:
				CommonUtils.launchActivity(this, AboutOurActivity.class);
				break;
			case R.id.rl_clearCache:
				// Compares against the text formatSize produced, so a directory shown as "0B"
				// skips the clearing work.
				if ("0B".equals(cacheSizeView.getText().toString())) {
					ToastUtils.showToast("暂无缓存");
				} else {
					clearCache();
				}
				break;
			case R.id.rl_checkUpdate:
				checkForUpdate();
				break;
			case R.id.btn_exitLogin:
				logout();
				break;
		}
		// super.onClick runs after the switch, so these handlers act before the base class
		// handling.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == this.requestCode) {
			UpdateDialog.startInstall(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// On denial, API 26 and above opens the unknown app sources settings, and its return
		// triggers UpdateDialog.startInstall in onActivityResult.
		if (requestCode == 2321) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				UpdateDialog.installApk(this);
			} else {
				Intent intent = null;
				if (Build.VERSION.SDK_INT >= 26) {
					intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				}
				startActivityForResult(intent, this.requestCode);
			}
		}
	}

	private void clearCache() {
		showLoading("正在清理缓存");
		// Deleting and re-measuring run off the main thread; the view update is posted with
		// runOnUiThread because views may only be touched on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				FileUtil.clearDir(AppPaths.imageDir);
				final String cacheSize = FileUtil.formatSize(FileUtil.getDirSize(AppPaths.imageDir));
				dismissLoading();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The success toast appears only when the directory measures empty
						// afterwards; otherwise only the new size is shown.
						if ("0B".equals(cacheSize)) {
							ToastUtils.showToast("清除完成");
						}
						cacheSizeView.setText(cacheSize);
					}
				});
			}
		}).start();

	}

	private void checkForUpdate() {
		// The row stays disabled until the callback runs, so checks cannot overlap, and the red
		// dot is hidden as soon as a check starts.
		checkUpdateLayout.setEnabled(false);
		updateRedDot.setVisibility(View.GONE);
		UpdateChecker.checkVersion(this, new UpdateChecker.UpdateCallback() {
			@Override
			public void onVersionChecked(boolean serverHasNew) {
				if (!serverHasNew) {
					MainActivity.resumeNoticeState = 0;
					ToastUtils.showToast("未发现新版本,当前已是最新版本!");
				}
				checkUpdateLayout.setEnabled(true);
			}
		});
	}

	private void logout() {
		ToastUtils.showToast("退出成功!");
		Intent intent = new Intent(this, LoginActivity.class);
		// Tells the login screen which activity opened it, using the simple class name
		// "SystemSettingActivity".
		intent.putExtra("comeFromThatActivity", SystemSettingActivity.class.getSimpleName());
		startActivity(intent);
		finish();
	}
}
