/*
 * Hosts a web page in the X5 web view, with a native title bar, back and close buttons, and a
 * JavaScript bridge named androidShare. The URL comes from the intent, with the stored token
 * swapped into its token parameter. Links to other hosts and all downloads go to the browser,
 * while a request for the site's login page opens the app's login screen and closes this one.
 * Photos picked for the page come back through onActivityResult and are passed to the page's
 * script according to the static pickMode. The static instance points at the open page while it
 * lives and is cleared when it closes.
 */
package com.app.huibo.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.huibo.R;
import com.app.huibo.utils.AppPreferences;
import com.app.huibo.utils.CommonUtils;
import com.app.huibo.utils.PhotoSelectAndUploadUtils;
import com.app.huibo.utils.WebJsInterface;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

/**
 * 腾讯浏览器内核 X5
 */
public class X5WebView extends BaseActivity {

    public static X5WebView instance;
    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    private RelativeLayout titleBar;
    private TextView titleText;
    private boolean titleHidden;
    /**
     * Read and reset in onActivityResult: 1 sends the edited photo to headPhotoSuccess, 2 sends it
     * to photoSuccess, and any other value sends it to neither.
     */
    public static int pickMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x5_webview);
        // Set before the views are built; cleared again in onDestroy and on the login redirect.
        instance = this;
        initViews();
        configWebView();
        initData();
    }

    private void initViews() {
        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.bar);
        titleBar = (RelativeLayout) findViewById(R.id.title_bar);
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.close).setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.title_name);
    }

    private void initData() {
        url = getIntent().getStringExtra("url");
        // The token is swapped before loading, so the very first request already carries the
        // current token.
        appendTokenToUrl();

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        String showTopFlag = getIntent().getStringExtra("show_top");
        // Only the exact value "0" hides the title bar, and only after each page finishes loading;
        // a missing value keeps the bar.
        titleHidden = !TextUtils.isEmpty(showTopFlag) && showTopFlag.equals("0");

        if ("1".equals(getIntent().getStringExtra("hide_title"))) {
            titleText.setVisibility(View.GONE);
        }

        // The bar stays visible while loading; onPageFinished hides it when titleHidden is set.
        titleBar.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the token only when one is stored, the URL already has a token query parameter, and
     * that value differs from the stored one. For example, "...?token=abc&id=1" with "xyz" stored
     * becomes "...?token=xyz&id=1"; a URL without that parameter is left unchanged.
     */
    private void appendTokenToUrl() {
        if (!TextUtils.isEmpty(AppPreferences.getTokens())) {
            if (!TextUtils.isEmpty(url) && url.contains("token")) {
                String urlToken = Uri.parse(url).getQueryParameter("token");
                if (urlToken != null && !urlToken.equals(AppPreferences.getTokens())) {
                    url = url.replace("token=" + urlToken, "token=" + AppPreferences.getTokens());
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_btn) {
            // Back walks the page history first; only when no history is left does it report
            // RESULT_OK and close. Close leaves without setting a result.
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else if (id == R.id.close) {
            finish();
        }
    }

    private void configWebView() {
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(false);
        settings.setLoadWithOverviewMode(true);
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        // Cache, database and geolocation storage each get their own private app directory.
        settings.setAppCachePath(getDir("huiboquanzhih5cache", 0).getPath());
        settings.setDatabasePath(getDir("huiboquanzhih5databases", 0).getPath());
        settings.setGeolocationDatabasePath(getDir("huiboquanzhih5geolocation", 0).getPath());
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        WebJsInterface jsInterface = new WebJsInterface();
        // Exposes a WebJsInterface to the scripts of every page loaded here, under the name
        // androidShare.
        webView.addJavascriptInterface(jsInterface, "androidShare");

        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().sync();

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String currentUrl = request.getUrl().toString();
                if (currentUrl.contains("http://m.jobsite.example/login")) {
                    Log.e("should", "request.getUrl().toString() is " + currentUrl);
                }

                // An exact match on the login address hands control to the app's login screen and
                // passes along the URL this page was opened with; the request itself still goes
                // through super.
                if (!TextUtils.isEmpty(currentUrl) && currentUrl.equals("http://m.jobsite.example/login")) {
                    Intent intent = new Intent(X5WebView.this, LoginActivity.class);
                    intent.putExtra("comeFromThatActivity", "X5WebView-Login");
                    intent.putExtra("url", url);
                    startActivity(intent);
                    instance = null;
                    finish();
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(WebView webView, String pageUrl) {
                // Applies the show_top choice after each page has loaded, and reserves space for
                // the bar when it stays visible.
                titleBar.setVisibility(titleHidden ? View.GONE : View.VISIBLE);
                adjustWebViewMargin();
                super.onPageFinished(webView, pageUrl);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                super.onReceivedError(webView, errorCode, description, failingUrl);
                // A load error always brings the bar back, so the back and close buttons are still
                // reachable.
                titleBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String requestedUrl) {
                // A link off the opened site goes to the browser, so no other site reaches the
                // androidShare bridge. The login page stays, as shouldInterceptRequest opens the
                // app's login for it.
                if (!requestedUrl.equals("http://m.jobsite.example/login")
                        && !TextUtils.equals(Uri.parse(requestedUrl).getHost(), Uri.parse(url).getHost())) {
                    CommonUtils.openUrlInBrowser(requestedUrl, X5WebView.this);
                    return true;
                }
                return false;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                // A title that is empty or contains 404, 500 or Error is treated as an error page
                // and brings the bar back.
                if (TextUtils.isEmpty(title) || title.contains("404") || title.contains("500") || title.contains("Error")) {
                    titleBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                progressBar.setProgress(newProgress);
                // The progress bar shows during loading and hides at 100.
                if (progressBar != null && newProgress != 100) {
                    progressBar.setVisibility(View.VISIBLE);
                } else if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String downloadUrl, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not handled inside the page; the browser receives the URL.
                CommonUtils.openUrlInBrowser(downloadUrl, X5WebView.this);
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageData) {
        super.onActivityResult(requestCode, resultCode, imageData);
        // Every result is passed to the photo helper, which checks the request and result codes;
        // only an edited photo (PHOTO_EDIT) with a non-empty result reaches the page.
        PhotoSelectAndUploadUtils.getInstance().selectPhotoReturn(imageData, requestCode, resultCode, this, EditPicturesActivity.class, new PhotoSelectAndUploadUtils.PhotoResultCallback() {
            @Override
            public void onPhotoResult(String result, int flag) {
                if (flag == PhotoSelectAndUploadUtils.PHOTO_EDIT && !TextUtils.isEmpty(result)) {
                    try {
                        JSONObject imageObj = new JSONObject(result);
                        if (pickMode == 1) {
                            // The result is parsed first, so only valid JSON is injected, as an
                            // object-literal argument to the page's function.
                            webView.loadUrl("javascript:headPhotoSuccess(" + imageObj.toString() + ")");
                        } else if (pickMode == 2) {
                            webView.loadUrl("javascript:photoSuccess(" + imageObj.toString() + ")");
                        }
                    } catch (Exception e) {
                        e.getLocalizedMessage();
                    } finally {
                        // Reset after each edited result, so a later photo is not sent to an old
                        // target.
                        pickMode = 0;
                    }
                }
            }
        });
    }

    /**
     * While the bar is shown, the web view is pushed down by 48dp so the bar does not cover the
     * top of the page; the cast relies on the view's layout params being FrameLayout ones.
     */
    private void adjustWebViewMargin() {
        if (!titleHidden) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
            layoutParams.setMargins(0, CommonUtils.dpToPx(48.0F), 0, 0);
            webView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared before the web view is destroyed, so no reference to the closed page remains.
        instance = null;
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // The hardware back key behaves like the title bar's back button.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
