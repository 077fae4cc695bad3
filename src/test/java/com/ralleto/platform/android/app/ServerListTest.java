/*
 * Tests the server list screen the way a user drives it. add() opens the edit form from the list's
 * menu, types every field, saves and passes the form's result back to the list through
 * receiveResult. row(), tap() and longPress() find server rows by their flat position in group 0.
 * Logins are judged by the camera list's preview tiles streaming, the alert dialog message and
 * Toolkit's login flags. Every test sets the list field first, since all helpers read it.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.recorder.RecorderServer;
import com.ralleto.util.Toolkit;
import com.torlalix.torlalix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The server list: adding, editing, deleting and logging in, each as a user does it from the launcher. */
public class ServerListTest extends AppTestBase {
	private ServerListActivity list;

	/** Menu "+" (then "Add server" when servers exist), the form filled, saved; the new row's server. */
	private RemoteServer add(String name, int type, String host, int port, String user, String password, String p2pId) throws Exception {
		// With no servers the add item opens the form at once; with some, a chooser appears first
		// and its item 0 is taken.
		int before = app().serverList.size();
		shadowOf(list).clickMenuItem(R.id.menu_add_btn);
		if (before > 0)
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The form's start is taken from the list's for-result queue. One entry is also taken off
		// the app's started queue, so later checks of that queue do not see the form.
		IntentForResult started = form();
		shadowOf(app()).getNextStartedActivity();
		ServerEditActivity form = launch(ServerEditActivity.class, started.intent);
		// Direct when type is 0, otherwise P2P; both sets of fields are filled either way, so one
		// call serves both.
		form.findViewById(type == 0 ? R.id.server_edit_direct : R.id.server_edit_p2p).performClick();
		type(form, R.id.server_edit_name, name);
		type(form, R.id.server_edit_address, host);
		type(form, R.id.server_edit_port, String.valueOf(port));
		type(form, R.id.server_edit_user, user);
		type(form, R.id.server_edit_password, password);
		type(form, R.id.server_edit_p2p_name, name);
		type(form, R.id.server_edit_p2p_id, p2pId);
		type(form, R.id.server_edit_p2p_user, user);
		type(form, R.id.server_edit_p2p_password, password);
		return save(form, started);
	}

	/** The form the list opened for a result, if any. */
	private IntentForResult form() {
		// Skips for-result starts of other activities; null once the queue runs out, as after
		// deleting a server while others remain.
		IntentForResult next;
		do
			next = shadowOf(list).getNextStartedActivityForResult();
		while (next != null && !next.intent.getComponent().getClassName().equals(ServerEditActivity.class.getName()));
		return next;
	}

	private RemoteServer save(ServerEditActivity form, IntentForResult started) throws Exception {
		// Save must finish the form. Its result is handed back to the list as the system would,
		// and the last server in the list is returned, which is the saved one for an add.
		form.findViewById(R.id.server_edit_save).performClick();
		assertTrue(form.isFinishing());
		shadowOf(list).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
		idle(50);
		return app().serverList.get(app().serverList.size() - 1);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private View row(int child) throws Exception {
		// Lets the list lay out before rows are looked up.
		idle(50);
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, child));
		// getChildAt counts from the first visible row, so the flat position is made relative to
		// it.
		return elv.getChildAt(flat - elv.getFirstVisiblePosition());
	}

	/** Long press on a server row, then the context menu item ("Edit" or "Delete"). */
	private void longPress(int child, String item) throws Exception {
		// The long press must be handled; then the context dialog's items are matched by their
		// text.
		assertTrue(row(child).performLongClick());
		ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (menu.getAdapter().getItem(i).toString().equals(item)) {
				menu.clickOnItem(i);
				return;
			}
		throw new AssertionError("no " + item);
	}

	private void tap(int child) throws Exception {
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		View v = row(child);
		int flat = elv.getPositionForView(v);
		// Clicks through the ExpandableListView with the row's flat position and id, as a real tap
		// does.
		elv.performItemClick(v, flat, elv.getItemIdAtPosition(flat));
	}

	private String rowText(int child) throws Exception {
		View v = row(child);
		// name|info, where info is the host, two spaces and the port for a direct server, or the
		// P2P id for a P2P one.
		return ((TextView) v.findViewById(R.id.server_name)).getText() + "|" + ((TextView) v.findViewById(R.id.server_info)).getText();
	}

	private String latestMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// null when no alert dialog has been shown since the last reset.
		return d == null ? null : String.valueOf(shadowOf(d).getMessage());
	}

	/** Waits until the login has ended in "Cannot connect to the server.", the list usable again. */
	private void cannotConnect() throws Exception {
		// Both must hold: the login flag is cleared and the cannot-connect message is showing.
		waitFor(() -> !Toolkit.loginInProgress && list.getString(R.string.msg_cannot_connect_server).equals(latestMessage()), 10000);
	}

	/** The camera list the app opened; waits until every tile shows live frames. */
	private CameraListActivity cameraList(final int cameras) throws Exception {
		// Collects every preview view in the window, requires exactly cameras of them, then waits
		// until each reports isStreaming.
		CameraListActivity cl = follow(CameraListActivity.class, 10000);
		final List<DPTZPreviewView> tiles = new ArrayList<DPTZPreviewView>();
		collect(cl.getWindow().getDecorView(), tiles);
		assertEquals(cameras, tiles.size());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				int n = 0;
				for (DPTZPreviewView t : tiles)
					n += t.isStreaming ? 1 : 0;
				return n == cameras;
			}
		}, 10000);
		return cl;
	}

	private static void collect(View v, List<DPTZPreviewView> out) {
		// Depth-first walk of the view tree that adds every preview view it finds.
		if (v instanceof DPTZPreviewView)
			out.add((DPTZPreviewView) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void addServerKeptAfterRestart() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		list = startApp();
		RemoteServer s = add("Office", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		// Child 1 because child 0 is the sample demo server the app starts with; the new server
		// gets id 2.
		assertEquals("Office|127.0.0.1  " + rec.getLivePort(), rowText(1));
		assertEquals("2", s.getServerId());
		// A restart: the app's lists re-created from storage, the launcher started again.
		app().onCreate();
		list = startApp();
		assertEquals(2, app().serverList.size());
		assertEquals("Office|127.0.0.1  " + rec.getLivePort(), rowText(1));
	}

	@Test
	public void editServerNewIdentityDropsItsViews() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		list = startApp();
		RemoteServer s = add("Office", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		// A saved view that manages server id 2 and holds one of its cameras; the four app lists
		// are filled in step.
		MyViewServerInfo view = new MyViewServerInfo();
		view.m_viewName = "Front";
		view.m_manageServerIdList.add("2");
		view.getCameraList().add(new MyViewCameraInfo("2", null, null, 0));
		app().myViewServerInfoList.add(view);
		app().myViewCameraNameList.add(new ArrayList<String>(Arrays.asList("Front Door")));
		app().myViewUserNameOfServerList.add(new ArrayList<String>(Arrays.asList("admin")));
		app().myViewUserNameOfManageServerList.add(new ArrayList<String>(Arrays.asList("admin")));

		longPress(1, "Edit");
		IntentForResult started = form();
		ServerEditActivity form = launch(ServerEditActivity.class, started.intent);
		type(form, R.id.server_edit_name, "Office 2");
		save(form, started);
		assertEquals("Office 2|127.0.0.1  " + rec.getLivePort(), rowText(1));
		// A rename keeps the id, so the view that manages it stays.
		assertEquals("2", s.getServerId());
		assertEquals(1, app().myViewServerInfoList.size());

		longPress(1, "Edit");
		started = form();
		form = launch(ServerEditActivity.class, started.intent);
		type(form, R.id.server_edit_port, String.valueOf(rec.getPlaybackPort()));
		save(form, started);
		assertEquals("Office 2|127.0.0.1  " + rec.getPlaybackPort(), rowText(1));
		// A new port gives the server a new id, 3, and the view that managed id 2 is dropped.
		assertEquals("3", s.getServerId());
		assertEquals(0, app().myViewServerInfoList.size());
	}

	@Test
	public void deleteServerLastOpensAdd() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		list = startApp();
		add("Office", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		longPress(1, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(1, app().serverList.size());
		// One server left, the demo site, and no add form is opened.
		assertEquals("Sample Demosite|demosite.example  5566", rowText(0));
		assertNull(form());
		longPress(0, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(50);
		assertEquals(0, app().serverList.size());
		// Deleting the last server opens the add form with request code 1.
		assertEquals(1, form().requestCode); // REQUEST_ADD
	}

	@Test
	public void logInThenBackLogsOut() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		list = startApp();
		RemoteServer s = add("Office", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		tap(1);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Tapping a row first shows a connecting progress dialog; it is gone once all three tiles
		// stream.
		assertEquals(list.getString(R.string.msg_connecting), shadowOf((ProgressDialog) progress).getMessage());
		CameraListActivity cl = cameraList(3);
		assertFalse(progress.isShowing());
		// The login marks this recorder as a DMS server.
		assertEquals(RemoteServer.DMS_SERVER, s.getServerType());

		cl.onBackPressed();
		waitFor(() -> cl.isFinishing(), 5000);
		// Leaving the camera list logs out: no live player, helper stopped, login flag off and
		// every camera disconnected.
		assertNull(s.getLiveViewPlayer());
		assertFalse(s.getServerHelper().isRunning());
		assertFalse(Toolkit.islogin);
		for (int i = 0; i < s.cameraSize(); i++)
			assertEquals(CameraStreamingHandle.CameraDisconnected, s.getCameraStreamingHandle(i).getCameraStatus());
	}

	@Test
	public void wrongPasswordOrPortCannotConnect() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		// Binding port 0 and closing the socket leaves a port with nothing listening, for the
		// bad-port server.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		list = startApp();
		add("Bad password", 0, "127.0.0.1", rec.getLivePort(), "admin", "wrong", "");
		add("Bad port", 0, "127.0.0.1", closed.getLocalPort(), "admin", "admin", "");
		for (int child = 1; child <= 2; child++) {
			tap(child);
			cannotConnect();
			// A failed login starts no screen and hides the progress dialog.
			assertNull(shadowOf(app()).getNextStartedActivity());
			assertFalse(app().progressDialog.isShowing());
			// Clears the alert history, so the next cannotConnect waits for that login's own
			// message.
			ShadowAlertDialog.reset();
		}
	}

	@Test
	public void crystalGoesThroughRecordingServers() throws Exception {
		RecorderServer rec = recorder("recorder-crystal.properties");
		list = startApp();
		RemoteServer s = add("Crystal", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		tap(1);
		final MyViewRecordServerListActivity rs = follow(MyViewRecordServerListActivity.class, 10000);
		final ListView lv = (ListView) rs.findViewById(R.id.record_server_list);
		// A Crystal login first lists two recording servers; picking the first leads to a camera
		// list with two tiles.
		waitFor(() -> lv.getAdapter().getCount() == 2, 5000);
		assertEquals("Recording Server A", lv.getAdapter().getItem(0));
		lv.performItemClick(null, 0, 0);
		cameraList(2);
		assertEquals(RemoteServer.CRYSTAL_SERVER, s.getServerType());
	}

	@Test
	public void p2pGoesThroughTheTunnel() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		File settings = File.createTempFile("p2p", ".properties");
		settings.deleteOnExit();
		FileWriter w = new FileWriter(settings);
		// Maps the P2P id TEST-P2P to the recorder's address and ports in a temp file named by the
		// p2p.settings property.
		w.write("TEST-P2P=127.0.0.1:" + rec.getLivePort() + ":" + rec.getPlaybackPort() + "\n");
		w.close();
		System.setProperty("p2p.settings", settings.getPath());
		try {
			list = startApp();
			add("Home", 1, "", 0, "admin", "admin", "TEST-P2P");
			// A P2P row shows its P2P id as the info.
			assertEquals("Home|TEST-P2P", rowText(1));
			tap(1);
			follow(P2pProgressActivity.class, 10000);
			cameraList(3);
		} finally {
			// Cleared in finally, so later tests never see the property.
			System.clearProperty("p2p.settings");
		}
	}

	@Test
	public void p2pWithoutIdCannotConnect() throws Exception {
		list = startApp();
		// An empty P2P id still saves, and tapping it reaches the P2P progress screen before the
		// cannot-connect message.
		add("Home", 1, "", 0, "admin", "admin", "");
		tap(1);
		follow(P2pProgressActivity.class, 10000);
		cannotConnect();
	}

	@Test
	public void p2pWithoutIdCanBeEdited() throws Exception {
		list = startApp();
		add("Home", 1, "", 0, "admin", "admin", "");
		longPress(1, "Edit");
		IntentForResult started = form();
		ServerEditActivity form = launch(ServerEditActivity.class, started.intent);
		type(form, R.id.server_edit_p2p_id, "TEST-P2P");
		save(form, started);
		// After the edit the row shows the new id.
		assertEquals("Home|TEST-P2P", rowText(1));
	}

	@Test
	public void aboutAndServerEvent() throws Exception {
		RecorderServer rec = recorder("recorder-nvr.properties");
		list = startApp();
		shadowOf(list).clickMenuItem(R.id.menu_info_btn);
		// About shows msg_about as its title and the version text followed by 1.0.
		assertEquals(list.getString(R.string.msg_about), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertEquals(list.getString(R.string.msg_version) + " 1.0", latestMessage());

		add("Office", 0, "127.0.0.1", rec.getLivePort(), "admin", "admin", "");
		tap(1);
		cameraList(3);
		// Event 2 from the recorder while logged in returns to the server list with the
		// disconnected message and logs out.
		rec.sendEvent(2);
		follow(ServerListActivity.class, 10000);
		// That message is in the dialog's own view, a TextView.
		TextView message = (TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals(list.getString(R.string.msg_event_server_disconnected), message.getText().toString());
		assertFalse(Toolkit.islogin);
	}
}
