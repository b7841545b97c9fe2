package com.prinenor.engine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hands the GL thread's surface and frame callbacks to the native engine.
 */
public class BulkyEngineRenderer implements GLSurfaceView.Renderer {

	/** Held during every native call, so calls from the GL thread and the UI thread never overlap. */
	public final Object mutexRenderer = new Object();
	private final BulkyEngineActivity m_activity;

	public BulkyEngineRenderer( BulkyEngineActivity activity) {
		m_activity = activity;
	}

	public void onSurfaceCreated( GL10 gl, EGLConfig config) {
		synchronized( mutexRenderer) {
			BulkyEngineJNI.onSurfaceCreated();
		}
	}

	public void onSurfaceChanged( GL10 gl, int width, int height) {
		synchronized( mutexRenderer) {
			BulkyEngineJNI.onSurfaceChanged( width, height);
			BulkyEngineJNI.onScreenOrientationChanged( m_activity.getScreenOrientation());
		}
	}

	public void onDrawFrame( GL10 gl) {
		synchronized( mutexRenderer) {
			BulkyEngineJNI.onDrawFrame();
		}
	}
}
