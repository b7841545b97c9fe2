/*
 * Native entry points through which Java forwards events to the engine's C/C++ side: activity
 * lifecycle, GL surface and frame callbacks, sensors and input, and results from social, store,
 * ad, media and music services. Every method is static and native with no Java body, so the
 * library defining them must be loaded before the first call, otherwise the call throws
 * UnsatisfiedLinkError. The static activity field is the only Java-side state kept here and is
 * null until something assigns it.
 */
package com.prinenor.engine;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class BulkyEngineJNI {
/*
        JNI C(++) CALLBACK
*/

/** Object which holds a new instance of the BulkyEngineActivity */
public static Activity activity = null;

public static native void onStart();
public static native void onStop();
public static native void onCreate();
public static native void onDestroy();
public static native void onResume();
public static native void onPause();
public static native void onRestart();
public static native void onSurfaceChanged(int width, int height);
public static native void onSurfaceCreated();
/**
 * No timestamp or delta is passed per frame, so any frame timing has to be measured on the native
 * side.
 */
public static native void onDrawFrame();
public static native void onScreenOrientationChanged(int screenOrientation);
/**
 * Sensor callbacks hand over the SensorEvent object reference itself, so native code reads its
 * fields through JNI while the call is in progress.
 */
public static native void onSensorAccelerometerEvent(SensorEvent sensorEvent); 
public static native void onSensorGyroscopeEvent(SensorEvent sensorEvent); 
public static native void onSensorOrientationEvent(SensorEvent sensorEvent); 
public static native void onSensorMagneticFieldEvent(SensorEvent sensorEvent); 
public static native void onTouchEvent(MotionEvent motionEvent);
public static native void onTrackballEvent(MotionEvent motionEvent);
/**
 * Key callbacks pass the key code separately as well as the full KeyEvent.
 */
public static native void onKeyUpEvent(int keyCode, KeyEvent keyEvent);
public static native void onKeyDownEvent(int keyCode, KeyEvent keyEvent);

// Facebook
public static native void fbLoginSuccessful(String userName, String firstName, String lastName);
public static native void fbLogoutSuccessful();
public static native void fbLoginError(String error);
public static native void fbPostScoreSuccessful();
public static native void fbPostScoreError(String error);
public static native void fbGetScoreSuccessful(int score);
public static native void fbGetScoreError(String error);
/**
 * List results arrive as untyped Object[] arrays, so the element types and their order are a
 * contract with the native decoder.
 */
public static native void fbRetrieveFriendsListSuccessfull(Object[] fbFriendsInfos);
public static native void fbRetrieveFriendsListError(String error);
public static native void fbRetrieveFriendsScoreListSuccessfull(Object[] friendsScoreList);
public static native void fbRetrieveFriendsScoreListError(String error);
public static native void fbFriendInviteSuccessfull(boolean result);
public static native void fbFriendInviteError(String error);
public static native void fbReceiveGiftSuccessfull(Object[] gifts);
public static native void fbReceiveGiftError(String error);
public static native void fbSendGiftToPlayerSuccessful(String userId);
/**
 * The error passes the recipient's userId alongside the message, as the success call does, so a
 * failure can be matched to the gift it belongs to.
 */
public static native void fbSendGiftToPlayerError(String error, String userId);
public static native void fbPublishWallMessageSuccessfull(boolean result);
public static native void fbPublishWallMessageError(String error);
public static native void fbProfilePictureLoadSuccessfull(String userId);
public static native void fbPostStorySuccessful(boolean result);
public static native void fbPostStoryError(String error);

// Twitter
public static native void onTweetSuccessful();

// Google Services
public static native void onGooglePlayServicesLoginSuccessful(boolean success, String playerName);
public static native void googlePlayServicesAchievementsLoaded(Object[] achievements);

// Media Player
public static native void onMediaPlayerPrepared(MediaPlayer mediaPlayer);

// In-App Purchase
public static native void onInAppItemInfoRetrieved(Object[] itemDatas);
/**
 * Purchases are reported by integer item id, not by SKU string.
 */
public static native void onItemBought(int itemBoughtId);

// Zaltator
public static native void onCurrencyRedeemed(int amount);

// Android Music selection
public static native void onMusicSelected(String path);

// AD
public static native void onVideoAvailable(boolean available);
/**
 * Ad start and finish are signalled separately from availability, which comes only through
 * onVideoAvailable's boolean.
 */
public static native void onVideoAdWillStart();
public static native void onVideoAdWillFinish();

}
