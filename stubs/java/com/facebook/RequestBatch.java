/*
 * Stand-in for the Facebook SDK 3's RequestBatch: its requests are sent one after another on a
 * background thread, each callback getting its Response on the main thread.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
	private final List<Request> requests = new ArrayList<Request>();

	public void add(Request request) {
		requests.add(request);
	}

	public void executeAsync() {
		Handler main = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			for (Request request : requests) {
				Response response = request.execute();
				main.post(() -> request.callback.onCompleted(response));
			}
		}).start();
	}
}
