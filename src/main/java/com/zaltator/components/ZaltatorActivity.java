package com.zaltator.components;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaltator.Utils;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.Logger;
import com.zaltator.managers.ZaltatorManager;
import com.zaltator.messages.GenericVolleyRequest;
import com.zaltator.messages.GenericZaltatorApiRequest;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a flow page of the extracted package (the intent's data is its relative path, the SKU
 * goes to the page as the "sku" query parameter). The page talks to the SDK through the
 * "Zaltator" JavaScript bridge: it ends the flow with a result code for
 * ZaltatorSDK.handleActivityResult, hands purchases and payload requests to the game's listener,
 * and calls the backend. Answers come back to the page as zaltatorCallback(callbackId, ...).
 */
public class ZaltatorActivity extends Activity {

	private static final String EXTRA_SKU = "com.zaltator.intent.EXTRAS.SKU";
	private static final String EXTRA_STORE_FALLBACK = "com.zaltator.intent.EXTRAS.STORE_FALLBACK";
	private static final String EXTRA_ANSWER = "com.zaltator.extras.INTERNAL_PARAM1";

	private WebView mWebView;
	private String mSku;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSku = getIntent().getStringExtra(EXTRA_SKU);
		File page = new File(new File(Utils.getZaltatorDir(this), "zaltator_infra"), getIntent().getData().getPath());
		if (!page.isFile()) {
			// the package is not extracted yet: the menu flow falls back to the native store
			Logger.w("ZaltatorActivity", "missing flow page " + page);
			close(getIntent().getBooleanExtra(EXTRA_STORE_FALLBACK, false) ? ZaltatorSDK.RESULT_CODE_START_NATIVE_STORE : ZaltatorSDK.RESULT_CODE_UNAVAILABLE, mSku);
			return;
		}
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.addJavascriptInterface(new Bridge(), "Zaltator");
		setContentView(mWebView);
		Uri.Builder url = Uri.fromFile(page).buildUpon();
		if (mSku != null) {
			url.appendQueryParameter("sku", mSku);
		}
		mWebView.loadUrl(url.build().toString());
	}

	private void close(int resultCode, String sku) {
		Intent data = new Intent();
		data.putExtra(EXTRA_SKU, sku);
		setResult(resultCode, data);
		finish();
	}

	private void answer(String callbackId, Object... results) {
		final JSONArray args = new JSONArray().put(callbackId);
		for (Object result : results) {
			args.put(result);
		}
		runOnUiThread(() -> mWebView.evaluateJavascript("zaltatorCallback.apply(null," + args + ")", null));
	}

	/**
	 * A call that the game answers later through AsyncCallbacksHelper with the given callback id.
	 */
	private String waitForGame() {
		final String[] callbackId = new String[1];
		callbackId[0] = AsyncCallbacksHelper.getInstance().register((ctx, data) -> answer(callbackId[0], data.get(EXTRA_ANSWER)));
		return callbackId[0];
	}

	/**
	 * Called by the page on the WebView's bridge thread; the work is done on the UI thread.
	 */
	private class Bridge {

		@JavascriptInterface
		public void close(final int resultCode, final String sku) {
			runOnUiThread(() -> ZaltatorActivity.this.close(resultCode, sku));
		}

		@JavascriptInterface
		public String grantSku(final String purchaseData, final String signature) {
			final String callbackId = waitForGame();
			runOnUiThread(() -> ZaltatorManager.getInstance().getListener().grantSku(callbackId, purchaseData, signature));
			return callbackId;
		}

		@JavascriptInterface
		public String grantCredits(final String purchaseData, final String signature) {
			final String callbackId = waitForGame();
			runOnUiThread(() -> ZaltatorManager.getInstance().getListener().grantCredits(callbackId, purchaseData, signature));
			return callbackId;
		}

		@JavascriptInterface
		public String generateDeveloperPayload() {
			final String callbackId = waitForGame();
			runOnUiThread(() -> ZaltatorManager.getInstance().getListener().generateDeveloperPayload(callbackId));
			return callbackId;
		}

		/**
		 * A backend call (method: a GenericZaltatorApiRequest.HttpMethod code, body: JSON text);
		 * answered with its status and text (status 0 when no response came).
		 */
		@JavascriptInterface
		public String request(int method, String path, String body) throws JSONException {
			final String callbackId = UUID.randomUUID().toString();
			GenericZaltatorApiRequest request = new GenericZaltatorApiRequest(ZaltatorActivity.this, method, path);
			request.setTextualBody(new JSONObject(body), "application/json");
			Communicator.getInstance(ZaltatorActivity.this).sendRequestToBackend(new GenericVolleyRequest(ZaltatorActivity.this, request,
					response -> answer(callbackId, response.status, response.text),
					error -> answer(callbackId, error.networkResponse != null ? error.networkResponse.statusCode : 0, error.networkResponse != null ? new String(error.networkResponse.data) : null)));
			return callbackId;
		}
	}
}
