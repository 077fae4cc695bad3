// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

import java.util.Date;

public class NpRecordLog {
	private final NpID deviceID;
	private final Date startTime, endTime;

	NpRecordLog(NpID deviceID, Date startTime, Date endTime) {
		this.deviceID = deviceID;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public NpID getDeviceID() {
		return deviceID;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}
}
