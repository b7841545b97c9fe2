/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms.gcm, part of Google Play services):
 * only the message type of a received GCM intent, read from its "message_type" extra; a plain
 * message carries none and is MESSAGE_TYPE_MESSAGE.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
