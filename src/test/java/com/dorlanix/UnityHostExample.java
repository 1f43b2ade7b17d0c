/*
 * Walks through the plug-in's public calls in the order a game would make them. Each call and its
 * answer are printed, followed by any toasts, notifications or web page results that appeared
 * since. PlayServicesSide runs the started services and delivers location fixes and geofence
 * entries, with background calls completing at once. Order matters: setContext comes before
 * startLocationService, and the fix must arrive before geofences exist. Only after geofences are
 * registered can an entry be sent, because the entry goes to the PendingIntent captured from
 * addGeofences.
 */
package com.dorlanix;

import static com.dorlanix.PlayServicesSide.app;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import com.dorlanix.activity.WebViewActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The start: plays a Unity game that loads the plug-in and calls PluginClass, each call once, in
 * a game's order, against the game's server stand-in at -Dgame.server (see the README). Android's
 * part and Google Play services' part are played by PlayServicesSide, as in the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Index of the first toast not yet printed; it persists across show calls so each toast is
     * printed exactly once.
     */
    private int toastsSeen;

    private void show(String call, Object answer) {
        System.out.println(call + " -> " + answer);
        List<Toast> toasts = shadowOf(app()).getShownToasts();
        // Prints only the toasts shown since the last call, for example indices 3 to 5 when three
        // had been printed and six now exist.
        for (; toastsSeen < toasts.size(); toastsSeen++)
            System.out.println("    toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text"));
    }

    private static void showNotifications() {
        // Lists every notification still posted, so later calls print the earlier ones again.
        for (Notification n : shadowOf(PlayServicesSide.notificationManager()).getAllNotifications())
            System.out.println("    notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + n.extras.getString(Notification.EXTRA_TEXT));
    }

    private static void showWebView(Activity from) {
        // Consumes the activity intent that the last loadUrl started from this activity.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        System.out.println("    WebViewActivity loaded: "
                + shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.onBackPressed();
        // Always prints the first message logged under the UnityPlayer tag in this run.
        System.out.println("    back: closed " + page.isFinishing() + ", Unity got "
                + ShadowLog.getLogsForTag("UnityPlayer").get(0).msg);
    }

    @Test
    public void play() throws Exception {
        // The server URL comes from the game.server system property; without it, the localhost
        // default is used.
        String server = System.getProperty("game.server", "http://localhost:8765/");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // One-argument calls such as loadUrl(String) open from this activity.
        UnityPlayer.currentActivity = game;
        // Permissions are granted before the location service starts, so its location requests are
        // allowed.
        PlayServicesSide.grantLocation();
        // Closing PlayServicesSide ends its static mock of LocationServices when the walk-through
        // finishes.
        try (PlayServicesSide play = new PlayServicesSide()) {
            show("getPluginText()", PluginClass.getPluginText());
            PluginClass.setDebug(game, true);
            PluginClass.setLocationUrl(game, server, 50, 30);
            show("setDebug(true), setLocationUrl(" + server + ", 50, 30)", "stored");
            PluginClass.getParameters(game);
            show("getParameters()", "toasts");

            PluginClass.setContext(game);
            PluginClass.startLocationService("device-1");
            // Runs the service that startLocationService asked Android to start; it is kept so it
            // can be stopped at the end.
            Service service = PlayServicesSide.runStartedService();
            show("startLocationService(device-1)", service.getClass().getSimpleName() + " running");
            // Handling the fix runs its background calls immediately, so geofences are registered
            // once this returns.
            play.deliverFix(51.5007, -0.1246);
            show("(fix 51.5007,-0.1246 from Play services) geofences registered",
                    play.geofencingRequests().get(0).getGeofences().size());
            show("getNotifications()", PluginClass.getNotifications(game));
            show("getLastLocation()", new PluginClass().getLastLocation(game));
            show("getLatLng()", new PluginClass().getLatLng(game));

            // Request id "1" has to match the id of a saved notification model for anything to be
            // shown.
            play.enterGeofences("1");
            show("(entry into geofence 1 from Play services)", "shown:");
            showNotifications();
            show("getFiredNotifications()", PluginClass.getFiredNotifications(game));

            PluginClass.launchDemoPush(game);
            show("launchDemoPush(ctx)", "shown:");
            showNotifications();
            PluginClass.launchDemoPush();
            // Sends the content intent of the notification posted under id 22, as a tap would;
            // idle then runs what the tap delivers.
            shadowOf(PlayServicesSide.notificationManager()).getNotification(22).contentIntent.send();
            PlayServicesSide.idle();
            show("launchDemoPush(), then a tap on it: isAppLaunchedFromNotification()",
                    PluginClass.isAppLaunchedFromNotification(game));
            // Clears the launched-from-notification flag, so the next print shows false.
            PluginClass.resetAppLaunchedVariable(game);
            show("resetAppLaunchedVariable(): isAppLaunchedFromNotification()",
                    PluginClass.isAppLaunchedFromNotification(game));

            PluginClass.loadUrl(server);
            show("loadUrl(" + server + ")", "opened");
            showWebView(game);
            PluginClass.loadUrl(game, server + "page");
            show("loadUrl(ctx, " + server + "page)", "opened");
            showWebView(game);

            PluginClass.startSessionApiCall(server);
            // startSessionApiCall only asks for a service; it runs here, and its logs are printed
            // below.
            PlayServicesSide.runStartedService();
            show("startSessionApiCall(" + server + ")", "logged:");
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ManageSessionIntentService"))
                System.out.println("    " + item.msg);

            PluginClass.stopLocationService();
            // Destroys the location service only when stopLocationService's stop request names its
            // class.
            PlayServicesSide.stopIfRequested(service);
            show("stopLocationService()", "stopped");
        }
    }
}
