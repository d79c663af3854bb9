/*
 * Implements the audio line by wrapping one Android AudioTrack and forwarding playback control,
 * writes and position queries to it. One of the two initializer methods must run first to create
 * the track, because every other method except getBufferSize, getMinBufferSize, available and
 * addLineListener dereferences it. close releases the track, so an initializer must run again
 * before the line is reused.
 */
package ro.lanbelio.prxtxlib;

import android.media.AudioTrack;

public class SDRDataLine implements ISourceDataLine
{
  protected AudioTrack audioTrack;
  protected int bufferSize;

  /**
   * Always returns true; a failure in the AudioTrack constructor surfaces as that constructor's
   * exception, not as false.
   */
  public final boolean initialize(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode)
  {
    this.audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode);
    // Stored here because the track's own buffer size is never queried; getBufferSize and
    // getMinBufferSize both return this value.
    this.bufferSize = bufferSizeInBytes;

    return true;
  }

  public void Initialize2(int streamType, int sampleRateInHz, int channelConfig, int audioFormat, int bufferSizeInBytes, int mode, int sessionId)
  {
    // Works like initialize but binds the new track to the given audio session id.
    this.audioTrack = new AudioTrack(streamType, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes, mode, sessionId);
    this.bufferSize = bufferSizeInBytes;
  }

  @Override
  public void start()
  {
    audioTrack.play();
  }

  @Override
  public void flush()
  {
    audioTrack.flush();
  }

  @Override
  public void stop()
  {
    try
    {
      // Any exception from stopping, such as on a track that was never initialized, is ignored, so
      // stop never throws.
      audioTrack.stop();
    }
    catch (Exception e)
    {}
  }

  @Override
  public void close()
  {
    audioTrack.release();
  }

  @Override
  public void addLineListener(Snd websdrsound)
  {

  }

  @Override
  public boolean isActive()
  {
    return audioTrack.getPlayState() == ISourceDataLine.PLAYSTATE_PLAYING;
  }

  @Override
  public int write(byte[] bytes, int offset, int len)
  {
    return this.audioTrack.write(bytes, offset, len);
  }

  @Override
  public int getBufferSize()
  {
    return this.bufferSize;
  }

  // Returns the buffer size given at initialization; the arguments are ignored.
  @Override
  public int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat)
  {
    return this.bufferSize;
  }

  @Override
  public int getFramePosition()
  {
    return this.audioTrack.getPlaybackHeadPosition();
  }

  @Override
  public int available()
  {
    return 0;
  }

  @Override
  public int getState()
  {
    return this.audioTrack.getState();
  }

  @Override
  public int getPlayState()
  {
    return this.audioTrack.getPlayState();
  }

  @Override
  public int getPositionNotificationPeriod()
  {
    return this.audioTrack.getPositionNotificationPeriod();
  }

  @Override
  public int getPlaybackRate()
  {
    return this.audioTrack.getPlaybackRate();
  }

  @Override
  public int setPlaybackRate(int sampleRateInHz)
  {
    return this.audioTrack.setPlaybackRate(sampleRateInHz);
  }

  @Override
  public int getPlaybackHeadPosition()
  {
    return this.audioTrack.getPlaybackHeadPosition();
  }
}
