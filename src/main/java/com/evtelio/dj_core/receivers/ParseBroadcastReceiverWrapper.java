/*
 * Passes a push broadcast on to ParsePushBroadcastReceiver only when the parse_enabled boolean
 * resource is true; otherwise the broadcast is dropped unhandled.
 */
package com.evtelio.dj_core.receivers;

import android.content.Context;
import android.content.Intent;

import com.evtelio.dj_core.R;
import com.parse.ParsePushBroadcastReceiver;

public class ParseBroadcastReceiverWrapper extends ParsePushBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!context.getResources().getBoolean(R.bool.parse_enabled))
            return;

        super.onReceive(context, intent);
    }
}
