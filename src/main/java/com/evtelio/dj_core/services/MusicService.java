package com.evtelio.dj_core.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.listeners.MediaPlayerCallbacks;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.providers.CachedMusicProvider;
import com.evtelio.dj_core.receivers.PlayerNotificationReceiver;

/**
 * Usage Example
 *
 * Intent playIntent = new Intent(this, MusicService.class);
 * bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
 * startService(playIntent);
 *
 * musicSrv = null;
 * musicConnection = new ServiceConnection() {
 *      @Override
 *      public void onServiceConnected(ComponentName name, IBinder service) {
 *          MusicService.NewMusicBinder binder = (MusicService.NewMusicBinder) service;
 *          musicSrv = binder.getService();
 *          musicSrv.setTracks(tracks);
 *      }
 *
 *      @Override
 *      public void onServiceDisconnected(ComponentName name) {
 *          musicSrv = null;
 *      }
 * };
 */

public class MusicService extends Service {

	private static final String PLAYER_WIFI_LOCK = "player_wifi_lock";
	private static final int NOTIFICATION_ID = 1;

	public static final String TRACK_NAME = "track_name";

	public enum PlayerStates {
		IDLE,
		INITIALIZED,
		PREPARING,
		PREPARED,
		STARTED,
		PAUSED,
		STOPPED,
		PLAYBACK_COMPLETED,
		END,
		ERROR
	}

	public class PlayerBroadcastActions {
		public static final String MEDIA_PREPARED = "media_prepared";
		public static final String SEEK_COMPLETE = "seek_completed";
		public static final String TO_NEXT = "to_next";
		public static final String PLAYBACK_ENDED = "playback_ended";
		public static final String TRACK_COMPLETE = "track_complete";
		public static final String MEDIA_ERROR = "media_error";
	}

	private static final int MUSIC_LOADER_ID = 0;

	//media player
	private MediaPlayer player;
	private MusicPlayerCallbacks playerCallbacks;

	//audio manager
	private AudioManager audioManager;

	//wifi lock
	private WifiManager.WifiLock wifiLock;

	private boolean isAutoPlay;

	//current position
	private int currentPosition;

	//tracks
	private StandardTrack[] tracks;

	//binder
	private NewMusicBinder binder = new NewMusicBinder();

	private PlayerStates playerState;

	public PlayerStates getPlayerState() {
		return playerState;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d("NewMusicStuff", "[NewMusicService: onCreate]");

		playerCallbacks = new MusicPlayerCallbacks();

		initMediaPlayer();
	}

	/**
	 * Class for clients to access.
	 */
	public class NewMusicBinder extends Binder {
		public MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("NewMusicStuff", "[NewMusicService: onBind]");
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("NewMusicStuff", "[NewMusicService: onStartCommand]");
		// The service is not recreated after the system kills it; clients must bind and set tracks
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d("NewMusicStuff", "[NewMusicService: onDestroy]");

		Log.d("NewMusicStuff", "Releasing the player; player state is: " + playerState);

		// Teardown order: the notification is removed and audio focus given up, so no focus change
		// reaches the released player, then the locks and player are released; after release the
		// player must not be used, so the state is set to END.
		stopForeground(true);
		audioManager.abandonAudioFocus(audioFocusListener);
		wifiLock.release();
		player.reset();
		player.release();
		playerState = PlayerStates.END;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);

		// The service stops when the app's task is swiped away.
		stopSelf();
	}

	/**
	 * Ready means the player holds a data source and has not failed or been released; INITIALIZED
	 * and PREPARING count as ready here, so isPrepared excludes them separately.
	 */
	private boolean isPlayerReady() {
		return playerState != PlayerStates.IDLE && playerState != PlayerStates.ERROR && playerState != PlayerStates.END;
	}

	public void setTracks(StandardTrack[] tracks) {
		Log.d("NewMusicStuff", "[NewMusicService: setTracks] " + tracks);
		this.tracks = tracks;
	}

	public StandardTrack getCurrentTrack() {
		Log.d("NewMusicStuff", "[NewMusicService: getCurrentTrack] " + tracks);
		// Assumes currentPosition is within tracks; it is not re-checked when setTracks installs a
		// shorter array.
		return tracks == null ? null : tracks[currentPosition];
	}

	public boolean isPlayingTrack(StandardTrack track) {
		// A null track argument throws when tracks is set.
		return tracks != null && track.equals(tracks[currentPosition]);
	}

	public int getTimeElapsed() {
		if (player != null && isPlayerReady()) {
			return player.getCurrentPosition();
		}

		return 0;
	}

	public int getCurrentPosition() {
		if (player != null && isPlayerReady()) {
			return currentPosition;
		}

		return 0;
	}

	public int getDuration() {
		if (isPrepared()) {
			return player.getDuration();
		}

		return 0;
	}

	public boolean isPlaying() {
		return player != null && isPlayerReady() && player.isPlaying();
	}

	public boolean isPrepared() {
		return player != null && isPlayerReady() &&
				playerState != PlayerStates.PREPARING &&
				playerState != PlayerStates.INITIALIZED;
	}

	public void prepareTrack(int currentPosition) {
		Log.d("NewMusicStuff", "[NewMusicService: prepareTrack]");

		this.currentPosition = currentPosition;

		try {
			Log.d("NewMusicStuff", "Resetting the player, setting the data source and updating the current state");
			player.reset();
			playerState = PlayerStates.IDLE;
			player.setDataSource(tracks[currentPosition].getTrackUrl());
			playerState = PlayerStates.INITIALIZED;
		} catch (Exception e) {
			Log.d("NewMusicStuff", "There was a problem setting data source to: " + tracks[currentPosition].getTrackUrl());
			e.printStackTrace();
		}

		//check if we have the track downloaded
		Log.d("NewMusicStuff", "Trying to load from downloaded musics");
		// The remote URL is set first so the player still has a source if no downloaded copy is
		// found; the loader result decides which one is finally prepared.
		Uri uri = CachedMusicProvider.getContentUri(this).buildUpon().appendPath(tracks[currentPosition].getId()).build();

		Loader<Cursor> loader = new CursorLoader(this, uri, null, null, null, null);
		loader.registerListener(MUSIC_LOADER_ID, loaderCallbacks);
		loader.startLoading();
	}

	public void play() {
		startForeground(NOTIFICATION_ID, buildNotificationDialog(R.string.playing));

		Intent intent = new Intent(PlayerBroadcastActions.MEDIA_PREPARED);

		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		resume();
	}

	public void pause() {
		// Focus is given up even when nothing is playing, so a later focus gain will not resume
		// playback by itself.
		audioManager.abandonAudioFocus(audioFocusListener);

		if (player != null && player.isPlaying()) {
			playerState = PlayerStates.PAUSED;
			player.pause();
		}

		// update the notification to indicate paused
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_ID, buildNotificationDialog(R.string.paused));
		// Passing false keeps the paused notification visible while the service leaves the
		// foreground.
		stopForeground(false);
	}

	public void resume() {
		// Request audio focus for playback
		int result = audioManager.requestAudioFocus(audioFocusListener,
				// Use the music stream.
				AudioManager.STREAM_MUSIC,
				// Request permanent focus.
				AudioManager.AUDIOFOCUS_GAIN);

		// Without granted focus playback is not started and the state stays unchanged.
		if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
			return;
		}

		player.start();
		playerState = PlayerStates.STARTED;

		// update the notification to indicate playing
		startForeground(NOTIFICATION_ID, buildNotificationDialog(R.string.playing));
	}

	public void seekTo(int targetPosition) {
		Log.d("NewMusicStuff", "[NewMusicService] seekTo; target position: " + targetPosition + " current position: " + player.getCurrentPosition());

		// The target is clamped to the range from 0 to the track duration in milliseconds; for
		// example -500 becomes 0, and 250000 on a 200000 ms track becomes 200000.
		if (targetPosition < 0) {
			targetPosition = 0;
		} else if (targetPosition > player.getDuration()) {
			targetPosition = player.getDuration();
		}

		player.seekTo(targetPosition);
	}

	public void previous() {
		jumpToTrack(currentPosition - 1);
	}

	public void next() {
		jumpToTrack(currentPosition + 1);
	}

	private void jumpToTrack(int index) {
		// An index past the end stops the service; a negative index is clamped to 0, so previous()
		// on the first track restarts that track.
		if (tracks != null && index < tracks.length) {
			this.currentPosition = index < 0 ? 0 : index;
			isAutoPlay = true;

			Intent intent = new Intent(PlayerBroadcastActions.TO_NEXT);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

			// Stopping is only valid once prepared; calling stop in IDLE, INITIALIZED, PREPARING or
			// ERROR would put the player into an error state.
			if (isPrepared()) {
				player.stop();
				playerState = PlayerStates.STOPPED;
				player.reset();
				playerState = PlayerStates.IDLE;
			}

			prepareTrack(currentPosition);
		} else {
			stopSelf();
		}
	}

	private void initMediaPlayer() {
		Log.d("NewMusicStuff", "[NewMusicService: initMediaPlayer]");

		player = new MediaPlayer();

		playerState = PlayerStates.IDLE;

		Log.d("NewMusicStuff", "Creating player, preparing it and updating state");

		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		player.setOnPreparedListener(playerCallbacks);
		player.setOnErrorListener(playerCallbacks);
		player.setOnCompletionListener(playerCallbacks);
		player.setOnSeekCompleteListener(playerCallbacks);

		// A partial wake lock keeps the CPU running during playback while the screen is off.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		wifiLock = ((WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, PLAYER_WIFI_LOCK);

		// The Wi-Fi lock is held for the whole life of the service and is released only in
		// onDestroy.
		wifiLock.acquire();

		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		public void onAudioFocusChange(int focusChange) {
			Log.d("NewMusicStuff", "Audio Focus: LOSS? " + (focusChange == AudioManager.AUDIOFOCUS_LOSS) + " LOSS TRANSIENT? "
					+ (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) + " GAIN? " + (focusChange == AudioManager.AUDIOFOCUS_GAIN));
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS) {
				// Lost focus
				pause();
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
				// Gained focus
				resume();
			}
		}
	};

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Builds a notification to indicate playback in the music
	 *
	 * @param textId resource id for the string to display as the content title
	 * @return a notification
	 */
	private Notification buildNotificationDialog(int textId) {
		if (notificationBuilder == null) {
			Intent intent = new Intent(this, PlayerNotificationReceiver.class);
			// A unique action keeps this PendingIntent distinct from others with the same request
			// code.
			intent.setAction(Long.toString(System.currentTimeMillis()));
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			// From Android O a channel id is required for the notification to be shown.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder = new NotificationCompat.Builder(this, "dj_core_notification");
			} else {
				notificationBuilder = new NotificationCompat.Builder(this);
			}

			notificationBuilder.setContentIntent(pendingIntent);

			notificationBuilder.setSmallIcon(android.R.drawable.ic_media_play);
			notificationBuilder.setOngoing(true);
		}

		notificationBuilder.setTicker(tracks[currentPosition].getName());
		notificationBuilder.setContentText(tracks[currentPosition].getName());
		notificationBuilder.setContentTitle(getString(textId));

		return notificationBuilder.build();
	}

	private Loader.OnLoadCompleteListener<Cursor> loaderCallbacks = new Loader.OnLoadCompleteListener<Cursor>() {

		@Override
		public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
			Log.d("NewMusicStuff", "[NewMusicService: onLoadComplete]");

			try {
				if (data.getCount() > 0) {
					Log.d("NewMusicStuff", "Found the track in downloaded musics");
					data.moveToFirst();
					int pathIndex = data.getColumnIndex("file_path");
					String path = data.getString(pathIndex);

					// Reset is required before setting a second data source, because the player is
					// already INITIALIZED with the remote URL.
					player.reset();
					playerState = PlayerStates.IDLE;
					player.setDataSource(getApplicationContext(), Uri.parse(path));
					playerState = PlayerStates.INITIALIZED;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A local copy, when one exists, replaces the remote source set in prepareTrack;
			// either way prepareAsync runs here, so playback can only be prepared after this
			// lookup finishes. When neither source could be set, that is reported as a player error.
			Log.d("NewMusicStuff", "Preparing the media player and updating the current state");

			// The cursor is closed before preparing; prepareAsync reports back through onPrepared,
			// not here.
			data.close();
			if (playerState != PlayerStates.INITIALIZED) {
				playerCallbacks.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
				return;
			}
			player.prepareAsync();
			playerState = PlayerStates.PREPARING;
		}
	};

	private class MusicPlayerCallbacks extends MediaPlayerCallbacks {

		/**
		 * Called when the media file is ready for playback.
		 *
		 * @param mediaPlayer the MediaPlayer that is ready for playback
		 */
		@Override
		public void onPrepared(MediaPlayer mediaPlayer) {
			Log.d("NewMusicStuff", "[NewMusicService: onPrepared]");

			playerState = PlayerStates.PREPARED;

			// The flag is cleared before play() so one prepare starts playback at most once; a
			// track chosen only through prepareTrack waits for an explicit play().
			if (isAutoPlay) {
				isAutoPlay = false;
				play();
			}

			Log.d("NewMusicStuff", "Updating the state and sending a broadcast with media_prepared");

			Intent intent = new Intent(PlayerBroadcastActions.MEDIA_PREPARED);
			intent.putExtra(TRACK_NAME, tracks[currentPosition].getName());
			LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
		}

		/**
		 * Called to indicate an error.
		 *
		 * @param mediaPlayer the MediaPlayer the error pertains to
		 * @param what        the type of error that has occurred:
		 * @param extra       an extra code, specific to the error. Typically
		 *                    implementation dependant.
		 * @return True if the method handled the error, false if it didn't.
		 * Returning false, or not having an OnErrorListener at all, will
		 * cause the OnCompletionListener to be called.
		 */
		@Override
		public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
			Log.d("NewMusicStuff", "[NewMusicService: onError]");

			playerState = PlayerStates.ERROR;

			Log.d("NewMusicStuff", "Updating the state and sending a broadcast with media_error");

			Intent intent = new Intent(PlayerBroadcastActions.MEDIA_ERROR);
			LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);

			// Returning true marks the error as handled, so onCompletion is not called afterwards.
			return true;
		}

		/**
		 * Called when the end of a media source has been reached during playback.
		 *
		 * @param mediaPlayer the MediaPlayer that reached the end of the file
		 */
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			playerState = PlayerStates.PLAYBACK_COMPLETED;

			// On the last track the player is left as it is rather than reset, so the final
			// position and duration stay readable; only the tracked state changes to STOPPED.
			if (currentPosition == tracks.length - 1) {
				Intent intent = new Intent(PlayerBroadcastActions.PLAYBACK_ENDED);
				playerState = PlayerStates.STOPPED;
				LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
				return;
			}

			// The player is reset before next(); since the state is then IDLE, jumpToTrack skips
			// its own stop and reset.
			player.reset();
			playerState = PlayerStates.IDLE;

			Intent intent = new Intent(PlayerBroadcastActions.TRACK_COMPLETE);
			intent.putExtra(TRACK_NAME, tracks[currentPosition].getName());
			LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);

			next();
		}

		/**
		 * Called to indicate the completion of a seek operation.
		 *
		 * @param mediaPlayer the MediaPlayer that issued the seek operation
		 */
		@Override
		public void onSeekComplete(MediaPlayer mediaPlayer) {
			Intent intent = new Intent(PlayerBroadcastActions.SEEK_COMPLETE);
			LocalBroadcastManager.getInstance(MusicService.this).sendBroadcast(intent);
		}
	}
}
