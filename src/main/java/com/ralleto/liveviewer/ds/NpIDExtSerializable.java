package com.ralleto.liveviewer.ds;

import java.io.Serializable;

/**
 * A storable copy of an NpIDExt (central and local id), kept in the saved My View settings.
 */
public class NpIDExtSerializable implements Serializable {
	private static final long serialVersionUID = 1L;

	public long centralID;
	public long localID;

	public NpIDExtSerializable() {
	}
}
