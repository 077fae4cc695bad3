/*
 * Runs a reconnect sweep over every camera of one server, once a second, until close() clears
 * running or the server logs out. For each camera, the streaming handle's status and connect flag
 * decide whether to connect it, disconnect it, or reconnect it after its stream profile changed.
 * The handle is then updated from the call results. setRemoteServer must be called before start,
 * because the loop condition reads the server at once. The static isStop is cleared at start and
 * set when the loop ends.
 */
package com.ralleto.liveviewer;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.util.Toolkit;

public class ServerHelper extends Thread
{
  private NuApplication app;
  private volatile boolean running;
  private RemoteServer server;  
  /**
   * Shared by every instance; run sets it true only after its loop has ended.
   */
  public static volatile boolean isStop = false;

  public void setRemoteServer(RemoteServer rServer)
  {
    this.server = rServer;
  } 
  
  public void addRemoteServer(RemoteServer rServer) {
  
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
  
  public void run()
  {
      this.running = true;
      this.isStop = false;

      while (running && !server.isLogout) {
          
          //=try to reconnect cameras
          if (server.getLiveViewPlayer() == null) continue; 
          // cameraSize() is read on each pass, so the sweep follows the server's current camera
          // count; the 10 ms sleep spaces out calls to the server.
          for (int cameraIndex = 0; cameraIndex < server.cameraSize(); cameraIndex ++) {
            try {
              sleep(10);
            } catch(InterruptedException e) {e.printStackTrace();}        

            CameraStreamingHandle csHandle = server.getCameraStreamingHandle(cameraIndex);
            if (csHandle == null) continue;
            // Cameras without profile support are left alone unless the app is in single view.
            if (!server.getCamSupportProfile(cameraIndex) && !Toolkit.isSingleView) continue;
            int camStatus = csHandle.getCameraStatus();	
            // Checked after the short sleep so that close() can stop a sweep midway without
            // touching any more cameras.
            if (!running) break;
            if ((camStatus == CameraStreamingHandle.CameraConnecting || camStatus == CameraStreamingHandle.CameraConnectFail)
                && !csHandle.getConnectStatus()) {
              int connectResult = server.connectCamera(cameraIndex);
              
              // Status is read again after connectCamera. Disconnecting only sets the flag, so the
              // next sweep disconnects it. A failed connect stays connecting, for the next sweep.
              if (connectResult == 0 && csHandle.getCameraStatus() == CameraStreamingHandle.CameraConnecting) {
                  csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                  csHandle.setConnectStatus(true);
                  csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
              } else if (csHandle.getCameraStatus() == CameraStreamingHandle.CameraDisconnecting) {
                  csHandle.setConnectStatus(true);
              }
            } else if (camStatus == CameraStreamingHandle.CameraDisconnecting && csHandle.getConnectStatus()) {
              // A disconnect request acts only when the flag is on, and the status and flag are
              // cleared whatever disconnectCamera returns.
              server.disconnectCamera(cameraIndex);					  
              csHandle.setCameraStatus(CameraStreamingHandle.CameraDisconnected);					
              csHandle.setConnectStatus(false);					
            } else {
              if (csHandle.getConnectStatus()) {
                // Profiles are compared by reference, and any change since the last connect
                // triggers the reconnect below.
                if (csHandle.getPreCameraStreamProfile() != csHandle.getCameraStreamProfile()) {
                  // reconnect with the new stream profile
                  int disconnectStatus = server.disconnectCamera(cameraIndex);
                  // Reconnect only after a clean disconnect. If it does not return 0, nothing
                  // changes and the next sweep retries. A failed reconnect leaves the camera
                  // connecting and not connected, so the next sweep connects it again.
                  if (disconnectStatus == 0) {
                    if (server.connectCamera(cameraIndex) == 0) {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnected);
                      csHandle.setPreCameraStreamProfile(csHandle.getCameraStreamProfile());
                    } else {
                      csHandle.setCameraStatus(CameraStreamingHandle.CameraConnecting);
                      csHandle.setConnectStatus(false);
                    }
                  }									
                }
              }                
            }	
          } 
          try {
            sleep(1000);
          } catch(InterruptedException e) { e.printStackTrace(); }          
      }      	
      this.isStop = true;
      this.running = false;
  }
}
