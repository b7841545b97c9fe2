/*
 * Game entry activity built on BulkyEngineActivity. It loads the native library when the class
 * loads, runs Utils.Start before the base onCreate, and locks sensor-driven landscape on API 9 and
 * later. It also turns the volume keys into system volume changes.
 */
package com.prinenor.asterix;

import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.android.Utils;
import com.prinenor.engine.BulkyEngineActivity;
import com.prinenor.engine.BulkyEngineLog;

public class MyProjectActivity extends BulkyEngineActivity {
	public static final int SCREEN_ORIENTATION_SENSOR_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

	static {
		if (BulkyEngineLog.DEBUGGABLE) {
			Log.i("BulkyEngine", "*** Load native lib: libmyproject.so ***");
		}
		// The static block runs once, when the class is first initialized, so the native code is
		// linked before any instance is created or any native method is reached through it.
		System.loadLibrary("bulkygame");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Utils.Start(this);
		
		// Utils.Start is called before super.onCreate, so it runs before any of the engine base
		// class's setup.
		super.onCreate(savedInstanceState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			this.setRequestedOrientation(SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}
	
	@Override
	public boolean onKeyDown (int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager audio = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
			// FLAG_SHOW_UI shows the system volume panel; the key still goes to super.onKeyDown
			// below, so the engine receives it too.
			audio.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
		}
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager audio = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
			audio.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
