package com.ralleto.platform.android.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Window;

import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

/**
 * The progress screen of a P2P login (extras ServerIndex, MyViewSeverIndex -1). Toolkit.login opens
 * the tunnel and logs in through it; the session is then set up as for a direct login and the
 * camera list opens. On failure the tunnel is closed and msg_cannot_connect_server is shown.
 * Toolkit.loginInProgress, left set by the server list, is cleared either way.
 */
public class P2pProgressActivity extends Activity {
	private NuApplication app;
	private int serverIndex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.p2p_progress);
		Toolkit.currentActivity = this;
		app = (NuApplication) getApplication();
		serverIndex = getIntent().getIntExtra("ServerIndex", -1);

		new Thread(new Runnable() {
			public void run() {
				login(app.serverList.get(serverIndex));
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	}

	/**
	 * Back is ignored while the login runs; the result screen or the failure dialog ends it.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * The steps of ServerListActivity.login for a direct, non-crystal server, on this thread.
	 */
	private void login(RemoteServer server) {
		server.setNuApplication(app);
		if (!Toolkit.login(app.serverManager, server)) {
			loginFail(server, R.string.msg_cannot_connect_server);
			return;
		}
		server.resetServer();
		Toolkit.islogin = true;
		server.isLogout = false;
		Toolkit.inEventViewMode = false;
		Toolkit.currentPlaybackLoggingCameraIndex = -1;

		if (server.getServerType() == RemoteServer.DMS_SERVER || server.getServerType() == RemoteServer.KTC_NUUO_NVR || server.getServerType() == RemoteServer.MAINCONSOLE_NAS_SERVER) {
			app.serverManager.UpdateProfileInfo();
			app.serverManager.UpdateIODeviceInfo();
		}
		NpDeviceGroup deviceGroup = new NpDeviceGroup();
		app.serverManager.GetCameraDeviceList(deviceGroup);
		server.setNpDevicGroup(deviceGroup);
		NpServerInfo serverInfo = new NpServerInfo();
		app.serverManager.GetServerInfo(serverInfo);

		if (NuApplication.packageType == 3 && serverInfo.oemName.compareTo("DCS-100") == 0 && server.getServerType() == RemoteServer.DMS_SERVER) {
			loginFail(server, R.string.msg_cannot_connect_server);
			return;
		}
		server.initializeServerEventHandle(app);

		// Re-identified and re-typed on every login, as a direct login does (type 2 excepted).
		if (server.getServerType() != RemoteServer.TITAN_SERVER) {
			StringBuilder serverId = new StringBuilder();
			app.serverManager.GetServerIdentification(serverId);
			server.setServerId(serverId.toString());
			server.setServerType(Toolkit.mainConsoleServerType(serverInfo, server));
			app.saveConfig();
		}
		Toolkit.currentLoggingServerId = server.getServerId();

		server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());
		if (!server.initializeCameraStreamingHandle(-1, -1)) {
			loginFail(server, R.string.msg_no_camera_connect);
			return;
		}
		Toolkit.loginServerIndex = serverIndex;
		server.setServerHelper(new ServerHelper());
		server.getServerHelper().setRemoteServer(server);
		server.getServerHelper().start();

		final Intent intent = new Intent(this, CameraListActivity.class);
		intent.putExtra("RecordingServerIndex", -1);
		intent.putExtra("ManageServerIndex", serverIndex);
		runOnUiThread(new Runnable() {
			public void run() {
				Toolkit.loginInProgress = false;
				startActivity(intent);
				finish();
			}
		});
	}

	private void loginFail(RemoteServer server, final int message) {
		app.serverManager.DisconnectServer();
		server.destorySatManager();
		Toolkit.loginInProgress = false;
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(P2pProgressActivity.this)
						.setTitle(R.string.msg_warning)
						.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(R.string.msg_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						})
						.show();
			}
		});
	}

	/**
	 * The HTTPS connection factory of the push service client. The TLS socket verifies the
	 * server's certificate chain with the platform's trust store and its host name as HTTPS does.
	 * Only httpclient 4.5's own socket classes are used: the org.apache.http.conn.ssl classes that
	 * Android and android-all carry are older versions of those in httpclient 4.5.
	 */
	public static class MySSLSocketFactory implements LayeredConnectionSocketFactory {
		private final javax.net.ssl.SSLSocketFactory factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();

		public static HttpClient createMyHttpClient() throws IOException {
			return HttpClients.custom()
					.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory())
							.register("https", new MySSLSocketFactory())
							.build()))
					.build();
		}

		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null)
				sock.bind(localAddress);
			sock.connect(remoteAddress, connectTimeout);
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, target, port, true);
			SSLParameters parameters = sslSocket.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(parameters);
			sslSocket.startHandshake();
			return sslSocket;
		}
	}
}
