package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.event.TouchListener;
import com.ralleto.platform.android.view.DPTZPreviewView;
import com.ralleto.sdk.ServerManager;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The live cameras of a logged-in server (extras RecordingServerIndex, ManageServerIndex) or of a
 * My View (extras Index, MyViewSeverIndex, UnLoginServer). One tile per camera; each tile's preview
 * listens to its camera, and the camera is set Connecting so that ServerHelper or
 * MyViewServerHelper connects it at the list size. A tap opens CameraDPTZActivity on that camera;
 * Back logs the session out.
 */
public class CameraListActivity extends SherlockActivity {
	private static final int COLUMNS = 2;

	private NuApplication app;
	private int recordingServerIndex = -1;
	private int manageServerIndex = -1;
	private int index = 0;
	private int myViewSeverIndex = -1;
	private boolean logoutInProgress = false;
	private List<DPTZPreviewView> previews = new ArrayList<DPTZPreviewView>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_list);
		Toolkit.currentActivity = this;
		app = (NuApplication) getApplication();

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		String unLoginServer = null;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			recordingServerIndex = bundle.getInt("RecordingServerIndex", -1);
			manageServerIndex = bundle.getInt("ManageServerIndex", -1);
			index = bundle.getInt("Index");
			myViewSeverIndex = bundle.getInt("MyViewSeverIndex", -1);
			unLoginServer = bundle.getString("UnLoginServer");
		}

		int cameraCount;
		if (Toolkit.loginFromMyView) {
			// CameraDPTZActivity shows "i / N" with this count and stops its swipes at the view's
			// last camera.
			cameraCount = app.myViewServerInfoList.get(myViewSeverIndex).getCameraList().size();
			Toolkit.myViewLoginCameraCount = cameraCount;
			setTitle(app.myViewServerInfoList.get(myViewSeverIndex).getName());
		} else {
			RemoteServer server = app.serverList.get(manageServerIndex);
			cameraCount = server.cameraSize();
			setTitle(server.getConnectionType() == 0 ? server.getName() : server.getP2pServerName());
		}

		// Rows of COLUMNS tiles; a tile keeps the 4:3 shape of the list frames (240x180).
		LinearLayout list = (LinearLayout) findViewById(R.id.camera_list_layout);
		int tileHeight = getWindowManager().getDefaultDisplay().getWidth() / COLUMNS * 3 / 4;
		LinearLayout row = null;
		for (int i = 0; i < cameraCount; i++) {
			if (i % COLUMNS == 0) {
				row = new LinearLayout(this);
				row.setWeightSum(COLUMNS);
				list.addView(row);
			}
			View tile = getLayoutInflater().inflate(R.layout.camera_list_item, row, false);
			DPTZPreviewView preview = (DPTZPreviewView) tile.findViewById(R.id.camera_list_preview);
			preview.getLayoutParams().height = tileHeight;
			preview.setTouchEventListener(new TileTouchListener(i));
			TextView name = (TextView) tile.findViewById(R.id.camera_list_name);
			if (Toolkit.loginFromMyView) {
				name.setText(app.myViewCameraNameList.get(myViewSeverIndex).get(i));
			} else {
				name.setText(app.serverList.get(manageServerIndex).getCameraInfo(i).getName());
			}
			row.addView(tile);
			previews.add(preview);
		}

		if (unLoginServer != null && unLoginServer.length() > 0) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_warning)
					.setMessage(getResources().getString(R.string.camera_list_unlogin_server, unLoginServer))
					.setNegativeButton(R.string.msg_ok, null)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		NuApplication.setCurrentActivity(this);
		Toolkit.currentActivity = this;
		Toolkit.isSingleView = false;

		// Also run when coming back from the single view, which disconnected every camera.
		for (int i = 0; i < previews.size(); i++) {
			DPTZPreviewView preview = previews.get(i);
			preview.PacketReceive(null, new PacketEvent(null, 0, getResources().getString(R.string.msg_connecting)));
			CameraStreamingHandle handle = cameraHandle(i);
			if (handle == null)
				continue;
			handle.addPacketListener(preview);
			handle.addCameraListener(preview);
			if (handle.getCameraStatus() != CameraStreamingHandle.CameraConnected)
				handle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
		}

		Toolkit.showConfirmAlert(this);
		if (Toolkit.autoLoginMyView) {
			Message message = new Message();
			message.what = 2;
			Toolkit.alertDialogHandler.sendMessage(message);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
		for (int i = 0; i < previews.size(); i++) {
			CameraStreamingHandle handle = cameraHandle(i);
			if (handle != null) {
				handle.removePacketListener(previews.get(i));
				handle.removeCameraListener(previews.get(i));
			}
		}
	}

	/**
	 * Logs out on a worker thread, then shows the list below. isLogout is set on every server of
	 * this list meanwhile. A recording server of a crystal stays logged in: its list is below.
	 */
	@Override
	public void onBackPressed() {
		if (logoutInProgress)
			return;
		logoutInProgress = true;
		final List<RemoteServer> servers = listServers();
		new Thread(new Runnable() {
			public void run() {
				for (RemoteServer server : servers)
					server.isLogout = true;
				if (Toolkit.loginFromMyView) {
					if (Toolkit.retryUnLoginServerThread != null) {
						Toolkit.retryUnLoginServerThread.interrupt();
						Toolkit.retryUnLoginServerThread = null;
					}
					if (app.getMyViewServerHelper() != null) {
						app.getMyViewServerHelper().close();
						app.setMyViewServerHelper(null);
					}
				}
				for (RemoteServer server : servers) {
					if (server.getServerHelper() != null)
						server.getServerHelper().close();
					server.disconnectAllCamera();
				}
				if (Toolkit.loginFromMyView) {
					for (ServerManager manager : app.serverManagerList)
						manager.DisconnectServer();
				} else if (recordingServerIndex == -1) {
					app.serverManager.DisconnectServer();
				}
				if (Toolkit.loginFromMyView || recordingServerIndex == -1) {
					for (RemoteServer server : servers) {
						server.setLiveViewPlayer(null);
						server.destorySatManager();
					}
					Toolkit.islogin = false;
				}
				for (RemoteServer server : servers)
					server.isLogout = false;
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * The single view gets the camera alone: every camera of the list is disconnected first, so
	 * that only the chosen one reconnects, at its full size.
	 */
	private void openCamera(int cameraIndex) {
		if (logoutInProgress)
			return;
		for (RemoteServer server : listServers())
			server.disconnectAllCamera();
		Toolkit.cameraIndex = cameraIndex;
		Toolkit.isSingleView = true;
		Intent intent = new Intent(this, CameraDPTZActivity.class);
		intent.putExtra("ServerIndex", Toolkit.loginFromMyView ? index : manageServerIndex);
		intent.putExtra("MyViewSeverIndex", myViewSeverIndex);
		startActivity(intent);
	}

	private CameraStreamingHandle cameraHandle(int cameraIndex) {
		if (!Toolkit.loginFromMyView)
			return app.serverList.get(manageServerIndex).getCameraInfo(cameraIndex);
		Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, cameraIndex);
		return Toolkit.streamingHandle;
	}

	/**
	 * The server of a single login, or every server that holds a camera of the My View.
	 */
	private List<RemoteServer> listServers() {
		List<RemoteServer> servers = new ArrayList<RemoteServer>();
		if (!Toolkit.loginFromMyView) {
			servers.add(app.serverList.get(manageServerIndex));
			return servers;
		}
		for (int i = 0; i < previews.size(); i++) {
			Toolkit.getMyViewServerAndCamera(app, myViewSeverIndex, i);
			if (Toolkit.server != null && !servers.contains(Toolkit.server))
				servers.add(Toolkit.server);
		}
		return servers;
	}

	/**
	 * The preview takes every touch, so a tap on a tile arrives here. A drag is taken over by the
	 * scroll view, and the tile then gets no ACTION_UP.
	 */
	private class TileTouchListener implements TouchListener {
		private final int cameraIndex;

		TileTouchListener(int cameraIndex) {
			this.cameraIndex = cameraIndex;
		}

		public void passTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				openCamera(cameraIndex);
		}
	}
}
