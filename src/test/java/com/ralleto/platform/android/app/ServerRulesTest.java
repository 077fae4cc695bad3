package com.ralleto.platform.android.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.recorder.RecorderServer;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The rules the server list rests on: login's probing and typing, storage, ids and edits. */
public class ServerRulesTest extends AppTestBase {
	/**
	 * Fills all fourteen fields in setServerInfo's order: name "S", a playback port one above the
	 * live port, connection type 0 (direct), P2P name "P", the direct user and password reused as
	 * the P2P account, and push enabled.
	 */
	private static RemoteServer server(String host, int port, String user, String password, String p2pId, String id, int type) {
		RemoteServer s = new RemoteServer();
		s.setServerInfo("S", host, port, port + 1, user, password, 0, "P", p2pId, user, password, true, id, type);
		return s;
	}

	/**
	 * Each call logs in with a fresh ServerManager as "admin" with id "9", then disconnects, so no
	 * session carries over to the next case; the result is the type the server holds afterwards.
	 */
	private int typeAfterLogin(RecorderServer rec, String password, String p2pId, int type, boolean ok) {
		RemoteServer s = server("127.0.0.1", rec.getLivePort(), "admin", password, p2pId, "9", type);
		ServerManager manager = new ServerManager();
		assertEquals(ok, Toolkit.login(manager, s));
		manager.DisconnectServer();
		return s.getServerType();
	}

	@Test
	public void loginProbesAndTypesANewServer() throws Exception {
		Toolkit.nuApp = app();
		// Makes a second recorder from a copy of the NVR settings whose model line reads NVRmini,
		// so it differs in the model its INFO reply reports.
		String nvrmini = new String(Files.readAllBytes(Paths.get("stubs/recorder-nvr.properties")), StandardCharsets.UTF_8).replace("model=DMS", "model=NVRmini");
		File f = File.createTempFile("nvrmini", ".properties");
		f.deleteOnExit();
		Files.write(f.toPath(), nvrmini.getBytes(StandardCharsets.UTF_8));
		// Port 0 for both lets the OS choose free ports; typeAfterLogin reads them back through
		// getLivePort.
		RecorderServer mini = RecorderServer.start(f.getPath(), 0, 0);
		recorders.add(mini);
		RecorderServer dms = recorder("recorder-nvr.properties");

		assertEquals(RemoteServer.DMS_SERVER, typeAfterLogin(dms, "admin", null, 0, true));
		assertEquals(RemoteServer.KTC_NUUO_NVR, typeAfterLogin(mini, "admin", null, 0, true));
		// The same recorder and password as the line above, with only a P2P id set on the entry,
		// is expected to be typed differently.
		assertEquals(RemoteServer.MAINCONSOLE_NAS_SERVER, typeAfterLogin(mini, "admin", "P2P-1", 0, true));
		assertEquals(RemoteServer.CRYSTAL_SERVER, typeAfterLogin(recorder("recorder-crystal.properties"), "admin", null, 0, true));
		assertEquals(RemoteServer.TITAN_SERVER, typeAfterLogin(recorder("recorder-titan.properties"), "admin", null, 0, true));
		// A wrong password stays untyped; a typed server is tried as its type only.
		assertEquals(RemoteServer.UNKNOWN_SERVER_TYPE, typeAfterLogin(dms, "wrong", null, 0, false));
		// RecorderServer answers 2 to a login whose protocol name does not match its own kind, so
		// a server already typed as crystal fails here and keeps that type.
		assertEquals(RemoteServer.CRYSTAL_SERVER, typeAfterLogin(dms, "admin", null, RemoteServer.CRYSTAL_SERVER, false));
	}

	@Test
	public void serversSavedAndLoaded() {
		RemoteServer s = server("127.0.0.1", 5150, "admin", "pw", "P2P-1", "7", 4);
		// Overwrites every field with a value unlike the helper's defaults (connection type 1,
		// push off), so a field that is not saved or not loaded shows up in the comparison.
		s.setServerInfo("Home", "127.0.0.1", 5150, 5160, "admin", "pw", 1, "Home P2P", "P2P-1", "puser", "ppw", false, "7", 4);
		app().serverList.add(s);
		app().saveConfig();
		// Reloads from storage; the size check expects the stored list to replace the one in
		// memory, not to be appended to it.
		app().onCreate();
		assertEquals(1, app().serverList.size());
		RemoteServer l = app().serverList.get(0);
		// All fields are joined into one string, so a failure shows in one diff which field did
		// not survive.
		assertEquals("Home|127.0.0.1|5150|5160|admin|pw|1|Home P2P|P2P-1|puser|ppw|false|7|4",
				l.getName() + "|" + l.getHost() + "|" + l.getPort() + "|" + l.getPlaybackPort() + "|" + l.getUserName() + "|" + l.getPassword()
						+ "|" + l.getConnectionType() + "|" + l.getP2pServerName() + "|" + l.getP2pServerId() + "|" + l.getP2pUserName()
						+ "|" + l.getP2pUserPasswd() + "|" + l.getPushNotificationEnable() + "|" + l.getServerId() + "|" + l.getServerType());
	}

	/**
	 * Carries the eleven editable fields under the keys the activity is given; the server id, the
	 * type and the push flag are not in the Intent.
	 */
	private static Intent form(RemoteServer s) {
		return new Intent().putExtra("ServerName", s.getName()).putExtra("ServerAddress", s.getHost()).putExtra("Port", s.getPort())
				.putExtra("PlaybackPort", s.getPlaybackPort()).putExtra("UserName", s.getUserName()).putExtra("Password", s.getPassword())
				.putExtra("ConnectionType", s.getConnectionType()).putExtra("P2pServerName", s.getP2pServerName())
				.putExtra("P2pServerId", s.getP2pServerId()).putExtra("P2pUserName", s.getP2pUserName()).putExtra("P2pUserPasswd", s.getP2pUserPasswd());
	}

	@Test
	public void idCounterAndIdentityChangeOfAnEdit() throws Exception {
		// Stored before the first start: the demo entry takes "1", the stored server the next id.
		app().serverList.add(server("127.0.0.1", 5150, "admin", "admin", null, null, 0));
		ServerListActivity list = startApp();
		assertEquals("1", app().serverList.get(0).getServerId());
		assertEquals("2", app().serverList.get(1).getServerId());
		// An add takes the counter + 1; a deleted id is not handed out again.
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, form(server("127.0.0.1", 5151, "admin", "admin", null, null, 0)));
		assertEquals("3", app().serverList.get(2).getServerId());
		// Leaves two entries, so the next add lands at index 2 again; it gets "4", not the freed
		// "3".
		list.deleteServer(0, 2);
		list.onActivityResult(1, ServerListActivity.RESULT_SAVE, form(server("127.0.0.1", 5151, "admin", "admin", null, null, 0)));
		RemoteServer s = app().serverList.get(2);
		assertEquals("4", s.getServerId());

		// Points the edit requests below at entry 2, the entry held in s, whose fields the
		// assertions then read.
		list.getIntent().putExtra("SelectedServerIndex", 2);
		// A change of address, user name or port takes the next counter value (5, 6, 7 in turn);
		// name, password and playback port keep the id.
		String[][] edits = {
				// field changed, expected id after the edit (REQUEST_EDIT = 2)
				{"ServerName", "4"}, {"Password", "4"}, {"PlaybackPort", "4"},
				{"ServerAddress", "5"}, {"UserName", "6"}, {"Port", "7"},
				// P2P fields do not count for a direct entry
				{"P2pServerId", "7"}};
		// Each form is built from s as it stands, so earlier edits stay in place; the Port edit,
		// for example, goes from 5151 to 5161.
		for (String[] e : edits) {
			s.setServerType(2); // not 1/3/4: no push unregistration
			Intent data = form(s);
			// Port fields are ints and get the current port + 10; every other field gets a
			// distinct string.
			if (e[0].endsWith("Port"))
				data.putExtra(e[0], s.getPort() + 10);
			else
				data.putExtra(e[0], "changed-" + e[1]);
			list.onActivityResult(2, ServerListActivity.RESULT_SAVE, data);
			assertEquals(e[0], e[1], s.getServerId());
			// The type 2 set at the top of the loop is expected to survive an edit that keeps the
			// id and to become 0 after one that changes it; UserName, for example, gives id 6 and
			// type 0.
			assertEquals(e[0], e[1].equals("4") || e[0].startsWith("P2p") ? 2 : 0, s.getServerType());
		}
		// A P2P entry is keyed on its P2P id and P2P account.
		s.setServerInfo("P", "", 0, 0, "", "", 1, "P", "P2P-1", "puser", "ppw", true, "7", 2);
		// The address and the P2P password both change here, yet the id stays "7"; only the P2P
		// user name and P2P id count.
		list.onActivityResult(2, ServerListActivity.RESULT_SAVE, form(s).putExtra("ServerAddress", "127.0.0.2").putExtra("P2pUserPasswd", "x"));
		assertEquals("7", s.getServerId());
		list.onActivityResult(2, ServerListActivity.RESULT_SAVE, form(s).putExtra("P2pUserName", "other"));
		assertEquals("8", s.getServerId());
		list.onActivityResult(2, ServerListActivity.RESULT_SAVE, form(s).putExtra("P2pServerId", "P2P-2"));
		assertEquals("9", s.getServerId());
	}
}
