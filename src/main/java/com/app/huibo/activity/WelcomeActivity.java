/*
 * Runs the launch screen: it may first ask for storage access, then shows a cached opening
 * advertisement with a countdown, and finally routes to the guide, the city choice, the main
 * screen or a fallback screen. The ad list lives in a cache file: loadAdvertisement reads it,
 * fetchAdvertisement refills it from the server and calls loadAdvertisement again, and an empty or
 * failed load goes straight on to routing. A persisted index rotates through the ads across
 * launches. The timer, the skip label, a tap on the ad and the failure paths all lead to
 * jumpToNext, and enterNextScreen finishes this activity, so only the first route taken has any
 * effect.
 */
package com.app.huibo.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.huibo.ApiClient;
import com.app.huibo.R;
import com.app.huibo.model.StringCallback;
import com.app.huibo.utils.AppPaths;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.FileUtils;
import com.app.huibo.utils.ImageLoader;
import com.app.huibo.utils.PermissionManager;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Permission;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeActivity extends Activity implements PermissionManager.PermissionCallback {

    private ImageView adImageView;
    private TextView timeView;
    private Timer countdownTimer;

    /**
     * Request code for opening the ad's web page; the return to this screen is handled in onResume
     * through adClicked, not through a result.
     */
    private final int requestCode = 0x101;
    /**
     * Position in the rotating ad list, read from preferences and saved again after each ad that
     * is actually shown, so the next launch shows the next ad.
     */
    private int adIndex = 0;
    /**
     * Ticks left before routing; startCountdown resets it to 5 or 3.
     */
    private int countdownSeconds = 3;
    /**
     * Set once the ad's page has been opened, so that coming back to this screen routes on at
     * once.
     */
    private boolean adClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        // 防止重复启动导致的问题
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0
                && getIntent().getFlags() != Intent.FLAG_ACTIVITY_CLEAR_TOP) {
            finish();
            return;
        }

        // Views must be looked up before checkPermissions, because a permission that is already
        // held leads straight to loadAdvertisement, which uses them.
        initViews();
        checkPermissions();
    }

    private void initViews() {
        adImageView = (ImageView) findViewById(R.id.iv_advertisement);
        timeView = (TextView) findViewById(R.id.tv_time);

        // Both stay hidden until an ad bitmap has loaded, so a launch without an ad shows neither
        // of them.
        timeView.setVisibility(View.GONE);
        adImageView.setVisibility(View.GONE);
        adIndex = AppPreferences.getAdvertisementIndex();

        // Tapping the countdown label skips the ad; the timer is stopped first so that a later
        // tick cannot route a second time.
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelCountdown();
                jumpToNext(false);
            }
        });

        initAppSettings();
    }

    /**
     * 检查存储权限
     */
    private void checkPermissions() {
        // Without storage access, the ad loads only once the permission callback or onRestart
        // reports that access is held; with it, the ad loads at once.
        if (!AndPermission.hasPermission(this, Permission.STORAGE)) {
            PermissionManager.getInstance().setCallback(this);
            PermissionManager.getInstance().requestPermission(this, PermissionManager.REQUEST_STORAGE, true);
        } else {
            loadAdvertisement();
        }
    }

    /**
     * With delay, routing waits one second on a main-thread Handler; the failure and no-network
     * paths use this delay.
     */
    private void jumpToNext(boolean delay) {
        if (delay) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    enterNextScreen();
                }
            }, 1000);
        } else {
            enterNextScreen();
        }
    }

    private void enterNextScreen() {
        // Several paths can reach this point for one launch (the timer, a skip tap, a delayed
        // failure handler, onResume); the finishing check makes every call after the first do
        // nothing.
        if (isFinishing() || isDestroyed()) return;

        try {
            // Routing order: guide not yet seen goes to GuideActivity; no saved city goes to the
            // city choice; cached recommendation data or a stored token goes to the main screen;
            // anything else goes to the fallback info or login screen.
            if (AppPreferences.getGuideFlag()) {
                if (TextUtils.isEmpty(AppPreferences.getHistoryLocationCityName())) {
                    CommonUtils.launchActivity(this, CityLocationActivity.class);
                } else if (!TextUtils.isEmpty(AppPreferences.getGuideRecommendData())
                        || !TextUtils.isEmpty(AppPreferences.getTokens())) {
                    CommonUtils.launchActivity(this, MainActivity.class);
                } else {
                    CommonUtils.launchActivity(this, NoCacheResumeBasicOrLoginInfoActivity.class);
                }
            } else {
                CommonUtils.launchActivity(this, GuideActivity.class);
            }
        } catch (Exception e) {
            e.getLocalizedMessage();
        } finally {
            // finish runs even when the launch throws, so this screen never stays behind the next
            // one.
            finish();
        }
    }

    /**
     * 加载开机广告
     */
    private void loadAdvertisement() {
        try {
            if (isFinishing() || isDestroyed()) return;

            // An empty cache triggers a fetch plus a five-tick countdown with no label as a
            // fallback; a successful fetch restarts the countdown once the ad is displayed.
            String cachedData = FileUtils.readFile(AppPaths.welcomeAdvCacheFile);
            if (TextUtils.isEmpty(cachedData)) {
                fetchAdvertisement();
                startCountdown(true);
                return;
            }

            JSONArray advertisements = new JSONArray(cachedData);
            if (advertisements.length() > 0) {
                // Wraps the stored index onto the current list; for example, index 5 with 3 ads
                // shows entry 2.
                int currentIndex = adIndex % advertisements.length();
                final JSONObject ad = advertisements.optJSONObject(currentIndex);

                long currentTimestamp = System.currentTimeMillis() / 1000L;
                // end_time is compared in seconds, hence the division above; a missing or
                // non-numeric value throws, and the catch routes on after one second.
                int endTime = Integer.valueOf(ad.optString("end_time"));
                if (currentTimestamp < endTime) {
                    ImageLoader.getInstance().display(this, ad.optString("imgurl"), new ImageLoader.BitmapCallback() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            if (isFinishing() || isDestroyed()) return;

                            if (bitmap != null) {
                                adImageView.setVisibility(View.VISIBLE);
                                timeView.setVisibility(View.VISIBLE);
                                adImageView.setImageBitmap(bitmap);
                                // The index advances only for an ad that was actually displayed,
                                // so an image that fails to load keeps the same ad for the next
                                // launch.
                                adIndex++;
                                AppPreferences.setAdvertisementIndex(adIndex);
                            }
                            // The ad is tappable only when its image has loaded; the countdown
                            // runs either way.
                            adImageView.setEnabled(bitmap != null);

                            startCountdown(false);

                            final String clickUrl = ad.optString("click_url");
                            adImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!TextUtils.isEmpty(clickUrl)) {
                                        cancelCountdown();
                                        Intent intent = new Intent(WelcomeActivity.this, X5WebView.class);
                                        intent.putExtra("url", clickUrl);
                                        intent.putExtra("show_top", ad.optString("show_top"));
                                        // The countdown is stopped first so it cannot route while
                                        // the page is open; adClicked makes onResume route on the
                                        // return, and disabling the view blocks a second tap.
                                        startActivityForResult(intent, requestCode);
                                        adClicked = true;
                                        adImageView.setEnabled(false);
                                    }
                                }
                            });
                        }
                    });
                } else {
                    // An expired ad is dropped from the cache and the same slot is tried again,
                    // which now holds the following entry; for example, 3 ads with slot 2 expired
                    // leave 2 ads, and slot 2 wraps to 0. The recursion ends at an unexpired ad or
                    // at an empty list, which triggers a fetch.
                    advertisements.remove(currentIndex);
                    adIndex = currentIndex;
                    FileUtils.writeFile(AppPaths.welcomeAdvCacheFile, advertisements.toString());
                    loadAdvertisement();
                }
            } else {
                fetchAdvertisement();
            }
        } catch (Exception e) {
            cancelCountdown();
            jumpToNext(true);
            e.getLocalizedMessage();
        }
    }

    /**
     * Ticks once a second after a one-second delay. With the label (showSkip false), starting from
     * 3 it reads 3, 2, 1, 0 and the fourth tick routes; without it, starting from 5, the sixth
     * tick routes. Any running timer is cancelled first, so only one timer is scheduled at a time.
     */
    private void startCountdown(boolean showSkip) {
        countdownSeconds = (showSkip ? 5 : 3);
        cancelCountdown();

        if (countdownTimer == null) {
            countdownTimer = new Timer();
        }
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer ticks arrive on a background thread, but the label update and routing must
                // run on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!showSkip) {
                            timeView.setText(countdownSeconds + " 跳过");
                        }
                        if (countdownSeconds > 0) {
                            countdownSeconds--;
                        } else {
                            cancelCountdown();
                            jumpToNext(false);
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * With no network there is nothing to wait for, so it routes after one second. Otherwise the
     * server's ad list replaces the cache and is shown; an empty list, a failure flag or bad JSON
     * routes on after one second.
     */
    private void fetchAdvertisement() {
        if (!CommonUtils.isNetworkConnected()) {
            cancelCountdown();
            jumpToNext(true);
            return;
        }

        ApiClient.request(this, "get_open_advise", null, new StringCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject response = new JSONObject(result);
                    if (response.optBoolean("success")) {
                        JSONArray data = response.optJSONArray("data");
                        if (data != null && data.length() > 0) {
                            FileUtils.writeFile(AppPaths.welcomeAdvCacheFile, data.toString());
                            loadAdvertisement();
                        } else {
                            cancelCountdown();
                            jumpToNext(true);
                        }
                    } else {
                        cancelCountdown();
                        jumpToNext(true);
                    }
                } catch (Exception e) {
                    cancelCountdown();
                    jumpToNext(true);
                    e.getLocalizedMessage();
                }
            }
        });
    }

    /**
     * One-time step guarded by a stored flag: it clears the saved token and moves the cache files,
     * then sets the flag so that later launches skip it.
     */
    private void initAppSettings() {
        if (!AppPreferences.getFlag433Update()) {
            AppPreferences.setTokens("");
            AppPreferences.setFlag433Update(true);
            AppPaths.moveCacheFiles();
        }
    }

    /**
     * A cancelled Timer cannot be scheduled again, so the field is cleared and startCountdown
     * creates a new one.
     */
    private void cancelCountdown() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public void onBackPressed() {
        // 不允许返回键退出
    }

    @Override
    public void checkPermissionCallBack(Object source, List<String> deniedPermissions, boolean granted) {
        // Loads the ad only when storage access is now held, the reported list includes the
        // write-storage permission, and the callback reports it as granted.
        if (AndPermission.hasPermission(this, Permission.STORAGE)
                && deniedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                && granted) {
            loadAdvertisement();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning here, for example from the settings screen, access is checked again: if
        // storage is still missing, a settings dialog is shown; otherwise the ad loads.
        if (!AndPermission.hasPermission(this, Permission.STORAGE)) {
            PermissionManager.getInstance().showSettingsDialog(this,
                    getResources().getString(R.string.request_storage_setting),
                    PermissionManager.REQUEST_STORAGE);
        } else {
            loadAdvertisement();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // True once the ad page has been opened, so coming back routes on immediately.
        if (adClicked) {
            jumpToNext(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later callbacks check isFinishing and isDestroyed before touching views, and the timer
        // is stopped so that no tick routes after destruction.
        adImageView = null;
        cancelCountdown();
    }
}
