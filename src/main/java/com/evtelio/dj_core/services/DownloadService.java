/*
 * Downloads one track into the app's files directory and records it in CachedMusicProvider so
 * later lookups find it. onHandleIntent first queries the provider by track id and stops if a row
 * exists. Otherwise it builds the notification, starts a thread running progressRunnable,
 * downloads on the service's worker thread, and inserts the row only if the download did not fail.
 * The two threads share progressMade and failed: the download writes them and the runnable polls
 * them every half second until progress reaches 100 or failed is set. download sets filePath,
 * which createDatabaseRecord reads afterwards.
 */
package com.evtelio.dj_core.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.evtelio.dj_core.R;
import com.evtelio.dj_core.models.StandardTrack;
import com.evtelio.dj_core.providers.CachedMusicProvider;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    /**
     * Extra key for the StandardTrack to fetch; its id and URL drive both the cache lookup and the
     * file name.
     */
    public static final String TARGET_TRACK = "tracks";

    /**
     * Set while a start is handled, so starts that come meanwhile are ignored; it is reset when
     * that start ends.
     */
    private volatile boolean isServiceRunning = false;

    private String filePath;
    private NotificationCompat.Builder builder;
    private static final int NOTIFICATION_ID = 2;
    private NotificationManager notificationManager;
    private static final int HALF_A_SECOND = 500;
    private int progressMade;
    private volatile boolean failed;

    // notification updater runnable
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            while (progressMade < 100 && !failed) {
                // A negative percentage, which comes from an unknown content length, shows an
                // indeterminate bar.
                builder.setProgress(100, progressMade, progressMade < 0);
                notificationManager.notify(NOTIFICATION_ID, builder.build());

                try {
                    Thread.sleep(HALF_A_SECOND);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Runs once the loop ends; clearing ongoing and zeroing the bar leaves a dismissible
            // notification showing only the success or network-error text.
            builder.setOngoing(false);
            int result = failed ? R.string.error_network : R.string.download_completed;
            builder.setContentText(getString(result));
            builder.setProgress(0,0,false);
            builder.setTicker(getString(result));
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        }
    };

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; the service works only through start intents.
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d("Download Sergice", "Is service running? " + isServiceRunning);
        if (isServiceRunning)
            return;
        else {
            this.isServiceRunning = true;
        }

        // IntentService queues the intent for onHandleIntent from here, so returning before this
        // call drops the intent instead of queuing it.
        super.onStart(intent, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        StandardTrack track = intent.getParcelableExtra(TARGET_TRACK);
        Log.d("DownloadStuff", "Track is: " + track.getName() + " with URL: " + track.getTrackUrl());

        String fileName = Uri.parse(track.getTrackUrl()).getLastPathSegment();

        Uri uri = CachedMusicProvider.getContentUri(this).buildUpon()
                .appendPath(track.getId())
                .build();

        Cursor c = getContentResolver().query(uri, null, null, null, null);

        if (c != null) {
            Log.d("DownloadStuff", "Query result: " + c.getCount());
        }

        // db check for existence
        if (c != null && c.getCount() > 0) {
            // already in database... ignoring request
            c.close();
            // When the track is already cached the flag must be cleared here too, or every later
            // start would be ignored.
            isServiceRunning = false;
            stopSelf();
            return;
        }
        if (c != null) {
            c.close();
        }

        String url = track.getTrackUrl();
        // Must run before the thread starts, since the runnable reads builder and
        // notificationManager.
        buildNotificationDialog(track);
        progressMade = 0;
        failed = false;
        // spawn the thread that shall be updating the progress notifications
        new Thread(progressRunnable).start();
        download(url, fileName);
        // No row is written on failure, so a later request for the same track is not blocked by
        // the cache check.
        if (!failed)
            createDatabaseRecord(track);
        isServiceRunning = false;
        stopSelf();
    }



    private void download(String url, String fileName) {
        Log.d("DownloadStuff", "Dowloading: " + fileName + " from: " + url);
        try {
            URL u = new URL(url);
            URLConnection connection = u.openConnection();
            connection.connect();

            filePath = getFilesDir().getAbsolutePath() + "/" + fileName;
            OutputStream output = new FileOutputStream(filePath);
            InputStream input = new BufferedInputStream(u.openStream());
            Log.d("Download Service", "File path is: " + filePath);

            byte data[] = new byte[8192];
            progressMade = 0;
            int count, total = 0;
            // getContentLength returns -1 when the length is unknown; the percentage is then
            // negative and the bar indeterminate.
            float length = connection.getContentLength();
            while ((count = input.read(data)) != -1) {
                total += count;
                // total is an int but length is a float, so this divides in floating point: 250 of
                // 1000 bytes gives 25, and with length -1, 8192 bytes give -819200.
                progressMade = Math.round(((total/length) * 100));
                // writing data to the file
                output.write(data, 0, count);
            }

            // flushing output
            output.flush();
            // closing streams
            output.close();
            input.close();
            // Set explicitly so the progress loop ends even when the length was unknown or
            // rounding stayed below 100.
            progressMade = 100;
        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
        }
    }

    private void createDatabaseRecord(StandardTrack track) {
        Log.d("DownloadStuff", "Creating database record for: " + track.getName());
        ContentValues values = track.toContentValues(filePath);
        getContentResolver().insert(CachedMusicProvider.getContentUri(this), values);
    }

    private void buildNotificationDialog(StandardTrack track) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android O and later pass this channel id to the builder; older releases use the
        // constructor without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, "dj_core_notification");
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder.setOngoing(true);
        builder.setTicker(getString(R.string.download_started));
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle(getString(R.string.downloading));
        builder.setContentText(track.getName());
        builder.setProgress(100, 0, false);
        builder.setDefaults(Notification.DEFAULT_LIGHTS);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }
}
