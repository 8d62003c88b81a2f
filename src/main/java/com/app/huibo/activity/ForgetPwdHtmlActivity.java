/*
 * Shows the password-recovery web page named by the "url" intent extra inside a WebView under a
 * title bar. JavaScript is enabled, script alerts appear as native dialogs, and load errors
 * replace the page with an inline HTML message.
 */
package com.app.huibo.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.huibo.R;

public class ForgetPwdHtmlActivity extends BaseActivity {
	private WebView webView = null;
	/**
	 * This is inline HTML that onReceivedError loads in place of the failing page.
	 */
	private String errorPage = "<div style=color:#999893;text-align:center;line-height:300px;font-size:20px>Page not find!</div>";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		init();
		setupWebView();
	}

	private void init(){
		initTitleBar();
	}

	private void setupWebView(){
		setTitle2("找回密码");

		String url = getIntent().getStringExtra("url");

		webView = (WebView) findViewById(R.id.webview);
		// The value 0 is View.SCROLLBARS_INSIDE_OVERLAY, and the vertical bar is then turned off
		// entirely.
		webView.setScrollBarStyle(0);
		webView.setVerticalScrollBarEnabled(false);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                		ForgetPwdHtmlActivity.this);
                builder.setTitle("提示");
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNegativeButton("确定",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                result.cancel();
                            }
                        });
                builder.create().show();
                return true;
            }
        });

		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// The error HTML is loaded with a null base URL and replaces whatever the WebView
				// was showing.
				view.loadDataWithBaseURL(null, errorPage, "text/html", "UTF-8", null);
			}
		});

		webView.loadUrl(url);
	}

	@Override
	public void onBackClick() {
		super.onBackClick();
		// The activity is closed after the base back handling has run.
		this.finish();
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
}
