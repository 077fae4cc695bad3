// Stand-in for the vendor SDK (com.ralleto.sdk), which no registry serves: talks to stubs/com/ralleto/recorder/RecorderServer.
package com.ralleto.sdk;

public class NpTalkAudioFormat {
	public int m_bitsPerSample;
	public int m_channels;
	public int m_sampleRate;
	public int m_sampleRequest;
}
