/*
 * Robolectric tests of the game's shop: items registered with ids and SKUs, Google Play billing,
 * Zaltator grants and screens, and Tapjoy points. Stub.addProduct and Stub.own set what the
 * billing service reports. With no Zaltator configuration, buyItem goes through Google Play with
 * startIntentSenderForResult, and the test feeds the result back through onActivityResult. With a
 * configuration set through ConfigurationManager, buyItem opens Zaltator screens instead. await
 * polls for engine callbacks, and fromGLThread runs calls on the GL thread the way the native
 * engine does.
 */
package com.prinenor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService.Stub;
import com.prinenor.asterix.MyProjectActivity;
import com.tapjoy.TapjoyConnect;
import com.zaltator.api.ZaltatorListener;
import com.zaltator.api.ZaltatorSDK;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.managers.AsyncCallbacksHelper;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.managers.ZaltatorManager;

import enginestandin.ShadowBulkyEngineJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ZaltatorShopManagerTest {
	private ActivityController<MyProjectActivity> controller;
	private MyProjectActivity game;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MyProjectActivity.class).setup();
		game = controller.get();
		ShadowBulkyEngineJNI.calls.clear();
	}

	/** The engine calls named name, once one has arrived (waits at most 3 s). */
	private static List<String> await(String name) throws InterruptedException {
		// Polls up to 300 times, 10 ms apart, idling the main looper. If nothing arrives the list
		// is simply empty; the method asserts nothing.
		for (int i = 0; i < 300 && !ShadowBulkyEngineJNI.names().contains(name); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		List<String> found = new ArrayList<String>();
		for (ShadowBulkyEngineJNI.Call call : new ArrayList<ShadowBulkyEngineJNI.Call>(ShadowBulkyEngineJNI.calls))
			if (call.name.equals(name)) found.add(Arrays.toString(call.args));
		return found;
	}

	/** The SKU of the last buy intent the game sent to Google Play. */
	private String googlePlaySku() {
		RoboIntentSender sender = (RoboIntentSender) shadowOf(game).getLastIntentSenderRequest().intentSender;
		// The SKU is read from the intent saved in the pending intent behind the last intent
		// sender request.
		return shadowOf(sender.getPendingIntent()).getSavedIntent().getStringExtra("sku");
	}

	@Test
	public void fetchInAppsInfosReportsTheProductsGooglePlayKnows() throws Exception {
		game.addFreeItem(1, "gift");
		game.addPermanentItem(2, "levels");
		game.addConsummableItem(3, "coins");
		Stub.addProduct("levels", "1,99 €", "Levels");
		Stub.addProduct("coins", "0,99 €", "Coins");
		game.fetchInAppsInfos();
		// Only SKUs that billing knows are reported, so the free "gift" item is absent. Each
		// product comes flattened as id, SKU, price text, 0.0 and title.
		assertEquals(Arrays.asList("[2, levels, 1,99 €, 0.0, Levels, 3, coins, 0,99 €, 0.0, Coins]"), await("onInAppItemInfoRetrieved"));
	}

	@Test
	public void buyItemWithoutConfigBuysOnGooglePlayAndReportsOnlyPaidConsumedItems() throws Exception {
		game.addConsummableItem(7, "gems");
		game.addConsummableItem(8, "gold");
		game.buyItem(8, 1);
		assertEquals("gold", googlePlaySku());
		game.buyItem(7, 1);
		assertEquals("gems", googlePlaySku());
		int requestCode = shadowOf(game).getLastIntentSenderRequest().requestCode;
		// A cancelled purchase reports nothing.
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, new Intent());
		Intent paid = Stub.own("gems");
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
		// A paid result for "gems" is reported once as item id 7.
		assertEquals(Arrays.asList("[7]"), await("onItemBought"));
		// a purchase already consumed is not reported again
		shadowOf(game).callOnActivityResult(requestCode, Activity.RESULT_OK, paid);
		game.restoreItems();
		// The sleep gives any late second report time to arrive before the count is checked again.
		Thread.sleep(200);
		assertEquals(Arrays.asList("[7]"), await("onItemBought"));
	}

	@Test
	public void restoreItemsReportsOwnedItems() throws Exception {
		game.addPermanentItem(5, "castle");
		game.addPermanentItem(9, "sword");
		Stub.own("sword");
		game.restoreItems();
		// Read without waiting, so restoreItems reports synchronously: only the owned permanent
		// item 9, not castle (5).
		assertEquals("[onItemBought[9]]", ShadowBulkyEngineJNI.calls.toString());
	}

	@Test
	public void zaltatorGrantsThatTheKeyDoesNotVerifyAreRefused() {
		game.addPermanentItem(4, "crown");
		final List<Boolean> results = new ArrayList<Boolean>();
		// The flag defaults to true when absent, so false only appears if the grant handler
		// explicitly refuses.
		AsyncCallbacksHelper.Callback answer = (ctx, data) -> results.add(data.getBoolean("com.zaltator.extras.INTERNAL_PARAM1", true));
		ZaltatorListener listener = ZaltatorManager.getInstance().getListener();
		// Both grants carry a signature that does not verify; both are answered false and nothing
		// reaches the engine.
		listener.grantSku(AsyncCallbacksHelper.getInstance().register(answer), "{\"productId\":\"crown\",\"purchaseToken\":\"t\"}", "c2lnbmVk");
		listener.grantCredits(AsyncCallbacksHelper.getInstance().register(answer), "{\"amount\":\"50\"}", "c2lnbmVk");
		assertEquals(Arrays.asList(false, false), results);
		assertTrue(ShadowBulkyEngineJNI.calls.isEmpty());
	}

	@Test
	public void tapjoyPointsAreRedeemedOnResumeAndSpent() throws Exception {
		game.initTapJoy("app", "secret");
		// 30 points are awarded, then the game is paused and resumed twice.
		TapjoyConnect.awardTapPoints(30);
		controller.pause().resume();
		controller.pause().resume();
		// Only one redemption of 30 is reported, so the second resume does not redeem the same
		// points again.
		assertEquals(Arrays.asList("[30]"), await("onCurrencyRedeemed"));
	}

	/** Calls the activity from the GL thread, as the native engine does; the GL thread must run on after it. */
	private void fromGLThread(Runnable call) throws InterruptedException {
		// The GLSurfaceView is the first child of the first child of the content view.
		GLSurfaceView gl = (GLSurfaceView) ((ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		CountDownLatch after = new CountDownLatch(1);
		gl.queueEvent(call);
		// queueEvent runs events in order on the GL thread, so the latch opens only after call has
		// run.
		gl.queueEvent(after::countDown);
		assertTrue("GL thread stopped", after.await(3, TimeUnit.SECONDS));
		// Idling afterwards runs whatever the call posted to the UI thread, such as dialogs or
		// started activities.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void zaltatorCenterOpensWithConfigElseUnavailable() throws Exception {
		fromGLThread(game::zaltatorEventOpenZaltatorCenter);
		// With no configuration, opening the center shows an alert titled "Zaltator is
		// unavailable".
		assertEquals("Zaltator is unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ConfigurationManager.getInstance().setConfig(game, "{\"relative_path_center\":\"center.html\"}");
		fromGLThread(game::zaltatorEventOpenZaltatorCenter);
		// With relative_path_center set, ZaltatorActivity is started for result with that path as
		// its data.
		Intent center = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(ZaltatorActivity.class.getName(), center.getComponent().getClassName());
		assertEquals("center.html", center.getDataString());
	}

	@Test
	public void zaltatorMenuAskingForTheNativeStoreBuysTheRememberedItem() throws Exception {
		ConfigurationManager.getInstance().setConfig(game, "{\"relative_path_menu\":\"menu.html\"}");
		game.addPermanentItem(3, "map");
		// With a menu path configured, buyItem opens the Zaltator menu carrying the item's SKU
		// instead of going to Google Play.
		game.buyItem(3, 1);
		Intent menu = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals("map", menu.getStringExtra("com.zaltator.intent.EXTRAS.SKU"));
		// Returning RESULT_CODE_START_NATIVE_STORE with the SKU makes the game buy "map" on Google
		// Play once the looper is idled.
		shadowOf(game).receiveResult(menu, ZaltatorSDK.RESULT_CODE_START_NATIVE_STORE, new Intent().putExtra("com.zaltator.intent.EXTRAS.SKU", "map"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("map", googlePlaySku());
	}
}
