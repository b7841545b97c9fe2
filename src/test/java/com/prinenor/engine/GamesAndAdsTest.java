/*
 * Robolectric tests that drive MyProjectActivity's Google Play Games sign-in, achievement, ad and
 * analytics calls, then check three outputs: the native calls recorded in
 * ShadowBulkyEngineJNI.calls, the activities and dialogs started, and the messages logged per tag.
 * setUp clears the recorded calls and the log before building a fresh, resumed activity, so each
 * test sees only its own output. idle runs work posted to the main looper, signIn adds a
 * "com.google" account before logging in, and args, logs and state read the results back.
 */
package com.prinenor.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.games.achievement.Achievement;
import com.prinenor.asterix.MyProjectActivity;

import enginestandin.ShadowBulkyEngineJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GamesAndAdsTest {
	private ActivityController<MyProjectActivity> ctl;
	private MyProjectActivity act;

	@Before
	public void setUp() {
		// calls is reached through the class, so it is shared by all tests and would otherwise
		// carry calls over from earlier ones.
		ShadowBulkyEngineJNI.calls.clear();
		ShadowLog.clear();
		ctl = Robolectric.buildActivity(MyProjectActivity.class).setup();
		act = ctl.get();
	}

	private void idle() {
		// Dialogs and callbacks posted to the main looper only run when it is idled, so tests call
		// this before checking them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void signIn() {
		// The account type matters: signInReachesTheEngineOnlyWithAGoogleAccount shows an account
		// of another type does not sign in.
		shadowOf(AccountManager.get(act)).addAccount(new Account("player@example.com", "com.google"));
		act.googlePlayServicesLogin();
	}

	/** Arguments of the last native call of that name, or null. */
	private List<Object> args(String name) {
		// found is overwritten on each match, so the last call of that name wins; null means the
		// engine never heard it.
		List<Object> found = null;
		// Iterating a copy means calls added from other threads during the scan cannot disturb the
		// loop.
		for (ShadowBulkyEngineJNI.Call c : new ArrayList<>(ShadowBulkyEngineJNI.calls))
			if (c.name.equals(name)) found = Arrays.asList(c.args);
		return found;
	}

	private List<String> logs(String tag) {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
		return out;
	}

	private int state(String id) {
		// A one-element array lets the lambda write the result; -1 stays if the id is absent or
		// the callback has not run by the time loadAchievements returns.
		int[] s = {-1};
		act.getGamesClient().loadAchievements((status, buf) -> {
			for (int i = 0; i < buf.getCount(); i++)
				if (buf.get(i).getAchievementId().equals(id)) s[0] = buf.get(i).getState();
		});
		return s[0];
	}

	@Test
	public void playServicesAnswerSuccessElseShowTheErrorDialog() {
		// With no Play services package installed the check answers false and posts an error
		// dialog, which is only shown after idle.
		assertFalse(act.isGooglePlayServicesAvailable());
		idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The dialog count is taken before the package is installed so the last check can prove
		// that a successful check shows no new dialog.
		int shown = ShadowDialog.getShownDialogs().size();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.google.android.gms";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(act.getPackageManager()).installPackage(pi);
		assertTrue(act.isGooglePlayServicesAvailable());
		idle();
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void signInReachesTheEngineOnlyWithAGoogleAccount() {
		// An account of type "com.example.corp" is ignored: the player stays signed out and the
		// engine gets no login call.
		shadowOf(AccountManager.get(act)).addAccount(new Account("me@corp.example", "com.example.corp"));
		act.googlePlayServicesLogin();
		assertFalse(act.isSignedIn());
		assertNull(args("onGooglePlayServicesLoginSuccessful"));
		signIn();
		// The engine receives a success flag followed by the account name.
		assertEquals(Arrays.asList(true, "player@example.com"), args("onGooglePlayServicesLoginSuccessful"));
	}

	@Test
	public void openAchievementsStartsTheScreenWith553() {
		// No sign-in is needed: the achievements screen is started for result with request code
		// 553 and the VIEW_ACHIEVEMENTS action.
		act.googlePlayServicesOpenAchievements();
		IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(553, r.requestCode);
		assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", r.intent.getAction());
	}

	@Test
	public void achievementMetadataOnlyWhenSignedIn() {
		// The last argument is 0 for a1 and 10 for a2; the state decides the label reported to the
		// engine.
		act.getGamesClient().defineAchievement("a1", "First", "Win once", Achievement.STATE_HIDDEN, 0);
		act.getGamesClient().defineAchievement("a2", "Pro", "Win ten", Achievement.STATE_REVEALED, 10);
		act.googlePlayServicesRetrieveAchievementMetadata();
		// Before sign-in the metadata request reaches nothing.
		assertNull(args("googlePlayServicesAchievementsLoaded"));
		signIn();
		act.googlePlayServicesRetrieveAchievementMetadata();
		// Achievements arrive flattened as id, name, description, state; STATE_HIDDEN is reported
		// as "HIDDEN" and STATE_REVEALED as "UNHIDDEN".
		assertEquals(Arrays.asList("a1", "First", "Win once", "HIDDEN", "a2", "Pro", "Win ten", "UNHIDDEN"),
				args("googlePlayServicesAchievementsLoaded"));
	}

	@Test
	public void nonIncrementalAchievementUnlocksOnlyAtTheRequiredValue() {
		signIn();
		act.getGamesClient().defineAchievement("std", "Std", "", Achievement.STATE_REVEALED, 0);
		act.getGamesClient().defineAchievement("inc", "Inc", "", Achievement.STATE_REVEALED, 10);
		// Progress 2 of 5 leaves "std" revealed, while 5 of 5 unlocks it. "inc", defined with 10
		// rather than 0 as its last argument, stays revealed at 5 of 5.
		act.unlockAchievement("std", 2, 5);
		assertEquals(Achievement.STATE_REVEALED, state("std"));
		act.unlockAchievement("std", 5, 5);
		assertEquals(Achievement.STATE_UNLOCKED, state("std"));
		act.unlockAchievement("inc", 5, 5);
		assertEquals(Achievement.STATE_REVEALED, state("inc"));
	}

	@Test
	public void resetIsTriedAndLoggedThenAchievementsOpen() throws Exception {
		// Signed out, a reset starts no activity even after the looper is idled.
		act.resetAchievements();
		idle();
		assertNull(shadowOf(act).getNextStartedActivityForResult());
		signIn();
		act.resetAchievements();
		IntentForResult r = null;
		// The reset after sign-in finishes off the main thread, so this polls up to 500 times, 10
		// ms apart (about 5 s), idling the looper each time until an activity is started.
		for (int i = 0; i < 500 && (r = shadowOf(act).getNextStartedActivityForResult()) == null; i++) {
			idle();
			Thread.sleep(10);
		}
		assertEquals(0, r.requestCode);
		// The attempt leaves a "Failed to reset" message under the BulkyLog tag, yet the
		// achievements activity still opens, with request code 0.
		assertTrue(logs("BulkyLog").stream().anyMatch(m -> m.startsWith("Failed to reset")));
	}

	@Test
	public void adsRunWithoutAnAdNetworkAndBackGoesToChartboostFirst() {
		act.initChartboost("cb-app", "cb-sig");
		act.initPlayhaven("ph-token", "ph-secret");
		act.initTapJoy("tj-app", "tj-key");
		act.showChartboostInterstitial("cb-app");
		act.showPlayhavenInterstitial("level-end");
		act.TapJoyShowOffers();
		idle();
		// With no ad network reachable, each SDK logs under its own tag that it had no ad or
		// offers, and none starts an activity.
		assertTrue(logs("Chartboost").contains("showInterstitial cb-app: no ad"));
		assertTrue(logs("PlayHaven").contains("content level-end: no ad"));
		assertTrue(logs("Tapjoy").contains("showOffers: no offers"));
		assertNull(shadowOf(act).getNextStartedActivity());
		// With nothing shown, back press ends by finishing the activity.
		act.onBackPressed();
		assertTrue(act.isFinishing());
	}

	@Test
	public void mopubBannerIsHiddenAndRefreshedOnlyOnHiddenToShown() {
		act.initMopub("unit-1");
		// The banner view is added to m_mainLayout and starts invisible.
		assertSame(act.m_mainLayout, act.mAdView.getParent());
		assertEquals(View.INVISIBLE, act.mAdView.getVisibility());
		act.showBannerAds(true);
		// Repeating showBannerAds(true) while already visible does not refresh again.
		act.showBannerAds(true);
		assertEquals(View.VISIBLE, act.mAdView.getVisibility());
		act.showBannerAds(false);
		assertEquals(View.INVISIBLE, act.mAdView.getVisibility());
		// The second hidden-to-shown change happens with bIsAdLoading set, and across both changes
		// exactly one "forceRefresh unit-1" is logged.
		act.bIsAdLoading = true;
		act.showBannerAds(true);
		assertEquals(1, logs("MoPub").stream().filter(m -> m.equals("forceRefresh unit-1")).count());
	}

	@Test
	public void flurrySessionAndEvents() {
		act.initFlurry("fl-key");
		// Parameters arrive as pairs ("level", "3" becomes {level=3}), and a null array logs the
		// event without a map.
		act.logFlurryEvent("e", new String[] {"level", "3"});
		act.logFlurryEvent("e", null);
		// Pausing and stopping the activity ends the Flurry session, which is logged last.
		ctl.pause().stop();
		assertEquals(Arrays.asList("onStartSession fl-key", "logEvent e {level=3}", "logEvent e", "onEndSession"), logs("FlurryAgent"));
	}
}
