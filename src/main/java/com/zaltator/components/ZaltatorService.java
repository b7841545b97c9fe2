package com.zaltator.components;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.zaltator.managers.Communicator;
import com.zaltator.managers.Logger;
import com.zaltator.messages.GsonVolleyRequest;
import com.zaltator.messages.PostUsersRequest;
import com.zaltator.messages.ZaltatorApiResponse;

/**
 * Runs one job per action: "init_zaltator", "send_attribution", "sync_notifications".
 */
public class ZaltatorService extends IntentService {

	public ZaltatorService() {
		super("ZaltatorService");
	}

	public static void start(Context ctx, String action) {
		Intent in = new Intent(ctx, ZaltatorService.class);
		in.setAction(action);
		ctx.startService(in);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context ctx = getApplicationContext();
		String action = intent.getAction();
		Logger.v("ZaltatorService", "handling " + action);
		if ("init_zaltator".equals(action)) {
			// InitZaltatorWorker posts PostConfigWorker through a Handler of the thread it runs on, which
			// must outlive this service's thread (it quits when onHandleIntent returns): the main thread.
			new Handler(Looper.getMainLooper()).post(new InitZaltatorWorker(ctx));
		} else if ("send_attribution".equals(action)) {
			new AttributionWorker(ctx, intent).run();
		} else if ("sync_notifications".equals(action)) {
			sync(ctx);
		}
	}

	/**
	 * Posts the user with its metadata; each notification in the answer is broadcast locally with the
	 * intent of its flow, for DynamicBroadcastReceiver.
	 */
	private void sync(final Context ctx) {
		GsonVolleyRequest<PostUsersRequest, ZaltatorApiResponse> request = new GsonVolleyRequest<>(ctx, new PostUsersRequest(ctx),
				PostUsersRequest.class, ZaltatorApiResponse.class, response -> {
					for (ZaltatorApiResponse.Notification notification : response.notifications) {
						Intent flow = new Intent(ctx, ZaltatorActivity.class);
						flow.setAction(Intent.ACTION_VIEW);
						flow.setData(Uri.parse(notification.path));
						Intent in = new Intent(DynamicBroadcastReceiver.ACTION_INCOMING_NOTIFICATION);
						in.putExtra("com.zaltator.intent.EXTRAS.INTENT", flow);
						LocalBroadcastManager.getInstance(ctx).sendBroadcast(in);
					}
				}, error -> Logger.e("ZaltatorService", "PostUsersRequest error", error));
		Communicator.getInstance(ctx).sendRequestToBackend(request);
	}
}
