// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpSubDeviceExt {
	public NpIDExt id = new NpIDExt();
	public String name = "";
}
