package com.prinenor.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * One device sensor: its events go to the listener while the engine has it enabled and the
 * activity is not paused.
 */
public class BulkyEngineSensor {

	private final SensorManager m_sensorManager;
	private final Sensor m_sensor;
	private final int m_rate;
	private final SensorEventListener m_listener;
	private boolean m_enabled = false;
	private boolean m_paused = false;
	private boolean m_registered = false;

	private BulkyEngineSensor( SensorManager sm, Sensor sensor, int rate, SensorEventListener listener) {
		m_sensorManager = sm;
		m_sensor = sensor;
		m_rate = rate;
		m_listener = listener;
	}

	/** The default sensor of the type on the device of BulkyEngineJNI.activity, or null when it has none. */
	public static BulkyEngineSensor getSensor( int type, int rate, SensorEventListener listener) {
		SensorManager sm = ( SensorManager)BulkyEngineJNI.activity.getSystemService( Context.SENSOR_SERVICE);
		Sensor sensor = sm.getDefaultSensor( type);
		return sensor == null ? null : new BulkyEngineSensor( sm, sensor, rate, listener);
	}

	public void enable( boolean bEnable) {
		m_enabled = bEnable;
		update();
	}

	public void onPause() {
		m_paused = true;
		update();
	}

	public void onResume() {
		m_paused = false;
		update();
	}

	private void update() {
		boolean listen = m_enabled && !m_paused;
		if( listen == m_registered)
			return;
		if( listen)
			m_registered = m_sensorManager.registerListener( m_listener, m_sensor, m_rate);
		else {
			m_sensorManager.unregisterListener( m_listener, m_sensor);
			m_registered = false;
		}
	}
}
