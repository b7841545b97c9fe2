package com.zaltator.components;

import android.content.Context;

/**
 * Base of the jobs ZaltatorService runs: run() does the job when isAbleToRun() allows it.
 */
public abstract class ZaltatorServiceWorker implements Runnable {

	protected Context mCtx;

	public ZaltatorServiceWorker(Context ctx) {
		mCtx = ctx;
	}

	abstract boolean isAbleToRun();
}
