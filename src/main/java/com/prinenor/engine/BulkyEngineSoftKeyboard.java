package com.prinenor.engine;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the input method for the GL view and keeps its visible state. The engine may
 * ask from any thread: the input method is asked on the view's UI thread.
 */
public class BulkyEngineSoftKeyboard {

	private final InputMethodManager m_imm;
	private final View m_view;
	private boolean m_visible = false;
	private boolean m_showOnResume = false;

	public BulkyEngineSoftKeyboard( Context context, View view) {
		m_imm = ( InputMethodManager)context.getSystemService( Context.INPUT_METHOD_SERVICE);
		m_view = view;
	}

	public void show() {
		m_visible = true;
		m_view.post( () -> {
			m_view.requestFocus();
			m_imm.showSoftInput( m_view, 0);
		});
	}

	public void hide() {
		m_visible = false;
		m_view.post( () -> m_imm.hideSoftInputFromWindow( m_view.getWindowToken(), 0));
	}

	public boolean isVisible() {
		return m_visible;
	}

	/** The back key closes the input method. */
	public void onKeyEvent( int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK)
			m_visible = false;
	}

	/** A keyboard open at the pause is closed and shown again on resume. */
	public void onPause() {
		m_showOnResume = m_visible;
		if( m_visible)
			hide();
	}

	public void onResume() {
		if( m_showOnResume)
			show();
		m_showOnResume = false;
	}
}
