package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

/**
 * Receives the decoded frames (and text messages) of a camera.
 */
public interface CameraPacketListener {
	void PacketReceive(CameraStreamingHandle source, PacketEvent event);
}
