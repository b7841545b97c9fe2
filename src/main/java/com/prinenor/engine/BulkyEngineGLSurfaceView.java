package com.prinenor.engine;

import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * The engine's GL view. Input is handed to the native engine on the GL thread, in the order it was
 * queued, under the renderer's mutexRenderer lock.
 */
public class BulkyEngineGLSurfaceView extends GLSurfaceView {

	private final BulkyEngineRenderer m_renderer;

	public BulkyEngineGLSurfaceView( BulkyEngineActivity activity) {
		super( activity);
		m_renderer = new BulkyEngineRenderer( activity);
		setRenderer( m_renderer);
		// Focusable, so the soft keyboard serves this view
		setFocusableInTouchMode( true);
	}

	public BulkyEngineRenderer getRenderer() {
		return m_renderer;
	}

	private void queueLocked( final Runnable call) {
		queueEvent( () -> {
			synchronized( m_renderer.mutexRenderer) {
				call.run();
			}
		});
	}

	public void queueKeyDownEvent( int keyCode, KeyEvent event) {
		queueLocked( () -> BulkyEngineJNI.onKeyDownEvent( keyCode, event));
	}

	public void queueKeyUpEvent( int keyCode, KeyEvent event) {
		queueLocked( () -> BulkyEngineJNI.onKeyUpEvent( keyCode, event));
	}

	public void queueSensorAccelerometerEvent( SensorEvent event) {
		queueLocked( () -> BulkyEngineJNI.onSensorAccelerometerEvent( event));
	}

	public void queueSensorMagneticFieldEvent( SensorEvent event) {
		queueLocked( () -> BulkyEngineJNI.onSensorMagneticFieldEvent( event));
	}

	public void queueSensorOrientationEvent( SensorEvent event) {
		queueLocked( () -> BulkyEngineJNI.onSensorOrientationEvent( event));
	}

	public void queueSensorGyroscopeEvent( SensorEvent event) {
		queueLocked( () -> BulkyEngineJNI.onSensorGyroscopeEvent( event));
	}

	public void queueMediaPlayerPrepared( MediaPlayer mp) {
		queueLocked( () -> BulkyEngineJNI.onMediaPlayerPrepared( mp));
	}

	@Override
	public boolean onTouchEvent( MotionEvent event) {
		// The system recycles the event once dispatched: the engine gets a copy
		final MotionEvent copy = MotionEvent.obtain( event);
		queueLocked( () -> BulkyEngineJNI.onTouchEvent( copy));
		return true;
	}

	@Override
	public boolean onTrackballEvent( MotionEvent event) {
		final MotionEvent copy = MotionEvent.obtain( event);
		queueLocked( () -> BulkyEngineJNI.onTrackballEvent( copy));
		return true;
	}

	/** The input method sends plain key events, which reach the activity's onKeyDown/onKeyUp. */
	@Override
	public InputConnection onCreateInputConnection( EditorInfo outAttrs) {
		outAttrs.inputType = InputType.TYPE_NULL;
		return new BaseInputConnection( this, false);
	}
}
