/*
 * Lists the recording servers that app.serverManager returns for one crystal server. A tap turns
 * the chosen recording server into the session's current server, then opens the camera list. Every
 * server call runs on a worker thread and hands its result back through runOnUiThread. The busy
 * flag lets only one task run at a time: the first fetch, opening a recording server, or the
 * logout. While one runs, taps and Back do nothing. Row positions are indices into
 * recordServerList.m_list because names are added in that list's order.
 */
package com.ralleto.platform.android.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ServerHelper;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * The recording servers of a crystal server that app.serverManager is logged in to (extra
 * ServerIndex). Choosing one sets up its cameras, the player, the event handle and a ServerHelper,
 * and opens the camera list; Back logs the crystal server out.
 */
public class MyViewRecordServerListActivity extends SherlockActivity {
	private NuApplication app;
	private int serverIndex;
	private RemoteServer server;
	private NpServerList recordServerList = new NpServerList();
	private List<String> recordServerNames = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * Set on the UI thread before each worker starts and cleared when that worker reports back;
	 * the logout path never clears it because the screen then finishes.
	 */
	private boolean busy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_view_record_server_list);
		Toolkit.currentActivity = this;
		app = (NuApplication) getApplication();
		// Defaults to 0 when the extra is missing; the same index is later sent on as
		// ManageServerIndex.
		serverIndex = getIntent().getIntExtra("ServerIndex", 0);
		server = app.serverList.get(serverIndex);
		setTitle(server.getName());

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		// Each new or recycled row is recoloured here: black text for package type 9's white
		// action bar, white otherwise, always at size 24.
		adapter = new ArrayAdapter<String>(this, R.layout.site_list_item, R.id.server_name, recordServerNames) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v.findViewById(R.id.server_name)).setTextColor(Color.parseColor(NuApplication.packageType == 9 ? "#000000" : "#FFFFFF"));
				((TextView) v.findViewById(R.id.server_name)).setTextSize(24);
				return v;
			}
		};
		ListView listView = (ListView) findViewById(R.id.record_server_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openRecordServer(position);
			}
		});

		// Set before the thread starts, so a tap or Back that lands before the list arrives is
		// ignored.
		busy = true;
		new Thread(new Runnable() {
			public void run() {
				// Blocking call kept off the UI thread; it fills recordServerList in place before
				// the UI runnable reads it.
				app.serverManager.GetRecordingServerList(recordServerList);
				runOnUiThread(new Runnable() {
					public void run() {
						// Names are appended in m_list order, so a row's position is the m_list
						// index that openRecordServer reads.
						for (NpServerList.NpServer recordServer : recordServerList.m_list)
							recordServerNames.add(recordServer.m_name);
						adapter.notifyDataSetChanged();
						busy = false;
					}
				});
			}
		}).start();
	}

	@Override
	public void onResume() {
		super.onResume();
		NuApplication.setCurrentActivity(this);
		Toolkit.currentActivity = this;
	}

	@Override
	public void onPause() {
		super.onPause();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		app.resetCurrentActivity(this);
	}

	@Override
	public void onBackPressed() {
		if (busy)
			return;
		busy = true;
		new Thread(new Runnable() {
			public void run() {
				// isLogout is true only while DisconnectServer runs; afterwards the player is
				// dropped and the global login flag cleared before the screen closes.
				server.isLogout = true;
				app.serverManager.DisconnectServer();
				server.setLiveViewPlayer(null);
				Toolkit.islogin = false;
				server.isLogout = false;
				runOnUiThread(new Runnable() {
					public void run() {
						// busy stays set, so a tap arriving before the activity is gone starts no
						// new work.
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * What ServerListActivity.login does after a login of another type, for the cameras of one
	 * recording server. The camera list is told which recording server it shows.
	 */
	private void openRecordServer(final int recordingServerIndex) {
		if (busy)
			return;
		busy = true;
		new Thread(new Runnable() {
			public void run() {
				// A row exists only after m_list was filled, so the clicked position indexes it
				// directly.
				NpIDExt recordServerId = recordServerList.m_list.get(recordingServerIndex).m_id;
				// The reset comes first, and only then are this recording server's device info,
				// camera group and list stored on server.
				server.resetServer();
				server.isLogout = false;
				app.serverManager.UpdateDeviceInfo(recordServerId, new NpIDExt[0]);
				NpDeviceGroupExt deviceGroup = new NpDeviceGroupExt();
				app.serverManager.GetCameraDeviceList(deviceGroup, recordServerId);
				server.setRecordingServerList(recordServerList);
				server.setNpDeviceGroupExt(deviceGroup);
				server.initializeServerEventHandle(app);
				server.setLiveViewPlayer(app.serverManager.CreateLiveViewPlayer());

				// On failure busy is cleared so another row can be tried; no ServerHelper starts
				// and the camera list does not open.
				if (!server.initializeCameraStreamingHandleExt(-1, -1)) {
					runOnUiThread(new Runnable() {
						public void run() {
							busy = false;
							new AlertDialog.Builder(MyViewRecordServerListActivity.this)
									.setTitle(R.string.msg_warning)
									.setMessage(R.string.msg_no_camera_connect)
									.setNegativeButton(R.string.msg_ok, null)
									.show();
						}
					});
					return;
				}
				Toolkit.loginServerIndex = serverIndex;
				server.setServerHelper(new ServerHelper());
				server.getServerHelper().setRemoteServer(server);
				server.getServerHelper().start();

				// Built on the worker and started on the UI thread; CameraListActivity receives
				// the recording server's row position and the crystal server's index.
				final Intent intent = new Intent(MyViewRecordServerListActivity.this, CameraListActivity.class);
				intent.putExtra("RecordingServerIndex", recordingServerIndex);
				intent.putExtra("ManageServerIndex", serverIndex);
				runOnUiThread(new Runnable() {
					public void run() {
						busy = false;
						startActivity(intent);
					}
				});
			}
		}).start();
	}
}
