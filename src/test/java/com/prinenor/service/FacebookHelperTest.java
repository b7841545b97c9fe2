/*
 * Robolectric tests of MyProjectActivity's Facebook calls and of FacebookHelper against a local
 * HTTP server, ZaltatorBackendStandIn, that answers Graph API paths with canned status codes and
 * bodies. setUp starts the server, points the SDK and the "facebook.graph.url" property at it,
 * then builds the activity. tearDown logs out and stops the server. Most tests follow the same
 * cycle: register answers, call an fb* method, press a button on the dialog it shows with click,
 * and wait with heard for the engine callback. They finish by reading back with asked what the
 * server received.
 */
package com.prinenor.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.prinenor.asterix.MyProjectActivity;

import enginestandin.ShadowBulkyEngineJNI;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import zaltatorbackend.ZaltatorBackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
	private ZaltatorBackendStandIn graph;
	private MyProjectActivity game;

	@Before
	public void setUp() throws Exception {
		graph = ZaltatorBackendStandIn.start();
		graph.pointSdkHere();
		// The property is read again for later requests: graphErrorsAndFailedCallsReachTheEngine
		// changes it mid-test and the next call fails against the new address.
		System.setProperty("facebook.graph.url", graph.url());
		game = Robolectric.buildActivity(MyProjectActivity.class).setup().get();
		// Cleared after setup so calls made while the activity was being built do not count.
		ShadowBulkyEngineJNI.calls.clear();
	}

	@After
	public void tearDown() {
		// Logging out and idling before the server stops leaves no open session for the next test.
		game.fbLogout();
		idle();
		graph.stop();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void until(BooleanSupplier done) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper so posted
		// callbacks run.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		// On timeout, the failure message lists every engine call heard so far.
		assertTrue(ShadowBulkyEngineJNI.names().toString(), done.getAsBoolean());
	}

	/** Waits until the engine heard name: the arguments of its first such call. */
	private static Object[] heard(String name) throws InterruptedException {
		// Waits for the name first, then returns the arguments of the earliest matching call; null
		// only if the calls were cleared between the wait and the scan.
		until(() -> ShadowBulkyEngineJNI.names().contains(name));
		for (ShadowBulkyEngineJNI.Call call : new ArrayList<>(ShadowBulkyEngineJNI.calls))
			if (call.name.equals(name)) return call.args;
		return null;
	}

	/** Unticks the given items of the dialog on screen, then presses its button. */
	private static void click(int button, int... untick) {
		// Idling first lets the dialog posted by the preceding fb* call appear before it is looked
		// up.
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// clickOnItem toggles a list item by position, following the dialog's list order.
		for (int item : untick)
			shadowOf(dialog).clickOnItem(item);
		dialog.getButton(button).performClick();
		idle();
	}

	private void login(int... untick) throws Exception {
		// Login needs an answer for /v2.2/me before the dialog is confirmed.
		graph.answer("GET", "/v2.2/me", 200, "{\"id\":\"42\",\"name\":\"Ann\"}");
		game.fbLogin();
		click(AlertDialog.BUTTON_POSITIVE, untick);
		heard("fbLoginSuccessful");
		// Clearing after the success callback means later heard calls only see what the test
		// itself triggers.
		ShadowBulkyEngineJNI.calls.clear();
	}

	/** The decoded query (or form) of the first call to the Graph server on that path. */
	private String asked(String method, String path) throws Exception {
		ZaltatorBackendStandIn.Asked asked = graph.asked(method, path);
		// POST parameters travel in the form body, while GET parameters are in the query. Either
		// one is URL-decoded so that checks can match plain text such as "fields=id, name".
		return URLDecoder.decode(method.equals("POST") ? asked.body : asked.path, "UTF-8");
	}

	@Test
	public void loginGivesProfile() throws Exception {
		assertFalse(game.isFbConnected());
		graph.answer("GET", "/v2.2/me", 200, "{\"id\":\"42\",\"name\":\"Ann Lee\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}");
		game.fbLogin();
		click(AlertDialog.BUTTON_POSITIVE);
		// The engine gets the full name, first name and last name from the /me answer.
		assertArrayEquals(new Object[] {"Ann Lee", "Ann", "Lee"}, heard("fbLoginSuccessful"));
		assertTrue(game.isFbConnected());
		// The profile request carries the session's access token in its query.
		assertTrue(asked("GET", "/v2.2/me?").contains("access_token="));
	}

	@Test
	public void cancelledOrRefusedLoginGivesError() throws Exception {
		game.fbLogin();
		// Refusing the login dialog reports "Session is closed" and leaves the player
		// disconnected.
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals("Session is closed", heard("fbLoginError")[0]);
		assertFalse(game.isFbConnected());
		ShadowBulkyEngineJNI.calls.clear();
		// A 400 answer with an error body makes the login fail with the Graph error message.
		graph.answer("GET", "/v2.2/me", 400, "{\"error\":{\"message\":\"Bad token\"}}");
		game.fbLogin();
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(heard("fbLoginError")[0].toString().contains("Bad token"));
	}

	@Test
	public void logoutClosesSession() throws Exception {
		login();
		game.fbLogout();
		heard("fbLogoutSuccessful");
		assertFalse(game.isFbConnected());
	}

	@Test
	public void friendsListAsksForUserFriendsFirst() throws Exception {
		// Item 2 of the login dialog is unticked before confirming.
		login(2);
		graph.answer("GET", "/v2.2/me/friends", 200, "{\"data\":[{\"id\":\"1\",\"name\":\"Bo\"},{\"id\":\"2\",\"name\":\"Cy\"}]}");
		game.fbRetrieveFriendsList();
		// Friends arrive flattened as id, name pairs in the order the server lists them.
		assertArrayEquals(new Object[] {"1", "Bo", "2", "Cy"}, heard("fbRetrieveFriendsListSuccessfull"));
		assertTrue(asked("GET", "/v2.2/me/friends").contains("fields=id, name"));
	}

	@Test
	public void scoresArePostedAndRead() throws Exception {
		login();
		graph.answer("POST", "/me/scores", 200, "{\"success\":true}");
		// The score is sent as the form field score=1500.
		game.fbPostScore(1500);
		heard("fbPostScoreSuccessful");
		assertTrue(asked("POST", "/me/scores").contains("score=1500"));
		graph.answer("GET", "/me/scores", 200, "{\"data\":[{\"score\":1500},{\"score\":9}]}");
		game.fbGetScore();
		// With two entries, 1500 and 9, the first entry's score is reported.
		assertEquals(1500, heard("fbGetScoreSuccessful")[0]);
		ShadowBulkyEngineJNI.calls.clear();
		graph.answer("GET", "/me/scores", 200, "{\"data\":[]}");
		game.fbGetScore();
		// An empty data array is reported as score 0 rather than as an error.
		assertEquals(0, heard("fbGetScoreSuccessful")[0]);
		graph.answer("GET", "/placeholder-app-id/scores", 200, "{\"data\":[{\"user\":{\"id\":\"7\",\"name\":\"Bo\"},\"score\":30}]}");
		game.fbRetrieveFriendsScoreList();
		// Each friend score is reported as name, id and score, all as strings.
		assertArrayEquals(new Object[] {"Bo", "7", "30"}, heard("fbRetrieveFriendsScoreListSuccessfull"));
	}

	@Test
	public void pictureIsSaved() throws Exception {
		graph.answer("GET", "/pic", 200, "PNG");
		// No login is needed: the picture is written to save/Facebook/<id>_new under the app's
		// files directory.
		assertTrue(FacebookHelper.getInstance().loadUrlPicture(graph.url() + "/pic", "42"));
		assertEquals("PNG", new String(Files.readAllBytes(new File(game.getFilesDir(), "save/Facebook/42_new").toPath())));
		assertFalse(FacebookHelper.getInstance().loadUrlPicture(graph.url() + "/none", "43"));
		// The failed download of "/none" returns false and tells the engine nothing, so only one
		// call is recorded.
		assertEquals("[fbProfilePictureLoadSuccessfull[42]]", ShadowBulkyEngineJNI.calls.toString());
	}

	@Test
	public void wallMessageAndInviteAreSentFromTheirDialogs() throws Exception {
		login();
		graph.answer("POST", "/me/feed", 200, "{\"id\":\"42_1\"}");
		game.fbPublishWallMessage("Hi", "cap", "desc", "http://l", "http://p");
		// The wall post is only sent once its dialog is confirmed, with the name, caption,
		// description and picture passed in.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(true, heard("fbPublishWallMessageSuccessfull")[0]);
		String feed = asked("POST", "/me/feed");
		assertTrue(feed, feed.contains("name=Hi") && feed.contains("caption=cap") && feed.contains("description=desc") && feed.contains("picture=http://p"));
		graph.answer("POST", "/me/apprequests", 200, "{\"request\":\"77\"}");
		game.fbInvitePlayers("Join");
		// Cancelling the first invite dialog must not report an invite error, which the check
		// below confirms.
		click(AlertDialog.BUTTON_NEGATIVE);
		game.fbInvitePlayers("Join");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(true, heard("fbFriendInviteSuccessfull")[0]);
		assertFalse(ShadowBulkyEngineJNI.names().contains("fbFriendInviteError"));
		assertTrue(asked("POST", "/me/apprequests").contains("message=Join"));
	}

	@Test
	public void giftsAreSentAndReceived() throws Exception {
		login();
		graph.answer("POST", "/me/apprequests", 200, "{\"request\":\"77\"}");
		game.fbSendGiftToPlayer("Take", "Gift", "5", "gold");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("gold", heard("fbSendGiftToPlayerSuccessful")[0]);
		// The gift request is addressed with to=5, the recipient id given.
		assertTrue(asked("POST", "/me/apprequests").contains("to=5"));
		game.fbSendGiftToPlayer("Take", "Gift", "5", "gold");
		click(AlertDialog.BUTTON_NEGATIVE);
		// Cancelling the gift dialog reports the item together with "Request cancelled".
		assertArrayEquals(new Object[] {"gold", "Request cancelled"}, heard("fbSendGiftToPlayerError"));
		graph.answer("GET", "/me/apprequests", 200, "{\"data\":[{\"id\":\"r0\",\"from\":{\"id\":\"6\",\"name\":\"Cy\"}},{\"id\":\"r1\",\"from\":{\"id\":\"5\",\"name\":\"Bo\"},\"data\":\"gold\"}]}");
		graph.answer("DELETE", "/r1", 200, "{\"success\":true}");
		game.fbReceiveGift();
		// The server lists r0, which has no data, and then r1 from Bo with data "gold". The first
		// success callback carries r1's sender id, name and data.
		assertArrayEquals(new Object[] {"5", "Bo", "gold"}, heard("fbReceiveGiftSuccessfull"));
		// r1 is deleted with the access token after it is received; the deletion is polled for
		// because it happens after the callback.
		until(() -> graph.asked("DELETE", "/r1?access_token=") != null);
	}

	@Test
	public void storyCreatesObjectThenPostsAction() throws Exception {
		login();
		graph.answer("POST", "/me/objects/game:trophy", 200, "{\"id\":\"555\"}");
		graph.answer("POST", "/me/game:win", 200, "{\"id\":\"9\"}");
		// The story first posts the object, whose JSON carries the title, to
		// /me/objects/game:trophy. It then posts the action to the path given, /me/game:win,
		// passing the new object id 555 as "trophy" and marking the story explicitly shared.
		game.fbPostStory("game:trophy", "trophy", "http://img", "http://url", "Title", "me/game:win?level=3");
		assertEquals(true, heard("fbPostStorySuccessful")[0]);
		assertTrue(asked("POST", "/me/objects/game:trophy").contains("\"title\":\"Title\""));
		String action = asked("POST", "/me/game:win");
		assertTrue(action, action.contains("trophy=555") && action.contains("fb:explicitly_shared=true"));
	}

	@Test
	public void graphErrorsAndFailedCallsReachTheEngine() throws Exception {
		login();
		String error = "{\"error\":{\"message\":\"Down\"}}";
		// These answers registered for "/" must reach every path below, none of which has its own
		// answer in this test; each is expected to fail with "Down".
		graph.answer("GET", "/", 400, error);
		graph.answer("POST", "/", 400, error);
		game.fbRetrieveFriendsList();
		game.fbPostScore(1);
		game.fbGetScore();
		game.fbRetrieveFriendsScoreList();
		game.fbReceiveGift();
		game.fbPostStory("t", "s", "i", "u", "T", "me/a");
		for (String name : new String[] {"fbRetrieveFriendsListError", "fbPostScoreError", "fbGetScoreError", "fbRetrieveFriendsScoreListError", "fbReceiveGiftError", "fbPostStoryError"})
			assertEquals(name, "Down", heard(name)[0]);
		game.fbSendGiftToPlayer("Take", "Gift", "5", "gold");
		click(AlertDialog.BUTTON_POSITIVE);
		// Sending a gift reports "Network error" rather than the Graph message when the server
		// answers 400.
		assertArrayEquals(new Object[] {"gold", "Network error"}, heard("fbSendGiftToPlayerError"));
		ShadowBulkyEngineJNI.calls.clear();
		// Nothing listens on port 1 of the loopback address, so the score request fails with a
		// ConnectException message.
		System.setProperty("facebook.graph.url", "http://127.0.0.1:1");
		game.fbGetScore();
		assertTrue(heard("fbGetScoreError")[0].toString().contains("ConnectException"));
	}
}
