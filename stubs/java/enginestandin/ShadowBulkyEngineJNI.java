/*
 * Stand-in for the native engine (libbulkygame.so, a C++ engine and renderer that is not rebuilt here).
 * A Robolectric shadow of com.prinenor.engine.BulkyEngineJNI: it records every native call it
 * receives (name and arguments, in order) in {@link #calls} and does nothing else.
 */
package enginestandin;

import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.prinenor.engine.BulkyEngineJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric runs each of these bodies in place of the static method of BulkyEngineJNI that has
 * the same name and signature. No engine code runs: each call only appends its name and arguments
 * to calls, returns nothing, and has none of the engine's effects.
 */
@Implements(BulkyEngineJNI.class)
public class ShadowBulkyEngineJNI {

    /** One received native call: its name and its arguments. */
    public static class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());

    /** The names of the calls received so far, in order. */
    public static List<String> names() {
        List<String> names = new ArrayList<String>();
        synchronized (calls) {
            for (Call call : calls) names.add(call.name);
        }
        return names;
    }

    private static void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    @Implementation protected static void onStart() { record("onStart"); }
    @Implementation protected static void onStop() { record("onStop"); }
    @Implementation protected static void onCreate() { record("onCreate"); }
    @Implementation protected static void onDestroy() { record("onDestroy"); }
    @Implementation protected static void onResume() { record("onResume"); }
    @Implementation protected static void onPause() { record("onPause"); }
    @Implementation protected static void onRestart() { record("onRestart"); }
    @Implementation protected static void onSurfaceChanged(int width, int height) { record("onSurfaceChanged", width, height); }
    @Implementation protected static void onSurfaceCreated() { record("onSurfaceCreated"); }
    @Implementation protected static void onDrawFrame() { record("onDrawFrame"); }
    @Implementation protected static void onScreenOrientationChanged(int screenOrientation) { record("onScreenOrientationChanged", screenOrientation); }
    @Implementation protected static void onSensorAccelerometerEvent(SensorEvent sensorEvent) { record("onSensorAccelerometerEvent", sensorEvent); }
    @Implementation protected static void onSensorGyroscopeEvent(SensorEvent sensorEvent) { record("onSensorGyroscopeEvent", sensorEvent); }
    @Implementation protected static void onSensorOrientationEvent(SensorEvent sensorEvent) { record("onSensorOrientationEvent", sensorEvent); }
    @Implementation protected static void onSensorMagneticFieldEvent(SensorEvent sensorEvent) { record("onSensorMagneticFieldEvent", sensorEvent); }
    @Implementation protected static void onTouchEvent(MotionEvent motionEvent) { record("onTouchEvent", motionEvent); }
    @Implementation protected static void onTrackballEvent(MotionEvent motionEvent) { record("onTrackballEvent", motionEvent); }
    @Implementation protected static void onKeyUpEvent(int keyCode, KeyEvent keyEvent) { record("onKeyUpEvent", keyCode, keyEvent); }
    @Implementation protected static void onKeyDownEvent(int keyCode, KeyEvent keyEvent) { record("onKeyDownEvent", keyCode, keyEvent); }
    @Implementation protected static void fbLoginSuccessful(String userName, String firstName, String lastName) { record("fbLoginSuccessful", userName, firstName, lastName); }
    @Implementation protected static void fbLogoutSuccessful() { record("fbLogoutSuccessful"); }
    @Implementation protected static void fbLoginError(String error) { record("fbLoginError", error); }
    @Implementation protected static void fbPostScoreSuccessful() { record("fbPostScoreSuccessful"); }
    @Implementation protected static void fbPostScoreError(String error) { record("fbPostScoreError", error); }
    @Implementation protected static void fbGetScoreSuccessful(int score) { record("fbGetScoreSuccessful", score); }
    @Implementation protected static void fbGetScoreError(String error) { record("fbGetScoreError", error); }
    @Implementation protected static void fbRetrieveFriendsListSuccessfull(Object[] fbFriendsInfos) { record("fbRetrieveFriendsListSuccessfull", fbFriendsInfos); }
    @Implementation protected static void fbRetrieveFriendsListError(String error) { record("fbRetrieveFriendsListError", error); }
    @Implementation protected static void fbRetrieveFriendsScoreListSuccessfull(Object[] friendsScoreList) { record("fbRetrieveFriendsScoreListSuccessfull", friendsScoreList); }
    @Implementation protected static void fbRetrieveFriendsScoreListError(String error) { record("fbRetrieveFriendsScoreListError", error); }
    @Implementation protected static void fbFriendInviteSuccessfull(boolean result) { record("fbFriendInviteSuccessfull", result); }
    @Implementation protected static void fbFriendInviteError(String error) { record("fbFriendInviteError", error); }
    @Implementation protected static void fbReceiveGiftSuccessfull(Object[] gifts) { record("fbReceiveGiftSuccessfull", gifts); }
    @Implementation protected static void fbReceiveGiftError(String error) { record("fbReceiveGiftError", error); }
    @Implementation protected static void fbSendGiftToPlayerSuccessful(String userId) { record("fbSendGiftToPlayerSuccessful", userId); }
    @Implementation protected static void fbSendGiftToPlayerError(String error, String userId) { record("fbSendGiftToPlayerError", error, userId); }
    @Implementation protected static void fbPublishWallMessageSuccessfull(boolean result) { record("fbPublishWallMessageSuccessfull", result); }
    @Implementation protected static void fbPublishWallMessageError(String error) { record("fbPublishWallMessageError", error); }
    @Implementation protected static void fbProfilePictureLoadSuccessfull(String userId) { record("fbProfilePictureLoadSuccessfull", userId); }
    @Implementation protected static void fbPostStorySuccessful(boolean result) { record("fbPostStorySuccessful", result); }
    @Implementation protected static void fbPostStoryError(String error) { record("fbPostStoryError", error); }
    @Implementation protected static void onTweetSuccessful() { record("onTweetSuccessful"); }
    @Implementation protected static void onGooglePlayServicesLoginSuccessful(boolean success, String playerName) { record("onGooglePlayServicesLoginSuccessful", success, playerName); }
    @Implementation protected static void googlePlayServicesAchievementsLoaded(Object[] achievements) { record("googlePlayServicesAchievementsLoaded", achievements); }
    @Implementation protected static void onMediaPlayerPrepared(MediaPlayer mediaPlayer) { record("onMediaPlayerPrepared", mediaPlayer); }
    @Implementation protected static void onInAppItemInfoRetrieved(Object[] itemDatas) { record("onInAppItemInfoRetrieved", itemDatas); }
    @Implementation protected static void onItemBought(int itemBoughtId) { record("onItemBought", itemBoughtId); }
    @Implementation protected static void onCurrencyRedeemed(int amount) { record("onCurrencyRedeemed", amount); }
    @Implementation protected static void onMusicSelected(String path) { record("onMusicSelected", path); }
    @Implementation protected static void onVideoAvailable(boolean available) { record("onVideoAvailable", available); }
    @Implementation protected static void onVideoAdWillStart() { record("onVideoAdWillStart"); }
    @Implementation protected static void onVideoAdWillFinish() { record("onVideoAdWillFinish"); }
}
