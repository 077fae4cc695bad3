// Stand-in for the P2P relay tunnel: looks the P2P server id up in stubs/p2p.properties (system property p2p.settings)
// and forwards two local ports on 127.0.0.1 to that recorder's live-view and playback ports.
package com.ralleto.p2p;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

public class SatManager {
	private final ServerSocket live, playback;

	public SatManager(String p2pServerId, String user, String password) throws IOException {
		Properties p = new Properties();
		Reader r = new FileReader(System.getProperty("p2p.settings", "stubs/p2p.properties"));
		p.load(r);
		r.close();
		String target = p2pServerId == null ? null : p.getProperty(p2pServerId);
		if (target == null)
			throw new IOException("unknown P2P server id " + p2pServerId);
		String[] t = target.split(":");
		live = forward(t[0], Integer.parseInt(t[1]));
		playback = forward(t[0], Integer.parseInt(t[2]));
	}

	public int getLivePort() {
		return live.getLocalPort();
	}

	public int getPlaybackPort() {
		return playback.getLocalPort();
	}

	public void close() {
		try {
			live.close();
			playback.close();
		} catch (IOException e) {
		}
	}

	private static ServerSocket forward(final String host, final int port) throws IOException {
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		start(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket a = ss.accept();
						try {
							Socket b = new Socket(host, port);
							pump(a, b);
							pump(b, a);
						} catch (IOException e) {
							a.close();
						}
					}
				} catch (IOException e) {
				}
			}
		});
		return ss;
	}

	private static void pump(final Socket from, final Socket to) {
		start(new Runnable() {
			public void run() {
				byte[] buf = new byte[65536];
				try {
					InputStream in = from.getInputStream();
					OutputStream out = to.getOutputStream();
					for (int n; (n = in.read(buf)) > 0;)
						out.write(buf, 0, n);
				} catch (IOException e) {
				}
				try {
					from.close();
					to.close();
				} catch (IOException e) {
				}
			}
		});
	}

	private static void start(Runnable r) {
		Thread t = new Thread(r, "SatManager");
		t.setDaemon(true);
		t.start();
	}
}
