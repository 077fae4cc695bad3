// Stand-in for the vendor SDK (com.ralleto.sdk): one logged-in TCP link to the recorder stand-in (control, events or a stream).
package com.ralleto.sdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class NpLink {
	static final int IMAGE = 1, SOUND = 2, ERROR = 3;
	final Socket socket = new Socket();
	final DataInputStream in;
	final DataOutputStream out;
	final int rc;
	boolean ioPrivilege;
	volatile boolean closed;

	/** Logs in as role (CTRL, EVENTS, LIVE, PLAY); rc is the server's answer, 0 = ok. */
	NpLink(String host, int port, String role, ServerManager.NpServerType type, String user, String pass) throws IOException {
		socket.connect(new InetSocketAddress(host, port), 2000);
		socket.setSoTimeout(5000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.writeUTF(role + "\t" + type + "\t" + user + "\t" + pass);
		out.flush();
		rc = in.readInt();
		if (rc == 0)
			ioPrivilege = in.readBoolean();
		else
			close();
	}

	static NpLink open(ServerManager m, String role, String request) throws IOException {
		NpLink l = new NpLink(m.host, m.port, role, m.type, m.user, m.pass);
		if (l.rc == 0 && request != null && l.call(request, null) != 0)
			l.close();
		return l.closed ? null : l;
	}

	synchronized int call(String line, StringBuilder reply) throws IOException {
		out.writeUTF(line);
		out.flush();
		int r = in.readInt();
		String s = in.readUTF();
		if (reply != null)
			reply.append(s);
		return r;
	}

	synchronized void send(String line) {
		try {
			out.writeUTF(line);
			out.flush();
		} catch (IOException e) {
			close();
		}
	}

	void close() {
		closed = true;
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	/** Hands what the server streams to handle on an SDK thread; a playback player also sees times and codes. */
	void listen(final StreamingHandle handle, final PlaybackPlayer player) {
		Thread t = new Thread("NpStream") {
			public void run() {
				try {
					socket.setSoTimeout(0);
					while (true) {
						int kind = in.readInt();
						if (kind == ERROR) {
							int code = in.readInt();
							if (player != null)
								player.onCode(code);
							handle.onErrorArrival(code);
							continue;
						}
						long time = in.readLong();
						int w = in.readInt(), h = in.readInt(), len = in.readInt();
						byte[] buf = new byte[len];
						in.readFully(buf);
						if (player != null)
							player.onTime(time);
						if (kind == IMAGE)
							handle.onImageArrival(buf, len, w, h);
						else
							handle.onSoundArrival(buf, len, 16, 1, 8000);
					}
				} catch (IOException e) {
					if (!closed)
						handle.onErrorArrival(1005);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static String[][] rows(StringBuilder sb) {
		if (sb.length() == 0)
			return new String[0][];
		String[] lines = sb.toString().split("\n");
		String[][] r = new String[lines.length][];
		for (int i = 0; i < lines.length; i++)
			r[i] = lines[i].split("\t", -1);
		return r;
	}
}
