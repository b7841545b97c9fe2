package com.zaltator.managers;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the calls that wait for the game's answer (a grant result, a developer payload) under a
 * callback id. Each id is answered once.
 */
public class AsyncCallbacksHelper {

	public interface Callback {
		void onAnswer(Context ctx, Bundle data);
	}

	private static final AsyncCallbacksHelper sInstance = new AsyncCallbacksHelper();

	private final Map<String, Callback> mPending = new HashMap<>();

	public static AsyncCallbacksHelper getInstance() {
		return sInstance;
	}

	public synchronized String register(Callback callback) {
		String callbackId = UUID.randomUUID().toString();
		mPending.put(callbackId, callback);
		return callbackId;
	}

	public void incomingCall(Context ctx, String callbackId, Bundle data) {
		Callback callback;
		synchronized (this) {
			callback = mPending.remove(callbackId);
		}
		if (callback == null) {
			Logger.w("AsyncCallbacksHelper", "no pending call for callback id " + callbackId);
			return;
		}
		callback.onAnswer(ctx, data);
	}
}
