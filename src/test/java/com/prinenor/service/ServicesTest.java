/*
 * Robolectric tests of the game's Twitter posting, its file selector (FileDialog), the web channel
 * and the broadcast receiver that starts the game. twitterAt starts a loopback HttpServer, points
 * twitter4j at it through system properties and then calls initTwitter. The server records each
 * request's path and body in asked. The Twitter client lives in the static field m_twitter of
 * BulkyEngineActivity, so resetTwitter clears it by reflection after each test and inside a test
 * to force a fresh initTwitter. tweets counts onTweetSuccessful calls to the engine.
 */
package com.prinenor.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prinenor.asterix.BulkyBroadcastReceiver;
import com.prinenor.asterix.MyProjectActivity;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.service.fileexplorer.FileDialog;
import com.sun.net.httpserver.HttpServer;

import enginestandin.ShadowBulkyEngineJNI;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The callback scheme must resolve to MyProjectActivity, as checked in the tweet test, for the
	 * browser to hand it back to the game.
	 */
	private static final String CALLBACK = "tzasterix://twitter";
	/**
	 * Synchronized because the server's handler thread appends while the test thread reads.
	 */
	private final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	private ActivityController<MyProjectActivity> controller;
	private MyProjectActivity game;
	private HttpServer server;

	@Before
	public void setUp() {
		ShadowBulkyEngineJNI.calls.clear();
		controller = Robolectric.buildActivity(MyProjectActivity.class).setup();
		game = controller.get();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.stop(0);
		resetTwitter();
	}

	private static void resetTwitter() throws Exception {
		Field twitter = BulkyEngineActivity.class.getDeclaredField("m_twitter");
		twitter.setAccessible(true);
		// Passing null as the target works because m_twitter is static.
		twitter.set(null, null);
	}

	/** Points twitter4j at a loopback server (request tokens answered with tokenStatus), then initTwitter. */
	private String twitterAt(int tokenStatus) throws Exception {
		// Port 0 lets the system choose a free port, read back from getAddress below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			asked.add(path + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
			// The request token answer is rt/rs and the access token answer is at/as; any other
			// path, such as a status update, gets {"id":1}.
			byte[] out = (path.equals("/request_token") ? "oauth_token=rt&oauth_token_secret=rs"
					: path.equals("/access_token") ? "oauth_token=at&oauth_token_secret=as" : "{\"id\":1}").getBytes("UTF-8");
			// Only the request token answer uses tokenStatus, so a refusal can be tested at that
			// step alone.
			ex.sendResponseHeaders(path.equals("/request_token") ? tokenStatus : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// twitter4j reads these properties when its configuration is built, so they must be set
		// before initTwitter.
		System.setProperty("twitter4j.restBaseURL", base);
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "access_token");
		System.setProperty("twitter4j.oauth.authorizationURL", base + "authorize");
		game.initTwitter("key", "secret", CALLBACK);
		return base;
	}

	private static int tweets() {
		return Collections.frequency(ShadowBulkyEngineJNI.names(), "onTweetSuccessful");
	}

	@Test
	public void tweetAuthorizesThenPostsAndSavedLoginPostsAtOnce() throws Exception {
		String base = twitterAt(200);
		game.postTweet("hi");
		// Without a saved login, postTweet opens the authorize page for request token "rt" and
		// posts nothing yet.
		assertEquals(base + "authorize?oauth_token=rt", shadowOf(game).getNextStartedActivity().getDataString());
		assertEquals(0, tweets());
		// the browser opens the callback URL: it resolves to the running singleTask game, which gets it as a new intent
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(CALLBACK + "?oauth_token=rt&oauth_verifier=v")).addCategory(Intent.CATEGORY_BROWSABLE);
		assertEquals(MyProjectActivity.class.getName(), game.getPackageManager().resolveActivity(callback, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
		// Delivering the callback as a new intent while paused lets the game exchange the verifier
		// and post "hi" in the background, polled for up to 5 s.
		controller.pause().newIntent(callback).resume();
		for (int i = 0; i < 500 && tweets() == 0; i++)
			Thread.sleep(10);
		assertEquals(1, tweets());
		resetTwitter();
		// With m_twitter cleared, the new client still posts "again" without opening a browser, so
		// the access token is kept outside that field.
		game.initTwitter("key", "secret", CALLBACK);
		game.postTweet("again");
		// Read with no wait, so this post has to be done before postTweet returns.
		assertEquals(2, tweets());
		assertNull(shadowOf(game).getNextStartedActivity());
		// The four requests are: request token, access token with verifier "v", then the two
		// status updates in order.
		assertEquals(4, asked.size());
		assertTrue(asked.get(1), asked.get(1).startsWith("/access_token oauth_verifier=v"));
		assertTrue(asked.get(2).startsWith("/statuses/update.json status=hi&"));
		assertTrue(asked.get(3).startsWith("/statuses/update.json status=again&"));
	}

	@Test
	public void refusedRequestTokenOpensNothingAndPostsNothing() throws Exception {
		twitterAt(401);
		game.postTweet("hi");
		assertNull(shadowOf(game).getNextStartedActivity());
		// A 401 on the request token stops the flow after that one request, whose callback is sent
		// URL-encoded.
		assertEquals(Arrays.asList("/request_token oauth_callback=tzasterix%3A%2F%2Ftwitter"), asked);
		assertEquals(0, tweets());
	}

	private static List<Object> items(ListActivity dialog) {
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < dialog.getListAdapter().getCount(); i++)
			items.add(dialog.getListAdapter().getItem(i));
		return items;
	}

	private File music() throws Exception {
		File dir = new File(game.getCacheDir(), "music");
		// Builds sub/c.mp3, a.MP3 and b.txt, so the listing shows how the "mp3" filter treats
		// case, other extensions and folders.
		new File(dir, "sub").mkdirs();
		new File(dir, "sub/c.mp3").createNewFile();
		new File(dir, "a.MP3").createNewFile();
		new File(dir, "b.txt").createNewFile();
		return dir;
	}

	@Test
	public void chosenFileReachesEngineOnFocusRegain() throws Exception {
		File dir = music();
		game.startFileSelector(dir.getPath(), "mp3");
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		// The selector is started for result, and the test builds FileDialog from that intent
		// itself.
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, started.intent).setup().get();
		// "../" comes first, folders carry a trailing slash, a.MP3 passes the "mp3" filter despite
		// its case, and b.txt is left out.
		assertEquals(Arrays.asList("../", "sub/", "a.MP3"), items(dialog));
		// Position 2 is a.MP3; choosing it sets RESULT_OK with the file in the result intent.
		dialog.getListView().performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
		controller.pause();
		// The result is delivered while paused, and onMusicSelected is looked up only after resume
		// and regained window focus; it carries the absolute path.
		shadowOf(game).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
		controller.resume().windowFocusChanged(true);
		List<String> names = ShadowBulkyEngineJNI.names();
		assertEquals(new File(dir, "a.MP3").getAbsolutePath(), ShadowBulkyEngineJNI.calls.get(names.indexOf("onMusicSelected")).args[0]);
	}

	@Test
	public void folderOpensUpGoesBackAndUnreadableFolderSaysSo() throws Exception {
		File dir = music();
		Intent intent = new Intent().putExtra("START_PATH", dir.getPath()).putExtra("FORMAT_FILTER", new String[] { "mp3" });
		FileDialog dialog = Robolectric.buildActivity(FileDialog.class, intent).setup().get();
		// Position 1 is "sub/", which opens to show "../" and c.mp3; position 0, "../", then
		// returns to the start folder.
		dialog.getListView().performItemClick(null, 1, 1);
		assertEquals(Arrays.asList("../", "c.mp3"), items(dialog));
		dialog.getListView().performItemClick(null, 0, 0);
		assertEquals(Arrays.asList("../", "sub/", "a.MP3"), items(dialog));
		// A start path that does not exist shows a toast beginning "Can't read folder".
		Robolectric.buildActivity(FileDialog.class, intent.putExtra("START_PATH", dir + "/none")).setup();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can't read folder"));
	}

	@Test
	public void channelShowsUrlAndRunsUntilClosed() throws Exception {
		// showBulkyChannel is not public, so it is reached by reflection.
		Method show = BulkyEngineActivity.class.getDeclaredMethod("showBulkyChannel", String.class);
		show.setAccessible(true);
		show.invoke(game, "http://127.0.0.1/channel");
		ActivityController<BulkyChannelv2> channel = Robolectric.buildActivity(BulkyChannelv2.class, shadowOf(game).getNextStartedActivity()).setup();
		// The WebView is the first child of the content view.
		WebView web = (WebView) ((ViewGroup) channel.get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://127.0.0.1/channel", shadowOf(web).getLastLoadedUrl());
		// isChannelRunning is true while the channel activity is alive and false after it is
		// destroyed.
		assertTrue(BulkyEngineActivity.isChannelRunning);
		channel.pause().stop().destroy();
		assertFalse(BulkyEngineActivity.isChannelRunning);
	}

	@Test
	public void broadcastStartsGameOnlyOnResourceOk() {
		Application app = RuntimeEnvironment.getApplication();
		// The receiver reads the extra keyed by the app's package name: "resource.KO" starts
		// nothing, while "resource.OK" starts MyProjectActivity.
		new BulkyBroadcastReceiver().onReceive(app, new Intent().putExtra(app.getPackageName(), "resource.KO"));
		assertNull(shadowOf(app).getNextStartedActivity());
		new BulkyBroadcastReceiver().onReceive(app, new Intent().putExtra(app.getPackageName(), "resource.OK"));
		assertEquals(MyProjectActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
