package com.dorlanix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorlanix.utils.SharedPreference;

/**
 * Receives the tap on a plug-in notification: records that the game was launched from it and
 * opens the game.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.getBooleanExtra("IS_STARTED_FROM_NOTIFICATION", false))
            return;
        SharedPreference.setIsLaunchedFromNotification(context, true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launch);
        }
    }
}
