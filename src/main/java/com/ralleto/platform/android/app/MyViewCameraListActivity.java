package com.ralleto.platform.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.torlalix.torlalix.R;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

/**
 * A checked list of the cameras of one server (RecordingServerIndex -1) or of one recording server
 * of a crystal server (extras ServerIndex, RecordingServerIndex, MyViewName, MyViewEdit). Checking
 * and unchecking edits the view being built in app.newMyViewInfo. Its lists stay parallel: the
 * camera list, newMyViewCameraNameList and newMyViewUserNameOfServerList hold one entry per camera;
 * m_manageServerIdList and newMyViewUserNameOfManageServerList one per server id and account that
 * has a camera in the view.
 */
public class MyViewCameraListActivity extends SherlockActivity {
	private NuApplication app;
	private RemoteServer server;
	private ListView listView;
	private NpIDExtSerializable recordingServerId;
	private List<String> cameraNames = new ArrayList<String>();
	private List<NpIDExtSerializable> cameraIds = new ArrayList<NpIDExtSerializable>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Portrait only while auto-rotate is off; onPause releases the lock.
		if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.my_view_camera_list);
		Toolkit.currentActivity = this;
		app = (NuApplication) getApplication();

		if (NuApplication.packageType == 9) {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#FFFFFF")));
		} else {
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#333333")));
		}

		listView = (ListView) findViewById(R.id.my_view_camera_list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listView.isItemChecked(position)) {
					addCamera(position);
				} else {
					removeCamera(position);
				}
			}
		});
		loadCameras();
	}

	/**
	 * The edit screen brings an open instance back to front with another server's extras.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		loadCameras();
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

	private void loadCameras() {
		Bundle bundle = getIntent().getExtras();
		int serverIndex = bundle.getInt("ServerIndex");
		int recordingServerIndex = bundle.getInt("RecordingServerIndex", -1);
		// The only place a new view gets its name.
		app.newMyViewInfo.m_viewName = bundle.getString("MyViewName");
		server = app.serverList.get(serverIndex);

		cameraNames = new ArrayList<String>();
		cameraIds = new ArrayList<NpIDExtSerializable>();
		recordingServerId = new NpIDExtSerializable();
		if (recordingServerIndex == -1) {
			setTitle(server.getConnectionType() == 0 ? server.getName() : server.getP2pServerName());
			for (NpDevice device : app.cameraListInServer.get(serverIndex).camera)
				addCameraRow(device.name, device.id.centralID, device.id.localID);
		} else {
			NpServerList.NpServer recordServer = app.recordServerList.get(serverIndex).m_list.get(recordingServerIndex);
			setTitle(recordServer.m_name);
			recordingServerId.centralID = recordServer.m_id.centralID;
			recordingServerId.localID = recordServer.m_id.localID;
			for (NpDeviceExt device : app.cameraListInRecordServer.get(serverIndex).get(recordingServerIndex).camera)
				addCameraRow(device.name, device.id.centralID, device.id.localID);
		}

		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, cameraNames));
		for (int i = 0; i < cameraIds.size(); i++)
			listView.setItemChecked(i, findCamera(i) != -1);
	}

	private void addCameraRow(String name, long centralID, long localID) {
		NpIDExtSerializable id = new NpIDExtSerializable();
		id.centralID = centralID;
		id.localID = localID;
		cameraNames.add(name);
		cameraIds.add(id);
	}

	/**
	 * The account the view keeps for this server: the P2P user for a P2P entry.
	 */
	private String account() {
		return server.getConnectionType() == 0 ? server.getUserName() : server.getP2pUserName();
	}

	/**
	 * Position of row i's camera in the view, or -1.
	 */
	private int findCamera(int i) {
		List<MyViewCameraInfo> cameras = app.newMyViewInfo.getCameraList();
		for (int k = 0; k < cameras.size(); k++) {
			MyViewCameraInfo camera = cameras.get(k);
			if (server.getServerId().equals(camera.getManageServerID())
					&& account().equals(app.newMyViewUserNameOfServerList.get(k))
					&& camera.getCameraID().centralID == cameraIds.get(i).centralID
					&& camera.getCameraID().localID == cameraIds.get(i).localID)
				return k;
		}
		return -1;
	}

	private void addCamera(int i) {
		if (findCamera(i) != -1)
			return;
		List<MyViewCameraInfo> cameras = app.newMyViewInfo.getCameraList();
		cameras.add(new MyViewCameraInfo(server.getServerId(), recordingServerId, cameraIds.get(i), cameras.size()));
		app.newMyViewCameraNameList.add(cameraNames.get(i));
		app.newMyViewUserNameOfServerList.add(account());
		if (findManageServer() == -1) {
			app.newMyViewInfo.m_manageServerIdList.add(server.getServerId());
			app.newMyViewUserNameOfManageServerList.add(account());
		}
	}

	private void removeCamera(int i) {
		int k = findCamera(i);
		if (k == -1)
			return;
		List<MyViewCameraInfo> cameras = app.newMyViewInfo.getCameraList();
		cameras.remove(k);
		app.newMyViewCameraNameList.remove(k);
		app.newMyViewUserNameOfServerList.remove(k);
		for (int j = 0; j < cameras.size(); j++)
			cameras.get(j).setCameraOrder(j);

		// The server entry goes with the last camera of this server id and account.
		for (int j = 0; j < cameras.size(); j++) {
			if (server.getServerId().equals(cameras.get(j).getManageServerID())
					&& account().equals(app.newMyViewUserNameOfServerList.get(j)))
				return;
		}
		int m = findManageServer();
		if (m != -1) {
			app.newMyViewInfo.m_manageServerIdList.remove(m);
			app.newMyViewUserNameOfManageServerList.remove(m);
		}
	}

	private int findManageServer() {
		List<String> ids = app.newMyViewInfo.m_manageServerIdList;
		for (int m = 0; m < ids.size(); m++) {
			if (server.getServerId().equals(ids.get(m)) && account().equals(app.newMyViewUserNameOfManageServerList.get(m)))
				return m;
		}
		return -1;
	}
}
