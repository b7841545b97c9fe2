/*
 * Hosts a native game engine on Android. It builds a screen from a GL surface view, a hidden web
 * view and a hidden video view, and forwards lifecycle, key, sensor and media events to
 * BulkyEngineJNI or to the view's event queues. It also exposes methods the engine calls to drive
 * ads, analytics, social sharing, in-app purchases, Google Play Games, files and video. Lifecycle
 * calls into native code are made while holding the renderer's mutexRenderer lock. onCreate must
 * run first, because it sets BulkyEngineJNI.activity and creates m_view, m_softkeyb and m_store,
 * which later callbacks use. chartboost, mAdView and m_twitter stay null until their init methods
 * run, and the methods that use them skip the call while null.
 */
package com.prinenor.engine;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.android.vending.expansion.zipfile.APEZProvider;
import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.prinenor.service.BulkyChannelv2;
import com.prinenor.service.FacebookHelper;
import com.prinenor.service.IInAppCallback;
import com.prinenor.service.IInAppShop;
import com.prinenor.service.ZaltatorShopManager;
import com.prinenor.service.download.BulkyDownloadActivity;
import com.prinenor.service.fileexplorer.FileDialog;
import com.prinenor.service.twitter.TwitterManager;
import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementUpdatedListener;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;
import com.google.example.games.basegameutils.BaseGameActivity;
import com.mopub.mobileads.MoPubView;
import com.playhaven.src.common.PHConfig;
import com.playhaven.src.publishersdk.content.PHPublisherContentRequest;
import com.playhaven.src.publishersdk.open.PHPublisherOpenRequest;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;
import com.zaltator.api.ZaltatorSDK;
import com.wildtangent.igp.PurchaseServiceClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sensor, media-prepared and in-app callback interfaces so the activity itself can
 * be handed to BulkyEngineSensor.getSensor and to the store as the listener, with each callback
 * routing back into the engine.
 */
public class BulkyEngineActivity extends BaseGameActivity implements SensorEventListener, MediaPlayer.OnPreparedListener, IInAppCallback {

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on the load-file and
	 * buy-item codes, while the achievements code only tags the achievements screen.
	 */
	private static final int REQUEST_ACHIEVEMENTS = 553;
	private static final int REQUEST_LOAD_FILE = 551;
	public static final int REQUEST_BUY_ITEM = 1001;
	
	public static String packageName;
	/**
	 * Path returned by the file selector. It is set in onActivityResult and consumed, then
	 * cleared, in onWindowFocusChanged after the engine resumes.
	 */
	protected String m_activityResult = null;
	protected BulkyEngineGLSurfaceView  m_view;
	protected BulkyEngineWebView  m_webview;
	/**
	 * Main expansion zip, opened lazily and shared by openInAPKExpansion and openFdInAPKExpansion.
	 * It stays null if opening fails.
	 */
	public static ZipResourceFile expansionFile;
	public static IInAppShop m_store;
	/**
	 * Set in onPause and cleared once onWindowFocusChanged has resumed the view and engine, so
	 * gaining focus without a prior pause does not resume them again.
	 */
	protected boolean m_isPausedBefore;
	protected InputMethodManager m_inputMethodManager;
	protected BulkyEngineSoftKeyboard m_softkeyb;
	protected BulkyEngineSensor m_sensorAccelerometer;
	protected BulkyEngineSensor m_sensorMagneticField;
	protected Configuration m_config;
	protected static BulkyEngineVideoView m_videoView;
	/**
	 * Set when a full-screen movie ends, is stopped or fails to start, and cleared by
	 * isMovieFinished. It is volatile because it is written on the UI thread and read by whatever
	 * thread polls isMovieFinished.
	 */
	protected static volatile boolean isVideoComplete = false;
	public static boolean isChannelRunning = false;
	public static final boolean USE_THUMZAPSHOP = true;
	protected MoPubView mAdView;
	protected Chartboost chartboost;
	protected static TwitterManager m_twitter;

	private MediaPlayer m_streamingMP = null;
	/**
	 * Flurry key remembered by initFlurry so onStart can reopen the session after each onStop.
	 * Null means initFlurry has not run.
	 */
	private String m_flurryKey = null;

	protected RelativeLayout m_mainLayout;  
	protected RelativeLayout m_WebViewLayout;
	private PurchaseServiceClient m_WTclient;

	/**
	 * True between MoPub's will-load callback and its loaded or failed callback. showBannerAds
	 * reads it to avoid forcing a refresh while a load is under way.
	 */
	protected boolean bIsAdLoading;

	/**
	 * Every result first goes to the Facebook helper. Only RESULT_OK results are sorted by request
	 * code: a file pick stores the RESULT_PATH extra for later delivery, and a purchase goes to
	 * the store's processPurchaseResult. After that, the store's handleActivityResult sees every
	 * result, whatever its code or outcome.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data) {
		super.onActivityResult( requestCode, resultCode, data);

		FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);

		if( resultCode == RESULT_OK) {
			switch ( requestCode) {
			case REQUEST_LOAD_FILE:
				m_activityResult = data.getStringExtra("RESULT_PATH");
				break;
			case REQUEST_BUY_ITEM:
				if( m_store != null) {
					m_store.processPurchaseResult(data, this);
				}
				break;
			}
		}

		// In-app purchase handling
		m_store.handleActivityResult(this, requestCode, resultCode, data);
	}

	static {
		// Loads libopenal before libsndfile when the class is first loaded, ahead of any instance.
		// DEBUGGABLE is set from the manifest only in onCreate, so whether these lines log depends
		// on its initial value.
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** Load native lib: libopenal.so [LGPL] ***");
		System.loadLibrary("openal");
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** Load native lib: libsndfile.so [LGPL] ***");
		System.loadLibrary("sndfile");
	}

	/* BulkyEngineActivity methods */
	@Override
	public void onCreate( Bundle savedInstanceState) {		

		// A debug build sets FLAG_DEBUGGABLE, and every guarded log in this class then prints. The
		// window flags, the no-title feature and the keep-alive property below are all set before
		// super.onCreate and setContentView, since a window feature has to be requested before
		// content is added.
		BulkyEngineLog.DEBUGGABLE = ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onCreate(" + ( savedInstanceState != null ? savedInstanceState.toString() : "null") + ") ***");

		// Set activity for BulkyEngineJNI (static)
		BulkyEngineJNI.activity = this;

		/* Setting full-screen and keeping the screen on */
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		/* Setting no title-bar */
		requestWindowFeature( Window.FEATURE_NO_TITLE);

		/* Disable HTTP keep-alive */
		System.setProperty( "http.keepAlive", "false");


		// Call super-class method
		super.onCreate( savedInstanceState);
		
		packageName = getPackageName();

		/* Set view as the view */
		m_view = new BulkyEngineGLSurfaceView( this);
		// The layout stacks the GL view, the web view container and later the video view in that
		// order, so later children draw on top. The web view container is as wide as the screen
		// but shifted right by a quarter of it: on a 1280-pixel-wide display the left margin is
		// 320.
		m_webview = new BulkyEngineWebView( this);
		m_mainLayout = new RelativeLayout( getApplicationContext());
		m_WebViewLayout = new RelativeLayout( getApplicationContext());
		m_mainLayout.addView(m_view);
		m_mainLayout.addView(m_WebViewLayout);
		final int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(screenWidth,
                LayoutParams.MATCH_PARENT);
		webViewLayoutParams.leftMargin = (int)(0.25 * screenWidth);
		m_WebViewLayout.setLayoutParams(webViewLayoutParams);
		m_WebViewLayout.addView(m_webview, new RelativeLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The web view starts hidden, and showWebView and hideWebView toggle it.
		m_webview.setVisibility(View.INVISIBLE);
		setContentView(m_mainLayout);

		FacebookHelper.getInstance().onCreate(this);

		// Creating the store here, before the sensors and the video view, means every later
		// lifecycle callback finds m_store already assigned.
		m_store = new ZaltatorShopManager(this);
		m_store.onCreate(this);


		/* Set soft-keyboard */
		m_softkeyb = new BulkyEngineSoftKeyboard( this, m_view);

		/* Set sensors */
		m_sensorAccelerometer = BulkyEngineSensor.getSensor( Sensor.TYPE_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME, this);
		// Both sensor fields are null-checked wherever they are used, so these calls may leave
		// either field null without breaking pause or resume.
		m_sensorMagneticField = BulkyEngineSensor.getSensor( Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME, this);

		// The single video view lives in a static field. It is added centred over the other
		// children and kept GONE until playMovieFullScreen shows it.
		m_videoView = new BulkyEngineVideoView(this);
		RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
		videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		m_mainLayout.addView(m_videoView, videoLayoutParams);
		m_videoView.setVisibility(View.GONE);

		/* Create the directory that holds the saved albums */
		File directory = new File(getFilesDir(), "save/Album");
		// mkdirs creates both save and Album under the internal files directory and does nothing
		// if they already exist. The engine's onCreate event is sent only after this point, when
		// the views, the store and the sensors exist.
		directory.mkdirs();

		/* Call event OnCreate */
		BulkyEngineJNI.onCreate();
	}

	@Override
	public void onLowMemory() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onLowMemory() ***");
		super.onLowMemory();
	}

	/**
	 * Each lifecycle event is passed to the native engine while holding mutexRenderer, so it does
	 * not run at the same time as other code holding that lock. The engine is told before the
	 * superclass.
	 */
	@Override
	protected void onRestart() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onRestart() ***");

		synchronized( m_view.getRenderer().mutexRenderer) {
			BulkyEngineJNI.onRestart();
		}

		super.onRestart();
	}

	/**
	 * After the engine and the superclass start, the store and Chartboost are started, and Flurry
	 * too once initFlurry has stored a key. onStop ends the Flurry session every time, so this
	 * reopens it on each return to the foreground.
	 */
	@Override
	protected void onStart() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onStart() ***");
		synchronized( m_view.getRenderer().mutexRenderer)
		{
			BulkyEngineJNI.onStart();
		}

		super.onStart();

		if( m_store != null)
			m_store.onStart(this);

		if(chartboost != null) {
			chartboost.onStart(this);
		}
		// So is Flurry's session, once initFlurry has run.
		if(m_flurryKey != null)
			FlurryAgent.onStartSession(this, m_flurryKey);
	}



	/**
	 * The engine itself is not resumed here; that happens in onWindowFocusChanged once the window
	 * has focus again. Twitter's resume work runs on a new background thread so it does not block
	 * the UI thread.
	 */
	@Override
	protected void onResume() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onResume() ***");

		// Call super-class method
		super.onResume();
		
		FacebookHelper.getInstance().onResume();

		// Twitter
		if(m_twitter != null) {
			final BulkyEngineActivity activity = this;
			new Thread(new Runnable() {
				public void run() {
					m_twitter.onResume(activity);
				}
			}).start();
		}
		

			
		// Tapjoy: redeem and spend the earned points
		if(TapjoyConnect.getTapjoyConnectInstance() != null) {
	     	// Asks Tapjoy for the current point total. A positive total is credited to the engine
	     	// and then spent in full: a balance of 40 credits 40 and, if the spend succeeds,
	     	// lowers the balance by 40, so those points are not credited again on the next resume.
	     	// Failures are only logged.
	     	TapjoyConnect.getTapjoyConnectInstance().getTapPoints(new TapjoyNotifier() {
	     	     @Override
	     	     public void getUpdatePointsFailed(String error) {
	     	    	 Log.w("BulkyEngine", error);
	     	     }
	     	    
	     	     @Override
	     	     public void getUpdatePoints(String currencyName, int pointTotal) {

	     	       	 if(pointTotal > 0) {
	     	       		BulkyEngineJNI.onCurrencyRedeemed(pointTotal);
	     	       		TapjoyConnect.getTapjoyConnectInstance().spendTapPoints(pointTotal, new TapjoySpendPointsNotifier() {

	     	     	       @Override 
	     	     	       public void getSpendPointsResponse(String currencyName,int pointTotal) {
	     	     	       }

	     	     	       @Override 
	     	     	       public void getSpendPointsResponseFailed(String error) {
	     	     	    	   Log.e("BulkyLog",error);
	     	     	       }

	     	     	   });
	     	       	 }
	     	     }
	     	 });
		}


		if(m_store != null)
			m_store.onResume(this);

	}

	/**
	 * setIntent makes later getIntent calls return the new intent, and this happens before the
	 * store sees it.
	 */
	@Override
	protected void onNewIntent( Intent intent) {
		setIntent( intent);
		if(m_store != null)
			m_store.onNewIntent( intent);
	}

	/**
	 * Order matters here. Sensors, the view and the soft keyboard are paused first. A playing
	 * video's position is saved before suspend so onWindowFocusChanged can seek back to it. Only
	 * then is the engine paused under the renderer lock, and m_isPausedBefore records that a
	 * resume is due.
	 */
	@Override
	protected void onPause() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onPause() ***");

		/* Pause sensors */
		if( m_sensorAccelerometer != null) m_sensorAccelerometer.onPause();
		if( m_sensorMagneticField != null) m_sensorMagneticField.onPause();

		/* Pause the view */
		m_view.onPause();
		m_softkeyb.onPause();
		

		if(m_videoView != null) {
			if(m_videoView.hasAVideo() == true) {
				m_videoView.pausePosition = m_videoView.getCurrentPosition();
				m_videoView.suspend();
			}
		}

		/* Pause the engine */
		synchronized( m_view.getRenderer().mutexRenderer) {
			BulkyEngineJNI.onPause();
		}

		m_isPausedBefore = true;

		super.onPause();
		
		FacebookHelper.getInstance().onPause();

		if(m_store != null)
			m_store.onPause(this);


	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            FacebookHelper.getInstance().onSaveInstanceState(outState);
    }

	/**
	 * Sensors resume on every focus gain, but the view, keyboard, video and engine resume only
	 * after a recorded pause. Losing focus does nothing here, and the method is synchronized on
	 * the activity.
	 */
	@Override
	public synchronized void onWindowFocusChanged( boolean pHasWindowFocus) {
		super.onWindowFocusChanged( pHasWindowFocus);

		/* Resume sensors */
		if ( pHasWindowFocus) {
			if( m_sensorAccelerometer != null) m_sensorAccelerometer.onResume();
			if( m_sensorMagneticField != null) m_sensorMagneticField.onResume();

			/* Resume the view and the engine after a pause */
			if( m_isPausedBefore) { 
				if( BulkyEngineLog.DEBUGGABLE)
					Log.i("BulkyEngine", "*** BulkyEngineActivity.onWindowFocusChanged(true) ***");
				m_view.onResume();
				m_softkeyb.onResume();
				
				if(m_videoView != null) {
					if(m_videoView.hasAVideo() == true)
					{
						// resume reopens the suspended video, then seekTo returns to the position
						// saved in onPause.
						m_videoView.resume();
						m_videoView.seekTo(m_videoView.pausePosition);
					}
				}
				
				synchronized( m_view.getRenderer().mutexRenderer) {
					BulkyEngineJNI.onResume();

					// Deliver the file picked in the file selector
					if( m_activityResult != null) {
						// A file path picked while paused reaches the engine after its onResume,
						// under the same lock, and is then cleared so it is delivered only once.
						BulkyEngineJNI.onMusicSelected(m_activityResult);
						m_activityResult = null;
					}
				}
				m_isPausedBefore = false; 
			}
			
		} 
	}

	/**
	 * The engine stops before the superclass. The Flurry session is ended unconditionally, even
	 * when initFlurry never ran.
	 */
	@Override 
	protected void onStop() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onStop() ***");

		synchronized( m_view.getRenderer().mutexRenderer) {
			BulkyEngineJNI.onStop();
		}

		super.onStop();
		// Ends the session started in initFlurry or onStart.
		FlurryAgent.onEndSession(this);

		if(chartboost != null) {
			chartboost.onStop(this);
		}
	}

	/**
	 * The engine is destroyed under the renderer lock before the banner ad view and the
	 * superclass, and the store is torn down last.
	 */
	@Override 
	protected void onDestroy() {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onDestroy() ***");

		synchronized( m_view.getRenderer().mutexRenderer) {
			BulkyEngineJNI.onDestroy();
		}

		if(mAdView != null)
			mAdView.destroy();

		super.onDestroy();

		FacebookHelper.getInstance().onDestroy();
		
		m_store.onDestroy(this);
	}

	/**
	 * Every key goes to the soft keyboard and is queued for the engine on the GL view. Returning
	 * true marks the key as handled, so the superclass's handling of it is not run.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event) {

		m_softkeyb.onKeyEvent( keyCode, event);
		m_view.queueKeyDownEvent( keyCode, event);
		return true;
	}

	/**
	 * Chartboost gets the back press first; the default back handling runs only when Chartboost is
	 * absent or returns false.
	 */
	public void onBackPressed() {
		if(chartboost == null || !chartboost.onBackPressed()) {
			super.onBackPressed(); 
		}
	}

	@Override
	public boolean onKeyUp( int keyCode, KeyEvent event) {
		m_softkeyb.onKeyEvent( keyCode, event);
		m_view.queueKeyUpEvent( keyCode, event);
		return true;
	}

	public BulkyEngineSoftKeyboard getSoftKeyboard() {
		return m_softkeyb;
	}

	/**
	 * All Chartboost setup runs on the UI thread. The shared instance is created, started and
	 * given onStart here, since the activity's own onStart may already have passed while
	 * chartboost was still null.
	 */
	public void initChartboost (final String appid, final String appsignature) {
		final BulkyEngineActivity activity = this;
		runOnUiThread(new Runnable() {
			public void run() {
				chartboost = Chartboost.sharedChartboost();
				chartboost.onCreate(activity, appid, appsignature, null);
				chartboost.startSession();
				chartboost.onStart(activity);

			}
		});
	}

	/**
	 * The static token and secret are set before the open request is built and sent. Unlike the
	 * other init methods, this one runs on the calling thread.
	 */
	public void initPlayhaven ( final String apptoken, final String appsecret) { 

		PHConfig.token = apptoken;
		PHConfig.secret = appsecret;

		PHPublisherOpenRequest openRequest = new PHPublisherOpenRequest(this);
		openRequest.send();
	
	}

	/**
	 * requestTapjoyConnect is posted to the UI thread. onResume and TapJoyShowOffers check
	 * getTapjoyConnectInstance() for null before they use Tapjoy.
	 */
	public void initTapJoy ( final String apptoken, final String appsecret ) { 
		final BulkyEngineActivity activity = this;
		runOnUiThread(new Runnable() {
	    	 public void run() {
	     		 TapjoyConnect.requestTapjoyConnect(activity, apptoken, appsecret);
	    	 }
		});
	}

	/**
	 * Builds the banner on the UI thread, anchored bottom-left and hidden until showBannerAds
	 * makes it visible, and starts the first load at once. The three listeners keep bIsAdLoading
	 * in step with the load state.
	 */
	public void initMopub ( final String key ) { 
		final BulkyEngineActivity activity = this;
		runOnUiThread(new Runnable() {
	    	 public void run() {
	 	        mAdView = new MoPubView(activity);
	 	        mAdView.setAdUnitId(key);
		 		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		 		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		     	m_mainLayout.addView(mAdView, params);
		     	mAdView.setVisibility(View.INVISIBLE);
		 		mAdView.loadAd();
		 		bIsAdLoading = false;
		 		
		 		mAdView.setOnAdWillLoadListener(new MoPubView.OnAdWillLoadListener() {
		 			public void OnAdWillLoad(MoPubView ada, String url) {
		 				bIsAdLoading = true;
		 			}
		 		});
		 		
		 		mAdView.setOnAdLoadedListener(new MoPubView.OnAdLoadedListener() {
		 			public void OnAdLoaded(MoPubView ada) {
		 				bIsAdLoading = false;
		 			}
		 		});
		 		
		 		mAdView.setOnAdFailedListener(new MoPubView.OnAdFailedListener() {
		 			public void OnAdFailed(MoPubView ada) {
		 				bIsAdLoading = false;
		 			}
		 		});
	    	 }
		});
	}

	/**
	 * The key is stored on the calling thread so onStart can reuse it, while the first session is
	 * opened on the UI thread.
	 */
	public void initFlurry ( final String appkey ) { 
		final BulkyEngineActivity activity = this;
		m_flurryKey = appkey;
		runOnUiThread(new Runnable() {
	    	 public void run() {
	    		FlurryAgent.onStartSession(activity, appkey);
	    	 }
		});
	}

	/**
	 * Only the first call creates the manager, so later calls keep the first keys and callback
	 * URL. Each call still checks for a saved login.
	 */
	public void initTwitter( final String consumerkey, final String consumersecret, final String callbackurl) {
		if(m_twitter == null) {
			m_twitter = new TwitterManager(consumerkey, consumersecret, callbackurl);
		}
		m_twitter.checkForSavedLogin(this);
	}
	
	/**
	 * The helper's parameter order differs from this method's: it receives message, description,
	 * picture link, link and caption, in that order.
	 */
	public void fbPublishWallMessage(String message, String caption, String description, String link, String picturelink) {
		FacebookHelper.getInstance().publishWallMessage(message, description, picturelink, link, caption);
	}
	
	public void fbLogin()
	{
		FacebookHelper.getInstance().fbLogin();
	}
	
	public void fbLogout()
	{
		FacebookHelper.getInstance().fbLogout();
	}
	
	public void fbPostScore(int score)
	{
		FacebookHelper.getInstance().postScore(score);
	}
	
	public void fbGetScore()
	{
		FacebookHelper.getInstance().getScore();
	}
	
	public void fbRetrieveFriendsList()
	{
		FacebookHelper.getInstance().retrieveFriendsList();
	}
	
	public void fbRetrieveFriendsScoreList()
	{
		FacebookHelper.getInstance().retrieveFriendsScoreList();
	}
	
	public void fbLoadProfilePicture( final String[] fbUserIds)
	{
		FacebookHelper.getInstance().loadProfilePicture( fbUserIds);
	}
	public void fbSendGiftToPlayer( final String message, final String title, final String giftObjectId, String reqType) {
		FacebookHelper.getInstance().sendGiftToPlayer(message, title, giftObjectId, reqType);
	}
	
	public void fbReceiveGift() {
		FacebookHelper.getInstance().receiveGift();
	}
	
	public void fbInvitePlayers( String message) {
		FacebookHelper.getInstance().sendFriendInvite(message);
	}
	
	public void fbPostStory(String action, String object, String message, String link, String header, String footer) {
		FacebookHelper.getInstance().postStory(action, object, message, link, header, footer);
	}
	
	public boolean isFbConnected()
	{
		return FacebookHelper.getInstance().isFbConnected();
	}


	/**
	 * Combines the current rotation with the current orientation. At rotation 0 or 180 the device
	 * sits in its natural position, so a portrait configuration means natural portrait. At 90 or
	 * 270 it is turned a quarter, so a landscape configuration means natural portrait. Any other
	 * pairing, such as rotation 0 with landscape, returns false.
	 */
	protected boolean hasNaturalPortraitOrientation() { 
		boolean bLandscape = true; 
		Configuration config = getResources().getConfiguration(); 
		int nScreenRotation = getWindowManager().getDefaultDisplay().getRotation(); 

		if ( (( nScreenRotation == Surface.ROTATION_0 ) ||
				( nScreenRotation == Surface.ROTATION_180)) &&  
				( config.orientation == Configuration.ORIENTATION_PORTRAIT ) ) 
			bLandscape = false; 
		else if ( (( nScreenRotation == Surface.ROTATION_90  ) || 
				( nScreenRotation == Surface.ROTATION_270)) &&  
				( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) ) 
			bLandscape = false; 

		return !bLandscape; 
	}

	/**
	 * Adds one quarter turn for devices whose natural orientation is landscape and wraps the
	 * result into 0 to 3 with & 3, using the Surface rotation values 0 to 3. A natural-landscape
	 * device at ROTATION_270 (3) gives (3 + 1) & 3 = 0, and a natural-portrait device at
	 * ROTATION_90 (1) gives 1.
	 */
	public int getScreenOrientation() {
		boolean bNaturalPortrait = hasNaturalPortraitOrientation();

		int nScreenRotation = getWindowManager().getDefaultDisplay().getRotation();
		int nZeroBasedNatPor = (bNaturalPortrait ? 0 : 1);

		int nScreenOrientation = (nScreenRotation + nZeroBasedNatPor) & 3;

		return nScreenOrientation;
	}

	public void onAccuracyChanged (Sensor sensor, int accuracy) {


	}

	/**
	 * On devices whose natural orientation is landscape, the axes are remapped in place so the
	 * engine gets portrait-based values. x becomes the old y and y becomes the negated old x, so
	 * (1, 2, 9.8) becomes (2, -1, 9.8). The event is then queued by sensor type, and any other
	 * type is dropped.
	 */
	public void onSensorChanged ( SensorEvent event) {


		if( !hasNaturalPortraitOrientation()) {
			// swap x and y coordinates
			float x = event.values[0];
			event.values[0] = event.values[1];
			event.values[1] = -x;
		}
		switch( event.sensor.getType()) {
		case (Sensor.TYPE_ACCELEROMETER) :
			m_view.queueSensorAccelerometerEvent( event);
			break;
		case (Sensor.TYPE_MAGNETIC_FIELD) :
			m_view.queueSensorMagneticFieldEvent( event);
			break;
		case (Sensor.TYPE_ORIENTATION) :
			m_view.queueSensorOrientationEvent( event);
			break;
		case (Sensor.TYPE_GYROSCOPE) :
			m_view.queueSensorGyroscopeEvent( event);
			break;
		}
	}

	/**
	 * Hands the prepared player to the view's queue instead of starting it here.
	 */
	public void onPrepared(MediaPlayer mp) {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.onPrepared(" + mp.toString() + ") ***");

		m_view.queueMediaPlayerPrepared( mp);

	}


	/* Protected methods */
	protected void showKeyboard( boolean bShow) {
		if( BulkyEngineLog.DEBUGGABLE)
			Log.i("BulkyEngine", "*** BulkyEngineActivity.showKeyboard(" + bShow + ") ***");

		if( bShow)
			m_softkeyb.show();
		else
			m_softkeyb.hide();


	}

	protected boolean isKeyboardVisible() {
		return m_softkeyb.isVisible();
	}

	protected boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state))
			return true;
		else
			return false;
	}

	protected void enableSensorAccelerometer( boolean bEnable) {
		if( m_sensorAccelerometer != null)
			m_sensorAccelerometer.enable( bEnable);
	}

	/**
	 * Probes by registering and at once unregistering a listener of its own for the magnetic sensor,
	 * so this activity's registrations are left alone.
	 */
	protected boolean checkSensorMagneticField() {
		if( m_sensorMagneticField == null)
			return false;
		else {
			SensorManager sm = ( SensorManager)getSystemService( Context.SENSOR_SERVICE);

			// Register once to probe the sensor, then unregister again
			SensorEventListener probe = new SensorEventListener() {
				public void onSensorChanged( SensorEvent event) {}
				public void onAccuracyChanged( Sensor sensor, int accuracy) {}
			};
			boolean registered = sm.registerListener( probe, sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
			sm.unregisterListener( probe, sm.getDefaultSensor( Sensor.TYPE_MAGNETIC_FIELD));
			return registered;
		}
	}

	protected void enableSensorMagneticField( boolean bEnable) {
		if( m_sensorMagneticField != null)
			m_sensorMagneticField.enable( bEnable);
	}

	protected void showBulkyChannel(String url) {
		Intent bulkyChannel = new Intent(this, BulkyChannelv2.class);
		bulkyChannel.putExtra("url", url);
		startActivity(bulkyChannel);
	}
	
	protected void showSystemPopUp( final String strMsg, boolean bIsError) {
		showSystemPopUp(strMsg, bIsError, null, null);
	}

	/**
	 * Carries a fully built dialog builder into a Runnable, so the dialog can be assembled on any
	 * thread and shown on the UI thread.
	 */
	abstract class AlertBuilderRunnable implements Runnable {
		public AlertDialog.Builder adb;
		
		public AlertBuilderRunnable(AlertDialog.Builder adb) {
			this.adb = adb;
		}
	}
	
	/**
	 * Builds a non-cancelable dialog whose only button, labelled strOK or "OK" when strOK is null,
	 * just dismisses it, and the search key is swallowed. With an icon, the text goes into the
	 * title beside the icon; otherwise it goes into the body.
	 */
	protected void showSystemPopUp( final String strMsg, boolean bIsError, final String strOK, final Drawable icon) {
		AlertDialog.Builder adb = new AlertDialog.Builder( BulkyEngineActivity.this)
				.setPositiveButton( strOK == null ? "OK" : strOK , new DialogInterface.OnClickListener(){
					public void onClick( DialogInterface dlg, int which) {
						
					}
			
		
				})
				.setOnKeyListener( new AlertDialog.OnKeyListener() {
				
					// Consume the search key
					public boolean onKey( DialogInterface dlg, int keycode, KeyEvent ev) {
						return keycode == KeyEvent.KEYCODE_SEARCH;
					}
					
				})
				.setOnCancelListener(new AlertDialog.OnCancelListener(){
					public void onCancel(DialogInterface dialog) {}
				})
				.setCancelable(false);
		
		if( icon != null) 
			adb.setTitle(strMsg).setIcon(icon);
		else 
			adb.setMessage(strMsg);
		
		runOnUiThread(new AlertBuilderRunnable(adb) {
			public void run() {
				this.adb.show();
			}
		});
		
	}

	/**
	 * Yes queues finish on the GL view's event queue instead of calling it from the dialog
	 * directly, and No queues an empty task. The message is the exit string resource followed by a
	 * question mark.
	 */
	protected void promptForExit() {
		AlertDialog.Builder adb = new AlertDialog.Builder( BulkyEngineActivity.this)
		.setPositiveButton( getString( android.R.string.yes),
				new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dlg, int which) {

				m_view.queueEvent( new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		})
		.setNegativeButton( getString( android.R.string.no), 
				new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface dlg, int which) {
				m_view.queueEvent( new Runnable() {
					public void run() { 
					}
				});

			}
		})
		.setOnKeyListener( new AlertDialog.OnKeyListener() {

			// Consume the search key
			public boolean onKey( DialogInterface dlg, int keycode, KeyEvent ev) {
				return keycode == KeyEvent.KEYCODE_SEARCH;
			}

		})
		.setOnCancelListener(new AlertDialog.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {}
		})
		.setCancelable(false);
		
		adb.setMessage( getResources().getText( R.string.exit) + "?");
		
		runOnUiThread(new AlertBuilderRunnable(adb) {
			public void run() {
				this.adb.show();
			}
		});
		
	}
	
	/**
	 * Builds <external storage>/Android/data/<package>/files by hand, creates it when missing and
	 * returns its absolute path. The file helpers below use it as their second search location.
	 */
	protected String getExternalPath()
	{
	    File externalStoragePath = Environment.getExternalStorageDirectory( );
	    File androiddir = new File( externalStoragePath, "Android");
	    File datadir = new File( androiddir, "data");
	    File packagedir = new File( datadir, getPackageName());
	    File filesdir = new File(packagedir, "files");
	    // create the files directory if it doesn't exist yet
	    if(!filesdir.exists())
	    	filesdir.mkdirs();
		String externalPath = filesdir.getAbsolutePath();
		return externalPath;
	}

	/**
	 * Candidates are the internal files directory, then the external path, then filedir as given,
	 * moving on only while the current one does not exist. The chosen candidate is listed when it
	 * is a directory. Otherwise filedir is looked up as an asset folder after one leading and one
	 * trailing slash are trimmed, so "/music/" becomes "music". Any exception is printed and
	 * yields null.
	 */
	protected String[] getFilesInDirectory(String filedir) {

		try {
			File dir = new File(getFilesDir(), filedir);
			if(!dir.exists()) 
				dir = new File(getExternalPath() + "/" + filedir);
			if( !dir.exists())
				dir = new File(filedir);
			if( dir.isDirectory()) {
				return dir.list();
			}
			else {  //otherwise look it up in the assets
				if( filedir.startsWith("/"))
					filedir = filedir.substring(1);
				if( filedir.endsWith("/"))
					filedir = filedir.substring(0, filedir.length()-1);
				
				return getAssets().list(filedir);
	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks for the name in the internal files directory, the external path and its dlc/latest
	 * folder, in that order. The first existing match is deleted only if it is a regular file, so
	 * directories stay in place. A missing file does nothing, and exceptions are printed rather
	 * than thrown.
	 */
	protected void removeFile(String filename) {

		try {
			File file = new File(getFilesDir(), filename);
			if( !file.exists()) 
				file = new File(getExternalPath() + "/" + filename);
			if(!file.exists()) 
				file = new File(getExternalPath() + "/dlc/latest/" + filename);
			if( file.exists()) {
				if( file.isFile()) {
					file.delete();
				}
			}

		}  catch ( Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The destination is placed in the same folder as the source that was found, checking internal
	 * files, the external path and dlc/latest in turn. If the chosen source still exists
	 * afterwards, for example because the first renameTo returned false, a second renameTo into
	 * its parent folder is tried and its result is returned instead.
	 */
	protected boolean renameFile( String source, String destination) { 
		boolean result = false;

		try {
			File file = new File(getFilesDir(), source);
			if( file.exists()) {
				result = file.renameTo(new File(getFilesDir(), destination));
			}
			else 
			{
				file = new File(getExternalPath() + "/" + source);
				if( file.exists()) {
					result = file.renameTo(new File(getExternalPath() + "/" + destination));
				}
				else
				{
					file = new File(getExternalPath() + "/dlc/latest/" + source);
					if( file.exists()) {
						result = file.renameTo(new File(getExternalPath() + "/dlc/latest/" + destination));
					}
				}
				
			}
		    if( file.exists()) {
		    	if( file.isFile()) {
		    		File file2 = new File(file.getParent()+"/"+destination);
		    		result = file.renameTo(file2);
		    	}
		    }
		    
		    
		}  catch ( Exception e) {e.printStackTrace();}
		return result;
	}
	
	/**
	 * An asset folder counts as existing only when listing it returns at least one entry; an empty
	 * or failed listing falls back to the filesystem. There, result stays true when the external
	 * path holds dir, and otherwise it takes the existence of dlc/latest/dir. An asset folder
	 * "levels" holding files gives true without touching the disk.
	 */
	protected boolean isDirExisting(String dir) {
		
		boolean result = true;
	    AssetManager assets = getAssets();
	    try {
	    	String files[] = assets.list(dir);
	    	if( files == null || files.length == 0) throw new IOException();
	    } catch (IOException e) {
	    	String externalPath = getExternalPath() + "/" + dir;
	    	File file = new File(externalPath);
			if( !file.exists() ) {
				externalPath = getExternalPath() + "/dlc/latest/" + dir;
				file = new File(externalPath);
				result = file.exists();
			}
	    }
	    
	    return result;
	}
	
	/**
	 * Recipients are semicolon-separated, so a to string holding two addresses joined by ";"
	 * yields a two-entry EXTRA_EMAIL array, and cc and bcc are split the same way. title becomes
	 * the subject, and subject is parsed as HTML into the body. The attachment is a file URI built
	 * from attachpath, a slash and attachname.
	 */
	protected void sendMail(String title, String subject, String to, String cc, String bcc, String attachname, String attachpath)
	{
		 Intent emailIntent = new Intent("android.intent.action.SEND");
		    emailIntent.setType("image/png");
		    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(subject));
		    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, to.split(";"));
		    emailIntent.putExtra(android.content.Intent.EXTRA_CC, cc.split(";"));
		    emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bcc.split(";"));
		    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + attachpath+"/"+attachname));
		    startActivity(Intent.createChooser(emailIntent, "Email:"));
	}
	
	public void postTweet(String message) {
			if(m_twitter != null)
				m_twitter.postTweet(message, this);
	}
	
	protected void playMovieFullScreen(final String filename) {
		
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					m_view.setVisibility(View.INVISIBLE);
					m_videoView.setVisibility(View.VISIBLE);
					Uri CONTENT_URI =
					        Uri.parse("content://" + getPackageName() + ".provider.ZipFileContentProvider");
					    
					m_videoView.setVideoURI(Uri.parse(CONTENT_URI + "/" + filename));
				    m_videoView.start(); 
				    m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							m_videoView.setVisibility(View.GONE);
							m_view.setVisibility(View.VISIBLE);
							isVideoComplete = true;
						}
			    	});

				    m_videoView.setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View view, MotionEvent event) {
							stopMovieFullScreen();
							return true;
						}
					});

				
				} catch (Exception e) {
					m_videoView.setVisibility(View.GONE);
					m_view.setVisibility(View.VISIBLE);
					isVideoComplete = true;
				}
			}
		});
	}


	/**
	 * Posts the stop to the UI thread, so the caller returns before playback has actually stopped.
	 * The flag set there is what isMovieFinished later reports.
	 */
	protected void stopMovieFullScreen()
	{
		try
		{
			runOnUiThread(new Runnable() {
				public void run() {
							m_videoView.stopPlayback();
							m_videoView.setVisibility(View.GONE);
							m_view.setVisibility(View.VISIBLE);
							isVideoComplete = true;
				}
			});
		}
		catch(Exception e)
		{
			
		}
	}

	/**
	 * Reads and clears the completion flag, so each finished movie is reported as true once, and
	 * later calls return false until another movie ends.
	 */
	protected boolean isMovieFinished()
	{
		boolean result = false;
		if(isVideoComplete == true)
		{
			isVideoComplete = false;
			result = true;
		}
		return result;
	}
	
	/**
	 * On first use, opens the main expansion zip with BulkyDownloadActivity.EXP_MAIN_VERSION and
	 * patch version 0 and registers it with APEZProvider. A failure there is swallowed. Any
	 * failure to get the entry, including when the zip could not be opened, returns null instead
	 * of throwing.
	 */
	protected InputStream openInAPKExpansion(String file) {
		if(expansionFile == null)
		{
			try {
				expansionFile  = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), 
						BulkyDownloadActivity.EXP_MAIN_VERSION, 0);
				APEZProvider.setAPKZipFile(expansionFile);
			} catch (Exception e) {
			}
		}
		InputStream inputStream = null; 
		try {
			inputStream = expansionFile.getInputStream(file);
		}catch (Exception e) {}
		
		return inputStream;
	}
	
	/**
	 * Opens the zip lazily in the same way as openInAPKExpansion, but returns an
	 * AssetFileDescriptor for the entry, or null with a printed trace when it cannot be obtained.
	 */
	protected AssetFileDescriptor openFdInAPKExpansion(String file) {
		if(expansionFile == null)
		{
			try {
				expansionFile  = APKExpansionSupport.getAPKExpansionZipFile(getApplicationContext(), 
						BulkyDownloadActivity.EXP_MAIN_VERSION, 0);
				APEZProvider.setAPKZipFile(expansionFile);
			} catch (Exception e) {
			}
		}
		AssetFileDescriptor inputStream = null; 
		try {
			inputStream = expansionFile.getAssetFileDescriptor(file);
		}catch (Exception e) {e.printStackTrace();}
		
		return inputStream;
	}

	public void showWebView( final String url)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				m_webview.setVisibility(View.VISIBLE);
				m_webview.loadUrl(url);
			}
		});
	}
	
	/**
	 * Loads about:blank before hiding, so the previous page is not left loaded behind the
	 * invisible view.
	 */
	public void hideWebView()
	{
		runOnUiThread(new Runnable() {
			public void run() {
				m_webview.loadUrl("about:blank");
				m_webview.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	/**
	 * Free and permanent items are both registered as non-consumable (false); only
	 * addConsummableItem passes true.
	 */
	public void addFreeItem(int id, String productId) {
		if(m_store != null)
			m_store.addItem(id, productId, false);
	}
	
	public void addPermanentItem(int id, String productId) {
		if(m_store != null)
			m_store.addItem(id, productId, false);
	}

	public void addConsummableItem(int id, String productId) {
		if(m_store != null)
			m_store.addItem(id, productId, true);
	}

	public void fetchInAppsInfos ()
	{
		if(m_store != null)
			m_store.fetchInAppsInfos(this);
	}
	
	public void restoreItems ()
	{
		if(m_store != null)
			m_store.restoreItems(this);
	}
	
	/**
	 * Relays the store's item info array to the engine unchanged.
	 */
	public void onInAppItemInfoRetrieved( Object[] array)
	{
		BulkyEngineJNI.onInAppItemInfoRetrieved( array);
	}
	
	public void buyItem(int id, int qtty)
	{		
			if(m_store != null)
				m_store.buyItem(this, id,qtty);
	}
	
	/**
	 * Autorefresh follows visibility. A refresh is forced only when the banner goes from hidden to
	 * visible and no load is under way, so showing it while it is already visible or loading does
	 * not request another ad.
	 */
	public void showBannerAds(final boolean visible)
	{	
		runOnUiThread(new Runnable() {
			 public void run() {	
				if(mAdView != null) {
					boolean wasvisible = mAdView.getVisibility() == View.VISIBLE;
					mAdView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
					mAdView.setAutorefreshEnabled(visible);
					if((visible == true  && wasvisible == false) && bIsAdLoading == false)
						mAdView.forceRefresh();	
				}
			}
		});
	}

	public void showChartboostInterstitial(final String chartboostapplicationid) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(chartboost != null) {
					chartboost.showInterstitial(chartboostapplicationid);
				}
		    }
		});
	}
	
	public void showPlayhavenInterstitial(final String playhavenapplicationid) {
		PHPublisherContentRequest request = new PHPublisherContentRequest(this, playhavenapplicationid);
		request.send();
	}
	
	public void showAdVideo() {
	}

	public boolean isAdVideoReady() {
		return false;
	}
	
	/**
	 * params is a flat key/value list read in pairs: {"level", "3", "mode", "hard"} becomes
	 * level=3 and mode=hard. Its length must be even, since each key at index i is paired with
	 * i+1. A null array logs the event without parameters.
	 */
	public void logFlurryEvent(String eventname, String params[]) {
		if(params != null) {
			Map myParams = new HashMap();
			for(int i = 0; i < params.length; i+=2) {
				myParams.put(params[i], params[i+1]);
			}			
			FlurryAgent.logEvent(eventname, myParams);
		} else {
			FlurryAgent.logEvent(eventname);
		}
	}
	
	boolean FlurryAppCircleisVideoAvailable(String hookname) {
		return false;
	}
	
	void FlurryAppCircleShowVideo(String hookname) {
	}
	
	/**
	 * Posts to the UI thread only when Tapjoy has a connect instance; the instance is read again
	 * inside the task.
	 */
	public void TapJoyShowOffers() {			
		if(TapjoyConnect.getTapjoyConnectInstance() != null) {
			runOnUiThread(new Runnable() {
		    	 public void run() {
		    		 TapjoyConnect.getTapjoyConnectInstance().showOffers();
		    	 }
			});
		}
	}
	
	public void onInAppItemPurchased(int id)
	{
		BulkyEngineJNI.onItemBought(id);
	}
	
	public void onCurrencyRedeemed(int qtyCoins)
	{
		BulkyEngineJNI.onCurrencyRedeemed(qtyCoins);
	}
	
	public void onInAppItemCanceled( int id) {
		
	}
	
	/**
	 * Sends a levelUp event whose JSON parameters hold current_level, so level 5 gives
	 * {"current_level":5}. A JSON error is printed and the event is still sent.
	 */
	public void zaltatorEventLevelUp( int level) {
		JSONObject eventParameters = new JSONObject();
		try {
	        eventParameters.put("current_level", level);
	    } catch (JSONException e) {
	        e.printStackTrace();
	    }
		ZaltatorSDK.track( this, "levelUp", eventParameters);
	}
	
	public void zaltatorEventEnterShop() {
		ZaltatorSDK.track( this, "shopEntered");
	}

	/**
	 * The cast holds because onCreate always assigns a ZaltatorShopManager, unless the public
	 * static m_store is replaced elsewhere.
	 */
	public void zaltatorEventOpenZaltatorCenter() {
		// startZaltatorCenter is called on the UI thread, after the log line is written on the
		// calling thread.
		Log.e( "BulkyLog", "THUMPZAP CENTER");
		runOnUiThread(new Runnable() {
			public void run() {
				((ZaltatorShopManager)m_store).startZaltatorCenter();
			}
		});
	}

	/**
	 * prepare() is synchronous and blocks the calling thread until the stream is ready. Each call
	 * releases the player before and creates a new one.
	 */
	public void streamMusic( String url)
	{
		// Releases any previous player first, so only one stream plays at a time. If any later
		// step fails, the exception is printed and the new player stays in m_streamingMP until
		// stopStreaming or the next call releases it.
		stopStreaming();
		m_streamingMP = new MediaPlayer();
		try {
		m_streamingMP.setDataSource(url);
		m_streamingMP.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_streamingMP.prepare();
		m_streamingMP.start();
		} catch (Exception e) {e.printStackTrace();}

	}

	public void stopStreaming()
	{
		if( m_streamingMP != null)
		{
			m_streamingMP.release();
			m_streamingMP = null;
		}
	}

	/**
	 * The picked path returns through onActivityResult with REQUEST_LOAD_FILE and reaches the
	 * engine via onMusicSelected after the window regains focus. Directories cannot be selected,
	 * and filter is passed as a one-entry format list.
	 */
	public void startFileSelector( String basedir, String filter)
	{
		final Intent intent = new Intent(getBaseContext(), FileDialog.class);
		intent.putExtra("START_PATH", basedir);

		//can user select directories or not
		intent.putExtra("CAN_SELECT_DIR", false);
		intent.putExtra("FORMAT_FILTER", new String[] { filter } );

		runOnUiThread( new Runnable() {
			public void run() {
				startActivityForResult( intent, REQUEST_LOAD_FILE);
			}
		});
	}
	/**
	 * Runs the reset off the UI thread. doInBackground obtains an OAuth token for the account and
	 * scope and POSTs it to the Play Games management reset endpoint, and failures are only
	 * logged. onPostExecute then opens the achievements screen with request code 0, whether or not
	 * the reset worked.
	 */
	private class ResetterTask extends AsyncTask<Void, Void, Void> {
	    public Context mContext;
	    public String mAccountName;
	    public String mScope;


	    public ResetterTask(Context con, String name, String sc) {
	        mContext = con;
	        mAccountName = name;
	        mScope = sc;
	    }


	    @Override
	    protected Void doInBackground(Void... params) {
	        try {
	            String accesstoken = GoogleAuthUtil.getToken(mContext, mAccountName, mScope);
	            HttpClient client = new DefaultHttpClient();
	            HttpPost post = new HttpPost("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + accesstoken);
	            client.execute(post);

	            Log.w("BulkyLog", "Reset achievements done.");
	            
	        } catch (Exception e) {
	            Log.e("BulkyLog", "Failed to reset: " + e.getMessage(), e);
	        }
	        return null;
	    }

	    protected void onPostExecute(Void result) {
	        // Once we've reset the achievements, launch the achievements UI
	        BulkyEngineActivity.this.startActivityForResult(getGamesClient().getAchievementsIntent(),0);
	    }
	}

	@Override
	public void onSignInFailed() {

	}

	/**
	 * Reports the connection state and the current player's display name to the engine.
	 */
	@Override
	public void onSignInSucceeded() {
		BulkyEngineJNI.onGooglePlayServicesLoginSuccessful(getGamesClient().isConnected(), getGamesClient().getCurrentPlayer().getDisplayName());
	}

	public boolean isGooglePlayServicesAvailable() {
		final int googlePlayStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // Any other status than SUCCESS shows the error dialog (request code 100) on the UI thread
	    // and returns false.
	    if (googlePlayStatus != ConnectionResult.SUCCESS) {
	    	final BulkyEngineActivity activity = this;
	    	runOnUiThread(new Runnable() {
	    	public void run() {
		        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayStatus, activity, 100);
		        errorDialog.show();
	    	}
	    	});
	        return false;
	    } else {
	        return true;
	    }
	}

	public void googlePlayServicesLogin() {
		beginUserInitiatedSignIn();
	}

	/**
	 * Uses REQUEST_ACHIEVEMENTS, which onActivityResult has no case for, so only the Facebook
	 * helper and the store see its result.
	 */
	public void googlePlayServicesOpenAchievements() {
	   startActivityForResult(getGamesClient().getAchievementsIntent(), REQUEST_ACHIEVEMENTS);
	}

	/**
	 * Does nothing while disconnected. On STATUS_OK the engine gets a flat array of four strings
	 * per achievement: id, name, description, and HIDDEN or UNHIDDEN, so three achievements give
	 * twelve entries. Other statuses send nothing, and the buffer is closed in both cases unless
	 * an exception comes first.
	 */
	public void googlePlayServicesRetrieveAchievementMetadata() {
	    if (getGamesClient().isConnected()) {
	        getGamesClient().loadAchievements(new OnAchievementsLoadedListener() {
	            public void onAchievementsLoaded(int status, AchievementBuffer buffer) {
	                try {
	                	if (status == GamesClient.STATUS_OK) {
	                	    ArrayList<String> achievementList = new ArrayList<String>(); 
	                        for(int ii = 0;ii < buffer.getCount();++ii) {
	                            achievementList.add(buffer.get(ii).getAchievementId());
	                            achievementList.add(buffer.get(ii).getName());
	                            achievementList.add(buffer.get(ii).getDescription());
	                            achievementList.add((buffer.get(ii).getState() == Achievement.STATE_HIDDEN) ? "HIDDEN" : "UNHIDDEN");
	                        }
	                        BulkyEngineJNI.googlePlayServicesAchievementsLoaded(achievementList.toArray());
	                    }
	                	buffer.close();
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
	            }
	        });
	    }  
	}

	/**
	 * Increments the achievement by curValue at once. When the service answers that it is not
	 * incremental, it is unlocked instead, but only once curValue has reached requiredValue: 5 of
	 * 5 unlocks, while 3 of 5 leaves it locked. Nothing happens while disconnected.
	 */
	public void unlockAchievement(final String identifier, final int curValue, final int requiredValue) {
	 
	    if (getGamesClient().isConnected()) {
	    	
	        getGamesClient().incrementAchievementImmediate(new OnAchievementUpdatedListener(){
	        	@Override
	        	public void onAchievementUpdated(int statusCode, String achievementId){
	        		
	        		// Unlock a non-incremental achievement once the required value is reached
	        		if ( statusCode == GamesClient.STATUS_ACHIEVEMENT_NOT_INCREMENTAL && curValue >= requiredValue)
	        			getGamesClient().unlockAchievement(achievementId);
	        	}
	        },identifier,curValue);
	        	
	    }
	}
	/**
	 * Only when signed in are the account name and scopes read here and handed to ResetterTask,
	 * which does the network work in the background.
	 */
	public void resetAchievements() {
	    // Only do this if we're currently signed in
	    if ( isSignedIn() ) {
		        String accountName = getGamesClient().getCurrentAccountName();
		        String scopes = getScopes();
		        ResetterTask resetter = new ResetterTask(BulkyEngineActivity.this, accountName, scopes);
		        resetter.execute((Void)null);
	    }
	}
}
