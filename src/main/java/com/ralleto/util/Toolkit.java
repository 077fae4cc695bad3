/*
 * Keeps the app's session state in static fields shared by every screen and thread. login connects
 * through a P2P tunnel or with the stored server type, probing and saving the type when it is
 * unknown. When servers fail to log in for a My View, retryUnLoginServer polls them on a
 * background thread. A successful retry is reported through alertDialogHandler, which init creates
 * on the main looper and must exist first. If the user agrees, backToServerList logs all servers
 * out on a worker thread and restarts the server list on the main thread. The swipe helpers are
 * pure functions, and a static field carries a frame to the snapshot screen.
 */
package com.ralleto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.ralleto.liveviewer.RemoteServer;
import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.p2p.SatManager;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.app.ServerListActivity;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpRecordLog;
import com.ralleto.sdk.NpRecordLogExt;
import com.ralleto.sdk.NpScheduleLog;
import com.ralleto.sdk.NpServerInfo;
import com.ralleto.sdk.ServerManager;
import com.ralleto.sdk.ServerManager.NpServerType;
import com.torlalix.torlalix.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Shared session state of the screens, login, the My View retry and the swipe helpers.
 * alertDialogHandler messages: 1 a retried server logged in (ask to reopen the view),
 * 2 reopen the view (autoLoginMyView), 3 server event arg1: both go back to the server list.
 */
public class Toolkit
{
  /**
   * Must be set before login saves a probed type, before backToServerList and before
   * removePushBlackList, since all of them use it without a null check.
   */
  public static NuApplication nuApp;
  /**
   * Target of handler message 1; screens set it as they come to the front.
   */
  public static Activity currentActivity;
  public static Handler alertDialogHandler;
  public static Surface surface;

  //. session
  public static volatile boolean loginInProgress = false;
  public static boolean islogin = false;
  public static boolean loginFromMyView = false;
  public static boolean isP2pConnection = false;
  public static boolean inEventViewMode = false;
  public static int loginTime = 0;
  public static int loginServerIndex = -1;
  public static String currentLoggingServerId;
  public static int deviceType = 0;
  public static int deviceHeightResolution = 0;
  public static int pageIndex = 0;

  //. My View
  public static boolean autoLoginMyView = false;
  public static int currentMyViewIndex = -1;
  public static int myViewLoginIndex = -1;
  public static int myViewLoginCameraCount = 0;
  /**
   * The retry thread runs while this list is non-empty and removes each server that logs in.
   */
  public static List<RemoteServer> myViewUnLoginServerList = new ArrayList<RemoteServer>();
  public static List<Integer> retryLoginMsgTypeList = new ArrayList<Integer>();
  /**
   * Only the latest thread is kept; starting a new one interrupts the previous one.
   */
  public static Thread retryUnLoginServerThread;

  //. live view
  public static RemoteServer server;
  public static CameraStreamingHandle streamingHandle;
  public static int cameraIndex = 0;
  public static volatile boolean isSingleView = false;
  public static boolean isHDView = false;
  public static boolean changeProfile = false;
  public static boolean audioCheck = false;
  public static boolean talkEnable = false;
  public static boolean isPortrait = true;
  public static float scale = 1.0f;
  public static int maxTextureSize = 0;

  //. playback
  public static volatile boolean isPlaybackLogin = false;
  public static volatile boolean playbackgetTheFirstImage = false;
  public static boolean playbackConnecting = false;
  public static boolean isInPlaybackSetting = false;
  public static boolean backFromPlayback = false;
  public static int currentPlaybackLoggingCameraIndex = -1;
  public static List<List<NpScheduleLog>> scheduleRecordLogList = new ArrayList<List<NpScheduleLog>>();
  public static List<List<NpRecordLogExt>> cameraRecordLogListExt = new ArrayList<List<NpRecordLogExt>>();
  public static List<NpRecordLog> cameraRecordLog = new ArrayList<NpRecordLog>();

  /**
   * Holds the caller's array itself, not a copy.
   */
  private static byte[] mjpegHDImage;
  private static String confirmMessage;
  private static AlertDialog confirmDialog;
  private static Activity confirmActivity;
  /**
   * Keeps a second request from starting another teardown while one is running; it is set and
   * cleared on the main thread.
   */
  private static boolean goingBack = false;

  public static void init() {
    // Runs only once; because the handler uses the main looper, messages sent from worker threads
    // are handled on the UI thread.
    if (alertDialogHandler == null) {
      alertDialogHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
          if (msg.what == 1) showConfirmAlert(currentActivity);
          else if (msg.what == 2) backToServerList(0);
          else if (msg.what == 3) backToServerList(msg.arg1);
        }
      };
    }
  }

  //. login
  /** Logs in with the server's settings; a P2P server goes through its tunnel on 127.0.0.1. A
   *  server of unknown type is probed as crystal, main console, then titan, and typed. */
  public static boolean login(ServerManager manager, RemoteServer server) {
    // Any connection type other than 0 goes through the tunnel.
    isP2pConnection = server.getConnectionType() != 0;
    if (isP2pConnection) {
      int port;
      try {
        port = p2pConnection(server);
      } catch (IOException e) {
        return false;
      }
      // Tunnel logins always use the main-console type, whatever type is stored.
      if (manager.ConnectServer(NpServerType.MAINCONSOLE_LIVEVIEWER, "127.0.0.1", port, server.getP2pUserName(), server.getP2pUserPasswd()) != 0)
        return false;
      if (server.getServerType() == RemoteServer.UNKNOWN_SERVER_TYPE) {
        server.setServerType(RemoteServer.MAINCONSOLE_NAS_SERVER);
        nuApp.saveConfig();
      }
      return true;
    }
    // Known types connect once and never save the config; only an unknown type falls through to
    // the probe.
    switch (server.getServerType()) {
      case RemoteServer.UNKNOWN_SERVER_TYPE:
        break;
      case RemoteServer.TITAN_SERVER:
        return connect(manager, NpServerType.TITAN, server);
      case RemoteServer.CRYSTAL_SERVER:
        return connect(manager, NpServerType.CRYSTAL, server);
      default:
        return connect(manager, NpServerType.MAINCONSOLE_LIVEVIEWER, server);
    }
    // The first type that connects wins, so a server that answers as crystal is never tried as
    // main console; each failed probe costs one full connect attempt.
    if (connect(manager, NpServerType.CRYSTAL, server)) {
      server.setServerType(RemoteServer.CRYSTAL_SERVER);
    } else if (connect(manager, NpServerType.MAINCONSOLE_LIVEVIEWER, server)) {
      NpServerInfo info = new NpServerInfo();
      // Fills info from the live connection, so the stored type reflects what the server reports.
      manager.GetServerInfo(info);
      server.setServerType(mainConsoleServerType(info, server));
    } else if (connect(manager, NpServerType.TITAN, server)) {
      server.setServerType(RemoteServer.TITAN_SERVER);
    } else {
      return false;
    }
    // Reached only after a probe succeeds, so the learned type is kept for later logins.
    nuApp.saveConfig();
    return true;
  }

  /** The type of a main-console server: an NVRmini (with package 3 also the two DNS models) is
   *  typed 3, or 4 when it has a P2P id outside package 3; any other server 1. */
  public static int mainConsoleServerType(NpServerInfo info, RemoteServer server) {
    boolean nvr = info.serverType.compareTo("NVRmini") == 0;
    if (NuApplication.packageType == 3)
      nvr = nvr || info.serverType.compareTo("DLink_DNS-722-4") == 0 || info.serverType.compareTo("DLink_DNS-726-4") == 0;
    if (!nvr)
      return RemoteServer.DMS_SERVER;
    return NuApplication.packageType != 3 && server.getP2pServerId() != null ? RemoteServer.MAINCONSOLE_NAS_SERVER : RemoteServer.KTC_NUUO_NVR;
  }

  private static boolean connect(ServerManager manager, NpServerType type, RemoteServer server) {
    // ConnectServer returns 0 on success; any other code counts as failure.
    return manager.ConnectServer(type, server.getHost(), server.getPort(), server.getUserName(), server.getPassword()) == 0;
  }

  /** Opens the server's P2P tunnel (kept by the server) and returns its live-view port. */
  public static int p2pConnection(RemoteServer server) throws IOException {
    // The tunnel is created once per server and reused until destorySatManager clears it.
    if (server.getSatManager() == null)
      server.setSatManager(new SatManager(server.getP2pServerId(), server.getP2pUserName(), server.getP2pUserPasswd()));
    // Both ports are stored on the server, so playback can use the same tunnel later.
    server.p2pPlaybackport = server.getSatManager().getPlaybackPort();
    server.p2pLiveviewport = server.getSatManager().getLivePort();
    return server.p2pLiveviewport;
  }

  /** Sets server and streamingHandle to camera cameraIndex of My View myViewIndex. */
  public static void getMyViewServerAndCamera(NuApplication app, int myViewIndex, int cameraIndex) {
    List<MyViewCameraInfo> cameras = app.myViewServerInfoList.get(myViewIndex).getCameraList();
    // Set before the lookup; an out-of-range cameraIndex makes cameras.get throw.
    myViewLoginCameraCount = cameras.size();
    MyViewCameraInfo camera = cameras.get(cameraIndex);
    NpIDExtSerializable id = camera.getCameraID();
    NpID npID = new NpID((int) id.centralID, (int) id.localID);
    // Cleared first so that, when nothing matches, both are null rather than left from an earlier
    // camera.
    server = null;
    streamingHandle = null;
    for (RemoteServer s : app.serverList) {
      if (s.getServerId() == null || !s.getServerId().equals(camera.getManageServerID())) continue;
      // Crystal servers look cameras up by the extended id, others by an NpID built from the
      // central and local ids narrowed to int.
      CameraStreamingHandle h = s.getServerType() == RemoteServer.CRYSTAL_SERVER ? s.getCameraStreamingHandleByExtID(id) : s.getCameraStreamingHandleByID(npID);
      if (h == null) continue;
      server = s;
      streamingHandle = h;
      // The loop only stops at a match whose server is logged in for My View. With servers A
      // (matching, not logged in) and B (matching, logged in), B is chosen; if no match is logged
      // in, the last one found stays.
      if (s.getServerLoginMyView()) break;
    }
  }

  //. My View retry
  /** Retries the servers of myViewUnLoginServerList every 10 s; one that logs in is offered for
   *  reopening the view. */
  public static void retryUnLoginServer() {
    // Only one poller runs at a time; the old thread sees the interrupt in sleep or at its next
    // isInterrupted check.
    if (retryUnLoginServerThread != null) retryUnLoginServerThread.interrupt();
    retryUnLoginServerThread = new Thread() {
      public void run() {
        // Each round sleeps first, so the first attempt comes 10 s after the call.
        while (!isInterrupted() && !myViewUnLoginServerList.isEmpty()) {
          try {
            sleep(10000);
          } catch (InterruptedException e) {
            // Catching the exception clears the interrupt flag, so the thread must return here or
            // the while test would pass again.
            return;
          }
          // Iterates a copy so that removing a server inside the loop does not break the
          // iteration.
          for (RemoteServer s : new ArrayList<RemoteServer>(myViewUnLoginServerList)) {
            // Each attempt uses a fresh manager, then disconnects and drops the tunnel, so the
            // retry only tests whether login succeeds.
            ServerManager manager = new ServerManager();
            boolean success = login(manager, s);
            manager.DisconnectServer();
            s.destorySatManager();
            // The isInterrupted check stops a replaced thread from still offering servers.
            if (success && !isInterrupted()) {
              myViewUnLoginServerList.remove(s);
              // If several servers succeed before the dialog appears, the message names the last
              // one.
              confirmMessage = (s.getConnectionType() == 1 ? s.getP2pServerName() : s.getName())
                  + " is connected again. Reopen the view with it?";
              // Message 1 makes the main thread call showConfirmAlert with currentActivity.
              alertDialogHandler.sendEmptyMessage(1);
            }
          }
        }
      }
    };
    retryUnLoginServerThread.start();
  }

  /** Shows the pending "reopen the view" question on the given screen. */
  public static void showConfirmAlert(Activity activity) {
    // No dialog when nothing is pending or the screen is gone or closing.
    if (confirmMessage == null || activity == null || activity.isFinishing()) return;
    // A dialog already showing on the same screen is kept; one on another screen is dismissed,
    // ignoring errors from a window that is gone, and shown again here.
    if (confirmDialog != null && confirmDialog.isShowing()) {
      if (confirmActivity == activity) return;
      try {
        confirmDialog.dismiss();
      } catch (RuntimeException e) {
      }
    }
    confirmActivity = activity;
    confirmDialog = new AlertDialog.Builder(activity)
        .setTitle(R.string.msg_warning)
        .setMessage(confirmMessage)
        .setPositiveButton(R.string.msg_yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // Yes clears the question and sets the reopen flag; message 2 then calls
            // backToServerList(0).
            confirmMessage = null;
            autoLoginMyView = true;
            alertDialogHandler.sendEmptyMessage(2);
          }
        })
        .setNegativeButton(R.string.msg_no, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // No only drops the question; the server was already removed from the retry list, so
            // it is not offered again.
            confirmMessage = null;
          }
        })
        .show();
  }

  /** Logs every server out, then shows ServerListActivity again (with Errorcode when > 0); its
   *  onResume reopens the view when autoLoginMyView is set. */
  private static void backToServerList(final int errorcode) {
    if (goingBack) return;
    goingBack = true;
    new Thread() {
      public void run() {
        for (RemoteServer s : nuApp.serverList) {
          // Servers with neither a player nor a tunnel have nothing to tear down.
          if (s.getLiveViewPlayer() == null && s.getSatManager() == null) continue;
          // isLogout is raised only while this server is being torn down.
          s.isLogout = true;
          if (s.getServerHelper() != null) s.getServerHelper().close();
          s.disconnectAllCamera();
          s.setLiveViewPlayer(null);
          s.destorySatManager();
          s.isLogout = false;
        }
        if (nuApp.getMyViewServerHelper() != null) {
          nuApp.getMyViewServerHelper().close();
          nuApp.setMyViewServerHelper(null);
        }
        nuApp.serverManager.DisconnectServer();
        if (nuApp.serverManagerList != null)
          for (ServerManager m : nuApp.serverManagerList) m.DisconnectServer();
        islogin = false;
        // Posted to the main thread, which starts the activity and clears goingBack.
        alertDialogHandler.post(new Runnable() {
          public void run() {
            Intent intent = new Intent(nuApp, ServerListActivity.class);
            // NEW_TASK is needed to start from the application context; CLEAR_TOP brings an
            // existing ServerListActivity to the top.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With an error code of 0, no Errorcode extra is added.
            if (errorcode > 0) intent.putExtra("Errorcode", errorcode);
            NuApplication.popToRootView = true;
            nuApp.startActivity(intent);
            goingBack = false;
          }
        });
      }
    }.start();
  }

  //. swipes
  /** Bitmask of the main axis of (x, y): 1 right (previous), 4 left (next), 2 down, 8 up; 0 when
   *  shorter than threshold. */
  public static int getDirection(float x, float y, float threshold) {
    // Ties go to the horizontal axis: (30, -30) with threshold 20 gives 1, and (-5, 40) gives 2.
    if (Math.abs(x) >= Math.abs(y)) {
      // A length exactly equal to the threshold counts as too short here, while getDirectionTheta
      // accepts it.
      if (Math.abs(x) <= threshold) return 0;
      return x > 0 ? 1 : 4;
    }
    if (Math.abs(y) <= threshold) return 0;
    return y > 0 ? 2 : 8;
  }

  /** Angle of (x, y), y up, in [0, 2π); negative when shorter than threshold. */
  public static double getDirectionTheta(float x, float y, float threshold) {
    // -1 is the too-short result; every real angle lies in [0, 2π).
    if (Math.hypot(x, y) < threshold) return -1;
    double theta = Math.atan2(y, x);
    // atan2 returns values in (-π, π], so negative angles are shifted: (0, -1) gives -π/2, which
    // becomes 3π/2.
    return theta < 0 ? theta + 2 * Math.PI : theta;
  }

  //. push
  public static boolean pushNotificationSupport(Context context) {
    // Always true for every context.
    return true;
  }

  /** The server is registered again: its pending unregistration is dropped. */
  public static void removePushBlackList(Context context, RemoteServer server, String regId) {
    boolean removed = false;
    // Removes every matching entry, not only the first.
    for (Iterator<ServerInfo> it = nuApp.pushNotifyUnRegServerList.iterator(); it.hasNext();) {
      ServerInfo s = it.next();
      // String.valueOf turns a null id or user name into "null", so two nulls compare equal and no
      // NullPointerException is thrown.
      if (String.valueOf(s.getServerId()).equals(String.valueOf(server.getServerId())) && account(s).equals(account(server))) {
        it.remove();
        removed = true;
      }
    }
    // The file is saved only when something was removed.
    if (removed) nuApp.savePushNotifyUnRegCfg();
  }

  private static String account(ServerInfo s) {
    // For connection type 1 the P2P user name is the account; otherwise the plain user name is.
    return String.valueOf(s.getConnectionType() == 1 ? s.getP2pUserName() : s.getUserName());
  }

  //. snapshot hand-over: 640x480 pixels of 4 bytes R, G, B, A
  public static void setMJPEGHDImage(byte[] image) {
    // Stores the reference, so later changes to the array are seen by getMJPEGHDImage.
    mjpegHDImage = image;
  }

  public static byte[] getMJPEGHDImage() {
    return mjpegHDImage;
  }
}
