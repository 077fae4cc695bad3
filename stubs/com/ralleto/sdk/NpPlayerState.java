// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpPlayerState {
	public enum NpPlayerStateType { RUNNING, PASUE, STOP }

	NpPlayerStateType type = NpPlayerStateType.STOP;

	public NpPlayerStateType getType() {
		return type;
	}
}
