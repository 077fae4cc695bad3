/*
 * Drives playback end to end under Robolectric against recorders the tests start. menu() adds a
 * recorder to the server list, logs in and walks through the camera list and camera screen to the
 * playback menu. play() fills that menu's date, time, duration and record-file pickers and taps
 * play. The tests then either follow into PlaybackStartActivity or, through check(), read the
 * intent the menu started. The fields carry state between these helpers: server is the last server
 * added, camera is the camera screen the menu was opened from, and menu is a playback menu still
 * open for check(). time() turns the player's current frame time into milliseconds so positions
 * can be asserted exactly.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.recorder.RecorderServer;
import com.ralleto.sdk.NpDateTime;
import com.torlalix.torlalix.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.concurrent.Callable;

/** Playback: camera screen folder -> PlaybackMenuActivity -> PlaybackStartActivity, against the recorder stand-in. */
public class PlaybackTest extends AppTestBase {
	/**
	 * The server added by the latest menu() call; time() and the final reconnect check read its
	 * playback player and camera status.
	 */
	private RemoteServer server;
	/**
	 * Controller of the camera screen whose folder button opened the menu; check() taps that
	 * button again through it, and the first test pauses and resumes it to make the live camera
	 * reconnect.
	 */
	private ActivityController<?> camera;

	/** Adds the recorder as the add screen returns it, taps its row, a camera tile, then the folder button. */
	private PlaybackMenuActivity menu(RecorderServer r, String p2pId, int tile) throws Exception {
		ServerListActivity list = startApp();
		// Hands the list the result a saved add form would return, so the server is added without
		// driving the form; the recorder's own live and playback ports are used, and a null p2pId
		// leaves that extra null.
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, new Intent().putExtra("ServerName", "NVR")
				.putExtra("ServerAddress", "127.0.0.1").putExtra("Port", r.getLivePort()).putExtra("PlaybackPort", r.getPlaybackPort())
				.putExtra("UserName", "admin").putExtra("Password", "admin").putExtra("ConnectionType", 0).putExtra("P2pServerId", p2pId));
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// The new server is the last entry, and its index n doubles as its child position in group
		// 0 for the click below.
		int n = app().serverList.size() - 1;
		server = app().serverList.get(n);
		// Expanding group 0 gives its children flat positions, which the item click needs.
		elv.expandGroup(0);
		// getChildView builds the row from the adapter instead of finding it on screen; the click
		// with that flat position leads to the camera list.
		elv.performItemClick(elv.getExpandableListAdapter().getChildView(0, n, true, null, elv),
				elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, n)), 0);
		CameraListActivity cams = follow(CameraListActivity.class, 10000);
		ViewGroup row = (ViewGroup) ((ViewGroup) cams.findViewById(R.id.camera_list_layout)).getChildAt(0);
		// A lone ACTION_UP at (5, 5) on the preview opens the camera screen; tile picks the column
		// in the first row, so tile 1 is the second camera.
		row.getChildAt(tile).findViewById(R.id.camera_list_preview).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		follow(CameraDPTZActivity.class, 5000).findViewById(R.id.playback_button_folder).performClick();
		// Must be read right after the folder tap and before the menu is followed, while the
		// camera screen is still the newest controller.
		camera = controllers.get(controllers.size() - 1);
		return follow(PlaybackMenuActivity.class, 5000);
	}

	/** Picks the date and time in the menu's dialogs (reopened and cancelled if `reopen`), the duration and the record file, then taps play. */
	private void play(PlaybackMenuActivity menu, Calendar at, int duration, int file, boolean reopen) throws Exception {
		menu.findViewById(R.id.datepickerbutton).performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH counts from zero, as DatePickerDialog.updateDate does, so the value
		// passes through unchanged.
		d.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		// The positive button is what makes the menu keep the picked date; the time dialog below
		// works the same way.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		menu.findViewById(R.id.timepickerbutton).performClick();
		TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
		t.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		t.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With reopen true both pickers are opened again and closed with the negative button;
		// otherwise the empty array skips the loop.
		for (int button : reopen ? new int[] {R.id.datepickerbutton, R.id.timepickerbutton} : new int[0]) {
			menu.findViewById(button).performClick();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		}
		((Spinner) menu.findViewById(R.id.timeSpinnner)).setSelection(duration);
		((Spinner) menu.findViewById(R.id.profileSpinnner)).setSelection(file);
		// Gives the spinners' selection callbacks a chance to run before play is tapped.
		idle(100);
		menu.findViewById(R.id.playback_menu_play).performClick();
	}

	/** The recorded time of the last frame that arrived, in ms from `from`. */
	private long time(long from) {
		// Builds epoch milliseconds from the player's frame time in the default time zone and
		// subtracts from. The month is handed to Calendar.set as it comes, so results only line up
		// with from if the player counts months as Calendar does. Example: a frame at 10:01:00.200
		// with from at 10:00:00.000 gives 60200.
		NpDateTime t = new NpDateTime();
		server.getPlaybackPlayer().getTime(t);
		Calendar c = Calendar.getInstance();
		c.set(t.m_year, t.m_month, t.m_day, t.m_hour, t.m_minute, t.m_second);
		c.set(Calendar.MILLISECOND, t.m_milliSecond);
		return c.getTimeInMillis() - from;
	}

	/**
	 * Logs in with no P2P id, opens camera 0's menu and plays from at with duration index 2 (120
	 * s, as the first test checks) and record file 1. It then waits up to 5 s until the time label
	 * shows four digits and a slash, a date, which the tests take as playback being up.
	 */
	private PlaybackStartActivity started(RecorderServer r, Calendar at) throws Exception {
		PlaybackMenuActivity menu = menu(r, null, 0);
		play(menu, at, 2, 0, false);
		final PlaybackStartActivity play = follow(PlaybackStartActivity.class, 5000);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) play.findViewById(R.id.dptz_textview)).getText().toString().matches("\\d{4}/.*");
			}
		}, 5000);
		return play;
	}

	/** Ten minutes before the recorder started (inside both record files of camera 1), or its midnight if that is later. */
	private Calendar beforeStart() {
		// Seconds and milliseconds are cleared, so every value the tests derive from this start is
		// a whole minute.
		Calendar at = Calendar.getInstance();
		at.set(Calendar.SECOND, 0);
		at.set(Calendar.MILLISECOND, 0);
		// Midnight of today, found by subtracting the minutes since midnight. At 10:25 that is 625
		// minutes, 37 500 000 ms.
		long midnight = at.getTimeInMillis() - (at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE)) * 60000L;
		// The later of midnight and ten minutes back. At 10:25 this gives 10:15; at 00:04 ten
		// minutes back would fall on the previous day, so 00:00 is used.
		at.setTimeInMillis(Math.max(midnight, at.getTimeInMillis() - 10 * 60000));
		return at;
	}

	@Test
	public void playsPausesAndSnapshotsARecording() throws Exception {
		Calendar at = beforeStart();
		final long start = at.getTimeInMillis();
		final PlaybackStartActivity play = started(recorder("recorder-nvr.properties"), at);
		// Duration index 2 in the menu reaches the playback screen as 120 in the Duration extra.
		assertEquals(120, play.getIntent().getIntExtra("Duration", 0));
		// Before play is pressed, the frame shown is within a second of the chosen start.
		assertTrue(time(start) < 1000);
		// The play button toggles: this tap plays and the tap after the check pauses.
		play.findViewById(R.id.play_playback_btn).performClick();
		idle(1000);
		long t = time(start);
		// One second of idling must yield at least 600 ms of recording, which leaves slack for a
		// slow run.
		assertTrue("plays: " + t, t >= 600);
		play.findViewById(R.id.play_playback_btn).performClick();
		// 400 ms lets playback come to rest before sampling; the time must then stay put over
		// another 600 ms.
		idle(400);
		t = time(start);
		idle(600);
		assertEquals("paused", t, time(start));
		SeekBar bar = (SeekBar) play.findViewById(R.id.playbackSeekbar);
		// The drag is replayed through the bar's own listener: start tracking, set progress, stop
		// tracking. With the 120 s range, 50 is expected to land at 60000 ms, halfway.
		shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle(500);
		assertEquals(60000, time(start));
		play.findViewById(R.id.next_frame_btn).performClick();
		idle(500);
		// One frame forward is 200 ms here, and one frame back returns exactly to 60000.
		assertEquals(60200, time(start));
		play.findViewById(R.id.previous_frame_btn).performClick();
		idle(500);
		assertEquals(60000, time(start));
		// Total bytes written to any AudioTrack; the one-element array lets the anonymous listener
		// add to it.
		final int[] sound = new int[1];
		ShadowAudioTrack.addAudioDataListener(new ShadowAudioTrack.OnAudioDataWrittenListener() {
			public void onAudioDataWritten(android.media.AudioTrack track, byte[] data, android.media.AudioFormat format) {
				sound[0] += data.length;
			}
		});
		play.findViewById(R.id.speed_btn).performClick();
		AlertDialog speed = (AlertDialog) ShadowDialog.getLatestDialog();
		// Item 4 of the speed list. After one second of idling, at least 2.5 s of recording must
		// have passed beyond 60000, so this item plays faster than 2x.
		shadowOf(speed).clickOnItem(4);
		// The negative button closes the speed dialog, and the choice made by the item click stays
		// in effect.
		speed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		play.findViewById(R.id.play_playback_btn).performClick();
		idle(1000);
		t = time(start);
		assertTrue("4x: " + t, t >= 62500);
		// Audio starts off, so playing at speed has written nothing.
		assertEquals("audio off", 0, sound[0]);
		// Record file 2 (320x240 frames here, file 1 sends 640x480) from the same recorded time.
		assertEquals(640, (int) CameraStreamingHandle.glFrameRenderer.getWidth());
		// Record file 2 chosen, then cancelled: a later OK keeps record file 1.
		play.findViewById(R.id.profile_btn).performClick();
		// In this dialog only the negative button switches the record file: choosing item 1 with
		// the positive button, then cancelling a second time, leaves the 640-wide frames.
		AlertDialog file = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(file).clickOnItem(1);
		file.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		play.findViewById(R.id.profile_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// 1.5 s gives any switch time to show before the width is checked.
		idle(1500);
		assertEquals(640, (int) CameraStreamingHandle.glFrameRenderer.getWidth());
		play.findViewById(R.id.profile_btn).performClick();
		file = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position sampled just before the switch; record file 2 must resume within one second of
		// it.
		t = time(start);
		shadowOf(file).clickOnItem(1);
		file.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// 320-wide frames mark that record file 2 is now playing.
				return CameraStreamingHandle.glFrameRenderer.getWidth() == 320;
			}
		}, 3000);
		assertTrue(Math.abs(time(start) - t) < 1000);
		// More than 500 ms of progress after the switch shows record file 2 keeps playing rather
		// than stalling.
		final long switched = time(start);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return time(start) - switched > 500;
			}
		}, 3000);
		// Snapshot (Save) pauses and writes a picture; with audio on, playing sounds.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// An ActionBarSherlock MenuBuilder filled by onPrepareOptionsMenu gives the screen's
		// overflow: item 0 holds a submenu with Snapshot as item 0 and the audio toggle as item 1.
		MenuBuilder m = new MenuBuilder(play);
		play.onPrepareOptionsMenu(m);
		SubMenu sub = m.getItem(0).getSubMenu();
		((MenuBuilder) sub).performItemAction(sub.getItem(0), 0);
		// Item 0 of the snapshot dialog is Save; external storage was marked mounted above so the
		// picture can be written.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		assertEquals(play.getString(R.string.snapshot_text_save_success), ShadowToast.getTextOfLatestToast());
		File[] pictures = new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles();
		// Exactly one non-empty file in Pictures after the first Save.
		assertTrue(pictures.length == 1 && pictures[0].length() > 0);
		// The frame time in whole seconds since the epoch (from is 0); the second snapshot waits
		// until this moves on to a later second.
		final long shot = time(0) / 1000;
		// While audio is off the toggle's title is msg_audio_off; tapping it turns audio on.
		assertEquals(play.getString(R.string.msg_audio_off), sub.getItem(1).getTitle());
		((MenuBuilder) sub).performItemAction(sub.getItem(1), 0);
		// The snapshot paused playback, so this tap plays again, and the sound counter must now
		// grow.
		play.findViewById(R.id.play_playback_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return sound[0] > 0;
			}
		}, 3000);
		// A snapshot a second later is a new picture.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return time(0) / 1000 > shot;
			}
		}, 3000);
		((MenuBuilder) sub).performItemAction(sub.getItem(0), 0);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// The second Save, taken at a later recorded second, adds a second file.
		assertEquals(2, new File(Environment.getExternalStorageDirectory(), "Pictures").listFiles().length);
		play.findViewById(R.id.play_playback_btn).performClick();
		// Back: the live camera reconnects.
		play.onBackPressed();
		assertTrue(play.isFinishing());
		// The camera screen's controller is paused and resumed, after which camera 0 must report
		// CameraConnected within 5 s.
		camera.pause().resume();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return server.getCameraInfo(0).getCameraStatus() == CameraStreamingHandle.CameraConnected;
			}
		}, 5000);
	}

	/** The playback screen relaunched from its folder button on a range the recorder holds nothing of: "no data", and it closes. */
	@Test
	public void noDataOnPlaybackScreen() throws Exception {
		PlaybackStartActivity play = started(recorder("recorder-nvr.properties"), beforeStart());
		// The test then launches the screen itself, from a copy of the current intent with Year
		// and EndYear one lower, a range a year back where the recorder holds nothing.
		play.findViewById(R.id.tab_button_folder).performClick();
		Intent empty = new Intent(play.getIntent());
		for (String k : new String[] {"Year", "EndYear"})
			empty.putExtra(k, play.getIntent().getIntExtra(k, 0) - 1);
		// The running playback screen's controller, read before launch() adds the new one.
		ActivityController<?> first = controllers.get(controllers.size() - 1);
		final PlaybackStartActivity again = launch(PlaybackStartActivity.class, empty);
		first.pause().stop().destroy(); // CLEAR_TOP
		// The new screen finishes on its own; the 200 ms after that lets its no-data toast be
		// posted.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.isFinishing();
			}
		}, 5000);
		idle(200);
		assertEquals(again.getString(R.string.msg_playback_no_data), ShadowToast.getTextOfLatestToast());
	}

	/** The test recorder (src/test/resources) as `model`: DMS is type 1, NVRmini type 3 or, with a P2P id, type 4. */
	private Calendar checkRecorder(String model, String p2pId, int tile) throws Exception {
		// Taken before the recorder starts; check() only sets hour and minute on it, so the day
		// stays this one.
		Calendar day = Calendar.getInstance();
		File f = File.createTempFile("recorder", ".properties");
		f.deleteOnExit();
		// recorder-playback.properties is copied to a temp file with a model line appended; the
		// file is deleted when the JVM exits.
		String s = new String(Files.readAllBytes(Paths.get("src/test/resources/recorder-playback.properties")), "UTF-8");
		Files.write(f.toPath(), (s + "\nmodel=" + model + "\n").getBytes("UTF-8"));
		// The ports used are read back later through getLivePort and getPlaybackPort.
		RecorderServer r = RecorderServer.start(f.getPath(), 0, 0);
		recorders.add(r);
		// Leaves the menu open in the field, so the first check() uses it without tapping the
		// folder button.
		menu = menu(r, p2pId, tile);
		return day;
	}

	/**
	 * A playback menu still open, or null; check() clears it after every play, so the next check
	 * opens it again from the camera screen.
	 */
	private PlaybackMenuActivity menu;

	/** Plays from hh:mm of the recorder's day for the duration at `duration` in the list; the range sent to the playback screen, or null. */
	private Intent check(Calendar day, int hh, int mm, int duration) throws Exception {
		return check(day, hh, mm, duration, 0, false);
	}

	private Intent check(Calendar day, int hh, int mm, int duration, int file, boolean reopen) throws Exception {
		// Each play leaves the menu, so any later check reopens it from the camera screen's folder
		// button.
		if (menu == null) {
			((Activity) camera.get()).findViewById(R.id.playback_button_folder).performClick();
			menu = follow(PlaybackMenuActivity.class, 5000);
		}
		day.set(Calendar.HOUR_OF_DAY, hh);
		day.set(Calendar.MINUTE, mm);
		play(menu, day, duration, file, reopen);
		menu = null;
		idle(100);
		// The next started intent; if it is not the playback screen, the one after it is taken.
		// null means nothing was started, as when there is no data.
		Intent i = shadowOf(app()).getNextStartedActivity();
		if (i != null && !i.getComponent().getClassName().equals(PlaybackStartActivity.class.getName()))
			i = shadowOf(app()).getNextStartedActivity();
		// Adds an "at" extra of hh:mm:ss+Duration, so Hour 10, Minute 58, Second 0 and Duration
		// 120 give "10:58:00+120" for a single comparison.
		return i == null ? null : i.putExtra("at", String.format("%02d:%02d:%02d+%d", i.getIntExtra("Hour", 0), i.getIntExtra("Minute", 0),
				i.getIntExtra("Second", 0), i.getIntExtra("Duration", 0)));
	}

	@Test
	public void recordFoundMovesStartOrTrimsEnd() throws Exception {
		Calendar day = checkRecorder("DMS", null, 0);
		// Duration index 0 is 30 s; 10:30 lies inside the record, so the start stays.
		assertEquals("10:30:00+30", check(day, 10, 30, 0).getStringExtra("at"));
		// Index 3 is a five-minute window: 09:58 to 10:03. The record begins at 10:00, so the
		// start moves there and 180 s remain.
		assertEquals("10:00:00+180", check(day, 9, 58, 3).getStringExtra("at"));
		// The window 10:58 to 11:03 runs past the record's end at 11:00, so the length is cut to
		// 120 s and EndHour is 11.
		Intent end = check(day, 10, 58, 3);
		assertEquals("10:58:00+120", end.getStringExtra("at"));
		assertEquals(11, end.getIntExtra("EndHour", 0));
		// The date and time pickers opened again and cancelled keep the time chosen.
		assertEquals("10:30:00+30", check(day, 10, 30, 0, 0, true).getStringExtra("at"));
	}

	/** Record file 2 (from 09:59 to 10:50) is checked from the time chosen and with its own end. */
	@Test
	public void recordFile2CheckedOnItsOwn() throws Exception {
		// Camera tile 0 of a DMS recorder, the same one the previous test uses.
		Calendar day = checkRecorder("DMS", null, 0);
		// File 1 moves the start to 10:00; file 2 starts at 09:59, inside the window from 09:58.
		Intent i = check(day, 9, 58, 3, 1, false);
		// Start and Duration follow record file 1, while Hour2 and Minute2 carry record file 2's
		// own start, 09:59, compared as 599 minutes of the day.
		assertEquals("10:00:00+180", i.getStringExtra("at"));
		assertEquals(9 * 60 + 59, i.getIntExtra("Hour2", 0) * 60 + i.getIntExtra("Minute2", 0));
		// File 1 ends at 11:00 inside the window to 11:03; file 2 has nothing there and keeps 11:03.
		i = check(day, 10, 58, 3, 0, false);
		// EndHour2 and EndMinute2 stay at the window's end, 11:03, which is 663 minutes.
		assertEquals(11 * 60 + 3, i.getIntExtra("EndHour2", 0) * 60 + i.getIntExtra("EndMinute2", 0));
	}

	/** Switching the record file when the recorder takes no new playback stream: the screen answers again. */
	@Test
	public void recordFileSwitchWithNoAnswerGivesUp() throws Exception {
		RecorderServer r = recorder("recorder-nvr.properties");
		PlaybackStartActivity play = started(r, beforeStart());
		((java.net.ServerSocket) field(r, "playback")).close();
		play.findViewById(R.id.profile_btn).performClick();
		AlertDialog file = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(file).clickOnItem(1);
		// The negative button is the one that switches the record file; the tap plus 100 ms of
		// idling must return within 8 s.
		long t = System.currentTimeMillis();
		file.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertTrue(System.currentTimeMillis() - t < 8000);
		// Leaving ends the screen's check thread, which would take the next test's first image.
		play.onBackPressed();
	}

	@Test
	public void noRecordShowsNoData() throws Exception {
		// At 12:00 the record has nothing, so no playback screen starts and the toast prefixes
		// "Record 1:" to the no-data message.
		assertNull(check(checkRecorder("DMS", null, 0), 12, 0, 0));
		assertEquals("Record 1:" + app().getString(R.string.msg_playback_no_data), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scheduleNeededOnTypes134() throws Exception {
		// Each row gives a model, a P2P id and the server type the login must assign. Each pass
		// starts a new recorder and logs in on tile 1, the second camera. At 10:30 for 30 s there
		// is nothing. From 10:35 with index 4 the window reaches 10:45, and data from 10:40 gives
		// 300 s.
		for (String[] type : new String[][] {{"DMS", null, "1"}, {"NVRmini", null, "3"}, {"NVRmini", "P2P-1", "4"}}) {
			Calendar day = checkRecorder(type[0], type[1], 1);
			assertEquals(Integer.parseInt(type[2]), server.getServerType());
			assertNull(check(day, 10, 30, 0));
			assertEquals("10:40:00+300", check(day, 10, 35, 4).getStringExtra("at"));
		}
	}
}
