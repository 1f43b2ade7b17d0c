/*
 * Static bridge that Unity calls to persist location-tracking settings and a device token through
 * SharedPreference, start and stop LocationService, start ManageSessionIntentService with a URL,
 * read stored notification data and the launched-from-notification flag, post a demo notification
 * and open WebViewActivity. startLocationService and stopLocationService use the static context,
 * so setContext must run first; without it they fail inside their try blocks and only print a
 * stack trace. The other methods either take a Context argument or read
 * UnityPlayer.currentActivity at call time. Notifications built by fireNotification send a
 * broadcast to NotificationReceiver when tapped.
 */
package com.dorlanix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dorlanix.activity.WebViewActivity;
import com.dorlanix.receiver.NotificationReceiver;
import com.dorlanix.service.LocationService;
import com.dorlanix.service.ManageSessionIntentService;
import com.dorlanix.utils.SharedPreference;
import com.dorlanix.utils.Utils;
import com.unity3d.player.UnityPlayer;

@SuppressWarnings("unused")
public class PluginClass {

    private static String TAG = ">> Plugin Class >>";
    /**
     * Set only by setContext and read only by startLocationService and stopLocationService; it
     * keeps the Activity reference for as long as the class stays loaded.
     */
    private static Context context;
    /**
     * The channel created in launchDemoPush and the channel ID set in fireNotification must match;
     * on Android O and later a notification naming a channel that does not exist is not shown.
     */
    public static final String CHANNEL_ID = "channel_03";

    public static void setContext(Activity mContext) {
        context = mContext;
    }

    /**
     * Stores the three settings together; getParameters reads them back.
     */
    public static void setLocationUrl(Context context1, String url, long distance, long interval) {
        SharedPreference.setLocationUrl(context1, url);
        SharedPreference.setDistance(context1, distance);
        SharedPreference.setInterval(context1, interval);
    }

    public static void setDebug(Context context1, boolean value) {
        SharedPreference.setDebug(context1, value);
    }

    /**
     * Debug aid that shows six toasts in a fixed order (debug, token, URL, distance, interval,
     * last lat/long), each prefixed with TAG; non-string values go through String.valueOf.
     */
    public static void getParameters(Context context1) {

        String value;

        value = String.valueOf(SharedPreference.getDebug(context1));
        Utils.showToast(context1, TAG + "Debug >>>>>" + value);

        value = SharedPreference.getDeviceToken(context1);
        Utils.showToast(context1, TAG + "DeviceToken >>>>>" + value);

        value = SharedPreference.getLocationUrl(context1);
        Utils.showToast(context1, TAG + "LocationUrl >>>>>" + value);

        value = String.valueOf(SharedPreference.getDistance(context1));
        Utils.showToast(context1, TAG + "Distance >>>>>" + value);

        value = String.valueOf(SharedPreference.getInterval(context1));
        Utils.showToast(context1, TAG + "Interval >>>>>" + value);

        value = SharedPreference.getLatLong(context1);
        Utils.showToast(context1, TAG + "LatLng >>>>>" + value);
    }

    /**
     * The token is saved only when the service is not already running, so a second call with a new
     * token while it runs leaves the stored token unchanged.
     */
    public static void startLocationService(String deviceToken) {
        try {
            if (!Utils.isMyServiceRunning(context, LocationService.class)) {

                Utils.showError(TAG, " startLocationService ");

                SharedPreference.setDeviceToken(context, deviceToken);

                Intent in = new Intent(context, LocationService.class);
                context.startService(in);
            } else
                Utils.showError(TAG, ">>>>> Service Already Running");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * No running check is needed, because stopService on a service that is not running simply
     * returns false.
     */
    public static void stopLocationService() {
        try {

            Utils.showToast(context, TAG + " stopLocationService ");

            Intent in = new Intent(context, LocationService.class);
            context.stopService(in);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static String getFiredNotifications(Context context1) {
        String value = SharedPreference.getFiredNotificationList(context1);
        Utils.println("Fired Notification List >>>>>" + value);
        return value;
    }

    public static String getNotifications(Context c) {
        String value = SharedPreference.getNotificationList(c);

        Utils.showError(c, TAG, value);

        return value;
    }

    /**
     * Pairs with resetAppLaunchedVariable: clearing the flag after reading it makes later checks
     * return false until a notification sets it again.
     */
    public static boolean isAppLaunchedFromNotification(Context context1) {
        return SharedPreference.getIsLaunchedFromNotification(context1);
    }

    public static void resetAppLaunchedVariable(Context context) {
        SharedPreference.setIsLaunchedFromNotification(context, false);
    }

    /**
     * Unlike the rest of the class these two are instance methods, and both return the same stored
     * value.
     */
    public String getLastLocation(Context context) {
        return SharedPreference.getLatLong(context);
    }

    public String getLatLng(Context context) {
        return SharedPreference.getLatLong(context);
    }

    /**
     * Reads UnityPlayer.currentActivity rather than the static context; the URL reaches the
     * service as the "KEY_GET_URL" extra, and a null activity only logs an error.
     */
    public static void startSessionApiCall(String url) {

        Context unityContext = UnityPlayer.currentActivity;

        if (unityContext != null) {
            Intent intent = new Intent(unityContext, ManageSessionIntentService.class);
            intent.putExtra("KEY_GET_URL", url);
            unityContext.startService(intent);
        } else {
            Utils.showError(TAG, ">>>>> Context is empty");
        }
    }

    /**
     * Creating the channel on every call is allowed, because an existing ID is reused. The fixed
     * ID 22 means repeated calls replace the same notification instead of stacking new ones.
     */
    public static void launchDemoPush(Context context) {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Demo",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);

            nm.createNotificationChannel(channel);
        }

        nm.notify(22, fireNotification(context, "Demo", "Demo desc"));
    }

    public static void launchDemoPush() {

        // A null current activity causes a NullPointerException at getSystemService, and this
        // method does not catch it.
        Context context = UnityPlayer.currentActivity;

        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Demo",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true);
            channel.enableVibration(true);

            nm.createNotificationChannel(channel);
        }

        nm.notify(22, fireNotification(context, "Demo", "Demo desc"));
    }

    public static Notification fireNotification(Context context, String title, String contentText) {

        Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        notificationIntent.putExtra("IS_STARTED_FROM_NOTIFICATION", true);

        // Request code 100 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent whose
        // extras are updated in place.
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 100,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(contentIntent)
                .setContentText(contentText)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker(contentText)
                .setWhen(System.currentTimeMillis());

        // The notification is removed when it is tapped.
        builder.setAutoCancel(true);
        // setChannelId exists only from API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder.setChannelId(CHANNEL_ID);

        return builder.build();
    }


    public static void loadUrl(String urlString) {
        try {
            Context unityContext = UnityPlayer.currentActivity;
            // The intent is built with the application context but started from the activity, so
            // no new-task flag is required; a null current activity is caught below.
            Intent intent = WebViewActivity.getStartIntent(unityContext.getApplicationContext(), urlString);
            unityContext.startActivity(intent);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void loadUrl(Context context, String urlString) {
        Intent intent = WebViewActivity.getStartIntent(context, urlString);
        context.startActivity(intent);
    }

    public static String getPluginText() {
        return "Hello From Android Plugin";
    }
}
