/*
 * Drives the location service against a local GameServer whose notification list lives in a temp
 * file. GameServer reads that file again on every POST, so a test can change the answer between
 * fixes. The tests cover posting fixes, turning the answer into geofences, dropping geofences
 * whose notifications vanish, the missing-permission and stop paths, the default interval, and the
 * foreground notification's channel.
 */
package com.dorlanix.service;

import static com.dorlanix.PlayServicesSide.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;

import com.dorlanix.PlayServicesSide;
import com.dorlanix.PluginClass;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;

import gameserver.GameServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    private PlayServicesSide play;
    private GameServer server;
    private Path notifications;

    @Before
    public void setUp() throws Exception {
        play = new PlayServicesSide();
        // The stub file is copied so that a test can rewrite its list without touching the shared
        // file; tearDown deletes the copy.
        notifications = Files.createTempFile("notifications", ".json");
        Files.copy(Path.of("stubs/server/notifications.json"), notifications, StandardCopyOption.REPLACE_EXISTING);
        server = new GameServer(0, notifications);
        PluginClass.setLocationUrl(app(), server.url(), 100, 30);
        PluginClass.setContext(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        play.close();
        Files.delete(notifications);
    }

    /**
     * Starting takes two steps: the plug-in call only asks for the service, and runStartedService
     * then runs it and returns the instance.
     */
    private Service start(String token) throws Exception {
        PluginClass.startLocationService(token);
        return PlayServicesSide.runStartedService();
    }

    /**
     * Sorts the id fields and joins them with commas so the result does not depend on order, for
     * example ids 2 and 1 give "1,2"; an empty array gives "".
     */
    private static String ids(String json) throws Exception {
        JSONArray array = new JSONArray(json);
        String[] ids = new String[array.length()];
        for (int i = 0; i < ids.length; i++)
            ids[i] = array.getJSONObject(i).getString("id");
        Arrays.sort(ids);
        return String.join(",", ids);
    }

    @Test
    public void firstFixIsPostedAndItsNotificationsBecomeGeofences() throws Exception {
        PlayServicesSide.grantLocation();
        start("device-1");
        play.deliverFix(51.5, -0.12);

        assertEquals("51.5,-0.12", server.lastFix.get("device-1"));
        List<GeofencingRequest> requests = play.geofencingRequests();
        assertEquals(1, requests.size());
        List<Geofence> geofences = requests.get(0).getGeofences();
        assertEquals(2, geofences.size());
        for (Geofence geofence : geofences) {
            // The expected radius is 200 for id 1 and 500 for every other geofence, all of them
            // firing on enter only.
            assertEquals(geofence.getRequestId().equals("1") ? 200f : 500f, geofence.getRadius(), 0.01f);
            assertEquals(Geofence.GEOFENCE_TRANSITION_ENTER, geofence.getTransitionTypes());
        }
        assertEquals("1,2", ids(PluginClass.getNotifications(app())));
        assertEquals("51.5,-0.12", new PluginClass().getLatLng(app()));
    }

    @Test
    public void laterFixesArePostedOnlyBeyondTheDistanceAndRemovedNotificationsAreUnregistered() throws Exception {
        PlayServicesSide.grantLocation();
        start("device-1");
        play.deliverFix(51.5, -0.12);

        // A move of 0.0001 degrees of latitude, about 11 metres, must not be posted, so the stored
        // last location stays at the first fix.
        play.deliverFix(51.5001, -0.12);
        assertEquals("51.5,-0.12", new PluginClass().getLastLocation(app()));

        // Rewrites the served list to just its first object, so the next POST answers with
        // notification 1 alone.
        Files.writeString(notifications, "[" + new JSONArray(Files.readString(notifications)).getJSONObject(0) + "]");
        // A move of 0.01 degrees, about 1.1 km, is posted; geofence 2 is then removed, and the
        // geofencing request count staying at 1 shows that nothing new is registered.
        play.deliverFix(51.51, -0.12);
        assertEquals("51.51,-0.12", server.lastFix.get("device-1"));
        assertEquals(List.of(List.of("2")), play.removals());
        assertEquals(1, play.geofencingRequests().size());
        assertEquals("1", ids(PluginClass.getNotifications(app())));
    }

    @Test
    public void answerWithAnotherStatusSavesAndRegistersNothing() throws Exception {
        PlayServicesSide.grantLocation();
        // An empty device id makes GameServer answer status 1 without recording anything, and the
        // plug-in must then store no notifications and register no geofences.
        start("");
        play.deliverFix(51.5, -0.12);

        assertTrue(server.lastFix.isEmpty());
        assertTrue(play.geofencingRequests().isEmpty());
        assertEquals("", PluginClass.getNotifications(app()));
    }

    @Test
    public void withoutLocationPermissionTheServiceStopsItself() throws Exception {
        // Location is not granted here, so the service must stop itself before it ever requests
        // updates.
        Service service = start("device-1");

        assertTrue(shadowOf(service).isStoppedBySelf());
        verify(play.fused, never()).requestLocationUpdates(any(), any(LocationCallback.class), any());
    }

    @Test
    public void stopLocationServiceRemovesTheLocationUpdates() throws Exception {
        PlayServicesSide.grantLocation();
        Service service = start("device-1");

        // The callback is captured before stopping so the verification can check that this same
        // instance is removed.
        LocationCallback callback = play.locationCallback();
        PluginClass.stopLocationService();
        PlayServicesSide.stopIfRequested(service);

        verify(play.fused).removeLocationUpdates(callback);
    }

    @Test
    public void withNoStoredIntervalUpdatesComeEveryTwentySeconds() throws Exception {
        // Removes any stored interval, including one that setUp may have written, so the 20,000 ms
        // in the request must come from the service's own default.
        app().getSharedPreferences("com.dorlanix.plugin", Context.MODE_PRIVATE).edit().remove("interval").commit();
        PlayServicesSide.grantLocation();
        start("device-1");

        ArgumentCaptor<LocationRequest> request = ArgumentCaptor.forClass(LocationRequest.class);
        verify(play.fused).requestLocationUpdates(request.capture(), any(LocationCallback.class), any());
        assertEquals(20_000, request.getValue().getInterval());
    }

    @Test
    public void theForegroundNotificationsChannelExistsWhenItIsShown() throws Exception {
        PlayServicesSide.grantLocation();
        // A spy checks, on every notify, that the notification's channel already exists before the
        // real call runs; installing it as the context's notification service makes the service
        // post through it.
        NotificationManager manager = spy(PlayServicesSide.notificationManager());
        doAnswer(call -> {
            assertNotNull(manager.getNotificationChannel(call.<Notification>getArgument(1).getChannelId()));
            return call.callRealMethod();
        }).when(manager).notify(anyInt(), any(Notification.class));
        ((ShadowContextImpl) Shadow.extract(app().getBaseContext())).setSystemService(Context.NOTIFICATION_SERVICE, manager);

        assertNotNull(shadowOf(start("device-1")).getLastForegroundNotification());
    }
}
