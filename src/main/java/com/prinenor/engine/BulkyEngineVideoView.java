package com.prinenor.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.VideoView;

/**
 * The full-screen movie view.
 */
public class BulkyEngineVideoView extends VideoView {

	/** Playback position saved when the activity pauses; playback seeks back to it on resume. */
	public int pausePosition = 0;
	private boolean m_hasVideo = false;

	public BulkyEngineVideoView( Context context) {
		super( context);
	}

	/** True from setVideoURI until stopPlayback. */
	public boolean hasAVideo() {
		return m_hasVideo;
	}

	@Override
	public void setVideoURI( Uri uri) {
		super.setVideoURI( uri);
		m_hasVideo = uri != null;
	}

	@Override
	public void stopPlayback() {
		super.stopPlayback();
		m_hasVideo = false;
	}
}
