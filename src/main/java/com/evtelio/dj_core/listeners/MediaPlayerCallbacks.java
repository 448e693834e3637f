/*
 * Gathers four MediaPlayer listener interfaces into one abstract type for implementers.
 */
package com.evtelio.dj_core.listeners;

import android.media.MediaPlayer;

public abstract class MediaPlayerCallbacks implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnSeekCompleteListener {
}
