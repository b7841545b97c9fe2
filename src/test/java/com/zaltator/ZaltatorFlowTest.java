/*
 * Drives the SDK's in-game flows under Robolectric. The game opens a flow, and the test builds
 * ZaltatorActivity from the intent the game started for result and reads the WebView's loaded URL.
 * It then calls the page's Zaltator JavaScript bridge by reflection and hands the activity result
 * back to the game. The recorder listener appends each callback to log, so a test can assert the
 * exact sequence of closes, grants and payload requests. configure sets the config and the
 * analytics token and can extract the package, so the flow pages exist.
 */
package com.zaltator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinenor.asterix.MyProjectActivity;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.entities.Package;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.MixpanelManager;
import com.zaltator.managers.ZaltatorManager;

import enginestandin.ShadowBulkyEngineJNI;
import zaltatorbackend.ZaltatorBackendStandIn;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZaltatorFlowTest {
	private MyProjectActivity game;
	private Intent started;
	private ZaltatorActivity flow;
	private WebView page;
	private final List<String> log = new ArrayList<>();
	/**
	 * Close callbacks record the code and the SKU, while grant and payload callbacks record only
	 * the callback id.
	 */
	private final ZaltatorListener recorder = new ZaltatorListener() {
		@Override public void onZaltatorClosed(Context c, ZaltatorExitCodes code, String sku) { log.add(code + " " + sku); }
		@Override public void grantSku(String id, String data, String sig) { log.add(id); }
		@Override public void grantCredits(String id, String data, String sig) { log.add(id); }
		@Override public void generateDeveloperPayload(String id) { log.add(id); }
		@Override public void onIncomingNotification(Bundle extras) {}
	};

	@Before
	public void start() {
		game = Robolectric.buildActivity(MyProjectActivity.class).setup().get();
		// Cleared after setup, so only calls made in the test body are seen. The bridge test
		// expects none.
		ShadowBulkyEngineJNI.calls.clear();
	}

	/** The config (with the flows' paths and an analytics token); extract: the package too. */
	private void configure(boolean extract) throws Exception {
		ConfigurationManager.getInstance().setConfig(game, "{'relative_path_menu':'menu.html','relative_path_ask_to_buy':'ask_to_buy.html','relative_path_center':'center.html','mixpanel_token':'tk'}".replace('\'', '"'));
		// Reloaded after setConfig so that analytics uses the new token.
		MixpanelManager.getInstance(game).reloadConfigAndInit();
		File dir = Utils.getZaltatorDir(game);
		Package pack = new Package("zaltator_infra", dir, new File(dir, "zaltator_infra"));
		// With extract false the assertion holds without touching the package. With true, copying
		// the raw archive and then extracting it must both succeed, in that order because of
		// short-circuiting.
		assertTrue(!extract || pack.getArchiveFromRaw(game) && pack.extract());
	}

	/** Runs the flow the game started last and returns its page's URL. */
	private String openFlow() {
		// Takes the game's last for-result start and keeps it in started for finishFlow.
		started = shadowOf(game).getNextStartedActivityForResult().intent;
		flow = Robolectric.buildActivity(ZaltatorActivity.class, started).setup().get();
		// A flow that cannot show itself is already finishing after setup, so no page is read and
		// openFlow returns null.
		page = flow.isFinishing() ? null : (WebView) ((ViewGroup) flow.findViewById(android.R.id.content)).getChildAt(0);
		return page == null ? null : shadowOf(page).getLastLoadedUrl();
	}

	/** Calls the page's JavaScript bridge as the WebView does. */
	private Object bridge(String name, Object... args) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("Zaltator");
		// Takes the first public method with this name, whatever its parameter types.
		// setAccessible allows invoking methods of a non-public class.
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		throw new NoSuchMethodException(name);
	}

	/** Hands the flow's result back to the game. */
	private void finishFlow() {
		assertTrue(flow.isFinishing());
		// Delivers the flow's result code and data to the game, then idles the looper so the
		// listener callbacks run.
		shadowOf(game).receiveResult(started, shadowOf(flow).getResultCode(), shadowOf(flow).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The properties of the first queued analytics event named event (waits at most 5 s). */
	private JSONObject queued(String event) throws Exception {
		// Up to 500 polls, 10 ms apart, and null if the event never appears.
		for (int i = 0; i < 500; i++, Thread.sleep(10)) {
			try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(game.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor rows = sql.rawQuery("SELECT data FROM events", null)) {
				while (rows.moveToNext()) {
					JSONObject e = new JSONObject(rows.getString(0));
					// The first matching row wins, and later events with the same name are
					// ignored.
					if (e.getString("event").equals(event)) return e.getJSONObject("properties");
				}
			} catch (SQLiteException e) {
				// not created yet
			}
		}
		return null;
	}

	private String lastAnswer() {
		// The bridge answers by evaluating a zaltatorCallback script in the page, and this returns
		// the latest one.
		return shadowOf(page).getLastEvaluatedJavascript();
	}

	@Test
	public void gameEventsReachAnalyticsAndAFailingTrackerDoesNotThrow() throws Exception {
		configure(false);
		// Game event methods queue analytics events, with their arguments as properties.
		game.zaltatorEventLevelUp(3);
		game.zaltatorEventEnterShop();
		assertEquals(3, queued("levelUp").getInt("current_level"));
		assertEquals("tk", queued("shopEntered").getString("token"));
		// A JSON object that throws when iterated. track must absorb the failure, and the test
		// passes just by not throwing.
		ZaltatorSDK.track(game, "broken", new JSONObject() {
			@Override public Iterator<String> keys() { throw new IllegalStateException(); }
		});
	}

	@Test
	public void flowsOpenTheirPageWithTheSkuAndTheirCloseReachesTheListener() throws Exception {
		configure(true);
		ZaltatorManager.getInstance().setListener(game, recorder);
		game.addConsummableItem(7, "gold");
		game.buyItem(7, 1);
		// A flow's page URL carries the SKU as a query parameter, while the center page below has
		// none.
		assertTrue(openFlow().endsWith("/zaltator_infra/menu.html?sku=gold"));
		bridge("close", ZaltatorSDK.RESULT_CODE_START_NATIVE_STORE, "gold");
		finishFlow();
		ZaltatorSDK.startPurchase(game, "gold", false);
		assertTrue(openFlow().endsWith("/zaltator_infra/ask_to_buy.html?sku=gold"));
		bridge("close", ZaltatorSDK.RESULT_CODE_GO_TO_GAME_SHOP, null);
		finishFlow();
		game.zaltatorEventOpenZaltatorCenter();
		assertTrue(openFlow().endsWith("/zaltator_infra/center.html"));
		bridge("close", -1, null);
		finishFlow();
		// Closing with -1 reports OK. The listener gets the codes in order, each with the SKU
		// passed to close.
		assertEquals("[START_NATIVE_STORE gold, GO_TO_GAME_SHOP null, OK null]", log.toString());
		// The ask-to-buy close is also tracked as a hostClick with button Ask2BuyMenu.
		assertEquals("Ask2BuyMenu", queued("hostClick").getString("button"));
	}

	@Test
	public void flowsThatCannotBeShownFallBackToTheStoreOrUnavailable() throws Exception {
		ZaltatorManager.getInstance().setListener(game, recorder);
		ZaltatorSDK.startPurchase(game, "gold", true);
		// Without a config, both calls go straight to the listener and no activity is started.
		ZaltatorSDK.startPurchase(game, "gold", false);
		assertNull(shadowOf(game).getNextStartedActivity());
		// configured, but the package is not extracted yet
		configure(false);
		// Configured but not extracted: a flow is started, finishes at once, and its result still
		// reaches the listener.
		ZaltatorSDK.startPurchase(game, "gold", true);
		assertNull(openFlow());
		finishFlow();
		ZaltatorSDK.startPurchase(game, "gold", false);
		assertNull(openFlow());
		finishFlow();
		// In both setups the purchase with true falls back to START_NATIVE_STORE and the one with
		// false to UNAVAILABLE.
		assertEquals("[START_NATIVE_STORE gold, UNAVAILABLE null, START_NATIVE_STORE gold, UNAVAILABLE null]", log.toString());
	}

	@Test
	public void foreignActivityResultsAreTrackedAndLeftToTheGame() throws Exception {
		configure(false);
		// A result for another request code returns false, leaving it to the game, and its extras
		// are copied into the event.
		assertFalse(ZaltatorSDK.handleActivityResult(game, 5, 1, new Intent().putExtra("k", "v")));
		JSONObject e = queued("handleActivityResult");
		assertEquals(5, e.getInt("requestCode"));
		assertEquals("v", e.getString("k"));
	}

	@Test
	public void bridgeGrantsAndPayloadGoToTheGameAndItsAnswerBackToThePage() throws Exception {
		configure(true);
		ZaltatorSDK.startZaltatorCenter(game);
		openFlow();
		Object id = bridge("grantSku", "{\"productId\":\"gold\",\"purchaseToken\":\"t\"}", "c2ln");
		// Without a listener, grants are answered false and the payload is answered with an empty
		// string, and nothing reaches the engine.
		assertEquals("zaltatorCallback.apply(null,[\"" + id + "\",false])", lastAnswer());
		id = bridge("grantCredits", "{\"amount\":\"50\"}", "c2ln");
		assertEquals("zaltatorCallback.apply(null,[\"" + id + "\",false])", lastAnswer());
		id = bridge("generateDeveloperPayload");
		assertEquals("zaltatorCallback.apply(null,[\"" + id + "\",\"\"])", lastAnswer());
		assertTrue(ShadowBulkyEngineJNI.calls.isEmpty());
	}

	@Test
	public void eachCallbackIdIsAnsweredOnce() throws Exception {
		configure(true);
		ZaltatorManager.getInstance().setListener(game, recorder);
		ZaltatorSDK.startZaltatorCenter(game);
		openFlow();
		Object id = bridge("generateDeveloperPayload");
		assertEquals("[" + id + "]", log.toString());
		ZaltatorSDK.setDeveloperPayload((String) id, "p1");
		ZaltatorSDK.grantResult((String) id, true);
		ZaltatorSDK.grantResult("unknown", true);
		// The answer carries the payload set for the id. The later grantResult for the same id and
		// the one for an unknown id add no script, so this remains the last answer.
		assertEquals("zaltatorCallback.apply(null,[\"" + id + "\",\"p1\"])", lastAnswer());
	}

	@Test
	public void bridgeRequestReachesTheBackendAndItsAnswerThePage() throws Exception {
		ZaltatorBackendStandIn backend = ZaltatorBackendStandIn.start();
		try {
			backend.pointSdkHere();
			backend.answer("POST", "/api/2/echo", 201, "done");
			configure(true);
			ZaltatorSDK.startZaltatorCenter(game);
			openFlow();
			// Method 1 reaches the backend as a POST, and the answer carries the backend's status
			// and text.
			Object id = bridge("request", 1, "api/2/echo", "{\"a\":1}");
			// Polls the looper until the page gets an answer, for at most about 5 s.
			for (int i = 0; i < 500 && lastAnswer() == null; i++, Thread.sleep(10))
				shadowOf(Looper.getMainLooper()).idle();
			assertEquals("zaltatorCallback.apply(null,[\"" + id + "\",201,\"done\"])", lastAnswer());
			assertEquals("{\"a\":1}", backend.asked("POST", "/api/2/echo").body);
		} finally {
			// The test's own backend is stopped even when an assertion fails.
			backend.stop();
		}
	}
}
