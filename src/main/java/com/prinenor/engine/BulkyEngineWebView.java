package com.prinenor.engine;

import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view layer shown over the game.
 */
public class BulkyEngineWebView extends WebView {

	public BulkyEngineWebView( Context context) {
		super( context);
		getSettings().setJavaScriptEnabled( true);
		// Links open in the layer itself rather than in a browser
		setWebViewClient( new WebViewClient());
	}
}
