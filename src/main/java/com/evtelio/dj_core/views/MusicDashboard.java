/*
 * Hosts a media control panel: createControllerView inflates the buttons, time labels and seek bar
 * into this frame, and everything else relies on those fields, so it must run first. Button
 * clicks, media and space keys, and seek-bar drags are all forwarded to the
 * MusicControllerCallbacks set by setControlCallbacks. While tracking, a self-reposting runnable
 * polls those callbacks every half second to refresh elapsed and remaining time and the bar
 * position. Play/pause, seeking and stopTracking start or cancel that polling.
 */
package com.evtelio.dj_core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.listeners.MusicControllerCallbacks;

/**
 * View used for music playback. Utilizes callbacks from {@link com.evtelio.dj_core.listeners.MusicControllerCallbacks}
 */
public class MusicDashboard extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    /**
     * Scale for seek-bar progress: a played fraction is multiplied by this, so 30 s into a 120 s
     * track gives 0.25 × 1000 = 250.
     */
    public static final int MAX_SEEK_BAR_POSITION = 1000;
    private static final long HALF_SECOND = 500; //Runnable will check playback state every half second
    /**
     * Added to or subtracted from getTimeElapsed, which the progress runnable treats as
     * milliseconds.
     */
    private static final int FIXED_SEEK_INTERVAL = 15000; //Set at 15 seconds
    private static final String TIME_ZERO = "00:00";
    private View rootView;
    private MusicControllerCallbacks controllerCallbacks;
    private TextView trackTitleView;
    private TextView timeElapsedView;
    private TextView timeRemainingView;
    private SeekBar trackProgressView;
    private ImageButton previousButton;
    private ImageButton seekBackButton;
    private ImageButton centerButton;
    private ImageButton seekForwardButton;
    private ImageButton nextButton;

    public MusicDashboard(Context context) {
        super(context);
    }

    public MusicDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void createControllerView() {
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Clears any earlier inflated panel, so a second call replaces the controls instead of
        // stacking a copy.
        removeAllViews();
        View v = makeControllerView();
        addView(v, frameParams);
    }

    public void setControlCallbacks(MusicControllerCallbacks controlCallbacks) {
        this.controllerCallbacks = controlCallbacks;
    }

    /**
     * Shows the current track title and starts periodically updating the playback progress
     */
    public void beginTracking() {
        // Needs both createControllerView and setControlCallbacks to have run, or the title view
        // or the callbacks are null.
        trackTitleView.setText(controllerCallbacks.getTrackTitle());
        postDelayed(trackProgressRunnable, HALF_SECOND);
    }

    /**
     * Stops periodically updating the playback progress
     */
    public void stopTracking() {
        // Removes every pending post of the runnable, which ends the self-reposting chain.
        removeCallbacks(trackProgressRunnable);
    }

    /**
     * Updates the trackTitle field displayed in the UI
     * @param trackTitle The title of the currently playing track
     */
    public void updateTrackTitle(String trackTitle) {
        trackTitleView.setText(trackTitle);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controllerCallbacks == null) {
            // With no callbacks every key is consumed here and never reaches child views.
            return true;
        }
        int keyCode = event.getKeyCode();
        // Auto-repeats and key-ups fail this, so holding a key toggles playback only once.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY
                || keyCode == KeyEvent.KEYCODE_MEDIA_STOP
                || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // The play key only starts playback, and the pause and stop keys only pause it.
            if (uniqueDown && (keyCode != KeyEvent.KEYCODE_MEDIA_PLAY || !controllerCallbacks.isPlaying())
                    && (keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE && keyCode != KeyEvent.KEYCODE_MEDIA_STOP
                    || controllerCallbacks.isPlaying())) {
                // Example: MEDIA_PLAY while already playing fails the first clause and does
                // nothing, whereas SPACE or HEADSETHOOK toggles in either state.
                handleCenterButtonClick();
                centerButton.requestFocus();
            }
            // All six keys are consumed even when the condition above blocked the toggle.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
            return super.dispatchKeyEvent(event);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // This check runs after super.setEnabled, so the frame's own enabled state has already
        // changed when it throws.
        if (rootView == null) {
            throw new IllegalStateException("Cannot call setEnabled on an uninitialized controller. Make sure you have" +
                    " called createControllerView() before calling this method.");
        }
        trackProgressView.setEnabled(enabled);
        previousButton.setEnabled(enabled);
        seekBackButton.setEnabled(enabled);
        centerButton.setEnabled(enabled);
        seekForwardButton.setEnabled(enabled);
        nextButton.setEnabled(enabled);
    }

    private View makeControllerView() {
        // Inflated with no parent and attached in createControllerView using MATCH_PARENT
        // parameters.
        rootView = inflate(getContext(), R.layout.view_music_dashboard, null);
        initControllerView(rootView);
        return rootView;
    }

    private void initControllerView(View v) {
        trackTitleView = (TextView) v.findViewById(R.id.track_title);
        timeElapsedView = (TextView) v.findViewById(R.id.time_elapsed);
        timeRemainingView = (TextView) v.findViewById(R.id.time_remaining);
        trackProgressView = (SeekBar) v.findViewById(R.id.track_progress);
        // The seek bar starts at zero and stays enabled, unlike the buttons below.
        trackProgressView.setProgress(0);
        trackProgressView.setOnSeekBarChangeListener(this);
        previousButton = (ImageButton) v.findViewById(R.id.btn_prev);
        // Each button starts disabled until activateControllerView or setEnabled(true) turns it
        // on.
        previousButton.setEnabled(false);
        previousButton.setOnClickListener(controllerClickListener);
        seekBackButton = (ImageButton) v.findViewById(R.id.btn_seek_back);
        seekBackButton.setEnabled(false);
        seekBackButton.setOnClickListener(controllerClickListener);
        centerButton = (ImageButton) v.findViewById(R.id.btn_center);
        centerButton.setEnabled(false);
        centerButton.setOnClickListener(controllerClickListener);
        seekForwardButton = (ImageButton) v.findViewById(R.id.btn_seek_ahead);
        seekForwardButton.setEnabled(false);
        seekForwardButton.setOnClickListener(controllerClickListener);
        nextButton = (ImageButton) v.findViewById(R.id.btn_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(controllerClickListener);
    }

    public void activateControllerView() {
        // Only controls that are VISIBLE become enabled; hidden or gone ones stay disabled.
        trackProgressView.setEnabled(trackProgressView.getVisibility() == View.VISIBLE);
        previousButton.setEnabled(previousButton.getVisibility() == View.VISIBLE);
        seekBackButton.setEnabled(seekBackButton.getVisibility() == View.VISIBLE);
        centerButton.setEnabled(centerButton.getVisibility() == View.VISIBLE);
        seekForwardButton.setEnabled(seekForwardButton.getVisibility() == View.VISIBLE);
        nextButton.setEnabled(nextButton.getVisibility() == View.VISIBLE);
    }

    public void deactivateControllerView() {
        trackProgressView.setEnabled(false);
        previousButton.setEnabled(false);
        seekBackButton.setEnabled(false);
        centerButton.setEnabled(false);
        seekForwardButton.setEnabled(false);
        nextButton.setEnabled(false);
    }

    private void handleCenterButtonClick() {
        // Decides from the callbacks' reported state, not from the current icon; the new icon
        // shows the action the next press will take.
        if (controllerCallbacks.isPlaying()) {
            centerButton.setImageResource(R.drawable.btn_play);
            controllerCallbacks.onPauseClicked();
            // Polling stops while paused and restarts half a second after play.
            removeCallbacks(trackProgressRunnable);
        } else {
            centerButton.setImageResource(R.drawable.btn_pause);
            controllerCallbacks.onPlayClicked();
            postDelayed(trackProgressRunnable, HALF_SECOND);
        }
    }

    private void resetTrackers() {
        // Run before onNextClicked so the previous track's times are not shown; if polling is
        // active, the next tick overwrites them.
        timeElapsedView.setText(TIME_ZERO);
        timeRemainingView.setText(TIME_ZERO);
        trackProgressView.setProgress(0);
    }

    private Runnable trackProgressRunnable = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            // Converts milliseconds to seconds for display; the value is rounded only when
            // formatted.
            float timeElapsedAsSeconds = controllerCallbacks.getTimeElapsed() / 1000;
            timeElapsedView.setText(formatTime(Math.round(timeElapsedAsSeconds)));
            float timeRemainingAsSeconds = controllerCallbacks.getTimeRemaining() / 1000;
            timeRemainingView.setText(formatTime(Math.round(timeRemainingAsSeconds)));
            // The bar moves only while time remains, so once remaining time reaches zero the bar
            // keeps its last position. Example: 45 s elapsed of a 180 s track gives 0.25, so
            // progress is 250.
            if (timeRemainingAsSeconds > 0) {
                float trackProgress = timeElapsedAsSeconds / (controllerCallbacks.getTrackDuration() / 1000);
                trackProgressView.setProgress(Math.round(trackProgress * MAX_SEEK_BAR_POSITION));
            }
            // Reposts itself each tick, so polling continues until removeCallbacks cancels it.
            postDelayed(this, HALF_SECOND);
        }

        private String formatTime(int timeInSeconds) {
            int totalMinutes = timeInSeconds / 60;
            int totalSeconds = timeInSeconds % 60;
            // Example: 3725 s gives 62 minutes and 5 seconds; 62 > 59, so the result is 1 hour 2
            // minutes, "01:02:05", while 125 s gives "02:05".
            if (totalMinutes > 59) {
                //an hour or longer
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;
                return String.format("%02d:%02d:%02d", hours, minutes, totalSeconds);
            } else {
                //shorter than an hour
                return String.format("%02d:%02d", totalMinutes, totalSeconds);
            }
        }
    };

    private OnClickListener controllerClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (controllerCallbacks == null) {
                return;
            }
            int id = v.getId();
            if (id == R.id.btn_prev) {
                controllerCallbacks.onPreviousClicked();
            } else if (id == R.id.btn_seek_back) {
                // Near the start of the track the target can be negative; it is passed on without
                // clamping here.
                controllerCallbacks.onSeekFinished(controllerCallbacks.getTimeElapsed() - FIXED_SEEK_INTERVAL);
            } else if (id == R.id.btn_center) {
                handleCenterButtonClick();
            } else if (id == R.id.btn_seek_ahead) {
                controllerCallbacks.onSeekFinished(controllerCallbacks.getTimeElapsed() + FIXED_SEEK_INTERVAL);
            } else if (id == R.id.btn_next) {
                resetTrackers();
                controllerCallbacks.onNextClicked();
            } else {
                // Only the five panel buttons are expected; any other view that uses this listener
                // throws.
                throw new IllegalStateException("Unknown view ID: " + v.getId());
            }
        }
    };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pauses polling during a drag so the runnable does not move the thumb under the user's
        // finger.
        stopTracking();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Example: progress 500 gives 0.5, so a 200000 ms track seeks to 100000.
        float percentDiff = (float) seekBar.getProgress() / MAX_SEEK_BAR_POSITION;
        int finalPosition = Math.round(controllerCallbacks.getTrackDuration() * percentDiff);
        controllerCallbacks.onSeekFinished(finalPosition);
        // Restarts polling and reapplies the title, whether or not playback was running before the
        // drag.
        beginTracking();
    }
}
