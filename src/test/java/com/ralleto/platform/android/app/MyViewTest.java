/*
 * Tests the saved camera views: the server list, the view edit screen and the camera screens,
 * against stub recorders under Robolectric. start launches the app and adds each recorder through
 * the list's activity-result path, so servers fill group 0 of the list after the demo server and
 * views fill group 1. Dialogs are read as the latest shadow alert dialog after idling the main
 * looper; context-menu actions go through a proxy MenuItem. The assertions read the app's four
 * per-view lists, which must keep equal sizes and matching entries after saves and after views or
 * servers are deleted.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.recorder.RecorderServer;
import com.ralleto.util.Toolkit;
import com.torlalix.torlalix.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public class MyViewTest extends AppTestBase {
	/**
	 * Replaced in viewLoginWithOneServerDown by the list the reconnect flow opens again.
	 */
	ServerListActivity list;

	/** The launcher, then each recorder added through the list's add result (app row 0 is the demo server). */
	void start(RecorderServer... rs) throws Exception {
		list = startApp();
		for (RecorderServer r : rs)
			add(r, "admin");
	}

	void add(RecorderServer r, String user) {
		// Request code 1 with RESULT_SAVE; the name is "R" plus the live port, so each stub gets
		// its own, and the user name is also the password.
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, new Intent().putExtra("ServerName", "R" + r.getLivePort())
				.putExtra("ServerAddress", "127.0.0.1").putExtra("Port", r.getLivePort()).putExtra("PlaybackPort", r.getPlaybackPort())
				.putExtra("UserName", user).putExtra("Password", user).putExtra("ConnectionType", 0));
	}

	AlertDialog dialog() throws Exception {
		// Idling first lets a dialog posted by earlier work appear; with none shown this returns
		// null.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void click(AlertDialog d, int which) throws Exception {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** In the edit screen: expands server group g (it logs in) and checks the given camera rows. */
	void pick(MyViewEditActivity mve, int g, int... rows) throws Exception {
		((ExpandableListView) mve.findViewById(R.id.mExpandableListView)).expandGroup(g);
		ListView lv = (ListView) follow(MyViewCameraListActivity.class, 10000).findViewById(R.id.my_view_camera_list);
		for (int row : rows)
			lv.performItemClick(null, row, row);
	}

	/** Saves the view; the list shows again. */
	void save(MyViewEditActivity mve) throws Exception {
		shadowOf(mve).clickMenuItem(R.id.menu_add_btn);
		// Pausing and resuming the list's controller runs it through onResume again after the
		// save.
		for (ActivityController<?> c : controllers)
			if (c.get() == list)
				c.pause().resume();
	}

	ExpandableListView groups() {
		return (ExpandableListView) list.findViewById(R.id.mExpandableListView);
	}

	String viewRow(int v) {
		// Group 1 of the list holds the views; child v is view v.
		TextView t = (TextView) groups().getExpandableListAdapter().getChildView(1, v, false, null, groups()).findViewById(R.id.server_name);
		return t.getText().toString();
	}

	void tapView(int v) {
		// Converts group 1, child v to the flat position the list view clicks on.
		groups().performItemClick(null, groups().getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, v)), 0);
	}

	CameraListActivity loginView(int v) throws Exception {
		tapView(v);
		return follow(CameraListActivity.class, 20000);
	}

	List<String> tiles(CameraListActivity cl) {
		ViewGroup rows = (ViewGroup) cl.findViewById(R.id.camera_list_layout);
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < rows.getChildCount(); i++)
			for (int j = 0; j < ((ViewGroup) rows.getChildAt(i)).getChildCount(); j++)
				names.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(j).findViewById(R.id.camera_list_name)).getText().toString());
		return names;
	}

	CameraDPTZActivity openCamera(CameraListActivity cl, int i) throws Exception {
		ViewGroup row = (ViewGroup) ((ViewGroup) cl.findViewById(R.id.camera_list_layout)).getChildAt(i / 2);
		// Only an ACTION_UP reaches the preview; tiles are two to a row, so i = 1 is row 0, column
		// 1.
		row.getChildAt(i % 2).findViewById(R.id.camera_list_preview).onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		return follow(CameraDPTZActivity.class, 5000);
	}

	/** Both recorders added, and the view "Both" of their first cameras saved. */
	void viewOfBoth(RecorderServer nvr, RecorderServer titan) throws Exception {
		start(nvr, titan);
		MyViewEditActivity mve = newView("Both");
		pick(mve, 1, 0);
		pick(mve, 2, 0);
		save(mve);
	}

	/** "+", "add view", the name (an empty one first: warning, asked again), then the edit screen. */
	MyViewEditActivity newView(String name) throws Exception {
		shadowOf(list).clickMenuItem(R.id.menu_add_btn);
		// Item 1 of the add dialog starts a new view.
		shadowOf(dialog()).clickOnItem(1);
		// Submitting an empty name brings the warning; its positive button asks for the name
		// again.
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(list.getString(R.string.my_view_input_name_empty_alert), shadowOf(dialog()).getMessage());
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		((EditText) shadowOf(dialog()).getView()).setText(name);
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		return follow(MyViewEditActivity.class, 5000);
	}

	/** Long press on row c of group g, then menu item 0 (Edit) or 1 (Delete). */
	void longPress(int g, int c, final int item) {
		final ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(null,
				ExpandableListView.getPackedPositionForChild(g, c), 0);
		// The proxy answers getItemId and getMenuInfo; every other call returns null, so one with
		// a primitive return type would fail on unboxing.
		list.onContextItemSelected((MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[] {MenuItem.class},
				(p, m, a) -> m.getName().equals("getItemId") ? (Object) item : m.getName().equals("getMenuInfo") ? info : null));
	}

	List<String> names(int v) {
		return app().myViewCameraNameList.get(v);
	}

	/** PTZ screen: the first preset of the camera's own recorder is listed and sent to it. */
	void ptzPreset(CameraDPTZActivity cam, RecorderServer r, String camera, String preset) throws Exception {
		cam.findViewById(R.id.tab_button_ptz).performClick();
		CameraPTZActivity ptz = follow(CameraPTZActivity.class, 5000);
		ptz.findViewById(R.id.tab_button_preset).performClick();
		// The first button of the first row of the preset dialog's content.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		android.widget.Button b = (android.widget.Button) ((ViewGroup) buttons.getChildAt(0)).getChildAt(0);
		// A missing button fails here with a message rather than with a NullPointerException
		// below.
		assertEquals(preset, b == null ? null : b.getText().toString());
		b.performClick();
		// The preset must reach the camera's own recorder, found in that recorder's log.
		waitFor(() -> r.log().toString().contains("PTZ " + camera + " preset " + preset), 5000);
	}

	@Test
	public void addLogInEditAndDeleteAView() throws Exception {
		RecorderServer nvr = recorder("recorder-nvr.properties"), titan = recorder("recorder-titan.properties");
		start(nvr, titan);
		MyViewEditActivity mve = newView("Both");
		pick(mve, 1, 0);
		// Group 2 is titan; rows 0 and 2 add Shop Floor and Car Park.
		pick(mve, 2, 0, 2);
		save(mve);
		assertEquals("Both", viewRow(0));

		CameraListActivity cl = loginView(0);
		assertEquals(Arrays.asList("Front Door", "Shop Floor", "Car Park"), tiles(cl));
		ptzPreset(openCamera(cl, 0), nvr, "Front Door", "Entrance");
		CameraDPTZActivity cam = openCamera(cl, 1);
		ptzPreset(cam, titan, "Shop Floor", "Counter");
		cam.findViewById(R.id.playback_button_folder).performClick();
		follow(PlaybackMenuActivity.class, 5000).findViewById(R.id.playback_menu_play).performClick();
		// Entry 0 is the demo server, 1 nvr and 2 titan.
		RemoteServer t = app().serverList.get(2);
		assertEquals("Shop Floor", t.getPlaybackNpDevicGroup().camera.get(0).name);
		assertNotNull(t.getPlaybackPlayer());
		cl.onBackPressed();
		waitFor(() -> cl.isFinishing(), 5000);

		longPress(1, 0, 0);
		((EditText) shadowOf(dialog()).getView()).setText("Renamed");
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		mve = follow(MyViewEditActivity.class, 5000);
		// Unticks Car Park and ticks Back Office.
		pick(mve, 2, 2, 1);
		save(mve);
		assertEquals("Renamed", viewRow(0));
		assertEquals(Arrays.asList("Front Door", "Shop Floor", "Back Office"), names(0));

		longPress(1, 0, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, groups().getExpandableListAdapter().getChildrenCount(1));
		// Deleting the last view leaves all four lists empty.
		assertEquals("0 0 0 0", sizes());
	}

	/** The four parallel lists of view v: server ids and their accounts; camera names and their accounts. */
	String lists(int v) {
		// Order: server ids, their accounts, camera names, then each camera's account.
		return app().myViewServerInfoList.get(v).m_manageServerIdList + " " + app().myViewUserNameOfManageServerList.get(v) + " " + names(v) + " "
				+ app().myViewUserNameOfServerList.get(v);
	}

	String sizes() {
		return app().myViewServerInfoList.size() + " " + app().myViewCameraNameList.size() + " " + app().myViewUserNameOfServerList.size() + " "
				+ app().myViewUserNameOfManageServerList.size();
	}

	@Test
	public void parallelListsAfterSaveAndAfterDeletingAServer() throws Exception {
		RecorderServer nvr = recorder("recorder-nvr.properties"), titan = recorder("recorder-titan.properties");
		start(nvr, titan);
		MyViewEditActivity mve = newView("Mixed");
		pick(mve, 1, 0, 1);
		pick(mve, 2, 0);
		save(mve);
		mve = newView("TitanOnly");
		pick(mve, 2, 1);
		save(mve);
		assertEquals("[NVR-DMS-0001, 3] [admin, admin] [Front Door, Lobby, Shop Floor] [admin, admin, admin]", lists(0));
		assertEquals("[3] [admin] [Back Office] [admin]", lists(1));

		// Deletes server row 2, titan: TitanOnly goes, and Mixed loses Shop Floor.
		longPress(0, 2, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		list.initDataStruct();
		assertEquals("Mixed", viewRow(0));
		assertEquals("1 1 1 1", sizes());
		assertEquals("[NVR-DMS-0001] [admin] [Front Door, Lobby] [admin, admin]", lists(0));
		// The remaining cameras are renumbered, so Lobby becomes order 1.
		assertEquals(1, app().myViewServerInfoList.get(0).getCameraList().get(1).getCameraOrder());
	}

	/** The nvr under two accounts: deleting one takes every nvr camera, and each view keeps its four entries and still logs in. */
	@Test
	public void deletingOneAccountOfARecorderKeepsViewsInStep() throws Exception {
		RecorderServer nvr = recorder("recorder-nvr.properties"), titan = recorder("recorder-titan.properties");
		start(nvr, titan);
		// A second nvr entry under guest, group 3 in the edit screen.
		add(nvr, "guest");
		MyViewEditActivity mve = newView("All");
		pick(mve, 1, 0);
		pick(mve, 3, 1);
		pick(mve, 2, 0);
		save(mve);
		mve = newView("Nvr");
		pick(mve, 1, 0);
		pick(mve, 3, 1);
		save(mve);

		// Deletes server row 1, the nvr admin entry.
		longPress(0, 1, 1);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		list.initDataStruct();
		assertEquals("2 2 2 2", sizes());
		assertEquals("[NVR-DMS-0001, 3] [guest, admin] [Shop Floor] [admin]", lists(0));
		// The view keeps its nvr guest entry with no cameras, so all four lists still hold two
		// entries.
		assertEquals("[NVR-DMS-0001] [guest] [] []", lists(1));
		assertEquals(Arrays.asList("Shop Floor"), tiles(loginView(0)));
	}

	/** In the edit screen, a server expanded again after its login opens its camera list once, on the same login. */
	@Test
	public void expandingALoggedInServerAgainOpensItsListOnce() throws Exception {
		start(recorder("recorder-nvr.properties"));
		MyViewEditActivity mve = newView("Again");
		pick(mve, 1);
		ExpandableListView servers = (ExpandableListView) mve.findViewById(R.id.mExpandableListView);
		// Collapses the group whose camera list pick has just opened.
		servers.collapseGroup(1);
		// Kept to check that expanding again reuses this login rather than making a new one.
		Object manager = app().serverManagerList.get(1);
		follow(MyViewCameraListActivity.class, 5000);
		servers.expandGroup(1);
		follow(MyViewCameraListActivity.class, 5000);
		idle(3000);
		// No further screen was started after the second list.
		assertNull(shadowOf(app()).getNextStartedActivity());
		assertSame(manager, app().serverManagerList.get(1));
	}

	@Test
	public void viewLoginWithEveryServerDownAfterAGoodOneWarns() throws Exception {
		RecorderServer nvr = recorder("recorder-nvr.properties"), titan = recorder("recorder-titan.properties");
		viewOfBoth(nvr, titan);
		CameraListActivity cl = loginView(0);
		cl.onBackPressed();
		waitFor(() -> cl.isFinishing(), 5000);
		nvr.stop();
		titan.stop();

		tapView(0);
		// The warning counts only once the login flag is clear and the dialog shows the
		// cannot-connect text.
		waitFor(() -> !Toolkit.loginInProgress && dialog() != null
				&& list.getString(R.string.msg_cannot_connect_server).equals(String.valueOf(shadowOf(dialog()).getMessage())), 20000);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void viewLoginWithOneServerDown() throws Exception {
		RecorderServer nvr = recorder("recorder-nvr.properties"), titan = recorder("recorder-titan.properties");
		viewOfBoth(nvr, titan);
		nvr.stop();

		CameraListActivity cl = loginView(0);
		assertEquals(Arrays.asList("Front Door", "Shop Floor"), tiles(cl));
		// The warning names the stopped server by the name add gave it.
		assertEquals(cl.getString(R.string.camera_list_unlogin_server, "R" + nvr.getLivePort()), shadowOf(dialog()).getMessage());
		assertTrue(Toolkit.retryUnLoginServerThread.isAlive());
		Toolkit.isHDView = true; // as the HD button leaves it: the stopped server's camera shows HD disabled
		CameraDPTZActivity down = openCamera(cl, 0);
		assertEquals(R.drawable.profile_original_disable, shadowOf(down.findViewById(R.id.btn_profile).getBackground()).getCreatedFromResId());
		down.onBackPressed();
		ptzPreset(openCamera(cl, 1), titan, "Shop Floor", "Counter");
		// Event 4 from titan must start an activity carrying Errorcode 4.
		titan.sendEvent(4);
		waitFor(() -> {
			Intent i = shadowOf(app()).getNextStartedActivity();
			return i != null && i.getIntExtra("Errorcode", 0) == 4;
		}, 5000);

		// A new stub on both old ports, so the retry thread can reach it.
		recorders.add(RecorderServer.start("stubs/recorder-nvr.properties", nvr.getLivePort(), nvr.getPlaybackPort()));
		waitFor(() -> dialog() != null && String.valueOf(shadowOf(dialog()).getMessage()).contains("is connected again"), 20000);
		// Confirming the reconnect opens the server list, then the camera list again.
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		list = follow(ServerListActivity.class, 10000);
		CameraListActivity again = follow(CameraListActivity.class, 20000);
		assertTrue(Toolkit.myViewUnLoginServerList.isEmpty());
		// Both servers end up logged in for the view.
		assertTrue(app().serverList.get(1).getServerLoginMyView() && app().serverList.get(2).getServerLoginMyView());
		again.onBackPressed();
		waitFor(() -> again.isFinishing(), 5000);
	}
}
