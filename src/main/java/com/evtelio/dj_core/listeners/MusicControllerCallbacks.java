package com.evtelio.dj_core.listeners;

/**
 * Callback interface for returning results from the {@link android.media.MediaPlayer} to
 * controller callbacks.
 */
public interface MusicControllerCallbacks {

  /**
   * seekTo is the position the user released the seek control at.
   */
  void onSeekFinished(int seekTo);

  void onPlayClicked();

  void onPauseClicked();

  void onNextClicked();

  void onPreviousClicked();

  String getTrackTitle();

  int getTrackDuration();

  boolean isPlaying();

  int getTimeElapsed();

  int getTimeRemaining();
}
