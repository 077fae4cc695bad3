// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpDeviceCapability {
	public static final int PTZ = 1, TALK = 2, AUDIO = 3;
	int mask;

	public boolean IsSupported(int capability) {
		return (mask & (1 << capability)) != 0;
	}
}
