/*
 * Holds one server's session on top of its stored ServerInfo: the device lists read at login, the
 * camera streaming handles built from them, the SDK live-view and playback players, and a command
 * thread. Handles come either from the device group or from a My View layout. Live and playback
 * connects route each SDK callback through a FrameKeeper, which keeps the last frame so snapshots
 * need no SDK call. Per-camera calls branch on the server type to pick extended or plain ids and
 * device lists. Session fields are transient, so a deserialized copy has them null or zero until
 * the login code sets them.
 */
package com.ralleto.liveviewer;

import android.graphics.Bitmap;
import android.os.Message;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewCameraInfo;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.liveviewer.ds.ServerInfo;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.p2p.SatManager;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.LiveViewPlayer;
import com.ralleto.sdk.NpDefine.NpStreamProfile;
import com.ralleto.sdk.NpDevice;
import com.ralleto.sdk.NpDeviceExt;
import com.ralleto.sdk.NpDeviceGroup;
import com.ralleto.sdk.NpDeviceGroupExt;
import com.ralleto.sdk.NpID;
import com.ralleto.sdk.NpIDExt;
import com.ralleto.sdk.NpPTZPreset;
import com.ralleto.sdk.NpScale;
import com.ralleto.sdk.NpServerList;
import com.ralleto.sdk.NpSubDevice;
import com.ralleto.sdk.NpSubDeviceExt;
import com.ralleto.sdk.PlaybackPlayer;
import com.ralleto.sdk.ServerEventHandle;
import com.ralleto.sdk.ServerManager;
import com.ralleto.sdk.StreamingHandle;
import com.ralleto.util.Toolkit;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One server entry with its session: camera streaming handles built from the device list, the
 * live-view and playback players, PTZ and IO commands, server events and the P2P tunnel.
 * Cameras of type 5 (crystal) servers are addressed by NpIDExt, all others by NpID.
 */
public class RemoteServer extends ServerInfo
{
  private static final long serialVersionUID = 1L;

  /**
   * In this class only CRYSTAL_SERVER, KTC_NUUO_NVR and MAINCONSOLE_NAS_SERVER change behaviour,
   * by comparison with getServerType().
   */
  public static final int UNKNOWN_SERVER_TYPE = 0;
  public static final int DMS_SERVER = 1;
  public static final int TITAN_SERVER = 2;
  public static final int KTC_NUUO_NVR = 3;
  public static final int MAINCONSOLE_NAS_SERVER = 4;
  public static final int CRYSTAL_SERVER = 5;

  /**
   * These are volatile so other threads see a change without locking. resetServer clears
   * isDoClicked but leaves isLogout as it is.
   */
  public volatile boolean isLogout = false;
  public volatile boolean isDoClicked = false;
  public int p2pLiveviewport;
  public int p2pPlaybackport;

  private transient NuApplication app;
  private transient Vector handles = new Vector();
  private transient NpDeviceGroup npDeviceGroup;
  private transient NpDeviceGroupExt npDeviceGroupExt;
  private transient NpDeviceGroup playbackNpDeviceGroup;
  private transient NpDeviceGroupExt playbackNpDeviceGroupExt;
  private transient NpServerList recordingServerList;
  private transient LiveViewPlayer liveViewPlayer;
  private transient PlaybackPlayer playbackPlayer;
  private transient CameraStreamingHandle playbackHandle;
  private transient int playbackProfile;
  private transient ServerHelper serverHelper;
  private transient Commander commander;
  private transient SatManager satManager;
  private transient boolean serverLoginMyView;
  private transient int loginSequenceIndex, serverManagerIndex, cameraStartIndex;
  /**
   * Keyed by object identity, so two handles carrying equal ids still keep separate frames.
   * clearHandles replaces the map rather than emptying it, and every access locks the map object
   * itself.
   */
  private transient Map<CameraStreamingHandle, FrameKeeper> keepers = new IdentityHashMap<CameraStreamingHandle, FrameKeeper>();

  /** Passes the SDK callbacks on to the handle and keeps the last frame for snapshots. */
  private static class FrameKeeper implements StreamingHandle {
    final CameraStreamingHandle handle;
    /**
     * Holds the SDK's array reference as passed in, without copying it.
     */
    volatile byte[] frame;
    volatile int width, height;

    FrameKeeper(CameraStreamingHandle handle) { this.handle = handle; }

    public void onImageArrival(byte[] buf, int len, int w, int h) {
      // The lock makes argb see frame, width and height from the same callback. The handle is
      // called after the lock is released, so its listeners never hold up a snapshot.
      synchronized (this) { frame = buf; width = w; height = h; }
      handle.onImageArrival(buf, len, w, h);
    }

    public void onSoundArrival(byte[] buf, int len, int bits, int channel, int rate) {
      handle.onSoundArrival(buf, len, bits, channel, rate);
    }

    public void onErrorArrival(int code) { handle.onErrorArrival(code); }

    /** The last frame scaled to w x h as ARGB ints, or null before the first frame. */
    synchronized int[] argb(int w, int h) {
      if (frame == null) return null;
      int fw = width, fh = height;
      // A buffer holding at least 3 bytes per pixel is read as packed B,G,R, and a smaller one as
      // I420 at 1.5 bytes per pixel. For 240x180 that means 129600 bytes for B,G,R against 64800
      // for I420.
      boolean bgr = frame.length >= fw * fh * 3;
      int[] out = new int[w * h];
      for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
          // This is nearest-neighbour sampling. With fw 704 and w 240, output x 100 reads source
          // column 100*704/240 = 293.
          int sx = x * fw / w, sy = y * fh / h, r, g, b;
          if (bgr) {
            int p = (sy * fw + sx) * 3;
            b = frame[p] & 0xff; g = frame[p + 1] & 0xff; r = frame[p + 2] & 0xff;
          } else {
            // The I420 planes are Y from 0, U from fw*fh and V from fw*fh*5/4, each chroma sample
            // covering 2x2 pixels. For 352x288 the U plane starts at 101376 and the V plane at
            // 126720.
            int c = (sy / 2) * (fw / 2) + sx / 2;
            int yy = frame[sy * fw + sx] & 0xff;
            int u = (frame[fw * fh + c] & 0xff) - 128, v = (frame[fw * fh * 5 / 4 + c] & 0xff) - 128;
            // Y is used as full range here, with no 16 offset and no 1.164 gain, which differs
            // from the GL shader's formula.
            r = clamp(yy + 1.402 * v); g = clamp(yy - 0.344 * u - 0.714 * v); b = clamp(yy + 1.772 * u);
          }
          out[y * w + x] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
      }
      return out;
    }

    /**
     * The cast truncates, so 255.9 gives 255 and -3 gives 0.
     */
    static int clamp(double d) { return d < 0 ? 0 : d > 255 ? 255 : (int) d; }
  }

  public final void setNuApplication(NuApplication app) {
    this.app = app;
  }

  private NuApplication app() {
    // Falls back to Toolkit.nuApp until setNuApplication or one of the methods that take an app
    // has stored one.
    return app != null ? app : Toolkit.nuApp;
  }

  /** The manager this server's session runs on, picked the way the activities pick it. */
  private ServerManager manager() {
    // For a My View login, loginSequenceIndex must be a valid position in serverManagerList, or
    // the get throws.
    return Toolkit.loginFromMyView ? app().serverManagerList.get(loginSequenceIndex) : app().serverManager;
  }

  /**
   * Only drops references. It does not disconnect running streams or close the P2P tunnel, which
   * disconnectAllCamera and destorySatManager do, and it keeps satManager, serverManagerIndex and
   * the p2p ports.
   */
  public void resetServer() {
    if (commander != null) commander.close();
    commander = null;
    clearHandles();
    npDeviceGroup = null;
    npDeviceGroupExt = null;
    playbackNpDeviceGroup = null;
    playbackNpDeviceGroupExt = null;
    recordingServerList = null;
    liveViewPlayer = null;
    playbackPlayer = null;
    playbackHandle = null;
    serverHelper = null;
    serverLoginMyView = false;
    loginSequenceIndex = 0;
    cameraStartIndex = 0;
    isDoClicked = false;
  }

  //. P2P tunnel
  public SatManager getSatManager() { return satManager; }

  public void setSatManager(SatManager satManager) { this.satManager = satManager; }

  public void destorySatManager() {
    // Nulling after close makes a second call a no-op.
    if (satManager != null) satManager.close();
    satManager = null;
  }

  //. login and My View bookkeeping
  public void setNpDevicGroup(NpDeviceGroup group) { npDeviceGroup = group; }
  public NpDeviceGroup getNpDevicGroup() { return npDeviceGroup; }
  public void setNpDeviceGroupExt(NpDeviceGroupExt group) { npDeviceGroupExt = group; }
  public void setPlaybackNpDevicGroup(NpDeviceGroup group) { playbackNpDeviceGroup = group; }
  public NpDeviceGroup getPlaybackNpDevicGroup() { return playbackNpDeviceGroup; }
  public void setPlaybackNpDevicGroupExt(NpDeviceGroupExt group) { playbackNpDeviceGroupExt = group; }
  public void setRecordingServerList(NpServerList list) { recordingServerList = list; }
  public void setServerManagerIndex(int index) { serverManagerIndex = index; }
  public void setServerLoginMyView(boolean login) { serverLoginMyView = login; }
  public boolean getServerLoginMyView() { return serverLoginMyView; }
  public void setLoginSequenceIndex(int index) { loginSequenceIndex = index; }
  public int getLoginSequenceIndex() { return loginSequenceIndex; }
  public void setCameraStartIndex(int index) { cameraStartIndex = index; }
  public void setServerHelper(ServerHelper helper) { serverHelper = helper; }
  public ServerHelper getServerHelper() { return serverHelper; }
  public void setLiveViewPlayer(LiveViewPlayer player) { liveViewPlayer = player; }
  public LiveViewPlayer getLiveViewPlayer() { return liveViewPlayer; }
  public void setPlaybackPlayer(PlaybackPlayer player) { playbackPlayer = player; }
  public PlaybackPlayer getPlaybackPlayer() { return playbackPlayer; }

  //. streaming handles
  /** view, index = -1, -1: every camera of the device list; otherwise the cameras of My View
   *  `view` whose manage server is entry `index` of that view. false when there is none. */
  public boolean initializeCameraStreamingHandle(int view, int index) {
    clearHandles();
    if (view < 0) {
      if (npDeviceGroup != null) {
        for (NpDevice d : npDeviceGroup.camera) {
          CameraStreamingHandle h = new CameraStreamingHandle(handles.size(), d.name);
          h.setCameraNpID(d.id);
          handles.add(h);
        }
      }
      return handles.size() > 0;
    }
    return initializeMyViewHandles(view, index);
  }

  /**
   * Same as initializeCameraStreamingHandle, but only the extended id is set on each handle, for
   * type 5 lists.
   */
  public boolean initializeCameraStreamingHandleExt(int view, int index) {
    clearHandles();
    if (view < 0) {
      if (npDeviceGroupExt != null) {
        for (NpDeviceExt d : npDeviceGroupExt.camera) {
          CameraStreamingHandle h = new CameraStreamingHandle(handles.size(), d.name);
          h.setCameraNpIDExt(d.id);
          handles.add(h);
        }
      }
      return handles.size() > 0;
    }
    return initializeMyViewHandles(view, index);
  }

  private void clearHandles() {
    // Fresh objects are assigned rather than the old ones cleared, so a Vector already returned by
    // getCameraStreamingHandleVector keeps the old handles.
    handles = new Vector();
    keepers = new IdentityHashMap<CameraStreamingHandle, FrameKeeper>();
  }

  /**
   * The app's My View lists are parallel, indexed first by view and then by camera position j. A
   * handle's own index is j, not its position in handles: if only cameras 0 and 2 match, they get
   * indexes 0 and 2 but sit at positions 0 and 1.
   */
  private boolean initializeMyViewHandles(int view, int index) {
    MyViewServerInfo info = app().myViewServerInfoList.get(view);
    String serverId = info.m_manageServerIdList.get(index);
    String account = app().myViewUserNameOfManageServerList.get(view).get(index);
    List<String> accounts = app().myViewUserNameOfServerList.get(view);
    List<String> names = app().myViewCameraNameList.get(view);
    List<MyViewCameraInfo> cameras = info.getCameraList();
    for (int j = 0; j < cameras.size(); j++) {
      MyViewCameraInfo camera = cameras.get(j);
      // A null manage server id skips every camera, so the result is false.
      if (serverId == null || !serverId.equals(camera.getManageServerID())) continue;
      // A camera is dropped only when both the entry's account and the camera's account exist and
      // differ. A missing account, a short list or a null entry keeps it.
      if (account != null && j < accounts.size() && accounts.get(j) != null && !account.equals(accounts.get(j))) continue;
      NpIDExtSerializable id = camera.getCameraID();
      CameraStreamingHandle h = new CameraStreamingHandle(j, j < names.size() ? names.get(j) : "");
      h.setCameraNpIDExt(new NpIDExt(id.centralID, id.localID));
      // Both id forms are set so find works in either mode. The int casts keep only the low 32
      // bits of each long.
      h.setCameraNpID(new NpID((int) id.centralID, (int) id.localID));
      handles.add(h);
    }
    return handles.size() > 0;
  }

  public Vector getCameraStreamingHandleVector() { return handles; }

  /**
   * The null check covers a deserialized copy, whose transient handles field is null.
   */
  public int cameraSize() { return handles == null ? 0 : handles.size(); }

  public CameraStreamingHandle getCameraStreamingHandle(int index) {
    return index >= 0 && index < cameraSize() ? (CameraStreamingHandle) handles.get(index) : null;
  }

  public CameraStreamingHandle getCameraInfo(int index) { return getCameraStreamingHandle(index); }

  public CameraStreamingHandle getCameraStreamingHandleByID(NpID id) { return find(id.centralID, id.localID, false); }

  public CameraStreamingHandle getCameraStreamingHandleByExtID(NpIDExtSerializable id) { return find(id.centralID, id.localID, true); }

  /**
   * A linear scan that returns the first handle whose plain or extended id matches both parts, or
   * null.
   */
  private CameraStreamingHandle find(long central, long local, boolean ext) {
    for (int i = 0; i < cameraSize(); i++) {
      CameraStreamingHandle h = (CameraStreamingHandle) handles.get(i);
      if (ext ? h.getCameraNpIDExt().centralID == central && h.getCameraNpIDExt().localID == local
              : h.getCameraNpID().centralID == central && h.getCameraNpID().localID == local) return h;
    }
    return null;
  }

  private CameraStreamingHandle find(NpIDExt id) { return find(id.centralID, id.localID, true); }

  private CameraStreamingHandle find(NpID id) { return find(id.centralID, id.localID, false); }

  //. devices and camera support
  private NpDevice device(NpID id) {
    if (npDeviceGroup != null)
      for (NpDevice d : npDeviceGroup.camera)
        if (d.id.centralID == id.centralID && d.id.localID == id.localID) return d;
    return null;
  }

  private NpDeviceExt device(long central, long local) {
    if (npDeviceGroupExt != null)
      for (NpDeviceExt d : npDeviceGroupExt.camera)
        if (d.id.centralID == central && d.id.localID == local) return d;
    return null;
  }

  private NpDeviceExt device(NpIDExt id) { return device(id.centralID, id.localID); }

  private boolean hasProfile(CameraStreamingHandle h, NpStreamProfile profile) {
    if (h == null) return false;
    // Type 5 looks in the extended device list by extended id, and every other type looks in the
    // plain list.
    if (getServerType() == CRYSTAL_SERVER) {
      NpDeviceExt d = device(h.getCameraNpIDExt());
      return d != null && d.profileList.containsKey(profile);
    }
    NpDevice d = device(h.getCameraNpID());
    return d != null && d.profileList.containsKey(profile);
  }

  /** Profile support means the camera has the minimum profile, which the camera list streams. */
  public boolean getCamSupportProfile(int index) { return hasProfile(getCameraStreamingHandle(index), NpStreamProfile.MINIMUM); }

  /**
   * Looks only at the plain device list, whatever the server type.
   */
  public boolean getCamSupportProfileById(NpID id) {
    NpDevice d = device(id);
    return d != null && d.profileList.containsKey(NpStreamProfile.MINIMUM);
  }

  public boolean getCamSupportProfileByIdExt(NpIDExtSerializable id) {
    NpDeviceExt d = device(id.centralID, id.localID);
    return d != null && d.profileList.containsKey(NpStreamProfile.MINIMUM);
  }

  public boolean getOriginalProfile(int index) { return hasProfile(getCameraStreamingHandle(index), NpStreamProfile.ORIGINAL); }

  public boolean getOriginalProfileById(NpID id) {
    NpDevice d = device(id);
    return d != null && d.profileList.containsKey(NpStreamProfile.ORIGINAL);
  }

  public boolean getCamSupporAudio(int index) {
    CameraStreamingHandle h = getCameraStreamingHandle(index);
    // Always goes through the plain id and the plain device list, including for type 5 servers.
    return h != null && getCamSupporAudioById(h.getCameraNpID());
  }

  public boolean getCamSupporAudioById(NpID id) {
    NpDevice d = device(id);
    return d != null && !d.audioList.isEmpty();
  }

  public boolean isSupportPTZ(NpID id) {
    NpDevice d = device(id);
    return d != null && !d.ptzList.isEmpty();
  }

  public boolean isSupportPTZ(NpIDExt id) {
    NpDeviceExt d = device(id);
    return d != null && !d.ptzList.isEmpty();
  }

  /** index is a position in getNpDevicGroup().camera. */
  public boolean isSupportPTZ(int index) {
    // index must not be negative, since only the upper bound is checked.
    return npDeviceGroup != null && index < npDeviceGroup.camera.size() && !npDeviceGroup.camera.get(index).ptzList.isEmpty();
  }

  public NpID getPtzID(NpID id) {
    NpDevice d = device(id);
    // The first PTZ sub-device is the one addressed. A camera without one, or unknown, is
    // addressed by its own id.
    return d != null && !d.ptzList.isEmpty() ? d.ptzList.get(0).id : id;
  }

  public NpIDExt getPtzID(NpIDExt id) {
    NpDeviceExt d = device(id);
    return d != null && !d.ptzList.isEmpty() ? d.ptzList.get(0).id : id;
  }

  /** Reads the device list again after the manager's UpdateAudioInfo / UpdateDevicePTZInfo. */
  public void updatePTZAudioInfo(NuApplication app) {
    this.app = app;
    NpDeviceGroup group = new NpDeviceGroup();
    // The stored group is replaced only when the manager returns 0, so a failed read keeps the
    // previous list.
    if (manager().GetCameraDeviceList(group) == 0) npDeviceGroup = group;
  }

  //. IO
  public Vector getCameraIOInputDevice(NpID id) {
    NpDevice d = device(id);
    // Returns a new Vector each time, empty for an unknown camera, so callers can change it
    // without touching the device entry.
    return d == null ? new Vector() : new Vector<NpSubDevice>(d.diList);
  }

  public Vector getCameraIOInputDevice(NpIDExt id) {
    NpDeviceExt d = device(id);
    return d == null ? new Vector() : new Vector<NpSubDeviceExt>(d.diList);
  }

  public Vector getCameraIOOutputDevice(NpID id) {
    NpDevice d = device(id);
    return d == null ? new Vector() : new Vector<NpSubDevice>(d.doList);
  }

  public Vector getCameraIOOutputDevice(NpIDExt id) {
    NpDeviceExt d = device(id);
    return d == null ? new Vector() : new Vector<NpSubDeviceExt>(d.doList);
  }

  /** Whether the logged-in user may drive the digital output `id`. */
  public boolean getIOPrivilege(NpID id) { return manager().HasIOPrivilege(); }

  public boolean getIOPrivilege(NpIDExt id) { return manager().HasIOPrivilege(); }

  //. commands
  public void createCommander() {
    // Closing the old commander first leaves one running per server. It gets this server so it can
    // reach the session.
    if (commander != null) commander.close();
    commander = new Commander("");
    commander.setRemoteServer(this);
    commander.start();
  }

  /** Queues an IO command (301) on the commander; false when there is no commander yet. */
  public boolean IOCommand(Command command) {
    if (commander == null) return false;
    commander.addCommand(command);
    return true;
  }

  /** Sends a PTZ command straight to the camera's manager; true when the manager accepted it. */
  public boolean sendCommand(NuApplication app, int cameraIndex, NpID id, NpIDExt idExt, Command command, NpPTZPreset preset) {
    this.app = app;
    ServerManager m = manager();
    boolean ext = getServerType() == CRYSTAL_SERVER;
    // Only the id form matching the server type is looked up; the other stays null.
    NpID ptz = ext ? null : getPtzID(id);
    NpIDExt ptzExt = ext ? getPtzID(idExt) : null;
    int c = command.getControl(), result;
    switch (c) {
      case 1: case 2: case 3: case 4: case 5: case 6: case 7: case 8:
        int direction = c == 5 ? 6 : c == 6 ? 5 : c; // the SDK numbers up-left 5 and up-right 6
        result = ext ? m.PTZMove(ptzExt, direction, 1) : m.PTZMove(ptz, direction, 1);
        break;
      case 9: case 10:
        // Command 9 zooms with +1 and command 10 with -1.
        result = ext ? m.PTZZoom(ptzExt, c == 9 ? 1 : -1) : m.PTZZoom(ptz, c == 9 ? 1 : -1);
        break;
      case 11:
        result = ext ? m.PTZHome(ptzExt) : m.PTZHome(ptz);
        break;
      case 12: case 13: case 14: case 15:
        // Commands 12 to 15 all stop the current move.
        result = ext ? m.PTZStop(ptzExt) : m.PTZStop(ptz);
        break;
      case 101:
        // preset must be non-null for command 101.
        result = ext ? m.PTZGotoPreset(ptzExt, preset.m_preset_name) : m.PTZGotoPreset(ptz, preset.m_preset_name);
        break;
      default:
        return false;
    }
    // The SDK reports success as 0.
    return result == 0;
  }

  //. server events: back to the server list, which shows the code
  public void initializeServerEventHandle(NuApplication app) {
    this.app = app;
    // Registers directly on app.serverManager, not through manager(), so it applies to the
    // single-manager login.
    app.serverManager.SetServerEventHandle(eventHandle());
  }

  public void initializeMyViewServerEventHandleExt(NuApplication app, int index) {
    this.app = app;
    app.serverManagerList.get(index).SetServerEventHandle(eventHandle());
  }

  private ServerEventHandle eventHandle() {
    return new ServerEventHandle() {
      public void onServerEvent(int eventCode) {
        // The event code travels as arg1 of a message with what 3 on Toolkit.alertDialogHandler.
        Message message = Toolkit.alertDialogHandler.obtainMessage(3, eventCode, 0);
        Toolkit.alertDialogHandler.sendMessage(message);
      }
    };
  }

  //. live view
  private FrameKeeper keeper(CameraStreamingHandle h) {
    // Reading the field once keeps the lock and the map the same object even if clearHandles swaps
    // the field meanwhile.
    Map<CameraStreamingHandle, FrameKeeper> map = keepers;
    synchronized (map) {
      FrameKeeper k = map.get(h);
      // The keeper is created on first use and then reused, so live and playback of one handle
      // share its last frame.
      if (k == null) map.put(h, k = new FrameKeeper(h));
      return k;
    }
  }

  /** A single view gets I420 at the profile's size, the camera list 240x180 B,G,R. */
  private static NpScale listScale() {
    // A null scale leaves the frame size to the stream profile. The check reads
    // Toolkit.isSingleView on each call.
    if (Toolkit.isSingleView) return null;
    NpScale scale = new NpScale();
    scale.width = CameraStreamingHandle.MultiViewScaleWidth;
    scale.height = CameraStreamingHandle.MultiViewScaleHeight;
    return scale;
  }

  /** A camera that disconnectAllCamera has set disconnected is not connected: a helper's sweep may
   *  have read its earlier status. The two take turns, so no stream outlives its disconnect. */
  public synchronized int connectCamera(CameraStreamingHandle h, NpScale scale) {
    // Returns -1 without calling the SDK for a missing handle, a missing player or a handle
    // already marked disconnected. Otherwise it returns the SDK's result.
    if (h == null || liveViewPlayer == null || h.getCameraStatus() == CameraStreamingHandle.CameraDisconnected) return -1;
    if (getServerType() == CRYSTAL_SERVER)
      return liveViewPlayer.Connect(h.getCameraNpIDExt(), h.getCameraStreamProfile(), scale, keeper(h));
    return liveViewPlayer.Connect(h.getCameraNpID(), h.getCameraStreamProfile(), scale, keeper(h));
  }

  public int connectCamera(int index) { return connectCamera(getCameraStreamingHandle(index), listScale()); }

  public int myViewconnectCamera(NpIDExtSerializable id) { return connectCamera(find(id.centralID, id.localID, true), listScale()); }

  public int myViewconnectCamera(NpID id) { return connectCamera(find(id), listScale()); }

  private int disconnect(CameraStreamingHandle h) {
    // Returns -1 for a missing handle or player, otherwise the SDK's result.
    if (h == null || liveViewPlayer == null) return -1;
    if (getServerType() == CRYSTAL_SERVER) return liveViewPlayer.Disconnect(h.getCameraNpIDExt());
    return liveViewPlayer.Disconnect(h.getCameraNpID());
  }

  public int disconnectCamera(int index) { return disconnect(getCameraStreamingHandle(index)); }

  public int disconnectCamera(NpIDExt id) { return disconnect(find(id)); }

  public int disconnectCamera(NpID id) { return disconnect(find(id)); }

  public int myViewdisconnectCamera(NpIDExtSerializable id) { return disconnect(find(id.centralID, id.localID, true)); }

  public int myViewdisconnectCamera(NpID id) { return disconnect(find(id)); }

  public synchronized void disconnectAllCamera() {
    // Holding this object's lock makes connectCamera wait until every handle is both disconnected
    // and marked, so a connect cannot slip in between the two.
    for (int i = 0; i < cameraSize(); i++) {
      CameraStreamingHandle h = (CameraStreamingHandle) handles.get(i);
      disconnect(h);
      h.setCameraStatus(CameraStreamingHandle.CameraDisconnected);
      h.setConnectStatus(false);
    }
  }

  //. listeners
  public void addPacketListener(int index, CameraPacketListener l) { getCameraStreamingHandle(index).addPacketListener(l); }
  public void removePacketListener(int index, CameraPacketListener l) { getCameraStreamingHandle(index).removePacketListener(l); }
  public void addCameraListener(int index, CameraListener l) { getCameraStreamingHandle(index).addCameraListener(l); }
  public void removeCameraListener(int index, CameraListener l) { getCameraStreamingHandle(index).removeCameraListener(l); }
  /**
   * index is not used; the handle is found by id, and an unknown id throws NullPointerException.
   */
  public void addMyViewPacketListener(int index, CameraPacketListener l, NpIDExt id) { find(id).addPacketListener(l); }
  public void addMyViewPacketListener(int index, CameraPacketListener l, NpID id) { find(id).addPacketListener(l); }
  public void removeMyViewPacketListener(int index, CameraPacketListener l, NpIDExt id) { find(id).removePacketListener(l); }
  public void removeMyViewPacketListener(int index, CameraPacketListener l, NpID id) { find(id).removePacketListener(l); }
  public void addMyViewCameraListener(int index, CameraListener l, NpIDExt id) { find(id).addCameraListener(l); }
  public void addMyViewCameraListener(int index, CameraListener l, NpID id) { find(id).addCameraListener(l); }
  public void removeMyViewCameraListener(int index, CameraListener l, NpIDExt id) { find(id).removeCameraListener(l); }
  public void removeMyViewCameraListener(int index, CameraListener l, NpID id) { find(id).removeCameraListener(l); }

  //. snapshots: w x h pixels of 4 bytes R, G, B, A from the last frame; 0 = filled
  private static int fill(FrameKeeper k, byte[] out, int w, int h) {
    // Gives -1 when there is no keeper or no frame has arrived yet.
    int[] argb = k == null ? null : k.argb(w, h);
    if (argb == null) return -1;
    // The copy stops at whichever runs out first, so a buffer smaller than w*h*4 gets a partial
    // image. For example, 2x2 needs 16 bytes.
    for (int i = 0; i < argb.length && i * 4 + 3 < out.length; i++) {
      // The byte cast keeps the low 8 bits, so shifting by 16 and by 8 gives red and green. Alpha
      // is always written as 0xff.
      out[i * 4] = (byte) (argb[i] >> 16);
      out[i * 4 + 1] = (byte) (argb[i] >> 8);
      out[i * 4 + 2] = (byte) argb[i];
      out[i * 4 + 3] = (byte) 0xff;
    }
    return 0;
  }

  /**
   * A keeper is created here on demand, so a snapshot before any frame has arrived returns -1.
   */
  private FrameKeeper liveKeeper(CameraStreamingHandle h) { return h == null ? null : keeper(h); }

  public int snapshotScaleImage(int index, byte[] out, int w, int h) { return fill(liveKeeper(getCameraStreamingHandle(index)), out, w, h); }
  public int snapshotScaleImage(NpID id, byte[] out, int w, int h) { return fill(liveKeeper(find(id)), out, w, h); }
  public int snapshotScaleImage(NpIDExt id, byte[] out, int w, int h) { return fill(liveKeeper(find(id)), out, w, h); }

  private FrameKeeper playbackKeeper() { return playbackHandle == null ? null : keeper(playbackHandle); }

  /**
   * index and id are not used; the current playback handle's frame is always read.
   */
  public int playbackSnapshotScaleImage(int index, byte[] out, int w, int h) { return fill(playbackKeeper(), out, w, h); }
  public int playbackSnapshotScaleImage(NpID id, byte[] out, int w, int h) { return fill(playbackKeeper(), out, w, h); }
  public int playbackSnapshotScaleImage(NpIDExt id, byte[] out, int w, int h) { return fill(playbackKeeper(), out, w, h); }

  /** Writes the last playback frame to `path` as a JPEG; 0 = written. */
  public int playbackSnapshot(String path) {
    FrameKeeper k = playbackKeeper();
    // The frame is read at its own size, with no scaling.
    int[] argb = k == null ? null : k.argb(k.width, k.height);
    if (argb == null) return -1;
    Bitmap bitmap = Bitmap.createBitmap(argb, k.width, k.height, Bitmap.Config.ARGB_8888);
    try {
      FileOutputStream out = new FileOutputStream(path);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      out.close();
      return 0;
    } catch (IOException e) {
      return -1;
    }
  }

  //. playback
  public boolean initializePlaybackCameraStreamingHandle() {
    // Always returns true; it only drops the previous playback handle.
    dropPlaybackHandle();
    return true;
  }

  private void dropPlaybackHandle() {
    // The keeper is removed only when the handle is not a live one. A My View playback handle is a
    // live handle, so its keeper stays.
    if (playbackHandle != null && !handles.contains(playbackHandle))
      synchronized (keepers) { keepers.remove(playbackHandle); }
    playbackHandle = null;
  }

  /** My View: the live handle receives the playback frames. */
  public void setPlaybackCameraStreamingHandle(CameraStreamingHandle handle) { playbackHandle = handle; }

  /** A new playback handle for camera `index` of the device list. */
  public void setPlaybackCameraStreamingHandle(int index, String name) {
    // The live handle must exist for index, or the id copies below throw NullPointerException.
    CameraStreamingHandle live = getCameraStreamingHandle(index);
    dropPlaybackHandle();
    playbackHandle = new CameraStreamingHandle(index, name);
    playbackHandle.setCameraNpID(live.getCameraNpID());
    playbackHandle.setCameraNpIDExt(live.getCameraNpIDExt());
  }

  public CameraStreamingHandle getPlaybackCameraStreamingHandle() { return playbackHandle; }

  /** The playback session's id of a live camera: the same localID for types 1 and 2, and
   *  centralID = live localID - 10000 for types 3 and 4. */
  private NpID playbackID(NpID live) {
    // If no playback device matches, the live id is used as it is. For a type 3 or 4 server, live
    // localID 10003 maps to the device with centralID 3.
    if (playbackNpDeviceGroup != null)
      for (NpDevice d : playbackNpDeviceGroup.camera)
        if (getServerType() == KTC_NUUO_NVR || getServerType() == MAINCONSOLE_NAS_SERVER
            ? d.id.centralID == live.localID - 10000 : d.id.localID == live.localID) return d.id;
    return live;
  }

  /**
   * setPlaybackCameraStreamingHandle must run before any connectPlaybackCamera, so frames reach a
   * handle.
   */
  public int connectPlaybackCamera(NpIDExt id) { return playbackPlayer.Connect(id, keeper(playbackHandle)); }

  public int connectPlaybackCamera(NpID id, int profile) {
    // The profile is stored for the NpScale overload, which reuses it.
    playbackProfile = profile;
    return playbackPlayer.Connect(playbackID(id), profile, keeper(playbackHandle));
  }

  public int connectPlaybackCamera(int index, int profile) { return connectPlaybackCamera(getCameraStreamingHandle(index).getCameraNpID(), profile); }

  /**
   * The scale is not used by either NpScale overload.
   */
  public int connectPlaybackCamera(NpIDExt id, NpScale scale) { return connectPlaybackCamera(id); }

  public int connectPlaybackCamera(NpID id, NpScale scale) { return connectPlaybackCamera(id, playbackProfile); }

  public int disconnectPlaybackCamera(NpIDExt id) { return playbackPlayer.Disconnect(id); }

  /**
   * Uses the same id mapping as connect, so the same playback stream is closed.
   */
  public int disconnectPlaybackCamera(NpID id) { return playbackPlayer.Disconnect(playbackID(id)); }

  public int disconnectPlaybackCamera(int index) { return disconnectPlaybackCamera(getCameraStreamingHandle(index).getCameraNpID()); }
}
