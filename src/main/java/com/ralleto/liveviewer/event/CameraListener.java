package com.ralleto.liveviewer.event;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;

/**
 * Told when a camera's live session is lost.
 */
public interface CameraListener {
	void CameraConnectFail(CameraStreamingHandle source, int status);
}
