// Stand-in for the recorder (NVR / crystal / titan) the app reaches through the vendor SDK: a small TCP server on 127.0.0.1,
// configured by a settings file in stubs/ (see recorder-nvr.properties). Run: RecorderServer <settings> [--live-port N] [--playback-port N]
package com.ralleto.recorder;

import java.io.*;
import java.net.*;
import java.util.*;

public class RecorderServer {
	static final int[] DX = {0, 0, 0, -1, 1, -1, 1, -1, 1}, DY = {0, -1, 1, 0, 0, -1, -1, 1, 1};
	final Properties set = new Properties();
	final String kind;
	final int files;
	final long start, midnight;
	final Map<String, String[]> users = new HashMap<String, String[]>();
	final List<Cam> cams = new ArrayList<Cam>();
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	final List<DataOutputStream> eventOuts = new ArrayList<DataOutputStream>();
	final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
	final Map<String, String> push = new HashMap<String, String>();
	int talkPackets;
	ServerSocket live, playback;

	class Cam {
		int n, r, g, b, zoom;
		long c, l, rs, last;
		String name;
		int[][] size = new int[4][];
		String[] presets, diName = {}, doName = {};
		boolean audio, talk;
		boolean[] di = {}, dout = {};
		double px, py;
		int dir;
		List<List<long[]>> rec = new ArrayList<List<long[]>>(), sched = new ArrayList<List<long[]>>();

		Cam(int n) {
			this.n = n;
			String p = "camera." + n + ".";
			name = set.getProperty(p + "name", "Camera " + n);
			String[] col = set.getProperty(p + "color", "90,90,160").split(",");
			r = Integer.parseInt(col[0].trim());
			g = Integer.parseInt(col[1].trim());
			b = Integer.parseInt(col[2].trim());
			String[] pr = set.getProperty(p + "profiles", "640x480,320x240,320x240,160x120").split(",");
			for (int i = 0; i < 4; i++) {
				String s = pr[3 - i].trim();
				if (!s.equals("-"))
					size[i] = new int[] {Integer.parseInt(s.split("x")[0]), Integer.parseInt(s.split("x")[1])};
			}
			if (set.getProperty(p + "ptz") != null)
				presets = set.getProperty(p + "ptz").split("\\s*,\\s*");
			audio = Boolean.parseBoolean(set.getProperty(p + "audio"));
			talk = Boolean.parseBoolean(set.getProperty(p + "talk"));
			if (set.getProperty(p + "di") != null) {
				diName = set.getProperty(p + "di").split("\\s*,\\s*");
				di = states(diName);
			}
			if (set.getProperty(p + "do") != null) {
				doName = set.getProperty(p + "do").split("\\s*,\\s*");
				dout = states(doName);
			}
			rs = Long.parseLong(set.getProperty(p + "server", "1"));
			c = kind.equals("crystal") ? rs : n;
			l = kind.equals("crystal") ? n : 10000 + n;
			for (int f = 1; f <= files; f++) {
				rec.add(ranges(set.getProperty(p + "record." + f, "")));
				sched.add(ranges(set.getProperty(p + "schedule." + f, "")));
			}
		}

		boolean[] states(String[] names) {
			boolean[] on = new boolean[names.length];
			for (int i = 0; i < names.length; i++) {
				on[i] = names[i].endsWith(":on");
				names[i] = names[i].replaceFirst(":(on|off)$", "");
			}
			return on;
		}

		/** The profile's size, else the nearest one the camera has. */
		int[] size(int profile) {
			for (int d = 0; d < 4; d++)
				for (int i : new int[] {profile - d, profile + d})
					if (i >= 0 && i < 4 && size[i] != null)
						return size[i];
			return new int[] {320, 240};
		}

		/** t itself when recorded, else the start of the next recording, else -1. */
		long nextRecorded(int file, long t) {
			long best = -1;
			for (long[] s : rec.get(file))
				if (t >= s[0] && t < s[1])
					return t;
				else if (s[0] > t && (best < 0 || s[0] < best))
					best = s[0];
			return best;
		}

		synchronized void ptzAdvance() {
			long now = System.currentTimeMillis();
			px = Math.max(-1, Math.min(1, px + DX[dir] * (now - last) / 5000.0));
			py = Math.max(-1, Math.min(1, py + DY[dir] * (now - last) / 5000.0));
			last = now;
		}

		/** Camera colour (playback: brightness by the recorded second), its number as blocks, a mark moving every 10 s, PTZ position. */
		byte[] frame(int w, int h, boolean bgr, long t, int file) {
			byte[] f = new byte[bgr ? w * h * 3 : w * h * 3 / 2];
			double lum = file < 0 ? 1 : 0.4 + 0.6 * (t / 1000 % 60) / 59.0;
			rect(f, w, h, bgr, 0, 0, w, h, (int) (r * lum), (int) (g * lum), (int) (b * lum));
			int k = Math.max(2, h / 12);
			for (int i = 0; i < n; i++)
				rect(f, w, h, bgr, k / 2 + i * k * 3 / 2, k / 2, k / 2 + i * k * 3 / 2 + k, k / 2 + k, 255, 255, 255);
			int x = (int) (t % 10000 * w / 10000);
			rect(f, w, h, bgr, x, 0, x + Math.max(2, w / 60), h, 255, 255, 255);
			for (int i = 0; i <= file; i++)
				rect(f, w, h, bgr, k / 2 + i * k * 3 / 2, h - k * 3 / 2, k / 2 + i * k * 3 / 2 + k, h - k / 2, 0, 0, 0);
			if (file < 0 && presets != null) {
				ptzAdvance();
				int cx = (int) (w / 2 + px * w / 3), cy = (int) (h / 2 + py * h / 3), s = k * (2 + zoom) / 2;
				rect(f, w, h, bgr, cx - s, cy - s, cx + s, cy + s, 20, 20, 20);
			}
			return f;
		}

		String row() {
			StringBuilder sb = new StringBuilder("C\t" + c + "\t" + l + "\t" + name + "\t" + (presets != null ? 1 : 0) + "\t" + (audio ? 1 : 0) + "\t");
			for (int i = 0; i < 4; i++)
				sb.append(i > 0 ? "," : "").append(size[i] == null ? "0x0" : size[i][0] + "x" + size[i][1]);
			for (int i = 0; i < diName.length; i++)
				sb.append("\nI\t" + c + "\t" + (20000 + n * 100 + i) + "\t" + diName[i]);
			for (int i = 0; i < doName.length; i++)
				sb.append("\nO\t" + c + "\t" + (30000 + n * 100 + i) + "\t" + doName[i]);
			return sb.append("\n").toString();
		}
	}

	static void rect(byte[] f, int w, int h, boolean bgr, int x0, int y0, int x1, int y1, int r, int g, int b) {
		x0 = Math.max(0, x0) & ~1;
		y0 = Math.max(0, y0) & ~1;
		x1 = Math.min(w, x1);
		y1 = Math.min(h, y1);
		byte yy = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
		byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128), v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
		for (int y = y0; y < y1; y++)
			for (int x = x0; x < x1; x++) {
				if (bgr) {
					int i = (y * w + x) * 3;
					f[i] = (byte) b;
					f[i + 1] = (byte) g;
					f[i + 2] = (byte) r;
					continue;
				}
				f[y * w + x] = yy;
				if ((x & 1) == 0 && (y & 1) == 0) {
					f[w * h + y / 2 * (w / 2) + x / 2] = u;
					f[w * h * 5 / 4 + y / 2 * (w / 2) + x / 2] = v;
				}
			}
	}

	RecorderServer(String settingsPath) throws IOException {
		Reader in = new FileReader(settingsPath);
		set.load(in);
		in.close();
		kind = set.getProperty("kind", "main");
		files = Integer.parseInt(set.getProperty("recordFiles", "1"));
		Calendar c = Calendar.getInstance();
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		start = c.getTimeInMillis();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		midnight = c.getTimeInMillis();
		for (String u : set.getProperty("users", "admin:admin:io").split("\\s*,\\s*")) {
			String[] p = u.split(":");
			users.put(p[0], new String[] {p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : ""});
		}
		for (String n : set.getProperty("cameras", "1").split("\\s*,\\s*"))
			cams.add(new Cam(Integer.parseInt(n)));
	}

	/** "hh:mm..hh:mm" of today, or "-hh:mm..+hh:mm" from the minute the server started; ranges separated by ",". */
	List<long[]> ranges(String s) {
		List<long[]> out = new ArrayList<long[]>();
		for (String r : s.split(",")) {
			if (r.trim().isEmpty())
				continue;
			String[] p = r.trim().split("\\.\\.");
			out.add(new long[] {time(p[0].trim()), time(p[1].trim())});
		}
		return out;
	}

	long time(String t) {
		String[] hm = t.replaceFirst("^[+-]", "").split(":");
		long ms = (Long.parseLong(hm[0]) * 60 + Long.parseLong(hm[1])) * 60000;
		return t.startsWith("-") ? start - ms : t.startsWith("+") ? start + ms : midnight + ms;
	}

	public static RecorderServer start(String settingsPath, int livePort, int playbackPort) throws IOException {
		RecorderServer s = new RecorderServer(settingsPath);
		s.live = s.listen(livePort, false);
		s.playback = s.listen(playbackPort, true);
		s.say("recorder " + s.kind + " '" + s.set.getProperty("model") + "' on 127.0.0.1 live " + s.getLivePort() + " playback " + s.getPlaybackPort());
		return s;
	}

	public int getLivePort() {
		return live.getLocalPort();
	}

	public int getPlaybackPort() {
		return playback.getLocalPort();
	}

	public List<String> log() {
		synchronized (log) {
			return new ArrayList<String>(log);
		}
	}

	public synchronized int talkPackets() {
		return talkPackets;
	}

	public void stop() {
		try {
			live.close();
			playback.close();
		} catch (IOException e) {
		}
		synchronized (clients) {
			for (Socket s : clients)
				close(s);
		}
	}

	public void sendEvent(int code) {
		int n = 0;
		synchronized (eventOuts) {
			for (DataOutputStream out : eventOuts)
				try {
					out.writeInt(code);
					out.flush();
					n++;
				} catch (IOException e) {
				}
		}
		say("event " + code + " sent to " + n + " client(s)");
	}

	void say(String line) {
		System.out.println(line);
		log.add(line);
	}

	static void close(Socket s) {
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	ServerSocket listen(int port, final boolean pbPort) throws IOException {
		final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						final Socket s = ss.accept();
						thread(new Runnable() {
							public void run() {
								serve(s, pbPort);
							}
						});
					}
				} catch (IOException e) {
				}
			}
		});
		return ss;
	}

	static void thread(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	void serve(Socket s, boolean pbPort) {
		clients.add(s);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			String[] h = in.readUTF().split("\t", -1);
			String want = kind.equals("crystal") ? "CRYSTAL" : kind.equals("titan") ? "TITAN" : pbPort ? "MAINCONSOLE_PLAYBACK" : "MAINCONSOLE_LIVEVIEWER";
			String[] u = users.get(h[2]);
			int rc = !h[1].equals(want) ? 2 : u == null || !u[0].equals(h[3]) ? 1 : 0;
			out.writeInt(rc);
			if (rc == 0)
				out.writeBoolean(u[1].equals("io"));
			out.flush();
			if (rc != 0)
				say("login refused (" + h[0] + " " + h[1] + " user '" + h[2] + "')");
			else if (h[0].equals("CTRL"))
				control(in, out, h[2], u[1].equals("io"));
			else if (h[0].equals("EVENTS"))
				events(in, out);
			else
				stream(in, out);
		} catch (IOException e) {
		} finally {
			clients.remove(s);
			close(s);
		}
	}

	void events(DataInputStream in, DataOutputStream out) throws IOException {
		synchronized (eventOuts) {
			eventOuts.add(out);
		}
		try {
			while (in.read() >= 0)
				;
		} finally {
			synchronized (eventOuts) {
				eventOuts.remove(out);
			}
		}
	}

	Cam cam(String c, String l) {
		for (Cam k : cams)
			if (k.c == Long.parseLong(c) && k.l == Long.parseLong(l))
				return k;
		return null;
	}

	void control(DataInputStream in, DataOutputStream out, String user, boolean io) throws IOException {
		say("login " + user);
		Cam talkCam = null;
		int packets = 0;
		try {
			while (true) {
				String[] r = in.readUTF().split("\t", -1);
				String cmd = r[0];
				StringBuilder sb = new StringBuilder();
				int rc = 0;
				Cam k = r.length > 2 && cmd.matches("CAPS|PRESETS|PTZ|TALKON") ? cam(r[1], r[2]) : null;
				if (cmd.equals("TALKDATA")) {
					in.readFully(new byte[in.readInt()]);
					if (talkCam == null)
						rc = 1;
					else
						synchronized (this) {
							packets++;
							talkPackets++;
						}
				} else if (cmd.equals("PING")) {
				} else if (cmd.equals("ID"))
					sb.append(set.getProperty("id", ""));
				else if (cmd.equals("INFO"))
					sb.append(set.getProperty("model", "") + "\t" + set.getProperty("oem", ""));
				else if (cmd.equals("SERVERS")) {
					if (kind.equals("crystal"))
						for (String e : set.getProperty("recordingServers", "1:Recording Server").split("\\s*,\\s*"))
							sb.append(e.split(":")[0] + "\t0\t" + e.split(":")[1] + "\n");
				} else if (cmd.equals("DEVICES")) {
					for (Cam c : cams)
						if (r.length < 2 || c.rs == Long.parseLong(r[1]))
							sb.append(c.row());
				} else if (cmd.matches("CAPS|PRESETS|PTZ|TALKON") && k == null)
					rc = 1;
				else if (cmd.equals("CAPS"))
					sb.append((k.presets != null ? 2 : 0) | (k.talk ? 4 : 0) | (k.audio ? 8 : 0));
				else if (cmd.equals("PRESETS")) {
					for (String p : k.presets == null ? new String[0] : k.presets)
						sb.append(p + "\n");
				} else if (cmd.equals("PTZ"))
					rc = ptz(k, r);
				else if (cmd.equals("DIO") || cmd.equals("DO")) {
					long l = Long.parseLong(r[2]);
					int i = (int) (l % 100);
					Cam c = null;
					for (Cam x : cams)
						if (x.n == l % 10000 / 100 && x.c == Long.parseLong(r[1]))
							c = x;
					boolean[] a = c == null ? null : l / 10000 == 2 && cmd.equals("DIO") ? c.di : l / 10000 == 3 ? c.dout : null;
					if (a == null || i >= a.length)
						rc = 1;
					else if (cmd.equals("DIO"))
						sb.append(a[i] ? "1" : "0");
					else if (!io) {
						rc = 3;
						say("DO " + c.name + " '" + c.doName[i] + "' refused: user " + user + " has no IO privilege");
					} else {
						a[i] = r[3].equals("1");
						say("DO " + c.name + " '" + c.doName[i] + "' -> " + (a[i] ? "on" : "off"));
					}
				} else if (cmd.equals("TALKON")) {
					if (!k.talk)
						rc = 1;
					else {
						talkCam = k;
						packets = 0;
						sb.append("16\t1\t8000\t400");
						say("talk on " + k.name);
					}
				} else if (cmd.equals("TALKOFF")) {
					if (talkCam != null)
						say("talk off " + talkCam.name + ": " + packets + " packet(s)");
					talkCam = null;
				} else if (cmd.equals("PUSH") || cmd.equals("UNPUSH")) {
					synchronized (push) {
						if (cmd.equals("PUSH"))
							push.put(r[1], r[3]);
						else
							push.remove(r[1]);
					}
					say("push " + (cmd.equals("PUSH") ? "registered" : "unregistered") + " for device " + r[1] + " (" + r[2] + "): " + r[3]);
				} else if (cmd.equals("LOGS")) { // the recordings and schedules of one day, cut at its ends
					long from = Long.parseLong(r[1]), to = Long.parseLong(r[2]);
					sb.append("F\t" + files + "\n");
					for (Cam c : cams)
						for (int f = 0; f < files; f++) {
							for (long[] s : c.rec.get(f))
								if (s[1] > from && s[0] < to)
									sb.append("R\t" + f + "\t" + c.c + "\t" + c.l + "\t" + Math.max(s[0], from) + "\t" + Math.min(s[1], to) + "\n");
							for (long[] s : c.sched.get(f))
								if (s[1] > from && s[0] < to)
									sb.append("S\t" + f + "\t" + c.c + "\t" + c.l + "\t" + Math.max(s[0], from) + "\t" + Math.min(s[1], to) + "\n");
						}
				} else
					rc = 9;
				out.writeInt(rc);
				out.writeUTF(sb.toString());
				out.flush();
			}
		} finally {
			if (talkCam != null)
				say("talk off " + talkCam.name + ": " + packets + " packet(s)");
			say("logout " + user);
		}
	}

	int ptz(Cam k, String[] r) {
		if (k.presets == null)
			return 1;
		synchronized (k) {
			k.ptzAdvance();
			String op = r[3];
			if (op.equals("move"))
				k.dir = Integer.parseInt(r[4]);
			else if (op.equals("stop"))
				k.dir = 0;
			else if (op.equals("home")) {
				k.dir = k.zoom = 0;
				k.px = k.py = 0;
			} else if (op.equals("zoom"))
				k.zoom = Math.max(0, Math.min(8, k.zoom + Integer.signum(Integer.parseInt(r[4]))));
			else if (op.equals("preset")) {
				int i = Arrays.asList(k.presets).indexOf(r[4]);
				if (i < 0)
					return 1;
				k.dir = 0;
				k.px = -0.6 + 0.6 * (i % 3);
				k.py = -0.5 + 0.5 * (i / 3 % 3);
			} else
				return 1;
			say(String.format("PTZ %s %s%s -> pan %.2f tilt %.2f zoom %d", k.name, op, r.length > 4 ? " " + r[4] : "", k.px, k.py, k.zoom));
		}
		return 0;
	}

	/** Live ("LIVE c l profile scaleW scaleH") or playback ("PLAY c l recordFile") stream of one camera. */
	void stream(final DataInputStream in, DataOutputStream out) throws IOException {
		final String[] r = in.readUTF().split("\t", -1);
		final Cam k = cam(r[1], r[2]);
		boolean play = r[0].equals("PLAY");
		final int file = play ? Math.min(Integer.parseInt(r[3]), files - 1) : -1;
		out.writeInt(k == null ? 1 : 0);
		out.writeUTF("");
		out.flush();
		if (k == null)
			return;
		int[] sz = play ? k.size(file == 0 ? 2 : 1) : k.size(Arrays.asList("MINIMUM", "LOW", "NORMAL", "ORIGINAL").indexOf(r[3]));
		boolean bgr = !play && Integer.parseInt(r[4]) > 0;
		int w = bgr ? Integer.parseInt(r[4]) : sz[0], h = bgr ? Integer.parseInt(r[5]) : sz[1];
		final Play p = new Play();
		p.k = k;
		p.file = file;
		p.audio = play && !kind.equals("crystal"); // the app asks only a crystal for playback sound (SetAudioOn)
		thread(new Runnable() {
			public void run() {
				try {
					while (true)
						p.command(in.readUTF().split("\t"));
				} catch (IOException e) {
					p.command(new String[] {"CLOSE"});
				}
			}
		});
		while (true) {
			long t;
			boolean send;
			int code;
			synchronized (p) {
				try {
					p.wait(200);
				} catch (InterruptedException e) {
				}
				if (p.closed)
					return;
				long now = System.currentTimeMillis();
				send = !play;
				t = play ? p.pos : now;
				if (play && p.running) {
					long next = k.nextRecorded(file, p.pos + (long) ((now - p.last) * p.speed));
					if (next < 0 || next >= p.end) {
						p.running = false;
						p.code = 1006;
					} else {
						t = p.pos = next;
						send = true;
					}
				}
				p.last = now;
				if (p.show && k.nextRecorded(file, p.pos) == p.pos) {
					t = p.pos;
					send = true;
				}
				p.show = false;
				code = p.code;
				p.code = 0;
			}
			if (code != 0) {
				out.writeInt(3);
				out.writeInt(code);
			}
			if (send) {
				message(out, 1, t, w, h, k.frame(w, h, bgr, t, file));
				if (p.audio && k.audio)
					message(out, 2, t, 0, 0, sound(k, t));
			}
			out.flush();
		}
	}

	static void message(DataOutputStream out, int kind, long t, int w, int h, byte[] b) throws IOException {
		out.writeInt(kind);
		out.writeLong(t);
		out.writeInt(w);
		out.writeInt(h);
		out.writeInt(b.length);
		out.write(b);
	}

	/** 200 ms of 16-bit mono 8 kHz PCM (little-endian): a tone per camera. */
	static byte[] sound(Cam k, long t) {
		byte[] b = new byte[3200];
		for (int i = 0; i < 1600; i++) {
			short s = (short) (3000 * Math.sin(2 * Math.PI * (300 + 100 * k.n) * (t * 8 + i) / 8000.0));
			b[2 * i] = (byte) s;
			b[2 * i + 1] = (byte) (s >> 8);
		}
		return b;
	}

	/** State of one stream; playback times are recorded times in ms. */
	class Play {
		long start, end, pos, last;
		float speed = 1;
		boolean running, show, audio, closed;
		int code, file;
		Cam k;

		synchronized void command(String[] c) {
			String op = c[0];
			if (op.equals("CLOSE"))
				closed = true;
			else if (op.equals("AUDIO"))
				audio = c[1].equals("1");
			else if (op.equals("OPEN")) {
				start = Long.parseLong(c[1]);
				end = Long.parseLong(c[2]);
				long first = k.nextRecorded(file, start);
				running = first >= 0 && first < end;
				pos = running ? first : start;
				show = running;
				code = running ? 1001 : 1004;
			} else if (op.equals("PLAY"))
				running = end > 0;
			else if (op.equals("PAUSE"))
				running = false;
			else if (op.equals("SPEED"))
				speed = Float.parseFloat(c[1]);
			else if (op.equals("SEEK")) {
				pos = Long.parseLong(c[1]);
				show = true;
			} else if (op.equals("STEP")) {
				running = false;
				pos += Integer.parseInt(c[1]) * 200;
				show = true;
			}
			last = System.currentTimeMillis();
			notifyAll();
		}
	}

	public static void main(String[] args) throws IOException {
		Properties p = new Properties();
		Reader r = new FileReader(args[0]);
		p.load(r);
		r.close();
		int live = Integer.parseInt(p.getProperty("livePort", "0")), pb = Integer.parseInt(p.getProperty("playbackPort", "0"));
		for (int i = 1; i + 1 < args.length; i += 2)
			if (args[i].equals("--live-port"))
				live = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--playback-port"))
				pb = Integer.parseInt(args[i + 1]);
		RecorderServer s = start(args[0], live, pb);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
			if (line.trim().startsWith("event "))
				s.sendEvent(Integer.parseInt(line.trim().substring(6).trim()));
		while (true)
			try {
				Thread.sleep(60000);
			} catch (InterruptedException e) {
			}
	}
}
