/*
 * Runs the location service against a local GameServer and feeds it geofence events. It then
 * checks which notifications are showing and how often each id is recorded as fired. Entering
 * geofence 1 a second time raises only its count, while an error event is logged and leaves both
 * notifications and counts unchanged.
 */
package com.dorlanix.service;

import static com.dorlanix.PlayServicesSide.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;

import com.dorlanix.PlayServicesSide;
import com.dorlanix.PluginClass;
import com.google.android.gms.location.GeofenceStatusCodes;

import gameserver.GameServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTransitionIntentServiceTest {

    /**
     * Maps each showing notification's title to its text; a TreeMap makes the comparison ignore
     * posting order, and two notifications with the same title would collapse into one entry.
     */
    private static Map<String, String> shown() {
        Map<String, String> shown = new TreeMap<>();
        for (Notification n : shadowOf(PlayServicesSide.notificationManager()).getAllNotifications())
            shown.put(n.extras.getString(Notification.EXTRA_TITLE), n.extras.getString(Notification.EXTRA_TEXT));
        return shown;
    }

    /**
     * Parses the fired-notification JSON into id to firedCount, for example
     * [{"id":1,"firedCount":2}] gives {1=2}.
     */
    private static Map<Integer, Integer> firedCounts() throws Exception {
        Map<Integer, Integer> counts = new TreeMap<>();
        JSONArray fired = new JSONArray(PluginClass.getFiredNotifications(app()));
        for (int i = 0; i < fired.length(); i++) {
            JSONObject model = fired.getJSONObject(i);
            counts.put(model.getInt("id"), model.getInt("firedCount"));
        }
        return counts;
    }

    @Test
    public void enteringGeofencesShowsTheirNotificationsAndRecordsThemFired() throws Exception {
        // Port 0 lets the server take any free loopback port, and url() reports the port it chose.
        GameServer server = new GameServer(0, Path.of("stubs/server/notifications.json"));
        try (PlayServicesSide play = new PlayServicesSide()) {
            PluginClass.setLocationUrl(app(), server.url(), 100, 30);
            PluginClass.setContext(Robolectric.buildActivity(Activity.class).setup().get());
            PlayServicesSide.grantLocation();
            PluginClass.startLocationService("device-1");
            PlayServicesSide.runStartedService();
            play.deliverFix(51.5, -0.12);

            play.enterGeofences("1", "2");
            Map<String, String> expected = Map.of("Live AR", "Live AR is accessing your location.",
                    "Welcome", "You reached the square.", "Treasure", "A treasure is near the bridge.");
            assertEquals(expected, shown());
            assertEquals(Map.of(1, 1, 2, 1), firedCounts());

            // Re-entering geofence 1 must raise its count from 1 to 2 and leave geofence 2 at 1.
            play.enterGeofences("1");
            assertEquals(Map.of(1, 2, 2, 1), firedCounts());

            play.sendGeofenceError(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
            assertEquals("GEOFENCE_NOT_AVAILABLE", ShadowLog.getLogsForTag("GeofenceTransitionIntentService").get(0).msg);
            // After the error, entering geofence 3, which is not among the served ids 1 and 2,
            // must show nothing new and fire nothing.
            play.enterGeofences("3");
            assertEquals(expected, shown());
            assertEquals(Map.of(1, 2, 2, 1), firedCounts());
        } finally {
            server.stop();
        }
    }
}
