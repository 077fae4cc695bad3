/*
 * Holds one stored event as serializable values. All are set together by setEventInfo and read
 * back through getters; nothing here parses the message or the name list.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * A stored push event. The message is "account names\ntext"; the name list is comma separated.
 */
public class EventInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String eventMsg;
	private String namelist;
	private String serverID;
	private String cameraID;
	private String eventTime;
	private String eventDate;
	private int eventType;
	/**
	 * isRead has no setter of its own. Changing it means calling setEventInfo again with every
	 * field.
	 */
	private boolean isRead;

	public void setEventInfo(String eventMsg, String namelist, String serverID, String cameraID, String eventTime,
			String eventDate, int eventType, boolean isRead) {
		this.eventMsg = eventMsg;
		this.namelist = namelist;
		this.serverID = serverID;
		this.cameraID = cameraID;
		this.eventTime = eventTime;
		this.eventDate = eventDate;
		this.eventType = eventType;
		this.isRead = isRead;
	}

	public String getEventMsg() { return eventMsg; }
	public String getNamelist() { return namelist; }
	public String getServerID() { return serverID; }
	public String getCameraID() { return cameraID; }
	public String getEventTime() { return eventTime; }
	public String getEventDate() { return eventDate; }
	public int getEventType() { return eventType; }
	public boolean getIsRead() { return isRead; }
}
