/*
 * Robolectric tests drive the player through the dashboard's buttons, seek bar and key events and
 * through the track list and menu, then check the music service's state, elapsed time and
 * notification text. Clicks and playback callbacks are posted to the main looper, so each action
 * is followed by an idle (or idleFor, which also moves the shadow clock) before anything is
 * asserted. Playback timing comes from ShadowMediaPlayer: idling for a track's length ends it, and
 * media info or exceptions registered for a URL before a tap make that track prepare slowly or
 * fail to open. The service, activity and feed helpers come from AppTest.
 */
package com.evtelio.dj_core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evtelio.dj_core.fragments.MusicFragment;
import com.evtelio.dj_core.fragments.TrackListFragment;
import com.evtelio.dj_core.network.Api;
import com.evtelio.dj_core.services.MusicService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

public class PlayerTest extends AppTest {

    /**
     * The five transport buttons; each must stay enabled and lie inside the dashboard's width.
     */
    private static final int[] BUTTONS = {R.id.btn_prev, R.id.btn_seek_back, R.id.btn_center, R.id.btn_seek_ahead, R.id.btn_next};

    private void click(int id) {
        dashboard().findViewById(id).performClick();
        // Under the paused looper nothing the click posts runs until the looper is idled, so
        // without this the next assertion would see the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) dashboard().findViewById(id)).getText().toString();
    }

    private void idleFor(int ms) {
        // Moving the clock also advances ShadowMediaPlayer's playback and fires delayed callbacks,
        // such as a track's completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Releases the dashboard's seek bar at progress (of 1000). */
    private void releaseSeekBar(int progress) {
        SeekBar bar = (SeekBar) dashboard().findViewById(R.id.track_progress);
        bar.setProgress(progress);
        // Calling the release callback stands in for the user lifting a finger; the 600 ms idle
        // lets the work it schedules run.
        dashboard().onStopTrackingTouch(bar);
        idleFor(600);
    }

    @Test
    public void aTapOnATrackPlaysIt() throws Exception {
        playFromFeed(2, 0);
        assertTrue(content() instanceof MusicFragment);
        waitFor(() -> "Track 0".equals(text(R.id.track_title)));
        // Window x and y of the dashboard; each button's left and right edges must fall within it.
        int[] frame = new int[2];
        dashboard().getLocationInWindow(frame);
        for (int id : BUTTONS) {
            View button = dashboard().findViewById(id);
            assertTrue(button.isEnabled());
            // Laid out whole on the default screen, so it can be seen and tapped.
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(button.getWidth() > 0);
            assertTrue(at[0] >= frame[0] && at[0] + button.getWidth() <= frame[0] + dashboard().getWidth());
        }
        assertEquals("Playing: Track 0", playerNotification());
        assertEquals(1, shadowOf(musicService).getLastForegroundNotificationId());
    }

    @Test
    public void theDashboardPausesSeeksAndChangesTrack() throws Exception {
        playFromFeed(3, 0);
        click(R.id.btn_center);
        assertFalse(musicService.isPlaying());
        assertEquals("Paused: Track 0", playerNotification());

        // Seeking back near the start clamps at 0; seeking ahead then adds 15000 ms.
        click(R.id.btn_seek_back);
        assertEquals(0, musicService.getTimeElapsed());
        click(R.id.btn_seek_ahead);
        assertEquals(15000, musicService.getTimeElapsed());
        releaseSeekBar(500);
        assertEquals(DURATION / 2, musicService.getTimeElapsed());
        // At 990 of 1000 fewer than 15000 ms remain (with DURATION below 1,500,000 ms), so the
        // seek ahead clamps to DURATION and the seek back lands 15000 ms before it.
        releaseSeekBar(990);
        click(R.id.btn_seek_ahead);
        assertEquals(DURATION, musicService.getTimeElapsed());
        click(R.id.btn_seek_back);
        assertEquals(DURATION - 15000, musicService.getTimeElapsed());

        click(R.id.btn_center);
        assertTrue(musicService.isPlaying());
        assertEquals("Playing: Track 0", playerNotification());

        click(R.id.btn_next);
        waitForPlaying("Track 1");
        assertEquals("Playing: Track 1", playerNotification());
        click(R.id.btn_prev);
        waitForPlaying("Track 0");
        assertEquals("Playing: Track 0", playerNotification());
    }

    @Test
    public void theEndOfATrackPlaysTheNextAndTheLastOneStops() throws Exception {
        playFromFeed(2, 0);
        // The first idle ends Track 0, which should start Track 1; the second ends the last track,
        // after which the buttons stay enabled and the centre button plays again.
        idleFor(DURATION);
        waitForPlaying("Track 1");
        idleFor(DURATION);
        assertFalse(musicService.isPlaying());
        for (int id : BUTTONS) {
            assertTrue(dashboard().findViewById(id).isEnabled());
        }
        click(R.id.btn_center);
        assertTrue(musicService.isPlaying());
    }

    @Test
    public void theTracklistShowsTheDescription() throws Exception {
        playFromFeed(2, 0);
        shadowOf(activity).clickMenuItem(R.id.action_tracklist);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content() instanceof TrackListFragment);
        assertEquals("Tracklist 0", ((TextView) content().getView().findViewById(R.id.tracklist)).getText().toString());

        // Leaves the tracklist before skipping, so the dashboard's next button is used.
        activity.getFragmentManager().popBackStackImmediate();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btn_next);
        waitForPlaying("Track 1");
        shadowOf(activity).clickMenuItem(R.id.action_tracklist);
        shadowOf(Looper.getMainLooper()).idle();
        // Track 1 has no description, so the fallback string is shown.
        assertEquals(activity.getString(R.string.no_tracklist),
                ((TextView) content().getView().findViewById(R.id.tracklist)).getText().toString());
    }

    @Test
    public void previousOnTheFirstTrackRestartsItAndNextPastTheLastStops() throws Exception {
        playFromFeed(2, 0);
        // After 5 s, previous on the first track restarts it; an elapsed time under 5000 proves
        // the restart.
        idleFor(5000);
        click(R.id.btn_prev);
        waitForPlaying("Track 0");
        assertTrue(musicService.getTimeElapsed() < 5000);

        click(R.id.btn_next);
        waitForPlaying("Track 1");
        // Next on the last track stops the service instead of wrapping around.
        click(R.id.btn_next);
        assertTrue(shadowOf(musicService).isStoppedBySelf());
    }

    @Test
    public void theDashboardShowsTimesAsMinutesOrHours() throws Exception {
        Api.endpoints.CMS_FEED = feed("/cms.xml", 1);
        // A single two-hour track, so the hours field appears.
        knownMedia(url("/media/0.mp3"), 2 * 3600 * 1000);
        bindMusicService();
        start();
        waitFor(() -> list().getCount() == 1);
        list().performItemClick(null, 0, 0);
        waitFor(() -> musicService.isPlaying());

        // Pausing first keeps the elapsed time fixed while releaseSeekBar idles.
        click(R.id.btn_center);
        releaseSeekBar(1);
        // Progress 1 of 1000 of 7,200,000 ms is 7,200 ms, shown as 00:07; the remaining 7,192,800
        // ms is 1:59:52.8, shown as 01:59:52, so seconds are truncated.
        assertEquals("00:07", text(R.id.time_elapsed));
        assertEquals("01:59:52", text(R.id.time_remaining));
    }

    private void key(int code) {
        // Only a key-down event is dispatched; no key-up follows.
        dashboard().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theMediaKeysDoWhatTheyName() throws Exception {
        playFromFeed(1, 0);
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(musicService.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(musicService.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(musicService.isPlaying());
        // Play after stop must start playback again.
        key(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(musicService.isPlaying());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(musicService.isPlaying());
    }

    @Test
    public void aTrackThatPreparesSlowlyStillPlays() throws Exception {
        playFromFeed(2, 0);
        // Registered after Track 0 is playing, so only Track 1's URL gets the 2000 ms preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url("/media/1.mp3")), new ShadowMediaPlayer.MediaInfo(DURATION, 2000));
        click(R.id.btn_next);
        waitFor(() -> musicService.getPlayerState() == MusicService.PlayerStates.PREPARING);
        // The dashboard asks for times while the track prepares; a device's player errs when
        // asked in the wrong state.
        idleFor(1000);
        assertEquals(MusicService.PlayerStates.PREPARING, musicService.getPlayerState());
        // The two idles total 2500 ms, past the 2000 ms delay, so preparation has finished.
        idleFor(1500);
        waitForPlaying("Track 1");
    }

    @Test
    public void aTrackThatCannotBeOpenedIsAnErrorAndTheNextTapPlays() throws Exception {
        // Opening Track 0's URL throws; playFromFeed(2, 1) starts the list with Track 1 instead.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url("/media/0.mp3")), new IOException("unreachable"));
        playFromFeed(2, 1);
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> list().getCount() == 2);
        list().performItemClick(null, 0, 0);
        waitFor(() -> musicService.getPlayerState() == MusicService.PlayerStates.ERROR);
        // After the error a tap on another item must still play, so the error state must not block
        // the next track.
        activity.getFragmentManager().popBackStackImmediate();
        waitFor(() -> list().getCount() == 2);
        list().performItemClick(null, 1, 1);
        waitForPlaying("Track 1");
    }

    @Test
    public void aPlayerStoppedWithTheAppGivesUpAudioFocus() throws Exception {
        playFromFeed(1, 0);
        musicService.onTaskRemoved(null);
        assertTrue(shadowOf(musicService).isStoppedBySelf());
        // Robolectric does not destroy the stopped service, so onDestroy is called here.
        musicService.onDestroy();
        ShadowAudioManager audio = shadowOf((AudioManager) musicService.getSystemService(Context.AUDIO_SERVICE));
        // The listener abandoned on destroy must be the very object that requested focus, or focus
        // would stay held.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }
}
