// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpIDExt {
	public long centralID;
	public long localID;

	public NpIDExt() {
	}

	public NpIDExt(long centralID, long localID) {
		this.centralID = centralID;
		this.localID = localID;
	}
}
