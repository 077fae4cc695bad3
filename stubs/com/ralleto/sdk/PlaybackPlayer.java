// Stand-in for the vendor SDK's playback player (com.ralleto.sdk): one attached camera, controlled over its stream link.
package com.ralleto.sdk;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicReference;

public class PlaybackPlayer {
	private final ServerManager manager;
	private NpLink link;
	private volatile long time;
	private volatile float speed = 1;
	private volatile NpPlayerState.NpPlayerStateType state = NpPlayerState.NpPlayerStateType.STOP;

	PlaybackPlayer(ServerManager manager) {
		this.manager = manager;
	}

	/** Attaches a camera (record file 1); frames are always I420. */
	public int Connect(NpID id, StreamingHandle handle) {
		return connect(id.centralID + "\t" + id.localID + "\t0", handle);
	}

	public int Connect(NpIDExt id, StreamingHandle handle) {
		return connect(id.centralID + "\t" + id.localID + "\t0", handle);
	}

	/** recordFile: 0 = record file 1, 1 = record file 2 (main console kind with two record files). */
	public int Connect(NpID id, int recordFile, StreamingHandle handle) {
		return connect(id.centralID + "\t" + id.localID + "\t" + recordFile, handle);
	}

	private synchronized int connect(String request, StreamingHandle handle) {
		close();
		try {
			link = NpLink.open(manager, "PLAY", "PLAY\t" + request);
		} catch (IOException e) {
			return -1;
		}
		if (link == null)
			return 1;
		link.listen(handle, this);
		return 0;
	}

	public int Disconnect(NpID id) {
		close();
		return 0;
	}

	public int Disconnect(NpIDExt id) {
		close();
		return 0;
	}

	synchronized void close() {
		if (link != null)
			link.close();
		link = null;
		time = 0;
		state = NpPlayerState.NpPlayerStateType.STOP;
	}

	private synchronized int send(String line) {
		if (link == null || link.closed)
			return 1;
		link.send(line);
		return 0;
	}

	/** Reports 1001 and plays, or 1004 when the range holds no recording; 1006 at its end. */
	public int openRecord(NpDateTime start, NpDateTime end) {
		time = start.toMillis();
		state = NpPlayerState.NpPlayerStateType.RUNNING;
		return send("OPEN\t" + start.toMillis() + "\t" + end.toMillis());
	}

	public int play() {
		state = NpPlayerState.NpPlayerStateType.RUNNING;
		return send("PLAY");
	}

	public int pause() {
		state = NpPlayerState.NpPlayerStateType.PASUE;
		return send("PAUSE");
	}

	public int seek(NpDateTime t) {
		time = t.toMillis();
		return send("SEEK\t" + time);
	}

	public int stepForward() {
		state = NpPlayerState.NpPlayerStateType.PASUE;
		return send("STEP\t1");
	}

	public int stepBackward() {
		state = NpPlayerState.NpPlayerStateType.PASUE;
		return send("STEP\t-1");
	}

	public int setSpeed(float speed) {
		this.speed = speed;
		return send("SPEED\t" + speed);
	}

	public int getSpeed(AtomicReference<Float> out) {
		out.set(speed);
		return 0;
	}

	/** The recorded time of the last frame (or of the last seek); left unset before any. */
	public int getTime(NpDateTime out) {
		if (time == 0)
			return 1;
		out.setMillis(time);
		return 0;
	}

	public int getState(NpPlayerState out) {
		out.type = state;
		return 0;
	}

	public int SetAudioOn(NpID id) {
		return send("AUDIO\t1");
	}

	public int SetAudioOn(NpIDExt id) {
		return send("AUDIO\t1");
	}

	public int SetAudioOff() {
		return send("AUDIO\t0");
	}

	void onTime(long t) {
		time = t;
	}

	void onCode(int code) {
		if (code == 1004 || code == 1006)
			state = NpPlayerState.NpPlayerStateType.STOP;
	}
}
