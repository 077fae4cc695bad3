/*
 * Drives the camera screen under Robolectric against a stub recorder, checking what it shows and
 * what it sends back. Most tests log in and open a camera tile through openCamera, then wait until
 * the shared static renderer holds a frame of a given size. They then feed hand-built touch
 * events, clicks or menu actions, and check the result through fields read with field, the
 * recorder's console log, shadow dialogs, toasts and audio writes. The gesture helpers share the
 * clock field, so every gesture begins 5000 ms after the previous one's start. openCamera has to
 * run before any helper that reads nvr.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.GLFrameRenderer;
import com.ralleto.recorder.RecorderServer;
import com.ralleto.sdk.NpDIOStatus;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.util.Toolkit;
import com.torlalix.torlalix.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/** The camera screen, opened from the launcher through the login and a tile of the camera list. */
public class CameraScreenTest extends AppTestBase {
	/**
	 * Set by openCamera; console, the talk checks and the log assertions read it, so they need
	 * openCamera to have run first.
	 */
	RecorderServer nvr;
	/**
	 * Used by touch as the down time of every event; each gesture helper adds 5000 before its
	 * first event, so the events of one gesture share a down time and sit well apart from the
	 * gesture before.
	 */
	long clock = 1000000;

	/**
	 * Tiles sit two to a row, so camera 2 is row 1, column 0, and camera 1 is row 0, column 1. It
	 * returns only once a 320x240 frame is in the renderer.
	 */
	CameraDPTZActivity openCamera(String user, int camera) throws Exception {
		nvr = recorder("recorder-nvr.properties");
		CameraListActivity list = login(nvr, user, user);
		ViewGroup rows = (ViewGroup) list.findViewById(R.id.camera_list_layout);
		// Integer division picks the row; the remainder below picks the tile within it.
		ViewGroup row = (ViewGroup) rows.getChildAt(camera / 2);
		tap(((ViewGroup) row.getChildAt(camera % 2)).findViewById(R.id.camera_list_preview));
		CameraDPTZActivity a = follow(CameraDPTZActivity.class, 5000);
		waitForFrame(320, 240);
		return a;
	}

	/** The most common byte of a plane. */
	static int mode(ByteBuffer plane) {
		// One counter per unsigned byte value; b & 0xFF maps a signed byte such as -1 to 255.
		int[] n = new int[256];
		// Scans the whole backing array rather than position to limit, so the buffer must be
		// array-backed.
		for (byte b : plane.array())
			n[b & 0xFF]++;
		int best = 0;
		for (int i = 1; i < 256; i++)
			if (n[i] > n[best])
				best = i;
		return best;
	}

	/** Waits until the renderer holds a w x h I420 frame; returns the colour Y,U,V of most of it. */
	int[] waitForFrame(final int w, final int h) throws Exception {
		// A frame of any other size keeps the wait going, which is how the profile and camera
		// switches are awaited.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				GLFrameRenderer r = CameraStreamingHandle.glFrameRenderer;
				return r != null && r.getWidth() == w && r.getHeight() == h;
			}
		}, 8000);
		// Lets pending work run before the planes are read.
		idle(300);
		GLFrameRenderer r = CameraStreamingHandle.glFrameRenderer;
		// Holds the renderer's monitor while the three planes are read together.
		synchronized (r) {
			ByteBuffer y = (ByteBuffer) field(r, "y"), u = (ByteBuffer) field(r, "u"), v = (ByteBuffer) field(r, "v");
			// I420 keeps one luma byte per pixel and one chroma byte per 2x2 block: 320x240 gives
			// 76800 Y bytes and 19200 U bytes.
			assertEquals(w * h, y.capacity());
			assertEquals(w * h / 4, u.capacity());
			return new int[] {mode(y), mode(u), mode(v)};
		}
	}

	/** A touch event at time t; xy holds x, y of each pointer. */
	void touch(Activity a, long t, int action, float... xy) {
		// Two floats per pointer; an odd trailing value is dropped by the integer division.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the order of the coordinate pairs, 0 upwards.
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		// Down time clock, event time t; metaState, buttonState, deviceId, edgeFlags, source and
		// flags are 0, and both precisions are 1. The event goes straight to the activity's
		// onTouchEvent, not through view dispatch.
		a.onTouchEvent(MotionEvent.obtain(clock, t, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** One finger from (x0, y0) to (x1, y1), in two moves. */
	void drag(Activity a, float x0, float y0, float x1, float y1) throws Exception {
		// No pause between the two moves.
		drag(a, x0, y0, x1, y1, 0);
	}

	/** The same, held for hold ms after the first move. */
	void drag(Activity a, float x0, float y0, float x1, float y1, long hold) throws Exception {
		clock += 5000;
		touch(a, clock, MotionEvent.ACTION_DOWN, x0, y0);
		// Halfway point: a swipe from (50,200) to (250,200) passes (150,200).
		touch(a, clock + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2);
		// The pause is real idle time, while event times stay 20 ms apart; the PTZ tests pass 600
		// here.
		idle(hold);
		touch(a, clock + 40, MotionEvent.ACTION_MOVE, x1, y1);
		touch(a, clock + 60, MotionEvent.ACTION_UP, x1, y1);
	}

	/** Two fingers on a horizontal line through y, spreading from 60 px apart to 200 px. */
	void pinchOut(Activity a, float y) {
		clock += 5000;
		// Shifting 1 by this amount puts pointer index 1 into the action, so the second finger's
		// down and up are flagged as its own.
		int second = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(a, clock, MotionEvent.ACTION_DOWN, 130, y);
		touch(a, clock + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << second), 130, y, 190, y);
		for (int i = 1; i <= 4; i++)
			touch(a, clock + 10 + 20 * i, MotionEvent.ACTION_MOVE, 130 - 18 * i, y, 190 + 18 * i, y);
		// The second finger lifts at the last move's positions.
		touch(a, clock + 120, MotionEvent.ACTION_POINTER_UP | (1 << second), 58, y, 262, y);
		// The remaining finger lifts, and the event now carries one pointer.
		touch(a, clock + 140, MotionEvent.ACTION_UP, 58, y);
	}

	/** Two taps 200 ms apart; jitter adds a move of no distance to each. */
	void doubleTap(Activity a, boolean jitter) {
		clock += 5000;
		// Runs for t = 0 and t = 200 only.
		for (int t = 0; t <= 200; t += 200) {
			touch(a, clock + t, MotionEvent.ACTION_DOWN, 160, 200);
			if (jitter)
				touch(a, clock + t + 20, MotionEvent.ACTION_MOVE, 160, 200);
			touch(a, clock + t + 50, MotionEvent.ACTION_UP, 160, 200);
		}
	}

	/** Destroys the screen as the system does; its self-reposting hide timer must be gone with it. */
	void assertHideTimerEndsWith(Activity a) throws Exception {
		// Only the controller of this activity is run through pause, stop and destroy; if none
		// matches, nothing is destroyed.
		for (ActivityController<?> c : controllers)
			if (c.get() == a)
				c.pause().stop().destroy();
		// The handler and the hideUiTimer runnable are read from the activity's own fields after
		// destroy.
		assertFalse(((Handler) field(a, "handler")).hasCallbacks((Runnable) field(a, "hideUiTimer")));
	}

	int cameraStatus(int camera) {
		// Reads the camera's status from the last entry of the app's server list.
		return app().serverList.get(app().serverList.size() - 1).getCameraInfo(camera).getCameraStatus();
	}

	@Test
	public void oneCameraSwipesZoomsAndSwitchesProfile() throws Exception {
		final CameraDPTZActivity a = openCamera("admin", 0);
		// Front Door (200,60,40) in LD: 320x240 I420 of its colour.
		assertArrayEquals(new int[] {102, 98, 191}, waitForFrame(320, 240));
		assertEquals("1 / 3", ((TextView) a.findViewById(R.id.cameracount_textview)).getText().toString());

		// A rightward swipe goes back and a leftward one goes on; the idle gives any unwanted
		// switch time to show.
		drag(a, 50, 200, 250, 200); // previous, at the first camera: nothing changes
		idle(1500);
		assertEquals(CameraStreamingHandle.CameraConnected, cameraStatus(0));
		drag(a, 250, 200, 50, 200); // next: Lobby (40,160,60), in LD 352x288
		assertEquals(113, waitForFrame(352, 288)[0]);
		drag(a, 250, 200, 50, 200); // next: Warehouse (50,70,200), the last
		assertEquals(84, waitForFrame(320, 240)[0]);
		assertEquals("3 / 3", ((TextView) a.findViewById(R.id.cameracount_textview)).getText().toString());
		drag(a, 250, 200, 50, 200); // next at the last camera: it stays connected
		idle(1500);
		assertEquals(CameraStreamingHandle.CameraConnected, cameraStatus(2));
		drag(a, 50, 200, 250, 200); // back to Lobby, then Front Door
		assertEquals(113, waitForFrame(352, 288)[0]);
		drag(a, 50, 200, 250, 200);
		assertEquals(102, waitForFrame(320, 240)[0]);

		// Zoom and pan are read from the renderer's program object captured here.
		Object prog = field(CameraStreamingHandle.glFrameRenderer, "prog");
		pinchOut(a, 200);
		float zoom = (Float) field(prog, "mZoomLevel");
		// The fingers spread from 60 px to 204 px apart, which must zoom above 1.5.
		assertTrue("zoom " + zoom, zoom > 1.5f);
		// A one-finger drag while zoomed pans the picture, so translateX leaves 0.
		drag(a, 100, 200, 160, 200);
		assertNotEquals(0f, (Float) field(prog, "translateX"), 0);
		// The zero-distance moves must not stop the double tap resetting both zoom and pan.
		doubleTap(a, true);
		assertEquals(1f, (Float) field(prog, "mZoomLevel"), 0);
		assertEquals(0f, (Float) field(prog, "translateX"), 0);

		// HD: Front Door reconnects at its original profile, 1280x720; LD again: 320x240.
		a.findViewById(R.id.btn_profile).performClick();
		assertEquals(102, waitForFrame(1280, 720)[0]);
		a.findViewById(R.id.btn_profile).performClick();
		waitForFrame(320, 240);
		assertHideTimerEndsWith(a);
	}

	/** HD while the recorder takes no new stream: the camera is not taken as connected, and HD comes once it takes streams again. */
	@Test
	public void hdReconnectRetriedAfterAFailure() throws Exception {
		CameraDPTZActivity a = openCamera("admin", 0);
		// Kept so the replacement stub can listen on the same port.
		int port = nvr.getLivePort();
		((ServerSocket) field(nvr, "live")).close();
		// Switching profile needs a new stream, which the closed listening socket cannot give.
		a.findViewById(R.id.btn_profile).performClick();
		try {
			idle(2500);
			assertNotEquals(CameraStreamingHandle.CameraConnected, cameraStatus(0));
			// Playback port 0 for the replacement; only the live port matters here.
			recorders.add(RecorderServer.start("stubs/recorder-nvr.properties", port, 0));
			assertEquals(102, waitForFrame(1280, 720)[0]);
		} finally {
			// isHDView is static, so it would leak into later tests if left on.
			Toolkit.isHDView = false; // LD, which the other tests start from
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void snapshotShowsTheFrameAndSavesAJpeg() throws Exception {
		CameraDPTZActivity a = openCamera("admin", 0);
		a.findViewById(R.id.tab_button_snapshot).performClick();
		SnapshotActivity s = follow(SnapshotActivity.class, 5000);
		assertEquals("Front Door", s.getTitle().toString());
		Bitmap shown = ((BitmapDrawable) ((ImageView) s.findViewById(R.id.snapshot_image)).getDrawable()).getBitmap();
		assertFrontDoor(shown);

		// The save is checked here with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Menu item id 1 is the save entry, as the toast check shows.
		shadowOf(s).clickMenuItem(1);
		assertEquals(s.getString(R.string.snapshot_text_save_success), ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
		assertEquals(1, saved.length);
		// The camera name, fourteen digits, then .jpg.
		assertTrue(saved[0].getName(), saved[0].getName().matches("Front Door\\d{14}\\.jpg"));
		byte[] jpeg = Files.readAllBytes(saved[0].toPath());
		// Passed to the decode so outMimeType tells the format the bytes were written in.
		BitmapFactory.Options o = new BitmapFactory.Options();
		assertFrontDoor(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o));
		assertEquals("image/jpeg", o.outMimeType);
	}

	/** 640x480, most of it the camera's colour (200,60,40). */
	static void assertFrontDoor(Bitmap b) {
		assertEquals(640, b.getWidth());
		assertEquals(480, b.getHeight());
		int near = 0;
		// Samples every eighth pixel each way: 80 x 60 = 4800 samples.
		for (int y = 0; y < 480; y += 8)
			for (int x = 0; x < 640; x += 8) {
				int c = b.getPixel(x, y);
				// A sample counts when each channel is within 15 of the camera's colour.
				if (Math.abs(Color.red(c) - 200) < 16 && Math.abs(Color.green(c) - 60) < 16 && Math.abs(Color.blue(c) - 40) < 16)
					near++;
			}
		// More than half the samples, so above 2400.
		assertTrue("pixels of the camera colour: " + near, near > 80 * 60 / 2);
	}

	@Test
	public void audioPlaysAndTalkSendsPackets() throws Exception {
		CameraDPTZActivity a = openCamera("admin", 0);
		final AtomicInteger played = new AtomicInteger();
		// Counts bytes written to any AudioTrack while the listener is registered.
		ShadowAudioTrack.OnAudioDataWrittenListener listener = new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
				played.addAndGet(data.length);
			}
		};
		ShadowAudioTrack.addAudioDataListener(listener);
		try {
			View audio = a.findViewById(R.id.tab_button_audio);
			audio.performClick();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return played.get() > 0;
				}
			}, 5000);
			final CameraDPTZActivity screen = a;
			waitFor(new Callable<Boolean>() { // the button takes no click while its worker runs
				public Boolean call() throws Exception {
					return !(Boolean) field(screen, "setAudioInProgress");
				}
			}, 3000);
			// The second click stops playback; equal counts 1500 ms apart mean no more writes.
			audio.performClick();
			idle(1500);
			int n = played.get();
			idle(1500);
			assertEquals(n, played.get());
		} finally {
			// The listener list is static, so it is removed even when an assertion fails.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}

		View talk = a.findViewById(R.id.tab_button_talk);
		talk.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return nvr.talkPackets() > 0;
			}
		}, 5000);
		talk.performClick();
		idle(1000);
		// The same stop check for talk: the packet count must not grow between two reads a second
		// apart.
		final int n = nvr.talkPackets();
		idle(1000);
		assertEquals(n, nvr.talkPackets());
		assertTrue(nvr.log().toString(), nvr.log().contains("talk on Front Door"));
		// A second session records with a new recorder; the first one's is released.
		AudioRecord first = (AudioRecord) field(a, "recorder");
		talk.performClick();
		// A third click starts a new session; more packets than n show it is running.
		waitFor(() -> nvr.talkPackets() > n, 5000);
		// The recorder of the earlier session reports uninitialised.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
	}

	/** Opens the camera menu's "IO device" entry; returns the dialog it shows. */
	Dialog ioDialog(CameraDPTZActivity a) throws Exception {
		idle(500);
		// Builds the options menu by hand: create, then prepare, then open the submenu of item 0.
		MenuBuilder menu = new MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.Menu sub = menu.getItem(0).getSubMenu();
		// Every submenu entry whose title matches is performed; with no match nothing is, and the
		// latest dialog shown before is returned.
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().toString().equals(a.getString(R.string.msg_io_device)))
				menu.performItemAction(sub.getItem(i), 0);
		idle(300);
		return ShadowDialog.getLatestDialog();
	}

	/** The rows of an IO dialog: "name on|off". */
	static List<String> rows(Dialog d, int list, int name, int state) {
		List<String> out = new ArrayList<String>();
		ViewGroup root = (ViewGroup) d.findViewById(list);
		for (int i = 0; i < root.getChildCount(); i++) {
			View row = root.getChildAt(i);
			// Children without a name view are skipped.
			if (row.findViewById(name) == null)
				continue;
			// A row is on only when its button's drawable came from deviceon; any other resource
			// reads as off.
			int res = shadowOf(((ImageButton) row.findViewById(state)).getDrawable()).getCreatedFromResId();
			out.add(((TextView) row.findViewById(name)).getText() + (res == R.drawable.deviceon ? " on" : " off"));
		}
		return out;
	}

	static void clickButton(Dialog d, String text) {
		ArrayList<View> found = new ArrayList<View>();
		d.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text matches; none at all throws from get(0).
		found.get(0).performClick();
	}

	boolean siren() {
		RemoteServer server = app().serverList.get(app().serverList.size() - 1);
		// The first output device of camera 0 on the last server in the list.
		NpSubDevice out = (NpSubDevice) server.getCameraIOOutputDevice(server.getCameraInfo(0).getCameraNpID()).get(0);
		NpDIOStatus status = new NpDIOStatus();
		// A nonzero return from the status query fails the test before the flag is read.
		assertEquals(0, app().serverManager.GetDIOStatus(out.id, status));
		return status.m_is_on;
	}

	@Test
	public void ioDialogListsAndTogglesOutputs() throws Exception {
		CameraDPTZActivity a = openCamera("admin", 0);
		Dialog di = ioDialog(a);
		assertEquals(Arrays.asList("Door Sensor on", "Window off"), rows(di, R.id.diLinearLayout01, R.id.diontextView1, R.id.dionimageView1));
		// The to-do button of the input dialog opens the output dialog, found as the latest
		// dialog.
		clickButton(di, a.getString(R.string.msg_to_do));
		idle(300);
		Dialog dout = ShadowDialog.getLatestDialog();
		assertEquals(Arrays.asList("Siren off", "Light on"), rows(dout, R.id.doLinearLayout01, R.id.dotextView, R.id.doImageButton));
		ViewGroup root = (ViewGroup) dout.findViewById(R.id.doLinearLayout01);
		ArrayList<View> siren = new ArrayList<View>();
		root.findViewsWithText(siren, "Siren", View.FIND_VIEWS_WITH_TEXT);
		((View) siren.get(0).getParent()).findViewById(R.id.doImageButton).performClick();
		assertTrue(nvr.log().toString(), nvr.log().contains("DO Front Door 'Siren' -> on"));
		assertTrue(siren());
		// The open dialog's rows now show Siren on.
		assertEquals(Arrays.asList("Siren on", "Light on"), rows(dout, R.id.doLinearLayout01, R.id.dotextView, R.id.doImageButton));
	}

	@Test
	public void ioOutputStaysWithoutThePrivilege() throws Exception {
		CameraDPTZActivity a = openCamera("guest", 0);
		clickButton(ioDialog(a), a.getString(R.string.msg_to_do));
		idle(300);
		Dialog dout = ShadowDialog.getLatestDialog();
		ViewGroup root = (ViewGroup) dout.findViewById(R.id.doLinearLayout01);
		ArrayList<View> siren = new ArrayList<View>();
		root.findViewsWithText(siren, "Siren", View.FIND_VIEWS_WITH_TEXT);
		((View) siren.get(0).getParent()).findViewById(R.id.doImageButton).performClick();
		// For guest, the same click leaves the siren off and the row unchanged.
		assertFalse(siren());
		assertEquals(Arrays.asList("Siren off", "Light on"), rows(dout, R.id.doLinearLayout01, R.id.dotextView, R.id.doImageButton));
	}

	CameraPTZActivity openPtz() throws Exception {
		CameraDPTZActivity a = openCamera("admin", 0);
		a.findViewById(R.id.tab_button_ptz).performClick();
		return follow(CameraPTZActivity.class, 5000);
	}

	/** The recorder's console lines from the n-th on. */
	List<String> console(int n) {
		List<String> log = nvr.log();
		return new ArrayList<String>(log.subList(n, log.size()));
	}

	@Test
	public void ptzDragPinchHomeAndPreset() throws Exception {
		CameraPTZActivity p = openPtz();
		int n = nvr.log().size();
		// Held 600 ms so a move is sent; the finger 60 px down tilts the camera up.
		drag(p, 160, 200, 160, 260, 600); // the finger down: the camera looks up
		doubleTap(p, false);
		pinchOut(p, 200);
		p.findViewById(R.id.tab_button_preset).performClick();
		idle(300);
		Dialog presets = ShadowDialog.getLatestDialog();
		ArrayList<View> gate = new ArrayList<View>();
		presets.getWindow().getDecorView().findViewsWithText(gate, "Gate", View.FIND_VIEWS_WITH_TEXT);
		for (String name : new String[] {"Entrance", "Parking"}) {
			ArrayList<View> other = new ArrayList<View>();
			presets.getWindow().getDecorView().findViewsWithText(other, name, View.FIND_VIEWS_WITH_TEXT);
			assertEquals(name, 1, other.size());
		}
		gate.get(0).performClick();
		List<String> c = console(n);
		// The drag gives move then stop, the double tap home then stop, the pinch zoom then stop,
		// and the preset click the last line.
		String[] ops = {"move 1 ", "stop", "home", "stop", "zoom 1 ", "stop", "preset Gate"};
		assertEquals(c.toString(), ops.length, c.size());
		for (int i = 0; i < ops.length; i++)
			assertTrue(c.get(i), c.get(i).startsWith("PTZ Front Door " + ops[i]));
		// The stop after the move reports where the camera stopped.
		assertTrue(c.get(1), c.get(1).contains("pan 0.00 tilt -0.1"));
		assertTrue(c.get(4), c.get(4).endsWith("zoom 1"));
		assertTrue(c.get(6), c.get(6).contains("pan 0.00 tilt -0.50"));
		assertHideTimerEndsWith(p);
	}

	/** Each of the eight drag sectors moves the camera the opposite way of the finger, as the recorder sees it. */
	@Test
	public void ptzSectorsMapToTheirMoves() throws Exception {
		CameraPTZActivity p = openPtz();
		int n = nvr.log().size();
		// finger dx, dy (screen, y down), then the command the app sends and the signs of the pan and tilt it gives
		int[][] sectors = {{-40, 0, 4, 1, 0}, {-40, 40, 5, 1, -1}, {0, 40, 1, 0, -1}, {40, 40, 6, -1, -1},
				{40, 0, 3, -1, 0}, {40, -40, 7, -1, 1}, {0, -40, 2, 0, 1}, {-40, -40, 8, 1, 1}};
		// Each drag plus double tap leaves four lines: move, stop, home, stop; eight sectors give
		// 32.
		for (int[] s : sectors) {
			drag(p, 160, 200, 160 + s[0], 200 + s[1], 600);
			doubleTap(p, false);
		}
		List<String> c = console(n);
		assertEquals(c.toString(), 32, c.size());
		for (int i = 0; i < 8; i++) {
			int[] s = sectors[i];
			// the recorder numbers up-left 5 and up-right 6, the app the other way round
			int sdk = s[2] == 5 ? 6 : s[2] == 6 ? 5 : s[2];
			assertTrue(c.get(4 * i), c.get(4 * i).startsWith("PTZ Front Door move " + sdk + " "));
			// Pan and tilt come from the stop line that follows each move.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("pan (\\S+) tilt (\\S+)").matcher(c.get(4 * i + 1));
			assertTrue(m.find());
			assertEquals(c.get(4 * i + 1), s[3], (int) Math.signum(Double.parseDouble(m.group(1))));
			assertEquals(c.get(4 * i + 1), s[4], (int) Math.signum(Double.parseDouble(m.group(2))));
		}
	}

	@Test
	public void directionRules() {
		float t = 10;
		assertEquals(0, Toolkit.getDirection(10, 3, t)); // not past the threshold
		assertEquals(1, Toolkit.getDirection(11, 3, t)); // right
		assertEquals(4, Toolkit.getDirection(-11, 3, t)); // left
		assertEquals(2, Toolkit.getDirection(3, 11, t)); // y > 0
		assertEquals(8, Toolkit.getDirection(3, -11, t));
		assertEquals(1, Toolkit.getDirection(11, 11, t)); // a diagonal counts as horizontal
		// The length of (6,7) is about 9.22, below 10.
		assertEquals(-1, Toolkit.getDirectionTheta(6, 7, t), 0); // shorter than the threshold
		assertEquals(0, Toolkit.getDirectionTheta(10, 0, t), 1e-9);
		assertEquals(Math.PI / 4, Toolkit.getDirectionTheta(8, 8, t), 1e-9);
		assertEquals(Math.PI, Toolkit.getDirectionTheta(-10, 0, t), 1e-9);
		assertEquals(7 * Math.PI / 4, Toolkit.getDirectionTheta(8, -8, t), 1e-9); // [0, 2 pi)
	}
}
