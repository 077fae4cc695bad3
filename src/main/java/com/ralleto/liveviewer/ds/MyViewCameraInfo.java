package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * One camera of a My View: the managing server's id, the recording server (crystal servers), the
 * camera id and its position in the view.
 */
public class MyViewCameraInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String manageServerID;
	private NpIDExtSerializable recordingServerID;
	private NpIDExtSerializable cameraID;
	private int cameraOrder;

	public MyViewCameraInfo(String manageServerID, NpIDExtSerializable recordingServerID, NpIDExtSerializable cameraID, int cameraOrder) {
		this.manageServerID = manageServerID;
		this.recordingServerID = recordingServerID;
		this.cameraID = cameraID;
		this.cameraOrder = cameraOrder;
	}

	public String getManageServerID() { return manageServerID; }
	public NpIDExtSerializable getRecordingServerID() { return recordingServerID; }
	public NpIDExtSerializable getCameraID() { return cameraID; }
	public int getCameraOrder() { return cameraOrder; }
	public void setCameraOrder(int cameraOrder) { this.cameraOrder = cameraOrder; }
}
