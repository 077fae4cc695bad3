/*
 * Turns a stream's sample format into a streaming AudioTrack and feeds it raw PCM chunks. init
 * must succeed before playAudioTrack plays anything. Until then, and after release, writes are
 * dropped because the track is null; a second release does nothing.
 */
package com.ralleto.liveviewer;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays the PCM sound of a camera stream on a streaming AudioTrack.
 */
public class AudioPlayer {
  private int bits;
  private int channel;
  private int sampleRate;
  private AudioTrack audioTrack;

  public AudioPlayer(int bits, int channel, int sampleRate) {
    this.bits = bits;
    this.channel = channel;
    this.sampleRate = sampleRate;
  }

  /** Creates and starts the track; false when the format is refused. */
  public boolean init() {
    // Only channel 2 gives stereo and only bits 8 gives 8-bit. Any other value falls back to mono
    // or 16-bit.
    int channelConfig = (channel == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
    int encoding = (bits == 8) ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
    int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
    if (bufferSize <= 0)
      return false;
    try {
      // The buffer is twice the platform minimum, for example 7056 bytes for a reported minimum of
      // 3528.
      audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, encoding,
          bufferSize * 2, AudioTrack.MODE_STREAM);
      audioTrack.play();
      return true;
    } catch (IllegalArgumentException | IllegalStateException e) {
      e.printStackTrace();
      audioTrack = null;
      return false;
    }
  }

  public void playAudioTrack(byte[] buf, int offset, int len) {
    if (audioTrack != null)
      audioTrack.write(buf, offset, len);
  }

  public void release() {
    if (audioTrack != null) {
      audioTrack.stop();
      audioTrack.release();
      audioTrack = null;
    }
  }
}
