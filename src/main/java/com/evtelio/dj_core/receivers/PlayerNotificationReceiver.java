/*
 * Answers every broadcast it receives, whatever the intent holds, by calling
 * MainActivity.newInstance with the receiving context and the flag true.
 */
package com.evtelio.dj_core.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evtelio.dj_core.activities.MainActivity;

public class PlayerNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("MusicStuff","[PlayerNotificationReceiver] onReceive: starting activity in context");
        MainActivity.newInstance(context, true);
    }
}
