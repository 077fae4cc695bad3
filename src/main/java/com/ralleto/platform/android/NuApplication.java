/*
 * Holds the process-wide state the screens share and persists each saved list with Java
 * serialization into its own private file. onCreate starts activity tracking, creates the three
 * ServerManager instances and loads every list; each save writes a copy of one list, and each load
 * replaces the list object, so a caller holding the old reference keeps the old contents. Servers
 * go to disk as plain ServerInfo copies and come back as RemoteServer objects bound to this
 * application. A missing or unreadable file yields an empty list.
 */
package com.ralleto.platform.android;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.ralleto.liveviewer.MyViewServerHelper;
import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.EventInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.ServerManager;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Application state shared by the screens: the saved servers and My Views, the SDK sessions and
 * the push bookkeeping. Every saved list is a Java-serialized ArrayList in its own file under
 * getFilesDir(); servers are saved as plain ServerInfo copies and loaded back as RemoteServer.
 */
public class NuApplication extends Application {
	/**
	 * CameraListActivity gives its action bar a white background when this is 9 and a dark grey
	 * one otherwise, so the default 1 gets the dark bar.
	 */
	public static int packageType = 1;
	public static boolean popToRootView = false;

	private static final String SERVER_FILE = "servers.dat";
	private static final String MY_VIEW_FILE = "myview.dat";
	private static final String MY_VIEW_CAMERA_NAME_FILE = "myview_camera_names.dat";
	private static final String MY_VIEW_USER_NAME_OF_SERVER_FILE = "myview_user_names.dat";
	private static final String MY_VIEW_USER_NAME_OF_MANAGE_SERVER_FILE = "myview_manage_user_names.dat";
	private static final String PUSH_EVENT_FILE = "push_events.dat";
	private static final String PUSH_UNREG_FILE = "push_unreg.dat";

	/**
	 * Stored by setCurrentActivity and cleared by resetCurrentActivity only while it still points
	 * at the pausing activity, so a late pause of an older screen cannot clear a newer one.
	 */
	private static Activity currentActivity;
	// Activities alive in this process, oldest first (for popToRootActivity).
	private static final List<Activity> activities = new ArrayList<Activity>();

	/**
	 * Positions in this list are the ManageServerIndex values CameraListActivity receives and
	 * looks servers up by.
	 */
	public List<RemoteServer> serverList = new ArrayList<RemoteServer>();
	public ServerManager serverManager;
	public ServerManager playbackServerManager;
	public ServerManager pushNotifyServerManager;
	public List<ServerManager> serverManagerList = new ArrayList<ServerManager>();
	public ProgressDialog progressDialog;

	public List<NpServerList> recordServerList = new ArrayList<NpServerList>();
	public List<NpDeviceGroup> cameraListInServer = new ArrayList<NpDeviceGroup>();
	public List<List<NpDeviceGroupExt>> cameraListInRecordServer = new ArrayList<List<NpDeviceGroupExt>>();

	/**
	 * Parallel by index with myViewCameraNameList: CameraListActivity takes view myViewSeverIndex
	 * from here and the name of its tile i from position i of the same entry there.
	 */
	public List<MyViewServerInfo> myViewServerInfoList = new ArrayList<MyViewServerInfo>();
	public MyViewServerInfo newMyViewInfo = new MyViewServerInfo();
	public List<List<String>> myViewCameraNameList = new ArrayList<List<String>>();
	public List<String> newMyViewCameraNameList = new ArrayList<String>();
	public List<List<String>> myViewUserNameOfServerList = new ArrayList<List<String>>();
	public List<String> newMyViewUserNameOfServerList = new ArrayList<String>();
	public List<List<String>> myViewUserNameOfManageServerList = new ArrayList<List<String>>();
	public List<String> newMyViewUserNameOfManageServerList = new ArrayList<String>();
	public List<String> myViewCameraUserNameOfServer = new ArrayList<String>();

	/**
	 * GCMIntentService appends to this on the main thread and saves it straight after.
	 */
	public List<EventInfo> pushNotifyEventList = new ArrayList<EventInfo>();
	public List<ServerInfo> pushNotifyUnRegServerList = new ArrayList<ServerInfo>();

	private MyViewServerHelper myViewServerHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		// Tracks each activity from creation to destruction so popToRootActivity can walk the
		// stack from newest to oldest.
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) { activities.add(activity); }
			public void onActivityDestroyed(Activity activity) { activities.remove(activity); }
			public void onActivityStarted(Activity activity) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		});

		serverManager = new ServerManager();
		playbackServerManager = new ServerManager();
		pushNotifyServerManager = new ServerManager();

		loadConfig();
		loadMyViewConfig();
		loadMyViewCameraNameConfig();
		loadMyViewUserNameOfServerConfig();
		loadMyViewUserNameOfManageServerConfig();
		pushNotifyEventList = read(PUSH_EVENT_FILE, new ArrayList<EventInfo>());
		pushNotifyUnRegServerList = read(PUSH_UNREG_FILE, new ArrayList<ServerInfo>());
	}

	public static void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public void resetCurrentActivity(Activity activity) {
		if (currentActivity == activity)
			currentActivity = null;
	}

	/**
	 * Finishes the screens above the server list, newest first: count of them, or all of them
	 * when count is negative. The server list itself stays.
	 */
	public static void popToRootActivity(int count) {
		// count drops by one per finished screen, so a negative count never reaches 0 and only the
		// server list or the bottom stops the loop; with [ServerList, A, B, C] and count 2, C and
		// B finish and A stays.
		for (int i = activities.size() - 1; i >= 0 && count != 0; i--, count--) {
			Activity activity = activities.get(i);
			if (activity instanceof ServerListActivity)
				break;
			activity.finish();
		}
	}

	public MyViewServerHelper getMyViewServerHelper() {
		return myViewServerHelper;
	}

	public void setMyViewServerHelper(MyViewServerHelper helper) {
		myViewServerHelper = helper;
	}

	/**
	 * Every save method is synchronized on this object, so two saves never write at once; the
	 * loads are not synchronized.
	 */
	public synchronized void saveConfig() {
		write(SERVER_FILE, copyOf(serverList));
	}

	private void loadConfig() {
		// The file holds ServerInfo objects only; each is copied field by field into a new
		// RemoteServer that is then bound to this application.
		List<ServerInfo> saved = read(SERVER_FILE, new ArrayList<ServerInfo>());
		serverList = new ArrayList<RemoteServer>();
		for (ServerInfo info : saved) {
			RemoteServer server = new RemoteServer();
			copy(info, server);
			server.setNuApplication(this);
			serverList.add(server);
		}
	}

	public synchronized void saveMyViewConfig() {
		// Copies the outer list only; the MyViewServerInfo objects are written as they are,
		// together with their camera lists.
		write(MY_VIEW_FILE, new ArrayList<MyViewServerInfo>(myViewServerInfoList));
	}

	public void loadMyViewConfig() {
		myViewServerInfoList = read(MY_VIEW_FILE, new ArrayList<MyViewServerInfo>());
	}

	public synchronized void saveMyViewCameraNameConfig() {
		write(MY_VIEW_CAMERA_NAME_FILE, lists(myViewCameraNameList));
	}

	public void loadMyViewCameraNameConfig() {
		myViewCameraNameList = read(MY_VIEW_CAMERA_NAME_FILE, new ArrayList<List<String>>());
	}

	public synchronized void saveMyViewUserNameOfServerConfig() {
		write(MY_VIEW_USER_NAME_OF_SERVER_FILE, lists(myViewUserNameOfServerList));
	}

	public void loadMyViewUserNameOfServerConfig() {
		myViewUserNameOfServerList = read(MY_VIEW_USER_NAME_OF_SERVER_FILE, new ArrayList<List<String>>());
	}

	public synchronized void saveMyViewUserNameOfManageServerConfig() {
		write(MY_VIEW_USER_NAME_OF_MANAGE_SERVER_FILE, lists(myViewUserNameOfManageServerList));
	}

	public void loadMyViewUserNameOfManageServerConfig() {
		myViewUserNameOfManageServerList = read(MY_VIEW_USER_NAME_OF_MANAGE_SERVER_FILE, new ArrayList<List<String>>());
	}

	public synchronized void savePushNotifyEventList() {
		write(PUSH_EVENT_FILE, new ArrayList<EventInfo>(pushNotifyEventList));
	}

	public synchronized void savePushNotifyUnRegCfg() {
		write(PUSH_UNREG_FILE, copyOf(pushNotifyUnRegServerList));
	}

	/**
	 * Writing fresh ServerInfo objects keeps any RemoteServer session state out of the file; only
	 * the fields setServerInfo takes are saved.
	 */
	private static ArrayList<ServerInfo> copyOf(List<? extends ServerInfo> servers) {
		ArrayList<ServerInfo> copies = new ArrayList<ServerInfo>();
		for (ServerInfo server : servers) {
			ServerInfo info = new ServerInfo();
			copy(server, info);
			copies.add(info);
		}
		return copies;
	}

	private static void copy(ServerInfo from, ServerInfo to) {
		to.setServerInfo(from.getName(), from.getHost(), from.getPort(), from.getPlaybackPort(), from.getUserName(),
				from.getPassword(), from.getConnectionType(), from.getP2pServerName(), from.getP2pServerId(),
				from.getP2pUserName(), from.getP2pUserPasswd(), from.getPushNotificationEnable(), from.getServerId(),
				from.getServerType());
	}

	/**
	 * Copies each inner list into an ArrayList, so the written graph is made of ArrayLists
	 * whatever List types the callers stored.
	 */
	private static ArrayList<List<String>> lists(List<List<String>> lists) {
		ArrayList<List<String>> copies = new ArrayList<List<String>>();
		for (List<String> list : lists)
			copies.add(new ArrayList<String>(list));
		return copies;
	}

	/**
	 * MODE_PRIVATE replaces any earlier file contents; a failed write is only printed, and the
	 * caller gets no signal.
	 */
	private void write(String fileName, Object data) {
		try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(fileName, MODE_PRIVATE))) {
			out.writeObject(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unchecked")
	private <T> T read(String fileName, T empty) {
		// A missing file returns the given empty value itself, so onCreate keeps that new list; a
		// file that fails to deserialize, including one whose classes no longer match, returns it
		// too.
		if (!new File(getFilesDir(), fileName).exists())
			return empty;
		try (ObjectInputStream in = new ObjectInputStream(openFileInput(fileName))) {
			// Unchecked cast: element types are not verified here, so a file holding other types
			// fails later, where an element is first used as the expected type.
			return (T) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			return empty;
		}
	}
}
