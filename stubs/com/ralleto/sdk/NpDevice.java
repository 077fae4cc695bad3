// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
// A camera: its sensor, PTZ and audio sub-devices share the camera's id; profileList holds only the profiles it has.
package com.ralleto.sdk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class NpDevice {
	public NpID id = new NpID();
	public String name = "";
	public List<NpSubDevice> sensorList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> ptzList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> audioList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> diList = new ArrayList<NpSubDevice>();
	public List<NpSubDevice> doList = new ArrayList<NpSubDevice>();
	public Map<NpDefine.NpStreamProfile, NpScale> profileList = new EnumMap<NpDefine.NpStreamProfile, NpScale>(NpDefine.NpStreamProfile.class);
}
