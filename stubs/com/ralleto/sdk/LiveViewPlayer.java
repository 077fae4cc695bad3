// Stand-in for the vendor SDK's live-view player (com.ralleto.sdk): one stream link per connected camera.
package com.ralleto.sdk;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LiveViewPlayer {
	private final ServerManager manager;
	private final Map<String, NpLink> streams = new HashMap<String, NpLink>();

	LiveViewPlayer(ServerManager manager) {
		this.manager = manager;
	}

	/** scale == null: I420 at the profile's size; otherwise packed B,G,R at scale.width x scale.height. */
	public int Connect(NpID id, NpDefine.NpStreamProfile profile, NpScale scale, StreamingHandle handle) {
		return connect(id.centralID + "\t" + id.localID, profile, scale, handle);
	}

	public int Connect(NpIDExt id, NpDefine.NpStreamProfile profile, NpScale scale, StreamingHandle handle) {
		return connect(id.centralID + "\t" + id.localID, profile, scale, handle);
	}

	private int connect(String key, NpDefine.NpStreamProfile profile, NpScale scale, StreamingHandle handle) {
		disconnect(key);
		try {
			NpLink l = NpLink.open(manager, "LIVE", "LIVE\t" + key + "\t" + profile + "\t"
					+ (scale == null ? "0\t0" : scale.width + "\t" + scale.height));
			if (l == null)
				return 1;
			synchronized (streams) {
				streams.put(key, l);
			}
			l.listen(handle, null);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	public int Disconnect(NpID id) {
		return disconnect(id.centralID + "\t" + id.localID);
	}

	public int Disconnect(NpIDExt id) {
		return disconnect(id.centralID + "\t" + id.localID);
	}

	private int disconnect(String key) {
		NpLink l;
		synchronized (streams) {
			l = streams.remove(key);
		}
		if (l == null)
			return 1;
		l.close();
		return 0;
	}

	/** Sound of this camera only; any other camera's sound stops. */
	public int SetAudioOn(NpID id) {
		return audioOn(id.centralID + "\t" + id.localID);
	}

	public int SetAudioOn(NpIDExt id) {
		return audioOn(id.centralID + "\t" + id.localID);
	}

	private int audioOn(String key) {
		SetAudioOff();
		NpLink l;
		synchronized (streams) {
			l = streams.get(key);
		}
		if (l == null || l.closed)
			return 1;
		l.send("AUDIO\t1");
		return 0;
	}

	public int SetAudioOff() {
		synchronized (streams) {
			for (NpLink l : streams.values())
				l.send("AUDIO\t0");
		}
		return 0;
	}
}
