/*
 * Holds a single lazily built Volley RequestQueue. Callers hand it requests through
 * sendRequestToBackend, which logs each URL and queues the request for Volley to send.
 */
package com.zaltator.managers;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Owns the one Volley queue that all backend requests go through.
 */
public class Communicator {

	private static Communicator sInstance;
	private final RequestQueue mQueue;

	/**
	 * The application context keeps the queue from holding on to the activity or service that
	 * first asked for it.
	 */
	private Communicator(Context ctx) {
		mQueue = Volley.newRequestQueue(ctx.getApplicationContext());
	}

	public static synchronized Communicator getInstance(Context ctx) {
		// Synchronized so two threads can't build two queues; only the first caller's context is
		// used.
		if (sInstance == null) {
			sInstance = new Communicator(ctx);
		}
		return sInstance;
	}

	public void sendRequestToBackend(Request<?> request) {
		Logger.v("Communicator", String.format("sending %s", request.getUrl()));
		mQueue.add(request);
	}
}
