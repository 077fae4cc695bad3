package com.ralleto.liveviewer.ds;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved My View: its name, the ids of the servers it uses and its cameras in view order.
 */
public class MyViewServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String m_viewName;
	public List<String> m_manageServerIdList = new ArrayList<String>();
	private List<MyViewCameraInfo> cameraList = new ArrayList<MyViewCameraInfo>();

	public String getName() {
		return m_viewName;
	}

	public List<MyViewCameraInfo> getCameraList() {
		return cameraList;
	}
}
