/*
 * Declares the contract for a PCM audio output line: integer constants for buffer modes, track
 * states, play states, stream types, result codes, sample encodings and channel layouts, plus
 * methods that write bytes, control playback and report position and rate. The constant values
 * match Android's AudioTrack, AudioManager and AudioFormat constants, so implementations can pass
 * them straight to an AudioTrack or compare them with its results.
 */
package ro.lanbelio.prxtxlib;

public interface ISourceDataLine
{
  public static final int MODE_STATIC = 0;
  public static final int MODE_STREAM = 1;
  public static final int STATE_UNINITIALIZED = 0;
  public static final int STATE_INITIALIZED = 1;
  public static final int STATE_NO_STATIC_DATA = 2;
  public static final int PLAYSTATE_STOPPED = 1;
  public static final int PLAYSTATE_PAUSED = 2;
  public static final int PLAYSTATE_PLAYING = 3;
  public static final int STREAM_VOICE_CALL = 0;
  public static final int STREAM_SYSTEM = 1;
  public static final int STREAM_RING = 2;
  public static final int STREAM_MUSIC = 3;
  public static final int STREAM_ALARM = 4;
  public static final int STREAM_NOTIFICATION = 5;
  public static final int ERROR = -1;
  public static final int SUCCESS = 0;
  public static final int ERROR_BAD_VALUE = -2;
  public static final int ERROR_INVALID_OPERATION = -3;
  /**
   * Sample encodings and channel masks; for example, stereo 16-bit audio combines AF_PCM_16 with
   * CH_CONF_STEREO, giving four bytes per frame.
   */
  public static final int AF_PCM_16 = 2;
  public static final int AF_PCM_8 = 3;
  public static final int CH_CONF_MONO = 4;
  public static final int CH_CONF_STEREO = 12;

  public abstract int write(byte[] bytes, int offset, int len);

  public abstract int getFramePosition();

  public abstract int getBufferSize();

  public abstract int getMinBufferSize(int sampleRateInHz, int channelConfig, int audioFormat);

  public abstract void flush();

  public abstract int available();

  public abstract int getState();

  public abstract int getPlayState();

  public abstract void start();

  public abstract boolean isActive();

  public abstract void stop();

  public abstract void addLineListener(Snd websdrsound);

  public abstract int setPlaybackRate(int sampleRateInHz);

  public abstract int getPositionNotificationPeriod();

  public abstract int getPlaybackRate();

  public abstract int getPlaybackHeadPosition();

  public abstract void close();
}
