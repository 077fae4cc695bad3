// Stand-in for the vendor SDK's ServerManager (com.ralleto.sdk): login and requests over TCP to the recorder stand-in.
package com.ralleto.sdk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ServerManager {
	public enum NpServerType { MAINCONSOLE_LIVEVIEWER, MAINCONSOLE_PLAYBACK, CRYSTAL, TITAN }

	NpServerType type;
	String host, user, pass;
	int port;
	private NpLink ctrl, events;
	private volatile ServerEventHandle eventHandle;

	/** 0 = logged in; -1 = no recorder at host:port; 1 = wrong user or password; 2 = the recorder is of another kind. */
	public int ConnectServer(NpServerType type, String host, int port, String user, String pass) {
		int rc = ConnectServerLite(type, host, port, user, pass);
		if (rc == 0) {
			try {
				events = NpLink.open(this, "EVENTS", null);
				listenEvents(events);
			} catch (IOException e) {
				events = null;
			}
		}
		return rc;
	}

	/** Login without the server event channel. */
	public synchronized int ConnectServerLite(NpServerType type, String host, int port, String user, String pass) {
		DisconnectServer();
		this.type = type;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		try {
			NpLink l = new NpLink(host, port, "CTRL", type, user, pass);
			if (l.rc == 0)
				ctrl = l;
			return l.rc;
		} catch (IOException e) {
			return -1;
		}
	}

	public synchronized int DisconnectServer() {
		if (ctrl != null)
			ctrl.close();
		if (events != null)
			events.close();
		ctrl = events = null;
		return 0;
	}

	/** Whether the logged-in user may drive digital outputs (from the recorder's settings). */
	public boolean HasIOPrivilege() {
		NpLink l = ctrl;
		return l != null && l.ioPrivilege;
	}

	public void SetServerEventHandle(ServerEventHandle h) {
		eventHandle = h;
	}

	private void listenEvents(final NpLink l) {
		Thread t = new Thread("NpEvents") {
			public void run() {
				try {
					l.socket.setSoTimeout(0);
					while (true) {
						int code = l.in.readInt();
						ServerEventHandle h = eventHandle;
						if (h != null)
							h.onServerEvent(code);
					}
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	private int call(String line, StringBuilder reply) {
		NpLink l = ctrl;
		if (l == null)
			return -1;
		try {
			return l.call(line, reply);
		} catch (IOException e) {
			return -1;
		}
	}

	private String[][] ask(String line, int[] rc) {
		StringBuilder sb = new StringBuilder();
		rc[0] = call(line, sb);
		return NpLink.rows(sb);
	}

	private static String id(long c, long l) {
		return "\t" + c + "\t" + l;
	}

	public LiveViewPlayer CreateLiveViewPlayer() {
		return new LiveViewPlayer(this);
	}

	public PlaybackPlayer CreatePlaybackPlayer() {
		return new PlaybackPlayer(this);
	}

	public int DestroyPlaybackPlayer(PlaybackPlayer player) {
		if (player != null)
			player.close();
		return 0;
	}

	public int GetServerIdentification(StringBuilder out) {
		return call("ID", out);
	}

	public int GetServerInfo(NpServerInfo info) {
		int[] rc = new int[1];
		for (String[] r : ask("INFO", rc)) {
			info.serverType = r[0];
			info.oemName = r[1];
		}
		return rc[0];
	}

	public int UpdateProfileInfo() {
		return call("PING", null);
	}

	public int UpdateIODeviceInfo() {
		return call("PING", null);
	}

	public int UpdateDeviceInfo(NpIDExt recordingServer, NpIDExt[] devices) {
		return call("PING", null);
	}

	public int UpdateAudioInfo(NpID id) {
		return call("PING", null);
	}

	public int UpdateDevicePTZInfo(NpID id) {
		return call("PING", null);
	}

	public int GetRecordingServerList(NpServerList list) {
		int[] rc = new int[1];
		list.m_list.clear();
		for (String[] r : ask("SERVERS", rc)) {
			NpServerList.NpServer s = new NpServerList.NpServer();
			s.m_id = new NpIDExt(Long.parseLong(r[0]), Long.parseLong(r[1]));
			s.m_name = r[2];
			list.m_list.add(s);
		}
		return rc[0];
	}

	/** Rows: C c l name ptz audio profiles (MINIMUM,LOW,NORMAL,ORIGINAL as WxH, 0x0 = none), then I/O c l name for its inputs/outputs. */
	public int GetCameraDeviceList(NpDeviceGroup group) {
		int[] rc = new int[1];
		group.camera.clear();
		NpDevice d = null;
		for (String[] r : ask("DEVICES", rc)) {
			NpSubDevice s = new NpSubDevice();
			s.id = new NpID(Integer.parseInt(r[1]), Integer.parseInt(r[2]));
			s.name = r[3];
			if (r[0].equals("C")) {
				d = new NpDevice();
				d.id = s.id;
				d.name = s.name;
				d.sensorList.add(s);
				if (r[4].equals("1"))
					d.ptzList.add(s);
				if (r[5].equals("1"))
					d.audioList.add(s);
				profiles(r[6], d.profileList);
				group.camera.add(d);
			} else
				(r[0].equals("I") ? d.diList : d.doList).add(s);
		}
		return rc[0];
	}

	public int GetCameraDeviceList(NpDeviceGroupExt group) {
		return deviceListExt(group, "DEVICES");
	}

	/** The cameras of one recording server (crystal). */
	public int GetCameraDeviceList(NpDeviceGroupExt group, NpIDExt recordingServer) {
		return deviceListExt(group, "DEVICES\t" + recordingServer.centralID);
	}

	private int deviceListExt(NpDeviceGroupExt group, String request) {
		int[] rc = new int[1];
		group.camera.clear();
		group.IOBox.clear();
		NpDeviceExt d = null;
		for (String[] r : ask(request, rc)) {
			NpSubDeviceExt s = new NpSubDeviceExt();
			s.id = new NpIDExt(Long.parseLong(r[1]), Long.parseLong(r[2]));
			s.name = r[3];
			if (r[0].equals("C")) {
				d = new NpDeviceExt();
				d.id = s.id;
				d.name = s.name;
				d.sensorList.add(s);
				if (r[4].equals("1"))
					d.ptzList.add(s);
				if (r[5].equals("1"))
					d.audioList.add(s);
				profiles(r[6], d.profileList);
				group.camera.add(d);
			} else
				(r[0].equals("I") ? d.diList : d.doList).add(s);
		}
		return rc[0];
	}

	private static void profiles(String s, java.util.Map<NpDefine.NpStreamProfile, NpScale> out) {
		String[] p = s.split(",");
		for (int i = 0; i < p.length; i++) {
			String[] wh = p[i].split("x");
			NpScale sc = new NpScale();
			sc.width = Integer.parseInt(wh[0]);
			sc.height = Integer.parseInt(wh[1]);
			if (sc.width > 0)
				out.put(NpDefine.NpStreamProfile.values()[i], sc);
		}
	}

	/** IsSupported(NpDeviceCapability.TALK = 2), PTZ = 1, AUDIO = 3. */
	public int GetDeviceCapability(NpID id, NpDeviceCapability cap) {
		StringBuilder sb = new StringBuilder();
		int rc = call("CAPS" + id(id.centralID, id.localID), sb);
		cap.mask = rc == 0 ? Integer.parseInt(sb.toString()) : 0;
		return rc;
	}

	/** Fills format with what SendAudioPacket must send: 16-bit mono PCM, m_sampleRequest samples a packet. */
	public int EnableTalk(NpID id, NpTalkAudioFormat format) {
		int[] rc = new int[1];
		for (String[] r : ask("TALKON" + id(id.centralID, id.localID), rc)) {
			format.m_bitsPerSample = Integer.parseInt(r[0]);
			format.m_channels = Integer.parseInt(r[1]);
			format.m_sampleRate = Integer.parseInt(r[2]);
			format.m_sampleRequest = Integer.parseInt(r[3]);
		}
		return rc[0];
	}

	public int DisableTalk() {
		return call("TALKOFF", null);
	}

	public int SendAudioPacket(byte[] buf, int len) {
		NpLink l = ctrl;
		if (l == null)
			return -1;
		try {
			synchronized (l) {
				l.out.writeUTF("TALKDATA");
				l.out.writeInt(len);
				l.out.write(buf, 0, len);
				l.out.flush();
				int rc = l.in.readInt();
				l.in.readUTF();
				return rc;
			}
		} catch (IOException e) {
			return -1;
		}
	}

	public int GetPTZPreset(NpPTZPresetList list, NpID id) {
		return presets(list, id(id.centralID, id.localID));
	}

	public int GetPTZPreset(NpPTZPresetList list, NpIDExt id) {
		return presets(list, id(id.centralID, id.localID));
	}

	private int presets(NpPTZPresetList list, String id) {
		int[] rc = new int[1];
		list.m_preset.clear();
		for (String[] r : ask("PRESETS" + id, rc)) {
			NpPTZPreset p = new NpPTZPreset();
			p.m_preset_name = r[0];
			list.m_preset.add(p);
		}
		return rc[0];
	}

	/** direction: 1 up, 2 down, 3 left, 4 right, 5 up-left, 6 up-right, 7 down-left, 8 down-right; moves until PTZStop. */
	public int PTZMove(NpID id, int direction, int speed) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tmove\t" + direction + "\t" + speed, null);
	}

	public int PTZMove(NpIDExt id, int direction, int speed) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tmove\t" + direction + "\t" + speed, null);
	}

	public int PTZStop(NpID id) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tstop", null);
	}

	public int PTZStop(NpIDExt id) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tstop", null);
	}

	public int PTZHome(NpID id) {
		return call("PTZ" + id(id.centralID, id.localID) + "\thome", null);
	}

	public int PTZHome(NpIDExt id) {
		return call("PTZ" + id(id.centralID, id.localID) + "\thome", null);
	}

	/** zoom > 0 zooms in one step, zoom < 0 out. */
	public int PTZZoom(NpID id, int zoom) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tzoom\t" + zoom, null);
	}

	public int PTZZoom(NpIDExt id, int zoom) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tzoom\t" + zoom, null);
	}

	public int PTZGotoPreset(NpID id, String presetName) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tpreset\t" + presetName, null);
	}

	public int PTZGotoPreset(NpIDExt id, String presetName) {
		return call("PTZ" + id(id.centralID, id.localID) + "\tpreset\t" + presetName, null);
	}

	public int GetDIOStatus(NpID id, NpDIOStatus status) {
		return dio(id(id.centralID, id.localID), status);
	}

	public int GetDIOStatus(NpIDExt id, NpDIOStatus status) {
		return dio(id(id.centralID, id.localID), status);
	}

	private int dio(String id, NpDIOStatus status) {
		StringBuilder sb = new StringBuilder();
		int rc = call("DIO" + id, sb);
		status.m_is_on = sb.toString().equals("1");
		return rc;
	}

	/** Non-zero (3) when the user has no IO privilege. */
	public int ControlDigitalOutput(NpID id, int onOff) {
		return call("DO" + id(id.centralID, id.localID) + "\t" + onOff, null);
	}

	public int ControlDigitalOutput(NpIDExt id, int onOff) {
		return call("DO" + id(id.centralID, id.localID) + "\t" + onOff, null);
	}

	public int RegisterPushNotification(String mac, String model, String content) {
		return call("PUSH\t" + mac + "\t" + model + "\t" + content, null);
	}

	public int UnRegPushNotification(String mac, String model, String content) {
		return call("UNPUSH\t" + mac + "\t" + model + "\t" + content, null);
	}

	public int refreahRecordLogs() {
		return call("PING", null);
	}

	/** Record file 1 of the day. */
	public int getRecordLogs(NpDateTime day, List<NpRecordLog> out) {
		int[] rc = new int[1];
		out.clear();
		for (String[] r : logs(day, rc))
			if (r[0].equals("R") && r[1].equals("0"))
				out.add(new NpRecordLog(new NpID(Integer.parseInt(r[2]), Integer.parseInt(r[3])), date(r[4]), date(r[5])));
		return rc[0];
	}

	public int getRecordLogsExt(NpDateTime day, List<NpRecordLogExt> out) {
		int[] rc = new int[1];
		out.clear();
		for (String[] r : logs(day, rc))
			if (r[0].equals("R") && r[1].equals("0"))
				out.add(new NpRecordLogExt(new NpIDExt(Long.parseLong(r[2]), Long.parseLong(r[3])), date(r[4]), date(r[5])));
		return rc[0];
	}

	/** One list per record file. */
	public int getRecordLogsListExt(NpDateTime day, List<List<NpRecordLogExt>> out) {
		int[] rc = new int[1];
		out.clear();
		for (String[] r : logs(day, rc)) {
			if (r[0].equals("F"))
				for (int i = Integer.parseInt(r[1]); i > 0; i--)
					out.add(new ArrayList<NpRecordLogExt>());
			else if (r[0].equals("R"))
				out.get(Integer.parseInt(r[1])).add(new NpRecordLogExt(new NpIDExt(Long.parseLong(r[2]), Long.parseLong(r[3])), date(r[4]), date(r[5])));
		}
		return rc[0];
	}

	/** One list per record file. */
	public int getScheduleLogsList(NpDateTime day, List<List<NpScheduleLog>> out) {
		int[] rc = new int[1];
		out.clear();
		for (String[] r : logs(day, rc)) {
			if (r[0].equals("F"))
				for (int i = Integer.parseInt(r[1]); i > 0; i--)
					out.add(new ArrayList<NpScheduleLog>());
			else if (r[0].equals("S"))
				out.get(Integer.parseInt(r[1])).add(new NpScheduleLog(new NpID(Integer.parseInt(r[2]), Integer.parseInt(r[3])), date(r[4]), date(r[5])));
		}
		return rc[0];
	}

	private String[][] logs(NpDateTime day, int[] rc) {
		NpDateTime d = new NpDateTime(day.m_year, day.m_month, day.m_day, 0, 0, 0, 0);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(d.toMillis());
		c.add(Calendar.DAY_OF_MONTH, 1);
		return ask("LOGS\t" + d.toMillis() + "\t" + c.getTimeInMillis(), rc);
	}

	private static Date date(String millis) {
		return new Date(Long.parseLong(millis));
	}
}
