/*
 * Starts the game's launcher activity under Robolectric against ZaltatorBackendStandIn and runs
 * the SDK's init service by hand. It waits until the backend has been asked for the configuration,
 * then cycles focus and checks which lifecycle calls reached the engine. The backend is stopped in
 * finally, so a failing assertion doesn't leave it running.
 */
package com.prinenor.asterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.zaltator.components.ZaltatorService;

import enginestandin.ShadowBulkyEngineJNI;
import zaltatorbackend.ZaltatorBackendStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the game's launcher activity under Robolectric (the host), with the Zaltator backend
 * stand-in on 127.0.0.1. Prints what the native engine stand-in received and what the backend was asked.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsTheGame() throws Exception {
		ZaltatorBackendStandIn backend = ZaltatorBackendStandIn.start();
		try {
			backend.pointSdkHere();
			// The call log is static, so it is cleared before the activity is built and holds only
			// this test's calls.
			ShadowBulkyEngineJNI.calls.clear();
			ActivityController<MyProjectActivity> game = Robolectric.buildActivity(MyProjectActivity.class)
					.create().start().resume().visible().windowFocusChanged(true);
			// The system runs the service the SDK started.
			Application app = RuntimeEnvironment.getApplication();
			// Robolectric only records started services. Each recorded intent is taken in turn,
			// and those with the action init_zaltator are run through the IntentService by hand so
			// the SDK sends its requests.
			for (Intent in; (in = shadowOf(app).getNextStartedService()) != null; )
				if ("init_zaltator".equals(in.getAction()))
					Robolectric.buildIntentService(ZaltatorService.class, in).create().handleIntent();
			// Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so
			// that callbacks posted there can run while the request is answered.
			for (int i = 0; i < 500 && backend.asked("GET", "/api/2/config") == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			game.pause().windowFocusChanged(false).resume().windowFocusChanged(true);

			System.out.println("Native engine received:");
			for (Object call : ShadowBulkyEngineJNI.calls.toArray()) System.out.println("  " + call);
			System.out.println("Zaltator backend was asked:");
			for (ZaltatorBackendStandIn.Asked asked : backend.asked()) System.out.println("  " + asked.method + " " + asked.path);

			// The engine is expected to get a single onResume, the one after the pause.
			assertEquals(Arrays.asList("onCreate", "onStart", "onPause", "onResume"), ShadowBulkyEngineJNI.names());
			assertNotNull(backend.asked("GET", "/api/2/config"));
		} finally {
			backend.stop();
		}
	}
}
