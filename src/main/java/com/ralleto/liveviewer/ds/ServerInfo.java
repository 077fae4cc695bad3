/*
 * Holds the stored settings of one server entry as plain fields, set all at once through
 * setServerInfo or one by one through the setters. NuApplication saves servers by passing every
 * getter into setServerInfo on a fresh ServerInfo, and loads them by doing the same into a
 * RemoteServer. A field added here must therefore also go into setServerInfo and into
 * NuApplication.copy, or it is dropped on every save and load.
 */
package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * The stored settings of one server entry. RemoteServer adds the session state on top; the saved
 * configuration holds plain ServerInfo copies.
 */
public class ServerInfo implements Serializable {
	/**
	 * Fixed at 1 so that a file written before a field was added or removed still deserializes; a
	 * field absent from the file reads back as null, 0 or false.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Protected so that subclasses such as RemoteServer can reach them; only these fields reach
	 * disk, because NuApplication writes ServerInfo copies rather than the RemoteServer objects.
	 */
	protected String name;
	protected String host;
	protected int port;
	protected int playbackPort;
	protected String userName;
	protected String password;
	/**
	 * CameraListActivity titles the camera list with name when this is 0 and with p2pServerName
	 * otherwise.
	 */
	protected int connectionType;
	protected String p2pServerName;
	protected String p2pServerId;
	protected String p2pUserName;
	protected String p2pUserPasswd;
	protected boolean pushNotificationEnable;
	protected String serverId;
	protected int serverType;

	/**
	 * Sets all fourteen fields in one call, in field order; NuApplication.copy passes the getters
	 * in this same order, so swapping two same-typed arguments, such as port and playbackPort,
	 * would silently store each in the other's field.
	 */
	public void setServerInfo(String name, String host, int port, int playbackPort, String userName, String password,
			int connectionType, String p2pServerName, String p2pServerId, String p2pUserName, String p2pUserPasswd,
			boolean pushNotificationEnable, String serverId, int serverType) {
		this.name = name;
		this.host = host;
		this.port = port;
		this.playbackPort = playbackPort;
		this.userName = userName;
		this.password = password;
		this.connectionType = connectionType;
		this.p2pServerName = p2pServerName;
		this.p2pServerId = p2pServerId;
		this.p2pUserName = p2pUserName;
		this.p2pUserPasswd = p2pUserPasswd;
		this.pushNotificationEnable = pushNotificationEnable;
		this.serverId = serverId;
		this.serverType = serverType;
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getHost() { return host; }
	public void setHost(String host) { this.host = host; }
	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }
	public int getPlaybackPort() { return playbackPort; }
	public void setPlaybackPort(int playbackPort) { this.playbackPort = playbackPort; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public int getConnectionType() { return connectionType; }
	public void setConnectionType(int connectionType) { this.connectionType = connectionType; }
	public String getP2pServerName() { return p2pServerName; }
	public void setP2pServerName(String p2pServerName) { this.p2pServerName = p2pServerName; }
	public String getP2pServerId() { return p2pServerId; }
	public void setP2pServerId(String p2pServerId) { this.p2pServerId = p2pServerId; }
	public String getP2pUserName() { return p2pUserName; }
	public void setP2pUserName(String p2pUserName) { this.p2pUserName = p2pUserName; }
	public String getP2pUserPasswd() { return p2pUserPasswd; }
	public void setP2pUserPasswd(String p2pUserPasswd) { this.p2pUserPasswd = p2pUserPasswd; }
	public boolean getPushNotificationEnable() { return pushNotificationEnable; }
	public void setPushNotificationEnable(boolean enable) { this.pushNotificationEnable = enable; }
	public String getServerId() { return serverId; }
	public void setServerId(String serverId) { this.serverId = serverId; }
	public int getServerType() { return serverType; }
	public void setServerType(int serverType) { this.serverType = serverType; }
}
