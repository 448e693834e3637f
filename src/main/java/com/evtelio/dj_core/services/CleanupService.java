/*
 * Removes cached tracks in the background. For each StandardTrack in the intent's TRACKS array it
 * deletes the downloaded file and then the provider row. Once all are processed it sends a local
 * ACTION_FILES_DELETED broadcast. The file path and content URI are rebuilt the same way
 * DownloadService creates them, so the two classes must stay in step.
 */
package com.evtelio.dj_core.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.providers.CachedMusicProvider;

import java.io.File;

public class CleanupService extends IntentService {

    public static final String TRACKS = "tracks";
    public static final String ACTION_FILES_DELETED = "files_deleted";

    public CleanupService() {
        super(CleanupService.class.getName());
    }

    /**
     * Deletes the files and database records of the given tracks, then uses the
     * local broadcast manager to notify listeners once the service finishes.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("CleanupService", "Cleanup Service Started");
        Parcelable[] tracks = intent.getParcelableArrayExtra(TRACKS);
        for (Parcelable track : tracks) {
            StandardTrack t = (StandardTrack) track;
            deleteTrackFile(t.getTrackUrl());
            deleteRecord(t.getId());
        }

        Log.d("CleanupService", "Cleanup Service Finished Notifying Fragment");

        // notify the fragment that the files have been deleted
        Intent filesDeleted = new Intent(ACTION_FILES_DELETED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(filesDeleted);
    }

    private void deleteTrackFile(String trackUrl) {
        Log.d("CleanupService", "Deleting File");
        // The file is found by the last segment of its URL: a URL ending in /media/song.mp3 maps
        // to <filesDir>/song.mp3. A missing file only logs false.
        String filePath = getFilesDir().getAbsolutePath() + "/" + Uri.parse(trackUrl).getLastPathSegment();
        Log.d("CleanupService", "Track Url " + trackUrl);
        Log.d("CleanupService", "Deleted? " + new File(filePath).delete());
    }

    private void deleteRecord(String trackId) {
        Log.d("CleanupService", "Deleting Records");
        Log.d("CleanupService", "Track ID " + trackId);
        Uri uri = CachedMusicProvider.getContentUri(this).buildUpon()
                .appendPath(trackId)
                .build();

        Log.d("CleanupService", "Rows Deleted " + getContentResolver().delete(uri, null, null));
    }
}
