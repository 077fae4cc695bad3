// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpID {
	public int centralID;
	public int localID;

	public NpID() {
	}

	public NpID(int centralID, int localID) {
		this.centralID = centralID;
		this.localID = localID;
	}
}
