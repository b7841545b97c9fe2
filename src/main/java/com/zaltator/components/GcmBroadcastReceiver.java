/*
 * Handles incoming GCM intents and acts only on data messages whose "zaltator" extra equals "1".
 * For those it may post a notification built from the title, short text and long text extras. It
 * then always sends a local ASK_TO_SYNC broadcast and reports receipt to analytics, flagging
 * silent pushes. Send-error and deleted-message types are only logged, and messages without the
 * mark pass through untouched. Exceptions raised while handling are caught and logged.
 */
package com.zaltator.components;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zaltator.R;
import com.zaltator.Utils;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.Logger;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.managers.ZaltatorManager;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	/**
	 * All flag extras are compared with this string, so any other value, such as "true", counts as
	 * false.
	 */
	private static final String GCM_VALUE_TRUE = "1";
	private static final String GCM_KEY_IS_DISPLAYED = "is_displayed";
	private static final String GCM_KEY_ORIGINAL_ICON = "original_icon";
	private static final String GCM_KEY_LONG_MESSAGE = "long_message";
	private static final String GCM_KEY_SHORT_MESSAGE = "short_message";
	private static final String GCM_KEY_TITLE = "title";
	private static final String GCM_KEY_ZALTATOR_MARK = "zaltator";
	/**
	 * A single fixed id means a newer push replaces a notification that is still shown instead of
	 * adding a second one.
	 */
	public static final int NOTIFICATION_ID = 2064;

	@Override
	public void onReceive(Context context, Intent intent) {
		try{
			Logger.v("GcmBroadcastReceiver","intent received");
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
			// Classifies the intent as a send error, a server-side deletion or a data message;
			// each is handled in its own branch below.
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					 Logger.w("GcmBroadcastReceiver","GCM message received: Send error");
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					Logger.w("GcmBroadcastReceiver","GCM message received: Deleted messages on server");
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					//That is our message processing code
					String isZaltator = (String) extras.get(GCM_KEY_ZALTATOR_MARK);
					// Pushes without the mark fall through with no logging, leaving them to other
					// receivers.
					if (GCM_VALUE_TRUE.equals(isZaltator)) {
						Logger.i("GcmBroadcastReceiver","zaltator push received");
						// Gives ZaltatorManager this receiver's context before the rest of the
						// handling runs.
						ZaltatorManager.getInstance().setAppContext(context);

						String title = (String) extras.get(GCM_KEY_TITLE);
						String shortMsg = (String) extras.get(GCM_KEY_SHORT_MESSAGE);
						String longMsg = (String) extras.get(GCM_KEY_LONG_MESSAGE);
						// Both flag extras are expected to be present, and each is compared as an
						// object with "1".
						boolean isDisplayed = extras.get(GCM_KEY_IS_DISPLAYED).equals(GCM_VALUE_TRUE);
						boolean isOriginalIcon = extras.get(GCM_KEY_ORIGINAL_ICON).equals(GCM_VALUE_TRUE);

						if (isDisplayed)
							showPushNotification(context, title, shortMsg, longMsg, isOriginalIcon);
						else Logger.v("GcmBroadcastReceiver","notification is not shown. should be silent");
						// The sync broadcast and the analytics event happen for silent and
						// displayed pushes alike; the event gets true for a silent push.
						handlePushNotification(context);
						MixpanelManager.getInstance(context).sendPushNotificationReceivedEvent(!isDisplayed);

						// For an ordered broadcast this stops lower-priority receivers from also
						// handling a push already processed here.
						abortBroadcast();
					}
				}
			}
		} catch (Exception ex){
			Logger.e("GcmBroadcastReceiver","exception in onReceive",ex);
		}
	}

	private void handlePushNotification(Context context) {
		try{
			Logger.v("GcmBroadcastReceiver","sending Ask2Sync push received broadcast");
			Intent intent = new Intent("com.zaltator.intent.ACTION.ASK_TO_SYNC");
			// LocalBroadcastManager delivers only to receivers registered through it in this
			// process.
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}catch (Exception ex){
			Logger.e("GcmBroadcastReceiver","exception while sending sync intent to broadcast",ex);
		}
	}

	/**
	 * The large icon is the app's own launcher icon when requested and resolvable; otherwise it is
	 * the bundled zaltator_icon.
	 */
	private void showPushNotification(Context context, String title, String shortMsg, String longMsg, boolean useOriginalIcon) {
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Bitmap icon = null;
		Resources res = context.getResources(); 

		if (useOriginalIcon){
			try {
				Drawable packageDrawable = context.getPackageManager().getApplicationIcon(context.getPackageName());
				icon = Utils.drawableToBitmap(packageDrawable);
			} catch (PackageManager.NameNotFoundException e) {
				// Leaving icon null sends control to the bundled-icon fallback below.
				icon = null;
			}
		}

		if (icon == null){
	        icon = BitmapFactory.decodeResource(res, R.drawable.zaltator_icon);  	        	            
	        // On Honeycomb and later the bundled bitmap is rescaled to the platform's large-icon
	        // size; the casts truncate the float pixel dimensions, and false turns off filtering.
	        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
	            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
	            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
	            icon = Bitmap.createScaledBitmap(icon, width, height, false);                   
	        }
		}

		// creates an intent for the Activity
		Intent in = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		in.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across pushes and
		// refreshes it with the latest launch intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, in, 
				PendingIntent.FLAG_UPDATE_CURRENT);

		// creates a notification builder to construct the notification
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

		// BigTextStyle shows longMsg when the notification is expanded, while the collapsed view
		// shows shortMsg.
		mBuilder.setSmallIcon(R.drawable.ic_notification_zaltator)
		.setLargeIcon(icon)
		.setStyle(new NotificationCompat.BigTextStyle()
		.bigText(longMsg))
		.setContentTitle(title)
		.setContentText(shortMsg)
		.setSound(alarmSound)
		.setContentIntent(contentIntent);

		// Lights must be set before build so that they become part of the built Notification.
		setConfigurableLights(context,mBuilder);

		Notification notification = mBuilder.build();
		notification.flags |= Notification.FLAG_AUTO_CANCEL; //automatically cancels notification when clicked
		notification.tickerText = title;
		// Vibration is added to the defaults on top of the explicit sound already set on the
		// builder.
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		// notifies the user
		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Reads the LED color and on/off durations from the downloaded config; if the config or any
	 * key is missing, the exception is swallowed and no lights are set, so notifications still
	 * work before any config exists.
	 */
	private void setConfigurableLights(Context ctx, NotificationCompat.Builder builder) {
		int ledColor,ledOnMs,ledOffMs;
		try {
			ledColor = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.NOTIFICATION_LED_COLOR.toString());
			ledOnMs = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.NOTIFICATION_LED_ON_MS.toString());
			ledOffMs = ConfigurationManager.getInstance().getConfig(ctx).getInt(ConfigurationManager.Keys.NOTIFICATION_LED_OFF_MS.toString());
			builder.setLights(ledColor, ledOnMs, ledOffMs);
		} catch (Exception e) {
		}
	}
}
