/*
 * Drives MyProjectActivity under Robolectric and checks, mostly through the calls
 * ShadowBulkyEngineJNI records, that lifecycle, keys, touch, sensors, rendering, files, dialogs,
 * web view, movies, expansion entries, music and mail reach the engine or the platform. setUp
 * clears shared static state and start() builds a fresh running activity. idle() runs work the
 * activity posted to the main looper, and await() polls for calls queued to the GL thread. obb()
 * writes the expansion zip that the movie and expansion tests read after start.
 */
package com.prinenor.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import com.prinenor.asterix.MyProjectActivity;
import com.prinenor.service.BulkyChannelv2;
import com.prinenor.service.download.BulkyDownloadActivity;

import enginestandin.ShadowBulkyEngineJNI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * Under Robolectric the GL view's real GL thread starts (setRenderer) and runs queued events, but never
 * gets a surface: queued calls are awaited, the renderer's callbacks are driven as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class BulkyEngineActivityTest {

	private static final byte[] MOVIE = "not really a movie".getBytes();
	private ActivityController<MyProjectActivity> c;
	private MyProjectActivity a;

	@Before
	public void setUp() {
		// The call log and these activity statics persist between tests, so each test starts with
		// no engine calls, no expansion file and no finished video.
		ShadowBulkyEngineJNI.calls.clear();
		BulkyEngineActivity.expansionFile = null;
		BulkyEngineActivity.isVideoComplete = false;
	}

	private void start() {
		// setup() runs create, start, postCreate, resume and visible, which gives a running
		// activity.
		c = Robolectric.buildActivity(MyProjectActivity.class).setup();
		a = c.get();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The arguments of the named engine call, waiting (bounded) for the GL thread to run its queue. */
	private static Object[] await(String name) throws Exception {
		// Polls up to 500 times with 10 ms pauses, about five seconds. The first call with the
		// name wins, and the lock is needed because the GL thread appends to the list while it is
		// read.
		for (int i = 0; i < 500; i++) {
			synchronized (ShadowBulkyEngineJNI.calls) {
				for (ShadowBulkyEngineJNI.Call call : ShadowBulkyEngineJNI.calls)
					if (call.name.equals(name)) return call.args;
			}
			// Idling the main looper lets anything the activity posted there run between polls.
			idle();
			Thread.sleep(10);
		}
		throw new AssertionError(name + " not in " + ShadowBulkyEngineJNI.calls);
	}

	/** Landscape configuration at ROTATION_0 is a natural-landscape device; at 90/270 a turned portrait one. */
	private void rotate(int rotation) {
		shadowOf(a.getWindowManager().getDefaultDisplay()).setRotation(rotation);
	}

	private static byte[] read(InputStream in) throws Exception {
		try (InputStream i = in) {
			// readAllBytes reads to the end, and the try closes the stream, which releases the zip
			// or content stream behind it.
			return i.readAllBytes();
		}
	}

	/** The main expansion zip: intro.mp4 stored, notes.txt compressed. */
	private static void obb() throws Exception {
		// The name follows main.<version>.<package>.obb under Android/obb/<package>, with the
		// version from BulkyDownloadActivity, so the activity looks for this same file.
		File f = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.prinenor.asterix/main."
				+ BulkyDownloadActivity.EXP_MAIN_VERSION + ".com.prinenor.asterix.obb");
		f.getParentFile().mkdirs();
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry("notes.txt"));
			z.write("notes".getBytes());
			ZipEntry e = new ZipEntry("intro.mp4");
			CRC32 crc = new CRC32();
			crc.update(MOVIE);
			// A STORED entry needs its size and CRC set before putNextEntry, or ZipOutputStream
			// throws. Keeping intro.mp4 uncompressed is what lets openFdInAPKExpansion give a
			// descriptor for it, while the deflated notes.txt gets none.
			e.setMethod(ZipEntry.STORED);
			e.setSize(MOVIE.length);
			e.setCrc(crc.getValue());
			z.putNextEntry(e);
			z.write(MOVIE);
		}
	}

	@Test
	public void lifecycleReachesEngineAndPickedFileFollowsResume() {
		start();
		c.windowFocusChanged(true);
		a.startFileSelector("/sdcard", ".mp3");
		Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
		// The result arrives while the activity is stopped; the asserted list shows
		// onMusicSelected reaching the engine only after onResume.
		c.pause().stop().restart();
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("RESULT_PATH", "/sdcard/a.mp3"));
		c.resume().windowFocusChanged(true);
		c.pause().stop().destroy();
		assertEquals(Arrays.asList("onCreate", "onStart", "onPause", "onStop", "onRestart", "onStart", "onResume",
				"onMusicSelected", "onPause", "onStop", "onDestroy"), ShadowBulkyEngineJNI.names());
		// Index 7 is onMusicSelected, because onCreate, onStart, onPause, onStop, onRestart,
		// onStart and onResume come before it.
		assertEquals("/sdcard/a.mp3", ShadowBulkyEngineJNI.calls.get(7).args[0]);
	}

	@Test
	public void keysReachEngine() throws Exception {
		start();
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
		// Both keys, volume up included, must be consumed; the engine gets the key code and the
		// same KeyEvent object.
		assertTrue(a.dispatchKeyEvent(down));
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_VOLUME_UP, down}, await("onKeyDownEvent"));
		assertTrue(a.dispatchKeyEvent(up));
		assertArrayEquals(new Object[] {KeyEvent.KEYCODE_A, up}, await("onKeyUpEvent"));
	}

	@Test
	public void touchAndTrackballReachEngine() throws Exception {
		start();
		// obtain takes down time, event time, action, x, y and meta state, so 7 is the touch's y
		// and -1 the trackball's y.
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 7, 0));
		assertEquals(7f, ((MotionEvent) await("onTouchEvent")[0]).getY(), 0);
		a.dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, -1, 0));
		assertEquals(-1f, ((MotionEvent) await("onTrackballEvent")[0]).getY(), 0);
	}

	@Test
	@Config(qualifiers = "land")
	public void sensorsFollowEngineAndActivityWithAxesTurned() throws Exception {
		start();
		// On the first start the sensor manager has no sensors, so no accelerometer is kept and
		// the magnetic check fails.
		assertNull(a.m_sensorAccelerometer);
		assertFalse(a.checkSensorMagneticField());
		// The sensors are added while the activity is destroyed, so the next start finds them.
		c.pause().stop().destroy();
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(sm).addSensor(acc);
		shadowOf(sm).addSensor(mag);
		start();
		// Sensors that are found aren't listened to until enabled, and pausing unregisters them;
		// resume registers both again.
		assertFalse(shadowOf(sm).hasListener(a));
		a.enableSensorAccelerometer(true);
		a.enableSensorMagneticField(true);
		c.pause();
		assertFalse(shadowOf(sm).hasListener(a));
		c.resume().windowFocusChanged(true);
		assertTrue(shadowOf(sm).hasListener(a, acc) && shadowOf(sm).hasListener(a, mag));
		rotate(Surface.ROTATION_0);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] {1, 2, 3}).build(), acc);
		// With ROTATION_0 in a landscape configuration the axes turn: x takes y and y takes minus
		// x, so {1, 2, 3} becomes {2, -1, 3}.
		assertArrayEquals(new float[] {2, -1, 3}, ((SensorEvent) await("onSensorAccelerometerEvent")[0]).values, 0);
		a.enableSensorAccelerometer(false);
		// Disabling one sensor leaves the other one registered.
		assertFalse(shadowOf(sm).hasListener(a, acc));
		assertTrue(a.checkSensorMagneticField());
	}

	@Test
	public void softKeyboardShowsHidesAndPassesKeys() throws Exception {
		start();
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		a.showKeyboard(true);
		// Showing and hiding the keyboard is posted to the main looper, hence the idle before each
		// check.
		idle();
		assertTrue(a.isKeyboardVisible() && shadowOf(imm).isSoftInputVisible());
		c.pause();
		idle();
		// Pausing hides the soft input, and the activity remembers that the keyboard was shown, so
		// resuming brings it back.
		assertFalse(shadowOf(imm).isSoftInputVisible());
		c.resume().windowFocusChanged(true);
		idle();
		assertTrue(a.isKeyboardVisible() && shadowOf(imm).isSoftInputVisible());
		// A key sent through the view's input connection reaches the engine as a key down.
		a.m_view.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
		assertEquals(KeyEvent.KEYCODE_B, await("onKeyDownEvent")[0]);
		// Back closes the keyboard. A show followed at once by a hide ends hidden, because the
		// posted work runs in order.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(a.isKeyboardVisible());
		a.showKeyboard(true);
		a.showKeyboard(false);
		idle();
		assertFalse(a.isKeyboardVisible() || shadowOf(imm).isSoftInputVisible());
	}

	@Test
	@Config(qualifiers = "land")
	public void rendererHandsSurfaceFramesAndOrientationToEngine() throws Exception {
		start();
		rotate(Surface.ROTATION_0);
		// The calls from start are cleared, so the log holds only what the renderer sends.
		ShadowBulkyEngineJNI.calls.clear();
		BulkyEngineRenderer r = a.m_view.getRenderer();
		// The test calls the renderer as the GL thread would, passing null for the GL objects that
		// thread would give.
		r.onSurfaceCreated(null, null);
		r.onSurfaceChanged(null, 800, 480);
		r.onDrawFrame(null);
		// onSurfaceChanged is followed by onScreenOrientationChanged with 1, for this landscape
		// ROTATION_0 setup, before the first frame.
		assertEquals("[onSurfaceCreated[], onSurfaceChanged[800, 480], onScreenOrientationChanged[1], onDrawFrame[]]",
				ShadowBulkyEngineJNI.calls.toString());
		rotate(Surface.ROTATION_270);
		// After the display turns to ROTATION_270, getScreenOrientation reports 3.
		assertEquals(3, a.getScreenOrientation());
	}

	@Test
	public void filesAreListedFoundRenamedAndRemoved() throws Exception {
		start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Only MEDIA_MOUNTED counts as available; read-only storage does not.
		assertTrue(a.isExternalStorageAvailable());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(a.isExternalStorageAvailable());
		String ext = a.getExternalPath();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Android/data/com.prinenor.asterix/files").getPath(), ext);
		// One file goes in the internal files dir, one under the external path, and one in the
		// external dlc/latest/pack tree.
		for (File f : new File[] {new File(a.getFilesDir(), "in/a"), new File(ext, "out/b"), new File(ext, "dlc/latest/pack/c")}) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		// A relative name is found in the internal dir or under the external path, and an absolute
		// path is used as given. A missing directory gives an empty array, not null.
		assertArrayEquals(new String[] {"a"}, a.getFilesInDirectory("in"));
		assertArrayEquals(new String[] {"b"}, a.getFilesInDirectory("out"));
		assertArrayEquals(new String[] {"c"}, a.getFilesInDirectory(ext + "/dlc/latest/pack"));
		assertEquals(0, a.getFilesInDirectory("/none/").length);
		// isDirExisting also finds pack, nested under dlc/latest, by its bare name.
		assertTrue(a.isDirExisting("out") && a.isDirExisting("pack"));
		assertFalse(a.isDirExisting("none"));
		// Renaming pack/c lands at dlc/latest/pack/d, the place the bare name resolves to.
		assertTrue(a.renameFile("pack/c", "pack/d"));
		assertTrue(new File(ext, "dlc/latest/pack/d").exists());
		// removeFile deletes a file but leaves the directory "out" in place.
		a.removeFile("in/a");
		a.removeFile("out");
		assertFalse(new File(a.getFilesDir(), "in/a").exists());
		assertTrue(new File(ext, "out").exists());
	}

	@Test
	public void dialogsShowAndExitFinishesThroughViewQueue() throws Exception {
		start();
		a.showSystemPopUp("Saved", false);
		idle();
		// The pop-ups are shown through the main looper, so nothing appears before idle.
		assertEquals("Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		a.showSystemPopUp("Hello", true, "Go", new ColorDrawable());
		idle();
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(d).getTitle().toString());
		assertEquals("Go", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		a.promptForExit();
		idle();
		d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The exit prompt's message is the exit string followed by a question mark.
		assertEquals(a.getString(R.string.exit) + "?", shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming finishes through the view's queue on another thread, so isFinishing is polled
		// for up to about five seconds.
		for (int i = 0; i < 500 && !a.isFinishing(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(a.isFinishing());
	}

	@Test
	public void webViewLayerShowsAndBlanks() {
		start();
		a.showWebView("http://127.0.0.1/offer.html");
		idle();
		// Showing makes the web view visible and loads the URL; hiding makes it invisible and
		// loads about:blank.
		assertEquals(View.VISIBLE, a.m_webview.getVisibility());
		assertEquals("http://127.0.0.1/offer.html", shadowOf(a.m_webview).getLastLoadedUrl());
		a.hideWebView();
		idle();
		assertEquals(View.INVISIBLE, a.m_webview.getVisibility());
		assertEquals("about:blank", shadowOf(a.m_webview).getLastLoadedUrl());
	}

	@Test
	public void movieFromExpansionZipPlaysAndEnds() throws Exception {
		start();
		obb();
		// A stream for notes.txt shows that the zip written by obb() is found.
		assertNotNull(a.openInAPKExpansion("notes.txt"));
		a.playMovieFullScreen("intro.mp4");
		idle();
		BulkyEngineVideoView v = BulkyEngineActivity.m_videoView;
		ShadowVideoView sv = shadowOf(v);
		// The movie plays from a content URI of the zip provider, whose stream gives back the
		// stored bytes unchanged.
		Uri uri = Uri.parse("content://com.prinenor.asterix.provider.ZipFileContentProvider/intro.mp4");
		assertEquals(uri.toString(), sv.getVideoURIString());
		assertArrayEquals(MOVIE, read(a.getContentResolver().openInputStream(uri)));
		// While the movie plays, the GL view is hidden and the video view is shown.
		assertEquals(View.INVISIBLE, a.m_view.getVisibility());
		assertEquals(View.VISIBLE, v.getVisibility());
		c.pause();
		// Pause suspends the video and resume resumes it.
		assertEquals(ShadowVideoView.SUSPEND, sv.getCurrentVideoState());
		c.resume().windowFocusChanged(true);
		assertEquals(ShadowVideoView.RESUME, sv.getCurrentVideoState());
		// Completion restores the GL view and sets the video view to GONE. It also sets a finished
		// flag that isMovieFinished reports once and then clears.
		sv.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, a.m_view.getVisibility());
		assertEquals(View.GONE, v.getVisibility());
		assertTrue(a.isMovieFinished());
		assertFalse(a.isMovieFinished());
		a.playMovieFullScreen("intro.mp4");
		idle();
		// A touch on the video stops it and ends the movie the same way; a later pause leaves it
		// stopped instead of suspending it.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		idle();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertEquals(View.VISIBLE, a.m_view.getVisibility());
		assertTrue(a.isMovieFinished());
		c.pause();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
	}

	@Test
	public void expansionEntriesAreReadOrNull() throws Exception {
		start();
		// Before the zip exists, every lookup gives null.
		assertNull(a.openInAPKExpansion("intro.mp4"));
		obb();
		assertArrayEquals(MOVIE, read(a.openInAPKExpansion("intro.mp4")));
		// Both entries can be streamed, but only the stored one gets a file descriptor; a name
		// that isn't in the zip gives null from both methods.
		assertArrayEquals(MOVIE, read(a.openFdInAPKExpansion("intro.mp4").createInputStream()));
		assertArrayEquals("notes".getBytes(), read(a.openInAPKExpansion("notes.txt")));
		assertNull(a.openFdInAPKExpansion("notes.txt"));
		assertNull(a.openInAPKExpansion("none"));
		assertNull(a.openFdInAPKExpansion("none"));
	}

	@Test
	public void musicStreamsAndPreparedPlayerReachesEngine() throws Exception {
		start();
		String url = "http://127.0.0.1:8/theme.mp3";
		// Robolectric's player needs media info for the URL, here 1000 ms long with no preparation
		// delay, or it fails on setDataSource. The create listener records each player's shadow in
		// order.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> made = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> made.add(shadow));
		a.streamMusic(url);
		assertEquals(ShadowMediaPlayer.State.STARTED, made.get(0).getState());
		// Streaming again releases the first player, which reaches END, and starts a new one;
		// stopStreaming then releases that one too.
		a.streamMusic(url);
		assertEquals(ShadowMediaPlayer.State.END, made.get(0).getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, made.get(1).getState());
		a.stopStreaming();
		assertEquals(ShadowMediaPlayer.State.END, made.get(1).getState());
		MediaPlayer mp = new MediaPlayer();
		// The activity is the OnPreparedListener, and once prepared, this same player reaches the
		// engine.
		mp.setOnPreparedListener(a);
		mp.setDataSource(url);
		mp.prepare();
		assertSame(mp, await("onMediaPlayerPrepared")[0]);
	}

	@Test
	public void mailOpensChooserAndChannelGetsUrl() {
		start();
		// Recipients are split on ';' and the HTML body is sent as plain text ("42"). The
		// attachment is the file URI of directory plus name, and the mail goes out wrapped in a
		// chooser.
		a.sendMail("Score", "<b>42</b>", "a@x.org;b@x.org", "c@x.org", "d@x.org", "shot.png", "/sdcard/pics");
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.parse("file:///sdcard/pics/shot.png"), mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertArrayEquals(new String[] {"a@x.org", "b@x.org"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("42", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		// The channel opens BulkyChannelv2 with the URL in the "url" extra.
		a.showBulkyChannel("http://127.0.0.1/channel");
		Intent channel = shadowOf(a).getNextStartedActivity();
		assertEquals(BulkyChannelv2.class.getName(), channel.getComponent().getClassName());
		assertEquals("http://127.0.0.1/channel", channel.getStringExtra("url"));
	}
}
