package com.synerex.allarmemeteo.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the wallpaper's update action, from the repeating alarm that
 * mdcWallpaperService.scheduleAlarm sets and from the engine's own broadcast, and hands the radar
 * map refresh to mdcJobIntentService.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mdcWallpaperService.updateAction.equals(intent.getAction()))
            mdcJobIntentService.enqueueMapUpdate(context, intent);
    }
}
