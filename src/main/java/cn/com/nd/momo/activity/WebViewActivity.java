/*
 * Opens the URL passed in the intent extra in a full-window WebView with JavaScript on.
 */
package cn.com.nd.momo.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.com.nd.momo.R;

/**
 * Shows the web page given as extra EXTARS_WEBVIEW_URL; links open in the same view.
 */
public class WebViewActivity extends Activity {
	public static final String EXTARS_WEBVIEW_URL = "webview_url";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webview);

		WebView webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing links
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra(EXTARS_WEBVIEW_URL));
	}
}
