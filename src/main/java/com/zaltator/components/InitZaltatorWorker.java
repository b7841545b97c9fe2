/*
 * Downloads the backend configuration, throttled on two stored timestamps. isAbleToRun lets run
 * proceed only when no init started in the last 90 seconds, the last successful init is older than
 * the config's own expiry, and a network is available. run stamps the start time, then sends
 * GetConfigRequest. On success it stores the dictionary, reloads analytics, marks the config as
 * downloaded, broadcasts CONFIG_STATUS and posts a PostConfigWorker. Errors are only logged.
 */
package com.zaltator.components;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.Time;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zaltator.Utils;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.messages.GetConfigRequest;
import com.zaltator.messages.GetConfigResponse;
import com.zaltator.messages.GsonVolleyRequest;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class InitZaltatorWorker extends ZaltatorServiceWorker{

	/**
	 * Persisted flag that this class only ever sets to true, after the first successful download.
	 */
	private final static String PREF_KEY_CONFIG_DOWNLOADED = "config_downloaded";
	public final static String PREF_KEY_LAST_SUCCESSFUL_INIT = "last_success_init_time";
	public static final String PREF_KEY_LAST_STARTED_INIT = "last_started_init_time";
	/**
	 * Converted below to 90,000 ms, the window in which a new init is refused after one has
	 * started.
	 */
	private static final int BLOCKED_WINDOW_SINCE_LAST_INIT_IN_SECONDS = 90;


	public InitZaltatorWorker(Context ctx){
		super(ctx);
	}
	@Override
	boolean isAbleToRun() {
		boolean result = false;
		// The checks are ordered as throttle, then expiry, then network, and the network is
		// checked only when both earlier checks pass.
		if (!isInitializedRecently()){
			if (!isLastInitValid()){
				result = Utils.checkNetworkAvailable(mCtx);
			}
			else{
				Logger.w("InitZaltatorWorker", "last init is still valid. ignoring init request");
			}
		}
		else{
			Logger.w("InitZaltatorWorker", "initialized lastly. ignoring init request");
		}

		return result;
	}

	@Override
	public void run() {
		if (isAbleToRun()){
			Logger.v("InitZaltatorWorker","started");
			// The stamp is written before the request, so the window starts at the attempt; even a
			// failed attempt blocks retries for 90 seconds.
			setStartedInitializedTime();

			MixpanelManager.getInstance(mCtx).sendModuleState(MixpanelManager.ModuleName.ConfigDownloader, MixpanelManager.ModuleState.Start);


			// The Handler is bound to the Looper of the thread calling run, so PostConfigWorker
			// later runs on that thread.
			final Handler handler = new Handler();

			//get configuration
			Logger.i("InitZaltatorWorker", "getting configuration...");
			GetConfigRequest request = new GetConfigRequest(mCtx);	

			GsonVolleyRequest<GetConfigRequest, GetConfigResponse> gsonObjectRequest = 
					new GsonVolleyRequest<GetConfigRequest, GetConfigResponse>(mCtx, request, GetConfigRequest.class, GetConfigResponse.class, 
							new Response.Listener<GetConfigResponse>()
							{
						@Override
						public void onResponse(GetConfigResponse response) {
							try {
								String configDictionary = response.getDictionary();
								// If the dictionary cannot be parsed, JSONException skips every
								// following step, so the config is neither marked nor broadcast.
								ConfigurationManager.getInstance().setConfig(mCtx,configDictionary);
								Logger.i("InitZaltatorWorker","configuration received");
								// The config is stored before analytics reloads so that the reload
								// sees the new values.
								MixpanelManager.getInstance(mCtx).reloadConfigAndInit();
								MixpanelManager.getInstance(mCtx).sendModuleState(MixpanelManager.ModuleName.ConfigDownloader, MixpanelManager.ModuleState.Success);

								// The flag is set before the broadcast so that receivers calling
								// isConfigDownloaded already see true.
								markConfigDownloaded();
								sendConfigStatusChangedBroadcast();
								handler.post(new PostConfigWorker(mCtx));

							} catch (JSONException e) {
								Logger.e("InitZaltatorWorker","failed to set config",e);
							}
						}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {	
									// A null networkResponse means no HTTP response arrived;
									// otherwise the decoded body is logged with the status code.
									if (error.networkResponse != null){
										String result = null;
										try {
											result = new String(error.networkResponse.data,HttpHeaderParser.parseCharset(error.networkResponse.headers));
										} catch (UnsupportedEncodingException e) {
										}
										Logger.e("InitZaltatorWorker",String.format("GetConfigRequest error. statusCode: %d",error.networkResponse.statusCode),error.getCause(),result);
									}
									else{
										Logger.e("InitZaltatorWorker", "GetConfigRequest error. no network response",error.getCause());
									}
								}

							});

					// The request is only queued, so run returns before either listener fires.
					Communicator.getInstance(mCtx).sendRequestToBackend(gsonObjectRequest);

		}
	}

	private void sendConfigStatusChangedBroadcast() {
		Logger.v("InitZaltatorWorker","sending Config status changed broadcast");
		Intent intent = new Intent("com.zaltator.intent.ACTION.CONFIG_STATUS");
		LocalBroadcastManager.getInstance(mCtx).sendBroadcast(intent);	 
	}

	/**
	 * The last init counts as valid while elapsed milliseconds are at most expiry seconds times
	 * 1000; with an expiry of 3600 and a success 30 minutes ago, 1,800,000 ≤ 3,600,000 gives true.
	 * A missing config or key gives false, which allows an init.
	 */
	private boolean isLastInitValid(){
		boolean result = false;
		try {
			long lastInitializedTime = Utils.getZaltatorPreferences(mCtx).getLong(PREF_KEY_LAST_SUCCESSFUL_INIT, 0);
			int configExpirationTimeSeconds = ConfigurationManager.getInstance().getConfig(mCtx).getInt(ConfigurationManager.Keys.CONFIG_EXPIRATION_TIME_IN_SECONDS.toString());

			if (Utils.getCurrentTime() - lastInitializedTime <= TimeUnit.MILLISECONDS.convert(configExpirationTimeSeconds, TimeUnit.SECONDS) ){
				result = true;
			}
		} catch (JSONException e) {
			Logger.w("InitZaltatorWorker","missing configuration key - unable to determine if last init is valid");
		} catch (ConfigurationManager.ConfigNotFoundException e) {
			Logger.v("InitZaltatorWorker","missing configuration - assuming init was never done");
		}

		return result;
	}

	private boolean isInitializedRecently(){
		long lastStartedInitializedTime = Utils.getZaltatorPreferences(mCtx).getLong(PREF_KEY_LAST_STARTED_INIT, 0);
		// With no stored stamp the default 0 makes the elapsed time the whole current time, far
		// above 90,000 ms, so a first init is never blocked; a start 60 s ago gives 60,000 ≤
		// 90,000 and is blocked.
		return (Utils.getCurrentTime() - lastStartedInitializedTime  <= TimeUnit.MILLISECONDS.convert(BLOCKED_WINDOW_SINCE_LAST_INIT_IN_SECONDS, TimeUnit.SECONDS));

	}

	private void setStartedInitializedTime() {
		SharedPreferences sharedPref = Utils.getZaltatorPreferences(mCtx);
		// toMillis(false) yields epoch milliseconds, and commit writes synchronously, so the stamp
		// is saved before the request goes out.
		Time now = new Time(Time.getCurrentTimezone());
		now.setToNow();
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putLong(PREF_KEY_LAST_STARTED_INIT,now.toMillis(false));
		editor.commit();
	}

	/**
	 * Static so that callers without a worker can check it; it returns false until the first
	 * successful download.
	 */
	public static boolean isConfigDownloaded(Context ctx){
		return Utils.getZaltatorPreferences(ctx).getBoolean(PREF_KEY_CONFIG_DOWNLOADED, false);		
	}

	private void markConfigDownloaded() {
		SharedPreferences sharedPref = Utils.getZaltatorPreferences(mCtx);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(PREF_KEY_CONFIG_DOWNLOADED,true);
		editor.commit();
	}

}
