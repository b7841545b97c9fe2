/*
 * Records an offer attribution with the backend and in analytics. startAttributionService puts the
 * method, offer id and referrer string into an intent with the "send_attribution" action for
 * ZaltatorService. The worker is built from that intent, and run calls parseIntentParams, which
 * reads the same extras back into fields. Those fields then feed the backend request and the
 * analytics event. A successful backend response triggers a "sync_notifications" request to the
 * service; a failure is only logged.
 */
package com.zaltator.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zaltator.entities.Id;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.messages.PutOffersRequest;
import com.zaltator.messages.ZaltatorApiResponse;

import java.io.UnsupportedEncodingException;

public class AttributionWorker extends ZaltatorServiceWorker{

	/**
	 * These keys are shared by startAttributionService, which writes them, and parseIntentParams,
	 * which reads them, so renaming one side alone breaks attribution.
	 */
	private static final String EXTRA_KEY_ATTRIBUTION_METHOD = "attribution_method";
	private static final String EXTRA_KEY_OFFER_ID = "offer_id";
	private static final String EXTRA_KEY_REFERRER = "referrer";

	/**
	 * Set by parseIntentParams, where -1 means the extra was absent; run maps 0 to installation
	 * and 1 to deep link.
	 */
	private int mAttributionMethod;
	private String mOfferId;
	private String mReferrer;
	private Intent mIntentParam;

	public AttributionWorker(Context ctx,Intent intent){
		super(ctx);
		mIntentParam = intent;
	}

	@Override
	boolean isAbleToRun() {
		// This worker has no precondition of its own, so whether run proceeds depends only on
		// parseIntentParams.
		return true;
	}

	@Override
	public void run() {
		Logger.v("AttributionWorker","started");
		// parseIntentParams must run first because it fills the fields that sendPutOffersRequest
		// and the analytics call copy.
		if (isAbleToRun() && parseIntentParams()){
			sendPutOffersRequest();

			// InstallationReceiver passes 0; any method other than 0 or 1 still sends the backend
			// request but produces no analytics event.
			if (mAttributionMethod == 0){
				MixpanelManager.getInstance(mCtx).sendAttributionEvent(mOfferId,MixpanelManager.AttributionMethod.Installation,mReferrer);
			}
			else if (mAttributionMethod == 1){
				MixpanelManager.getInstance(mCtx).sendAttributionEvent(mOfferId,MixpanelManager.AttributionMethod.DeepLink,mReferrer);
			}
		}
	}

	private boolean parseIntentParams(){
		boolean valid = true;
		// Because -1 is the default, an explicit -1 extra is treated the same as a missing one.
		mAttributionMethod = mIntentParam.getIntExtra(EXTRA_KEY_ATTRIBUTION_METHOD, -1);
		mReferrer = mIntentParam.getStringExtra(EXTRA_KEY_REFERRER);
		mOfferId = mIntentParam.getStringExtra(EXTRA_KEY_OFFER_ID);
		// Both a method and a non-empty offer id are required; the referrer may be null and is
		// only logged.
		if (mAttributionMethod != -1){
			if (!TextUtils.isEmpty(mOfferId)){
				Logger.i("AttributionWorker",String.format("Attribution info retrieved. referrer: %s. method: %d", mReferrer,mAttributionMethod));
			}
			else{
				Logger.e("AttributionWorker", String.format("missing offerId. referrer = %s",mReferrer ));
				valid = false;
			}
		}
		else{
			Logger.w("AttributionWorker", "invalid intent params received. missing attributionMethod");
			valid = false;
		}

		return valid;
	}

	private void sendPutOffersRequest() {
		PutOffersRequest request = new PutOffersRequest(mCtx,mOfferId);
		request.state = 2;
		request.offeree_id = Id.installationId(mCtx);
		// The backend receives the same method and referrer that the analytics event reports, with
		// the installation id as the offeree.
		request.attributionMethod = mAttributionMethod;
		request.referrer = mReferrer;

		GsonVolleyRequest<PutOffersRequest, ZaltatorApiResponse> gsonObjectRequest = new GsonVolleyRequest<PutOffersRequest, ZaltatorApiResponse>(mCtx,request, PutOffersRequest.class, ZaltatorApiResponse.class, 
				new Response.Listener<ZaltatorApiResponse>() {
			@Override
			public void onResponse(ZaltatorApiResponse response) {
				// Only a successful response starts the notification sync.
				startSyncingService(mCtx);
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// networkResponse is null when no HTTP response arrived, for example on a timeout;
				// in that case only the cause is logged.
				if (error.networkResponse != null){
					String result = null;
					try {
						// The body is decoded with the charset named in the response headers; if
						// that charset is unsupported, result stays null and is logged as null.
						result = new String(error.networkResponse.data,HttpHeaderParser.parseCharset(error.networkResponse.headers));
					} catch (UnsupportedEncodingException e) {
					}
					Logger.e("AttributionWorker",String.format("PutOffersResponse error. statusCode: %d",error.networkResponse.statusCode),error.getCause(),result);
				}
				else{
					Logger.e("AttributionWorker", "PutOffersResponse error. no network response",error.getCause());
				}
			}
		});
		Logger.i("AttributionWorker","sending PutOffersRequest");
		// The request is only queued here, so run returns before either listener fires.
		Communicator.getInstance(mCtx).sendRequestToBackend(gsonObjectRequest);

	}

	private void startSyncingService(Context context) {
		Logger.v("AttributionWorker", "sending sync request to ZaltatorService");
		Intent in = new Intent(context,ZaltatorService.class);
		in.setAction("sync_notifications");
		context.startService(in);
	}


	/**
	 * Static entry point that can be called without a worker instance; referrer must be non-null
	 * because its string form is stored.
	 */
	public static void startAttributionService(Context ctx,int attributionMethod, String offerId, Uri referrer) {
		Intent intent = new Intent(ctx,ZaltatorService.class);
		intent.setAction("send_attribution");
		intent.putExtra(EXTRA_KEY_ATTRIBUTION_METHOD, attributionMethod);
		intent.putExtra(EXTRA_KEY_OFFER_ID, offerId);
		intent.putExtra(EXTRA_KEY_REFERRER,referrer.toString());
		ctx.startService(intent);
		Logger.v("AttributionIntentService","sending intent to start service");

	}
}
