/*
 * Exercises the SDK's background work inside the host game under Robolectric: config download,
 * package extraction, attribution reports, notification sync, push handling, generic backend
 * requests and the game's lifecycle hooks. Each test gets a fresh test backend that the SDK is
 * pointed at, then drives the game activity and runs the services the SDK asks to start.
 * Robolectric only records startService calls, so deliver picks out the intent with a given action
 * and runs ZaltatorService on it by hand. await and settle spin the main looper, which is where
 * Volley answers arrive. Checks read the backend's recorded requests, the shadow notification
 * manager and Mixpanel's own SQLite events table.
 */
package com.zaltator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.mixpanel.android.util.MPLog;
import com.prinenor.asterix.MyProjectActivity;
import com.zaltator.components.ConnectivityChangeReceiver;
import com.zaltator.components.GcmBroadcastReceiver;
import com.zaltator.components.InitZaltatorWorker;
import com.zaltator.components.InstallationReceiver;
import com.zaltator.components.PostConfigWorker;
import com.zaltator.components.ZaltatorActivity;
import com.zaltator.components.ZaltatorService;
import com.zaltator.entities.Id;
import com.zaltator.managers.Communicator;
import com.zaltator.managers.ConfigurationManager;
import com.zaltator.messages.GenericVolleyRequest;
import com.zaltator.messages.GenericZaltatorApiRequest;
import com.zaltator.messages.GenericZaltatorApiResponse;
import com.zaltator.messages.GetConfigRequest;

import enginestandin.ShadowBulkyEngineJNI;
import zaltatorbackend.ZaltatorBackendStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZaltatorCoreTest {
	/**
	 * Written with single quotes for readability and turned into valid JSON by the replace. The
	 * tests assert the mixpanel_token, the LED values and the sync interval (advanced as 60 s), so
	 * changing a value here means changing those assertions too.
	 */
	private static final String CONFIG = ("{'relative_path_menu':'menu.html','mixpanel_token':'tk','sync_interval_seconds':60,"
			+ "'notification_led_color':-16711936,'notification_led_on_ms':300,'notification_led_off_ms':700}").replace('\'', '"');
	private Application app;
	private NotificationManager nm;
	private ZaltatorBackendStandIn backend;
	/**
	 * The game activity that startGame started last. It is null when no game runs, so tearDown
	 * pauses it only if set, and a test that destroys it must clear it itself.
	 */
	private ActivityController<MyProjectActivity> game;

	@Before
	public void setUp() throws Exception {
		// The recorded native engine calls are static, so they are cleared to keep one test's
		// calls from leaking into the next.
		ShadowBulkyEngineJNI.calls.clear();
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test gets its own backend. pointSdkHere sends the SDK's requests to it, and
		// tearDown stops it.
		backend = ZaltatorBackendStandIn.start();
		backend.pointSdkHere();
	}

	@After
	public void tearDown() {
		backend.stop();
		if (game != null) game.pause();
	}

	/** Starts the game (pausing the one before: the SDK follows one game activity). */
	private void startGame(String link) {
		if (game != null) game.pause();
		// A null link builds the activity with a null intent. Otherwise a VIEW intent carries the
		// link, which the attribution tests use as a deep link.
		game = Robolectric.buildActivity(MyProjectActivity.class, link == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
	}

	/** Runs the main looper (where Volley answers) until done holds, at most 10 s. */
	private static void await(Callable<Boolean> done) throws Exception {
		// Each round idles the main looper, running posted callbacks, then sleeps 10 ms so
		// background threads can progress. The condition is checked before each round, so a
		// condition that already holds costs no wait.
		for (int i = 0; i < 1000 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Checked once more after the loop, so a timeout fails the test instead of passing
		// silently.
		assertTrue(done.call());
	}

	/** Waits for the SDK to start ZaltatorService with action and delivers the intent as the system would. */
	private void deliver(String action) throws Exception {
		// A one-element array, because the lambda can capture only effectively final locals.
		Intent[] in = {null};
		await(() -> {
			// Drains the started-service queue until an intent with the wanted action appears.
			// Intents with other actions are thrown away and cannot be found by a later deliver.
			for (Intent i; in[0] == null && (i = shadowOf(app).getNextStartedService()) != null; )
				if (action.equals(i.getAction())) in[0] = i;
			return in[0] != null;
		});
		// Builds the IntentService with the found intent and runs its handler directly on this
		// thread.
		Robolectric.buildIntentService(ZaltatorService.class, in[0]).create().handleIntent();
	}

	/**
	 * Waits until the backend has recorded a request with this method and path, then returns the
	 * record. It fails after the await bound.
	 */
	private ZaltatorBackendStandIn.Asked asked(String method, String path) throws Exception {
		await(() -> backend.asked(method, path) != null);
		return backend.asked(method, path);
	}

	private JSONObject body(String method, String path) throws Exception {
		return new JSONObject(asked(method, path).body);
	}

	/** Lets pending work run for a while (for checks that something did not happen). */
	private static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The analytics events queued so far (mixpanel's own store), as text. */
	private String events() {
		// Before the first event is queued the database or its table may not exist, and the result
		// is then an empty string.
		File db = app.getDatabasePath("mixpanel");
		StringBuilder all = new StringBuilder();
		if (db.exists())
			try (SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					Cursor rows = sql.rawQuery("SELECT data FROM events", null)) {
				while (rows.moveToNext()) all.append(rows.getString(0));
			} catch (SQLiteException e) {
				// not created yet
			}
		// Rows are joined without separators, so callers check only for substrings.
		return all.toString();
	}

	@Test
	public void startingTheGameFetchesTheConfigAndPreparesThePackageOnceIn90Seconds() throws Exception {
		// Sets Robolectric's SystemClock to the current wall time before the game starts, so the
		// init and the later 90 s skip are timed from this point.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		backend.config(CONFIG);
		// Counted in an array so the anonymous receiver can increment it. Exactly one
		// CONFIG_STATUS broadcast is expected from the single config download.
		int[] statusBroadcasts = {0};
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) { statusBroadcasts[0]++; }
		}, new IntentFilter("com.zaltator.intent.ACTION.CONFIG_STATUS"));
		startGame(null);
		// Starting the game makes the SDK ask for init_zaltator, and running it sends the config
		// GET.
		deliver("init_zaltator");
		ZaltatorBackendStandIn.Asked get = asked("GET", "/api/2/config");
		// The request identifies this installation and the host app through these two headers.
		assertEquals(Id.installationId(app), get.headers.get("unique-user-id"));
		assertEquals("asterix-app", get.headers.get("app-id"));
		// Awaited because the answer is handled after Volley delivers it. The checks after this
		// line rely on the whole init having finished.
		await(() -> Utils.getZaltatorPreferences(app).contains(InitZaltatorWorker.PREF_KEY_LAST_SUCCESSFUL_INIT));
		assertEquals("tk", ConfigurationManager.getInstance().getConfig(app).getString("mixpanel_token"));
		assertTrue(InitZaltatorWorker.isConfigDownloaded(app));
		assertEquals(1, statusBroadcasts[0]);
		// CONFIG has no package_url, so menu.html comes from the raw-resource package extracted
		// into zaltator_infra.
		assertTrue(new File(Utils.getZaltatorDir(app), "zaltator_infra/menu.html").exists());
		// The config outcome reaches analytics as an event whose text contains Success.
		await(() -> events().contains("\"Success\""));
		// the resumed game's sync and the one the post-config work asks for
		await(() -> shadowOf(app).getAllStartedServices().stream().filter(i -> "sync_notifications".equals(i.getAction())).count() == 2);
		// a connectivity change with a network asks for init again: skipped within 90 s
		new ConnectivityChangeReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The second init request is run, yet it must not reach the backend.
		deliver("init_zaltator");
		settle();
		// Only the first config GET was recorded: the repeated init within 90 s made no call.
		assertEquals(1, backend.asked().size());
	}

	@Test
	public void aConfigAnswerWithoutDictionaryLeavesTheSdkUnconfigured() throws Exception {
		// A 200 answer whose JSON lacks the config dictionary.
		backend.answer("GET", "/api/2/config", 200, "{}");
		startGame(null);
		deliver("init_zaltator");
		asked("GET", "/api/2/config");
		// settle instead of await, because the check is that nothing more happens.
		settle();
		assertFalse(InitZaltatorWorker.isConfigDownloaded(app));
		// Without a config, no package is extracted either.
		assertFalse(new File(Utils.getZaltatorDir(app), "zaltator_infra").exists());
	}

	@Test
	public void thePackageComesFromTheConfiguredUrlElseFromTheRawResource() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// An archive with one file and one empty entry in a subdirectory. Extraction must create
		// both, including the css directory.
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("remote.html"));
			out.write("<p>remote</p>".getBytes());
			out.putNextEntry(new ZipEntry("css/remote.css"));
		}
		backend.answer("GET", "/pkg.zip", 200, zip.toByteArray());
		// Inserts package_url as the first key of CONFIG, pointing at the backend's /pkg.zip.
		backend.config(CONFIG.replace("{", "{\"package_url\":\"" + backend.url() + "/pkg.zip\","));
		startGame(null);
		deliver("init_zaltator");
		File infra = new File(Utils.getZaltatorDir(app), "zaltator_infra");
		await(() -> new File(infra, "remote.html").exists() && new File(infra, "css/remote.css").exists());
		// menu.html exists only in the raw-resource package, so its absence shows that the remote
		// archive was used.
		assertFalse(new File(infra, "menu.html").exists());
		// With the URL now answering 404, running the post-config work again falls back to the raw
		// resource, which brings menu.html.
		backend.answer("GET", "/pkg.zip", 404, "");
		new PostConfigWorker(app).run();
		await(() -> new File(infra, "menu.html").exists());
	}

	@Test
	public void theDebugUrlFileIsHonouredEvenAfterTheProductionHostWasUsed() throws Exception {
		File file = new File(android.os.Environment.getExternalStorageDirectory(), "zaltator-debug-url-prefix.config");
		// The debug file written by pointSdkHere in setUp. Deleting it must succeed, which proves
		// it existed.
		assertTrue(file.delete());
		// Without the file, the URL does not go to the local backend.
		assertFalse(new GetConfigRequest(app).getParameterizedUrl().toString().startsWith("http://127.0.0.1"));
		backend.pointSdkHere();
		// Writing the file again redirects the very next request object, although one was just
		// built for production.
		assertEquals(backend.url() + "/api/2/config", new GetConfigRequest(app).getParameterizedUrl().toString());
	}

	@Test
	public void installReferrerAndDeepLinksReportTheOfferThenSync() throws Exception {
		// The referrer is percent-encoded as the store delivers it. The PUT reports it decoded,
		// with a leading question mark.
		new InstallationReceiver().onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "offer_id%3Do42%26utm_source%3Dads"));
		deliver("send_attribution");
		JSONObject put = body("PUT", "/api/2/offers/o42");
		assertEquals(2, put.getInt("state"));
		assertEquals(Id.installationId(app), put.getString("offeree_id"));
		// Referrer attribution is reported with method 0, and the deep links below report 1.
		assertEquals(0, put.getInt("attribution_method"));
		assertEquals("?offer_id=o42&utm_source=ads", put.getString("referrer"));
		// A report is followed by a sync request, which must be started for this deliver to
		// return.
		deliver("sync_notifications");
		// A custom-scheme deep link with the offer id as its last path segment.
		startGame("tzasterix://invite/r42");
		deliver("send_attribution");
		assertEquals(1, body("PUT", "/api/2/offers/r42").getInt("attribution_method"));
		// A link that reaches the running game through onNewIntent is handled too, and the full
		// https link is sent as the referrer.
		game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.zaltator.com/invite/r7")));
		deliver("send_attribution");
		assertEquals("https://play.zaltator.com/invite/r7", body("PUT", "/api/2/offers/r7").getString("referrer"));
	}

	@Test
	public void foreignLinksAndReferrersWithoutOfferReportNothing() throws Exception {
		// None of these four inputs may lead to a PUT: a foreign host, a non-http link, a referrer
		// without offer_id, and one whose percent-encoding is cut off.
		startGame("https://example.com/invite/r1");
		startGame("mailto:ann@example.com");
		new InstallationReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source%3Dads"));
		new InstallationReceiver().onReceive(app, new Intent().putExtra("referrer", "offer_id%3Do9%2"));
		// At least one send_attribution start is awaited and run here. Clearing the queue
		// afterwards leaves only r2's start for the next deliver.
		deliver("send_attribution");
		shadowOf(app).clearStartedServices();
		startGame("tzasterix://invite/r2");
		deliver("send_attribution");
		asked("PUT", "/api/2/offers/r2");
		// Exactly one PUT overall, the one for r2.
		assertEquals(1, backend.asked().stream().filter(a -> a.method.equals("PUT")).count());
	}

	@Test
	public void syncBringsNotificationsToTheResumedGameAndRepeatsOnlyWhileResumed() throws Exception {
		// Sets the config directly, without a download.
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		// The backend answers a sync with one notification pointing at offer.html.
		backend.notifications("[{\"path\":\"offer.html\"}]");
		startGame(null);
		deliver("sync_notifications");
		// A sync first registers the user, with its installation id and app metadata.
		JSONObject user = body("POST", "/api/2/users");
		assertEquals(Id.installationId(app), user.getString("unique_user_id"));
		assertEquals("asterix-app", user.getJSONObject("metadata").getJSONObject("app_info").getString("app_id"));
		// The notification is shown by starting ZaltatorActivity for result from the resumed game,
		// with the page path as the intent data.
		await(() -> shadowOf(game.get()).peekNextStartedActivityForResult() != null);
		Intent flow = shadowOf(game.get()).getNextStartedActivityForResult().intent;
		assertEquals(ZaltatorActivity.class.getName(), flow.getComponent().getClassName());
		assertEquals("offer.html", flow.getDataString());
		shadowOf(app).clearStartedServices();
		// Advancing the looper by the configured 60 s sync interval triggers the next sync while
		// the game is resumed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		deliver("sync_notifications");
		// An ASK_TO_SYNC local broadcast triggers a sync as well.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.zaltator.intent.ACTION.ASK_TO_SYNC"));
		deliver("sync_notifications");
		game.pause();
		shadowOf(app).clearStartedServices();
		// After the pause, five intervals pass and no service is started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(300));
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** A GCM message as the system delivers it (type null: a plain message). */
	private void push(String zaltator, String displayed, String type) {
		// Sent as an ordered broadcast with no permission. original_icon reuses the displayed
		// flag's value.
		app.sendOrderedBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", type).putExtra("zaltator", zaltator)
				.putExtra("is_displayed", displayed).putExtra("original_icon", displayed).putExtra("title", "Gift")
				.putExtra("short_message", "Open").putExtra("long_message", "A gift waits"), null);
		// Idling delivers the broadcast to the receivers before the caller checks the results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void zaltatorPushShowsItsNotificationOrStaysSilentAndAsksToSync() throws Exception {
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		startGame(null);
		// Clears the starts made by the game itself, so deliver can only find the push's sync.
		shadowOf(app).clearStartedServices();
		push("1", "1", null);
		Notification shown = shadowOf(nm).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID);
		assertEquals("Gift", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Open", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("A gift waits", shown.extras.getString(Notification.EXTRA_BIG_TEXT));
		// The LED color and the off time come from CONFIG.
		assertEquals(-16711936, shown.ledARGB);
		assertEquals(700, shown.ledOffMS);
		deliver("sync_notifications");
		nm.cancelAll();
		// With is_displayed 0 nothing is shown, but a sync is still asked for.
		push("1", "0", null);
		assertNull(shadowOf(nm).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID));
		deliver("sync_notifications");
		// Both pushes reach analytics, and the silent flag tells them apart.
		await(() -> events().contains("\"silent\":true") && events().contains("\"silent\":false"));
		shadowOf(app).clearStartedServices();
		// A deleted_messages type and a push with zaltator 0 are both ignored: no notification and
		// no service start.
		push("1", "1", "deleted_messages");
		push("0", "1", null);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
	}

	private GenericZaltatorApiResponse send(GenericZaltatorApiRequest request) throws Exception {
		GenericZaltatorApiResponse[] answer = {null};
		// The response listener stores the answer. await idles the main looper, where Volley
		// delivers it.
		Communicator.getInstance(app).sendRequestToBackend(new GenericVolleyRequest(app, request, r -> answer[0] = r, null));
		await(() -> answer[0] != null);
		return answer[0];
	}

	@Test
	public void genericRequestsSendTextOrMultipartAndGiveBackStatusAndText() throws Exception {
		// The one answer registered for /custom/ serves both requests below, and both get 201.
		backend.answer("POST", "/custom/", 201, "made");
		GenericZaltatorApiRequest text = new GenericZaltatorApiRequest(app, GenericZaltatorApiRequest.HttpMethod.POST, "custom/text");
		text.setTextualBody(new JSONObject("{\"a\":1}"), "application/json");
		GenericZaltatorApiResponse answer = send(text);
		assertEquals(201, answer.status);
		assertEquals("made", answer.text);
		// The text body reaches the backend exactly as the JSON text.
		assertEquals("{\"a\":1}", backend.asked("POST", "/custom/text").body);
		File shot = new File(app.getCacheDir(), "shot.png");
		try (FileWriter w = new FileWriter(shot)) {
			w.write("PNGDATA");
		}
		GenericZaltatorApiRequest.FilePart part = new GenericZaltatorApiRequest.FilePart();
		part.mimeType = "image/png";
		// The non-ASCII file name and JSON value check that the multipart body keeps them intact.
		part.fileName = "shot\u00e9.png";
		part.uri = Uri.fromFile(shot);
		GenericZaltatorApiRequest multi = new GenericZaltatorApiRequest(app, GenericZaltatorApiRequest.HttpMethod.POST, "custom/multi");
		multi.setTextualBody(new JSONObject("{\"a\":\"\u00e9\"}"), "application/json");
		multi.setAttachments(Collections.singletonList(part));
		assertEquals(201, send(multi).status);
		ZaltatorBackendStandIn.Asked asked = backend.asked("POST", "/custom/multi");
		// The boundary is fixed. The JSON part comes first and the file part last, followed by the
		// closing boundary with two trailing dashes.
		assertEquals("multipart/form-data; boundary=*T7891S*", asked.headers.get("content-type"));
		assertTrue(asked.body.contains("{\"a\":\"\u00e9\"}\r\n--*T7891S*\r\n"));
		assertTrue(asked.body.endsWith("filename=\"shot\u00e9.png\"\r\nContent-Type: image/png\r\n\r\nPNGDATA\r\n--*T7891S*--\r\n"));
	}

	@Test
	public void gameCreateClearsTheSdkNotificationAndSavesTheIconAndDestroyFlushesAnalytics() throws Exception {
		ConfigurationManager.getInstance().setConfig(app, CONFIG);
		// A leftover SDK notification, posted before the game starts.
		nm.notify(GcmBroadcastReceiver.NOTIFICATION_ID, new Notification());
		startGame(null);
		assertNull(shadowOf(nm).getNotification(GcmBroadcastReceiver.NOTIFICATION_ID));
		// Creating the game writes the app icon into the SDK directory.
		assertTrue(new File(Utils.getZaltatorDir(app), "app_icon.png").length() > 0);
		// Verbose Mixpanel logging, so that the flush message is logged.
		MPLog.setLevel(MPLog.VERBOSE);
		game.pause().stop();
		// Logs are cleared after stop, so only a flush caused by destroy can match.
		ShadowLog.clear();
		game.destroy();
		// Cleared so that tearDown does not pause a destroyed activity.
		game = null;
		await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("forced flush")));
	}
}
