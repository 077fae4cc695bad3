/*
 * Tests push notification handling with recorders started by each test: push toggled from the
 * camera screen's overflow, messages run through GCMIntentService, events listed and saved, and
 * the app's list of unregistrations still to be sent. Servers are added by handing
 * ServerListActivity.onActivityResult the intent a saved form returns. Requests to the recorder
 * are confirmed by counting its log lines with logged(), which also needs the pending
 * unregistration list empty. tapMenu rebuilds the camera screen's menu on each call, so the titles
 * it matches show the current push state.
 */
package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.actionbarsherlock.view.SubMenu;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.GCMIntentService;
import com.ralleto.recorder.RecorderServer;
import com.torlalix.torlalix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.concurrent.Callable;

/** Push notifications. The fallback to the push service is never reached: every recorder here answers. */
public class PushNotificationTest extends AppTestBase {
	/** Adds a direct server the way ServerEditActivity's RESULT_SAVE does; returns it. */
	private RemoteServer addServer(ServerListActivity list, RecorderServer r, String user) {
		Intent data = new Intent();
		// The user name also serves as password and as the row's name suffix, giving each account
		// its own server.
		data.putExtra("ServerName", "NVR " + user);
		data.putExtra("ServerAddress", "127.0.0.1");
		// With r null the ports are 1; such servers are only listed, never logged into.
		data.putExtra("Port", r == null ? 1 : r.getLivePort());
		data.putExtra("PlaybackPort", r == null ? 1 : r.getPlaybackPort());
		data.putExtra("UserName", user);
		data.putExtra("Password", user);
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, data);
		return app().serverList.get(app().serverList.size() - 1);
	}

	/** Delivers a push event as GCM does: a message intent started on the app's service. */
	private void push(String serverId, String names) throws Exception {
		// The intent is started on the app rather than passed straight in, so the manifest
		// declaration can be checked below.
		app().startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app(), GCMIntentService.class)
				.putExtra("message", "Motion").putExtra("namelist", names).putExtra("serverid", serverId)
				.putExtra("camera", "Front Door").putExtra("time", "10:00:00").putExtra("date", "2026/12/18").putExtra("type", "1"));
		// Robolectric records started services without running them; the recorded intent is then
		// handled by a service Robolectric builds.
		Intent started = shadowOf(app()).getNextStartedService();
		assertNotNull(app().getPackageManager().resolveService(started, 0)); // declared in the manifest
		Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
		idle(0);
	}

	private static EventInfo event(String serverId, String names) {
		// Shaped like a stored push event: the message is the name list, a newline and Motion, and
		// deleteServerEvent rewrites both.
		EventInfo e = new EventInfo();
		e.setEventInfo(names + "\nMotion", names, serverId, "1", "10:00:00", "2024/01/02", 1, false);
		return e;
	}

	/** Taps the camera screen's overflow entry with this title (tap false: only checks that it is there). */
	private void tapMenu(CameraDPTZActivity cam, String title, boolean tap) {
		// A fresh MenuBuilder each call, so titles such as "Push Notification: On" reflect the
		// current state; only the submenu of item 0 is searched, by exact title.
		MenuBuilder menu = new MenuBuilder(cam);
		cam.onPrepareOptionsMenu(menu);
		SubMenu sub = menu.getItem(0).getSubMenu();
		for (int i = 0; i < sub.size(); i++)
			if (sub.getItem(i).getTitle().toString().equals(title)) {
				if (tap)
					((MenuBuilder) sub).performItemAction(sub.getItem(i), 0);
				return;
			}
		// No entry with this title fails the test and names the title.
		throw new AssertionError("no menu item " + title);
	}

	private String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private Callable<Boolean> logged(final RecorderServer r, final String text, final int times) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// True only when exactly times log lines start with text and no unregistration is
				// still pending; more lines than times never satisfy it, so a repeated request is
				// caught.
				int n = 0;
				for (String line : r.log())
					if (line.startsWith(text))
						n++;
				return n == times && app().pushNotifyUnRegServerList.isEmpty();
			}
		};
	}

	@SuppressWarnings("unchecked")
	@Test
	public void pushOnOffFromTheCameraMenuThenEventListThenDelete() throws Exception {
		RecorderServer r = recorder("recorder-nvr.properties");
		ServerListActivity list = startApp();
		final RemoteServer server = addServer(list, r, "admin");
		int index = app().serverList.indexOf(server);
		ExpandableListView elv = (ExpandableListView) list.findViewById(R.id.mExpandableListView);
		// Group 0 holds the servers; the row is built from the adapter for the click.
		View row = elv.getExpandableListAdapter().getChildView(0, index, false, null, elv);
		elv.performItemClick(row, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, index)), 0);
		CameraListActivity cams = follow(CameraListActivity.class, 10000);
		View tile = cams.findViewById(R.id.camera_list_preview);
		// A DOWN and UP pair at the same time and place on the first preview opens the camera
		// screen.
		long t = SystemClock.uptimeMillis();
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
		CameraDPTZActivity cam = follow(CameraDPTZActivity.class, 5000);

		// An added server starts with push on: off unregisters this device.
		tapMenu(cam, "Push Notification: On", true);
		waitFor(logged(r, "push unregistered for device", 1), 5000);
		assertEquals("Push notification is now off.", dialogMessage());
		// With no registration id yet, the first tap only registers with the push service.
		tapMenu(cam, "Push Notification: Off", true);
		// After the first tap push stays off and the title still reads Off, so the second tap can
		// send the registration to the recorder.
		assertFalse(server.getPushNotificationEnable());
		tapMenu(cam, "Push Notification: Off", true);
		waitFor(logged(r, "push registered for device", 1), 5000);
		assertEquals("Push notification is now on.", dialogMessage());
		// tap false: this only checks that the title now reads On.
		tapMenu(cam, "Push Notification: On", false);
		// servers.dat holds a serialized List<ServerInfo>; the entry at the same index has push
		// on, so the change reached storage.
		ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), "servers.dat")));
		assertTrue(((List<ServerInfo>) in.readObject()).get(index).getPushNotificationEnable());
		in.close();

		// Events arrive as GCM delivers them; only this server's events for this account are listed, unread in bold.
		push(server.getServerId(), "admin");
		// Another account on this server, then this account on server id 99; both are stored but
		// neither is listed.
		push(server.getServerId(), "guest");
		push("99", "admin");
		tapMenu(cam, "Event List", true);
		PushNotificationEventsActivity events = follow(PushNotificationEventsActivity.class, 5000);
		ListView eventList = (ListView) events.findViewById(R.id.push_events_list);
		// Of the three pushes, only the first matches this server and account.
		assertEquals(1, eventList.getAdapter().getCount());
		TextView message = (TextView) eventList.getAdapter().getView(0, null, eventList).findViewById(R.id.push_event_message);
		assertEquals("Motion", message.getText().toString());
		assertEquals(Typeface.BOLD, message.getTypefaceStyle());
		in = new ObjectInputStream(new FileInputStream(new File(app().getFilesDir(), "push_events.dat")));
		assertEquals(3, ((List<EventInfo>) in.readObject()).size()); // what a new start reads back
		in.close();

		// Deleting the server with push on unregisters it again, and drops its events.
		list.deleteServer(0, index);
		waitFor(logged(r, "push unregistered for device", 2), 5000);
		// Only the event for this server and account is dropped; the guest event and the server 99
		// event stay.
		assertEquals(2, app().pushNotifyEventList.size());
	}

	@Test
	public void reAddressingUnregistersTheOldAddressAndAPendingServerIsRetriedOnResume() throws Exception {
		RecorderServer r = recorder("recorder-nvr.properties");
		RecorderServer other = recorder("recorder-nvr.properties");
		ServerListActivity list = startApp();
		RemoteServer server = addServer(list, r, "admin");
		String oldId = server.getServerId();
		server.setServerType(1); // as a login classifies a DMS
		// Marks the server being edited; request code 2 is used here rather than the add code 1.
		list.getIntent().putExtra("SelectedServerIndex", app().serverList.indexOf(server));
		Intent data = new Intent();
		data.putExtra("ServerAddress", "127.0.0.1");
		data.putExtra("Port", other.getLivePort());
		data.putExtra("UserName", "admin");
		data.putExtra("Password", "admin");
		// Saving a new port moves the server to the other recorder, gives it a new id and
		// unregisters the old address on r.
		list.onActivityResult(2, ServerListActivity.RESULT_SAVE, data);
		waitFor(logged(r, "push unregistered for device", 1), 5000);
		assertEquals(other.getLivePort(), server.getPort());
		assertFalse(oldId.equals(server.getServerId()));

		// An unregistration that could not reach its recorder waits in the pending list.
		RemoteServer pending = new RemoteServer();
		// A server outside the list, pointing at the other recorder with account guest, queued by
		// hand.
		pending.setServerInfo("NVR", "127.0.0.1", other.getLivePort(), 0, "guest", "guest", 0, null, null, null, null, true, "7", 1);
		list.addServerToPushNotifyUnRegList(pending);
		assertEquals(1, app().pushNotifyUnRegServerList.size());
		// Only the controller holding this list is paused and resumed; the resume must send the
		// pending unregistration to the other recorder and empty the list.
		for (ActivityController<?> c : controllers)
			if (c.get() == list)
				c.pause().resume();
		waitFor(logged(other, "push unregistered for device", 1), 5000);
	}

	@Test
	public void addServerToPushNotifyUnRegListKeepsOneEntryPerAccount() throws Exception {
		ServerListActivity list = startApp();
		RemoteServer alice = new RemoteServer();
		alice.setServerInfo("A", "127.0.0.1", 1, 2, "alice", "pw", 0, null, null, null, null, true, "5", 1);
		RemoteServer aliceOtherPort = new RemoteServer();
		aliceOtherPort.setServerInfo("A2", "127.0.0.1", 3, 4, "alice", "pw", 0, null, null, null, null, true, "6", 1);
		RemoteServer bob = new RemoteServer();
		bob.setServerInfo("B", "127.0.0.1", 1, 2, "bob", "pw", 0, null, null, null, null, true, "5", 1);
		RemoteServer p2p = new RemoteServer();
		p2p.setServerInfo("P", null, 0, 0, null, null, 1, "P2P", "P2P-1", "alice", "pw", true, "8", 4);
		RemoteServer p2pAgain = new RemoteServer();
		p2pAgain.setServerInfo("P", null, 0, 0, null, null, 1, "P2P again", "P2P-1", "alice", "pw", true, "9", 4);
		RemoteServer noHost = new RemoteServer();
		noHost.setServerInfo("N", null, 1, 2, "carol", "pw", 0, null, null, null, null, true, "10", 1);

		// Direct entries match on host and account and P2P entries on P2P id and account, and the
		// first of a matching pair is the one kept. An entry with a null host matches nothing, so
		// both adds of noHost stay: seven adds leave five entries, checked by identity in order.
		list.addServerToPushNotifyUnRegList(alice);
		list.addServerToPushNotifyUnRegList(aliceOtherPort); // same host and account: kept once
		list.addServerToPushNotifyUnRegList(bob);
		list.addServerToPushNotifyUnRegList(p2p);
		list.addServerToPushNotifyUnRegList(p2pAgain); // same P2P id and account
		list.addServerToPushNotifyUnRegList(noHost);
		list.addServerToPushNotifyUnRegList(noHost); // an entry without a host is never matched
		List<ServerInfo> pending = app().pushNotifyUnRegServerList;
		assertEquals(5, pending.size());
		assertTrue(pending.get(0) == alice && pending.get(1) == bob && pending.get(2) == p2p && pending.get(3) == noHost && pending.get(4) == noHost);
	}

	@Test
	public void deleteServerEventDropsOrRewritesTheEventsOfTheDeletedAccount() throws Exception {
		ServerListActivity list = startApp();
		// Ports of 1 and no login; only the ids and user names matter.
		RemoteServer alice = addServer(list, null, "alice");
		RemoteServer bob = addServer(list, null, "bob");
		String id = alice.getServerId();
		app().pushNotifyEventList.add(event(id, "alice")); // dropped
		app().pushNotifyEventList.add(event(id, "carol")); // another account only: kept
		app().pushNotifyEventList.add(event(id, "alice,bob")); // bob is on another server: rewritten
		app().pushNotifyEventList.add(event(id, "alice,dave")); // no other server has these: dropped
		app().pushNotifyEventList.add(event(bob.getServerId(), "alice")); // another server: kept
		app().pushNotifyEventList.add(event(id, "bob,alice")); // the deleted account last: cut too
		// Names are cut from the deleted server's events unless another server still has them.
		// "alice,bob" becomes "bob" with message "bob\nMotion", and events left with no names are
		// dropped.
		list.deleteServerEvent(alice);
		List<EventInfo> events = app().pushNotifyEventList;
		// Six events in, four out: the alice-only and "alice,dave" ones are gone.
		assertEquals(4, events.size());
		assertEquals("carol", events.get(0).getNamelist());
		assertEquals("bob", events.get(1).getNamelist());
		assertEquals("bob\nMotion", events.get(1).getEventMsg());
		assertEquals(bob.getServerId(), events.get(2).getServerID());
		assertEquals("bob", events.get(3).getNamelist());
	}
}
