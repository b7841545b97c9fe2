/*
 * Hosts one web page in its own activity and reports its lifetime through a static flag on the
 * engine activity.
 */
package com.prinenor.service;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.prinenor.engine.BulkyEngineActivity;

/** Shows the "url" extra in a web view; BulkyEngineActivity.isChannelRunning is true until it closes. */
public class BulkyChannelv2 extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BulkyEngineActivity.isChannelRunning = true;
		WebView webView = new WebView(this);
		// With a plain WebViewClient, links followed on the page load in this view instead of a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	protected void onDestroy() {
		BulkyEngineActivity.isChannelRunning = false;
		super.onDestroy();
	}
}
