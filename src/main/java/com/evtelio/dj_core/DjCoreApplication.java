package com.evtelio.dj_core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.Build;

import com.evtelio.dj_core.network.Api;
import com.parse.Parse;
import com.parse.ParseInstallation;

/**
 * Starts what the whole app uses: the server API, the notification channel that the player and
 * the downloads post on, and Parse (push, and the sign-in that login_enabled turns on).
 */
public class DjCoreApplication extends Application {

    private static final String NOTIFICATION_CHANNEL = "dj_core_notification";

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so the endpoint URLs and the request queue exist before any screen sends a
        // request.
        Api.init(this);

        // Channels exist only from Android O; earlier versions post notifications without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance means the player and download notifications make no sound.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        Resources resources = getResources();
        boolean parseEnabled = resources.getBoolean(R.bool.parse_enabled);
        // Sign-in needs Parse too, so it is set up when either flag is on.
        if (parseEnabled || resources.getBoolean(R.bool.login_enabled)) {
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_application_id))
                    .clientKey(getString(R.string.parse_client_key))
                    .server(getString(R.string.parse_server_url))
                    .build());
        }
        if (parseEnabled) {
            // Registers this device for pushes.
            ParseInstallation.getCurrentInstallation().saveInBackground();
        }
    }
}
