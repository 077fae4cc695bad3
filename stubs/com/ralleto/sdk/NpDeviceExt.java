// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
// A crystal camera (id.centralID = its recording server's centralID), as NpDevice with NpIDExt ids.
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class NpDeviceExt {
	public NpIDExt id = new NpIDExt();
	public String name = "";
	public List<NpSubDeviceExt> sensorList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> ptzList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> audioList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> diList = new ArrayList<NpSubDeviceExt>();
	public List<NpSubDeviceExt> doList = new ArrayList<NpSubDeviceExt>();
	public Map<NpDefine.NpStreamProfile, NpScale> profileList = new EnumMap<NpDefine.NpStreamProfile, NpScale>(NpDefine.NpStreamProfile.class);
}
