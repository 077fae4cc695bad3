// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public interface StreamingHandle {
	void onImageArrival(byte[] buf, int len, int width, int height);

	void onSoundArrival(byte[] buf, int len, int bits, int channel, int sampleRate);

	void onErrorArrival(int code);
}
