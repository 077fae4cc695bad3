/*
 * Runs a one-second sweep that keeps the cameras of a multi-server view connected. It works from a
 * list of servers and a list of (server id, camera id) pairs, both filled through the add methods.
 * For each pair it finds the server with the matching id and skips the pair when that server is
 * logged out or has no live view player. It then looks up the camera's streaming handle, by the
 * extended id for CRYSTAL_SERVER servers and by a plain NpID otherwise. The handle's status and
 * connect flag decide whether to connect, disconnect or reconnect with a changed stream profile,
 * and the flags are updated to match. When close() clears running the loop ends and the static
 * isStop is set.
 */
package com.ralleto.liveviewer;

import android.util.Pair;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.ds.MyViewServerInfo;
import com.ralleto.liveviewer.ds.NpIDExtSerializable;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.sdk.NpID;
import com.ralleto.util.Toolkit;

import java.util.ArrayList;
import java.util.List;

public class MyViewServerHelper extends Thread
{
  private NuApplication app;
  private volatile boolean running;
  private RemoteServer server;  
  /**
   * Static, so one flag serves every instance; run clears it at start and sets it on exit so other
   * threads can poll it.
   */
  public static volatile boolean isStop = false;
  private MyViewServerInfo myViewServerInfo;
  
  /**
   * run reads both lists on its own thread without locking. The first element of each camera pair
   * is the id of the server the camera belongs to.
   */
  List<RemoteServer> myViewServerList = new ArrayList<RemoteServer>();
  List<Pair<String, NpIDExtSerializable>> myViewCameraList = new ArrayList<Pair<String, NpIDExtSerializable>>();

  public void setRemoteServer(RemoteServer rServer)
  {
    this.server = rServer;
  }  
  
  public boolean isRunning()
  {
    return running;
  }
  
  public void close()
  {
    this.running = false;
  } 
  
  public final void setNuApplication(NuApplication app) {
    this.app = app;
  }  
  
  public final void setMyViewServerInfo(MyViewServerInfo info) {
    this.myViewServerInfo = info;
  }    
  
  public final void addMyViewServer(RemoteServer rServer) {
    myViewServerList.add(rServer);
  }   
  
  public final void addMyViewCameraNpID(String serverID, NpIDExtSerializable cameraSequence) {
    Pair<String, NpIDExtSerializable> cameraPair = new Pair<String, NpIDExtSerializable>(serverID, cameraSequence);
    myViewCameraList.add(cameraPair);
  }
  
  public void run()
  {
      this.running = true;
      this.isStop = false;
      boolean isAllLogout = false;
      while (running && !isAllLogout) {    
          for (int cameraIndex = 0; cameraIndex < myViewCameraList.size(); cameraIndex ++) {
            NpIDExtSerializable connectCameraNpIDExt = null;
            NpID connectCameraNpID = null;
            // This local hides the server field, so each camera is handled by its matched server
            // and not by the one given to setRemoteServer.
            RemoteServer server = null;
            int serverIndex = 0;
            // Linear search by id. For the pair ("S2", id) and servers [S1, S2] the loop breaks at
            // index 1. Null ids are skipped, and when nothing matches serverIndex ends equal to
            // the list size.
            for (serverIndex = 0; serverIndex < myViewServerList.size(); serverIndex ++) {
              if (myViewServerList.get(serverIndex).getServerId() == null || myViewCameraList.get(cameraIndex).first == null) continue;
              if (myViewServerList.get(serverIndex).getServerId().compareTo(myViewCameraList.get(cameraIndex).first) == 0) {
                break;
              }
            }
            if (serverIndex == myViewServerList.size()) continue;
            server = myViewServerList.get(serverIndex);
            if (server.getLiveViewPlayer() == null || server.isLogout) continue;  
            try {
              sleep(10);
            } catch(InterruptedException e) {e.printStackTrace();}        
  
            CameraStreamingHandle csHandle = null;
            if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
              connectCameraNpIDExt = myViewCameraList.get(cameraIndex).second;
              csHandle = server.getCameraStreamingHandleByExtID(connectCameraNpIDExt);
              if (csHandle == null) continue;              
              // A camera whose profile support check fails is skipped unless the app is in single
              // view.
              if (!server.getCamSupportProfileByIdExt(connectCameraNpIDExt) && !Toolkit.isSingleView) continue;
            } else {
              connectCameraNpID = new NpID();
              // The extended id's central and local parts are narrowed to int to build the NpID
              // that non-Crystal servers use as a key.
              connectCameraNpID.centralID = (int) myViewCameraList.get(cameraIndex).second.centralID;
              connectCameraNpID.localID = (int) myViewCameraList.get(cameraIndex).second.localID;
              csHandle = server.getCameraStreamingHandleByID(connectCameraNpID);
              if (csHandle == null) continue;  
              if (!server.getCamSupportProfileById(connectCameraNpID) && !Toolkit.isSingleView) continue;
            }
            int camStatus = csHandle.getCameraStatus();
            if (server.getServerType() == RemoteServer.CRYSTAL_SERVER) {
              // A camera that is waiting to connect, or that failed, is connected only while its
              // flag is off. The outcome is taken from the status read afterwards, not from the
              // call's return value.
              if ((camStatus == CameraStreamingHandle.CameraConnecting || camStatus == CameraStreamingHandle.CameraConnectFail)
                  && !csHandle.getConnectStatus()) {
                server.myViewconnectCamera(connectCameraNpIDExt);

                // If the status is still connecting, nothing changed it meanwhile, so the camera
                // is marked connected and the profile it connected with is stored. If a disconnect
                // was requested meanwhile, setting the flag lets the next sweep take the
                // disconnect branch.
                if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {
                    csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                    csHandle.setConnectStatus(true);
                    csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
                } else if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
                    csHandle.setConnectStatus(true);
                }
              } else if (camStatus == CameraStreamingHandle.CameraDisconnecting && csHandle.getConnectStatus()) {
                // A disconnect request acts only on a camera whose flag is on, and leaves it
                // disconnected with the flag off.
                server.myViewdisconnectCamera(connectCameraNpIDExt);					  
                csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);					
                csHandle.setConnectStatus(false);					
              } else {
                if (csHandle.getConnectStatus()) {
                  // Profiles are compared by reference, and a difference means a new profile was
                  // picked since the last connect. If the reconnect fails, the status goes back to
                  // connecting while the flag stays on.
                  if (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile()) {
                    // reconnect with the new stream profile
                    server.myViewdisconnectCamera(connectCameraNpIDExt);					
                    int connStatus = server.myViewconnectCamera(connectCameraNpIDExt);	
                    if (connStatus == 0) {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                      csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
                    } else {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
                    }									
                  }
                }               
              }						  
            } else {
              // Same state handling as the Crystal branch, keyed by NpID.
              if ((camStatus == CameraStreamingHandle.CameraConnecting || camStatus == CameraStreamingHandle.CameraConnectFail)
                  && !csHandle.getConnectStatus()) {
                server.myViewconnectCamera(connectCameraNpID);
                
                if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {
                    csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                    csHandle.setConnectStatus(true);
                    csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
                } else if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
                    csHandle.setConnectStatus(true);
                }
              } else if (camStatus == CameraStreamingHandle.CameraDisconnecting && csHandle.getConnectStatus()) {
                server.myViewdisconnectCamera(connectCameraNpID);					  
                csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);					
                csHandle.setConnectStatus(false);					
              } else {	
                if (csHandle.getConnectStatus()) {
                  if (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile()) {
                    // reconnect with the new stream profile
                    server.myViewdisconnectCamera(connectCameraNpID);					
                    int connStatus = server.myViewconnectCamera(connectCameraNpID);	
                    if (connStatus == 0) {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                      csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
                    } else {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
                    }									
                  }
                }    
              }	
            }
          } 
          // One-second pause between sweeps; the 10 ms sleep above spaces out the cameras within a
          // sweep.
          try {
            sleep(1000);
          } catch(InterruptedException e) { e.printStackTrace(); }   
      }      	
      this.isStop = true;
      this.running = false;
  }
}
