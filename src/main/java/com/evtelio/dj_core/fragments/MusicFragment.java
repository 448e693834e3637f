/*
 * Shows the music player screen. It starts and binds MusicService, then drives a MusicDashboard
 * controller whose callbacks forward button presses and time queries to the service. On its first
 * connection it reads the tracks from its arguments and gives them to the service. It then
 * prepares the chosen track, unless that track is already playing. Local broadcasts from the
 * service switch between the loading spinner and the track image, and they turn the controls on or
 * off. The arguments bundle holds state that outlives the view: the tracks are removed after use,
 * "is_resuming_player" and IS_CREATED_BY_CLICKED change after first use, and TRACK_POSITION is
 * rewritten when the view is destroyed.
 */
package com.evtelio.dj_core.fragments;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.activities.MainActivity;
import com.evtelio.dj_core.listeners.MusicControllerCallbacks;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.services.DownloadService;
import com.evtelio.dj_core.services.MusicService;
import com.evtelio.dj_core.views.MusicDashboard;

/**
 * Fragment for playing music. If the tracks and track position are set in
 * arguments, then this will also enqueue those.
 *
 * Fragment arguments: MUSIC_TRACKS, TRACK_POSITION, IS_CREATED_BY_CLICKED
 *
 */
public class MusicFragment extends ImageLoadingFragment {
    // Arguments -----------------------------------------------------------------------------------

    public static final String MUSIC_TRACKS = "music_tracks";

    /**
     * Index into MUSIC_TRACKS of the track to prepare. onDestroyView overwrites it with the
     * service's getCurrentPosition value.
     */
    public static final String TRACK_POSITION = "track_position";

    /**
     * When true, onMediaPrepared starts playback and then sets the flag to false, so later
     * prepares on the same arguments do not start playback again.
     */
    public static final String IS_CREATED_BY_CLICKED = "is_created_by_click";

    // Listeners -----------------------------------------------------------------------------------

    private MusicControllerCallbacks controllerCallbacks = new MusicControllerCallbacks() {
        // Shows the spinner and pauses controller tracking while the service changes track, then
        // resumes tracking. The spinner is hidden only when showContent runs, for example after
        // MEDIA_PREPARED arrives.
        @Override
        public void onPreviousClicked() {
            // Every callback first checks isServiceReady. Input given before the service connects,
            // or after it disconnects, is ignored, and queries return 0, false or null instead.
            if(!isServiceReady()) return;

            showLoading();
            controller.stopTracking();
            musicService.previous();
            controller.beginTracking();
        }

        @Override
        public void onPlayClicked() {
            if(!isServiceReady()) return;

            musicService.resume();
        }

        @Override
        public void onPauseClicked() {
            if(!isServiceReady()) return;

            musicService.pause();
        }

        @Override
        public void onNextClicked() {
            if(!isServiceReady()) return;

            showLoading();
            controller.stopTracking();
            musicService.next();
            controller.beginTracking();
        }

        // The spinner shown here stays visible until the SEEK_COMPLETE broadcast, which hides it
        // without reloading the image.
        @Override
        public void onSeekFinished(int position) {
            if(!isServiceReady()) return;

            Log.d("NewMusicStuff", "[NewMusicFragment] onSeekFinished; Target Position: " + position);
            showLoading();
            musicService.seekTo(position);
        }

        @Override
        public boolean isPlaying() {
            return isServiceReady() && musicService.isPlaying();
        }

        @Override
        public int getTimeElapsed() {
            if(!isServiceReady()) return 0;

            return musicService.getTimeElapsed();
        }

        @Override
        public int getTimeRemaining() {
            if(!isServiceReady()) return 0;

            // Remaining time is the duration minus the elapsed time, in the service's units. For
            // example, a duration of 240000 with 60000 elapsed gives 180000.
            return musicService.getDuration() - musicService.getTimeElapsed();
        }

        @Override
        public int getTrackDuration() {
            if(!isServiceReady()) return 0;

            return musicService.getDuration();
        }

        @Override
        public String getTrackTitle() {
            if(!isServiceReady()) return null;

            return musicService.getCurrentTrack().getName();
        }

        // Both checks are needed because musicService is never cleared on disconnect. Only
        // isServiceBound tells whether the connection is live.
        private boolean isServiceReady() {
            return musicService != null && isServiceBound;
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d("NewMusicStuff", "[NewMusicFragment: onServiceConnected]");
            isServiceBound = true;

            // On a reconnection the existing service reference is reused, and the binder is cast
            // only when no reference is held yet.
            if(musicService == null) {
                Log.d("NewMusicStuff", "musicService was null; getting service from the binder");
                MusicService.NewMusicBinder binder = (MusicService.NewMusicBinder) service;
                musicService = binder.getService();
            }

            // This flag is true either when the resuming factory set it or when an earlier
            // connection of this fragment already handed over the tracks. In both cases the
            // service already has its track list, so the code only shows the image and enables the
            // controls.
            if(getArguments().getBoolean("is_resuming_player")) {
                Log.d("NewMusicStuff", "player is resuming!");
                showContent(true);
                activateMusicDashboard();
            } else {
                // Get the tracks and position
                Parcelable[] parcels = getArguments().getParcelableArray(MUSIC_TRACKS);
                // Requires MUSIC_TRACKS to be present and TRACK_POSITION to be a valid index into
                // it. A missing array or an out-of-range position fails here, or at the
                // tracks[position] lookup below.
                StandardTrack[] tracks = StandardTrack.toStandardTracks(parcels);

                // Remove the tracks from the arguments - we don't need them anymore!
                Bundle args = getArguments();
                // Once the tracks are removed, the flag set next sends every later connection down
                // the resuming branch, which does not need MUSIC_TRACKS.
                args.remove(MUSIC_TRACKS);

                // Player is resuming from now on!
                args.putBoolean("is_resuming_player", true);

                Log.d("NewMusicStuff", "player is not resuming! Getting tracks.");

                // Bundle.getInt returns 0 when the key is absent, so a missing position selects
                // the first track.
                int position = getArguments().getInt(TRACK_POSITION);

                // If we are not playing this track, then prepare it! Otherwise, just start updating
                // the controller and show the image.
                if(!musicService.isPlayingTrack(tracks[position])) {
                    // In this branch the image and dashboard are not activated yet.
                    // onMediaPrepared does both when the service broadcasts MEDIA_PREPARED for the
                    // new track.
                    Log.d("NewMusicStuff", "We are not playing the target track! Update track list and prepare the player!");

                    // Updates the track list
                    musicService.setTracks(tracks);

                    // Prepare the new track
                    musicService.prepareTrack(position);
                } else {
                    // No prepare is started here, so no MEDIA_PREPARED is expected. The content
                    // and dashboard are therefore enabled directly.
                    Log.d("NewMusicStuff", "We are playing the target track; just show the dashboard!");
                    showContent(true);
                    activateMusicDashboard();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d("NewMusicStuff", "[NewMusicFragment: onServiceDisconnected]");
            // musicService keeps its reference, but with this flag false every dashboard callback
            // becomes a no-op.
            isServiceBound = false;
            deactivateMusicDashboard();
        }
    };

    /**
     * Registered for five actions in registerPlayerReceivers and unregistered in onDestroyView, so
     * it only receives broadcasts while the view exists.
     */
    private BroadcastReceiver playerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("NewMusicStuff", String.format("[NewMusicFragment: onReceive] %s", intent.getAction()));
            String action = intent.getAction();
            // Intents without an action are ignored before the switch.
            if(action == null || action.isEmpty()) return;

            switch (action) {
                case MusicService.PlayerBroadcastActions.MEDIA_PREPARED:
                    // We can get info about the current track here since it's prepared
                    Log.d("NewMusicStuff", "Received media prepared action");
                    String trackName = intent.getStringExtra(MusicService.TRACK_NAME);
                    // The track name from the broadcast becomes the dashboard title, and the track
                    // image is loaded from the service's current track.
                    onMediaPrepared(trackName);
                    break;
                case MusicService.PlayerBroadcastActions.PLAYBACK_ENDED:
                    // Only re-enables the controller view. Unlike activateMusicDashboard, it does
                    // not restart progress tracking.
                    controller.activateControllerView();
                    break;
                case MusicService.PlayerBroadcastActions.TO_NEXT:
                    Toast.makeText(getActivity(), "Please wait for the next track!", Toast.LENGTH_SHORT).show();
                    // Keeps the spinner visible until the next MEDIA_PREPARED leads to
                    // showContent.
                    showLoading();
                    break;
                case MusicService.PlayerBroadcastActions.TRACK_COMPLETE:
                    // Stops tracking and disables the controls until a later prepare re-activates
                    // them.
                    deactivateMusicDashboard();
                    break;
                case MusicService.PlayerBroadcastActions.SEEK_COMPLETE:
                    Log.d("NewMusicStuff", "Received seek complete action");
                    // Passing false hides the spinner but keeps the image already shown, since the
                    // track has not changed.
                    showContent(false);
                    break;
            }
        }
    };

    private ImageView trackView;

    private ProgressBar loadingSpinner;

    private MusicDashboard controller;

    /**
     * Created once per fragment instance and reused when the view is recreated, for both
     * startService and bindService.
     */
    private Intent playIntent;

    private MusicService musicService;

    /**
     * Set on connect and cleared on disconnect. It is checked together with musicService before
     * any service call from the dashboard.
     */
    private boolean isServiceBound;

    // Implemented Methods -------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.player, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int menuId = item.getItemId();

        if (menuId == R.id.action_download) {
            onDownloadClicked();
            return true;
        }
        if (menuId == R.id.action_tracklist) {
            // Opens the track list screen, passing the current track's description as its text.
            TrackListFragment.newInstance(getFragmentManager(), musicService.getCurrentTrack().getDescription());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Click Events --------------------------------------------------------------------------------

    private void onDownloadClicked() {
        // Create a download intent
        Intent downloadIntent = new Intent(getActivity(), DownloadService.class);

        // Add the tracks and get ready!
        downloadIntent.putExtra(DownloadService.TARGET_TRACK, musicService.getCurrentTrack());
        // DownloadService receives the current track under TARGET_TRACK.
        getActivity().startService(downloadIntent);

        // Display a toast for user feedback
        Toast.makeText(getActivity(), "Saving to downloads...", Toast.LENGTH_LONG).show();
    }

    // Methods -------------------------------------------------------------------------------------

    public static void newInstance(FragmentManager fm, StandardTrack[] tracks, int position, boolean isCreatedByClick) {
        // Leaves "is_resuming_player" unset, so the first service connection reads MUSIC_TRACKS
        // and prepares the track at position.
        MusicFragment fragment = new MusicFragment();

        Bundle arguments = new Bundle();
        arguments.putParcelableArray(MUSIC_TRACKS, tracks);
        arguments.putInt(TRACK_POSITION, position);
        arguments.putBoolean(IS_CREATED_BY_CLICKED, isCreatedByClick);

        fragment.setArguments(arguments);
        // This factory turns on the player options menu; the resuming factory below does not.
        fragment.setHasOptionsMenu(true);

        // Set the fragment
        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(MusicFragment.class.getName())
                .commit();
    }

    /**
     * With isResumingPlayer true, onServiceConnected only re-shows the image and enables the
     * controls, using the tracks the service already holds.
     */
    public static void newInstance(FragmentManager fm, boolean isResumingPlayer) {
        MusicFragment fragment = new MusicFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("is_resuming_player", isResumingPlayer);

        fragment.setArguments(arguments);

        fm.beginTransaction()
                .replace(R.id.content_frame, fragment)
                .addToBackStack(MusicFragment.class.getName())
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d("NewMusicStuff", "[NewMusicFragment: onViewCreated]");

        loadingSpinner = (ProgressBar) view.findViewById(R.id.loading_spinner);
        trackView = (ImageView) view.findViewById(R.id.player_logo);

        // The cast requires the hosting activity to be MainActivity.
        MainActivity activity = (MainActivity) getActivity();

        // Set the playing variable
        activity.setPlaying(false);

        Log.d("NewMusicStuff", "Creating music dashboard");

        // The dashboard and receivers are set up before binding, so the connection callback and
        // the first broadcasts have a controller and receiver ready.
        createMusicDashboard(view);
        registerPlayerReceivers();

        // Create the player intent
        if(playIntent == null) {
            Log.d("NewMusicStuff", "playIntent was null; creating a new intent!");
            playIntent = new Intent(activity, MusicService.class);
        }

        // Start the music service and bind to it
        Log.d("NewMusicStuff", "Starting music service and binding");
        // Starting the service as well as binding keeps it running after the unbind in
        // onDestroyView, as Android keeps started services alive until they are stopped.
        activity.startService(playIntent);
        activity.bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("NewMusicStuff", "[MusicFragment] onDestroyView");
        // Nulling the spinner lets the null check in showContent skip it once the view is gone.
        loadingSpinner = null;

        MainActivity activity = (MainActivity) getActivity();
        // Unregistering here matches the registration in onViewCreated, so broadcasts stop
        // reaching views that no longer exist.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(playerBroadcastReceiver);

        if(musicService != null) {
            // Tells the activity whether music is still playing and stores the service position
            // back into the arguments.
            activity.setPlaying(musicService.isPlaying());
            getArguments().putInt(TRACK_POSITION, musicService.getCurrentPosition());
        }
        // The bind from onViewCreated is undone even if the service has not connected yet.
        activity.unbindService(serviceConnection);
    }

    /**
     * Each action is added with its own filter on the same receiver, so onReceive must switch on
     * the action. An action added to MusicService but not registered here is never delivered.
     */
    private void registerPlayerReceivers() {
        Log.d("NewMusicStuff", "Registering: media_prepared");
        IntentFilter preparedFilter = new IntentFilter(MusicService.PlayerBroadcastActions.MEDIA_PREPARED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerBroadcastReceiver, preparedFilter);

        Log.d("NewMusicStuff", "Registering: seek_completed");
        IntentFilter completedFilter = new IntentFilter(MusicService.PlayerBroadcastActions.SEEK_COMPLETE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerBroadcastReceiver, completedFilter);

        Log.d("NewMusicStuff", "Registering: track_complete");
        IntentFilter trackCompleteFilter = new IntentFilter(MusicService.PlayerBroadcastActions.TRACK_COMPLETE);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerBroadcastReceiver, trackCompleteFilter);

        Log.d("NewMusicStuff", "Registering: to_next");
        IntentFilter toNextFilter = new IntentFilter(MusicService.PlayerBroadcastActions.TO_NEXT);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerBroadcastReceiver, toNextFilter);

        Log.d("NewMusicStuff", "Registering: playback_ended");
        IntentFilter playbackEndedFilter = new IntentFilter(MusicService.PlayerBroadcastActions.PLAYBACK_ENDED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(playerBroadcastReceiver, playbackEndedFilter);
    }

    /**
     * Runs for each MEDIA_PREPARED broadcast, including those after previous, next or automatic
     * track changes. Each one refreshes the title and image and re-enables the controls.
     */
    private void onMediaPrepared(String trackName) {
        Log.d("NewMusicStuff", "[NewMusicFragment: onMediaPrepared]");

        // Update the track title and content fields
        controller.updateTrackTitle(trackName);
        showContent(true);

        // Enable the controller view
        activateMusicDashboard();

        // Does this need to play?
        if(getArguments().getBoolean(IS_CREATED_BY_CLICKED)) {
            Log.d("NewMusicStuff", "Fragment was user initiated; setting the flag to false and starting the player");
            // Reset the is playing click flag so the music doesn't start if the activity restarts
            getArguments().putBoolean(IS_CREATED_BY_CLICKED, false);

            // Start the music!
            musicService.play();
        }
    }

    /**
     * The dashboard is the player_surface view. Its controls call back into controllerCallbacks,
     * which forwards them to the service.
     */
    private void createMusicDashboard(View view) {
        controller = (MusicDashboard) view.findViewById(R.id.player_surface);

        controller.createControllerView();
        controller.setControlCallbacks(controllerCallbacks);
    }

    private void showLoading() {
        Log.d("NewMusicStuff", "[NewMusicFragment: showLoading]");
        loadingSpinner.setVisibility(View.VISIBLE);
    }


    /**
     * Reads the current track before the view checks, so musicService must already be set. With
     * loadNewImage true, it loads that track's image URL into trackView through loadImage.
     */
    private void showContent(boolean loadNewImage) {
        StandardTrack currentTrack = musicService.getCurrentTrack();

        if(loadingSpinner != null) loadingSpinner.setVisibility(View.GONE);

        if(loadNewImage && trackView != null) {
            Log.d("NewMusicStuff", "Music Service " + musicService);

            String imgUrl = currentTrack.getImageUrl();

            Log.d("NewMusicStuff", "Updating the image! URL: " + imgUrl);

            loadImage(trackView, imgUrl);
        }
    }

    private void activateMusicDashboard() {
        Log.d("NewMusicStuff", "[NewMusicFragment: activateMusicDashboard]");

        // Enables the controls before starting progress tracking.
        controller.activateControllerView();
        controller.beginTracking();
    }

    private void deactivateMusicDashboard() {
        Log.d("NewMusicStuff", "[NewMusicFragment: deactivateMusicDashboard]");

        // Stops tracking before disabling the controls, the reverse of activateMusicDashboard.
        controller.stopTracking();
        controller.deactivateControllerView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any RESULT_OK is reported as a successful login and refreshes the activity menu,
        // whatever the request code.
        if(resultCode == Activity.RESULT_OK) {
            Toast.makeText(getActivity(), "Login Successful", Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).updateMenu();
        } else {
            Toast.makeText(getActivity(), "Login Cancelled", Toast.LENGTH_SHORT).show();
        }
    }
}
