package com.dorlanix;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.stubbing.Answer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays the parts that are not here, for the tests and the example: Google Play services' side
 * (location and geofencing clients whose calls complete at once, fixes and geofence events sent to
 * the plug-in) and Android's part of running and stopping the services that the plug-in starts.
 * Background calls run at once, so each call's answer is in once the main looper is idle.
 */
public class PlayServicesSide implements AutoCloseable {

    private static final String EXTRA = "com.google.android.location.intent.extra.";

    private static final Answer<Object> COMPLETED =
            call -> call.getMethod().getReturnType() == Task.class ? Tasks.forResult(null) : null;

    public final FusedLocationProviderClient fused = mock(FusedLocationProviderClient.class, COMPLETED);
    public final GeofencingClient geofencing = mock(GeofencingClient.class, COMPLETED);
    private final MockedStatic<LocationServices> services = mockStatic(LocationServices.class);

    public PlayServicesSide() {
        services.when(() -> LocationServices.getFusedLocationProviderClient(any(Context.class))).thenReturn(fused);
        services.when(() -> LocationServices.getGeofencingClient(any(Context.class))).thenReturn(geofencing);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user grants the location permissions that the game asks for. */
    public static void grantLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Android's part: runs the service that the plug-in started last; its calls run at once. */
    @SuppressWarnings("unchecked")
    public static Service runStartedService() throws ClassNotFoundException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = shadowOf(app()).getNextStartedService();
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        Service service;
        if (IntentService.class.isAssignableFrom(type))
            service = Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent().destroy().get();
        else
            service = Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1).get();
        idle();
        return service;
    }

    /** Android's part of stopService: destroys the service when the plug-in asked to stop it. */
    public static void stopIfRequested(Service service) {
        Intent stop = shadowOf(app()).getNextStoppedService();
        if (stop != null && stop.getComponent().getClassName().equals(service.getClass().getName()))
            service.onDestroy();
    }

    public LocationCallback locationCallback() {
        ArgumentCaptor<LocationCallback> callback = ArgumentCaptor.forClass(LocationCallback.class);
        verify(fused, atLeastOnce()).requestLocationUpdates(any(LocationRequest.class), callback.capture(), any(Looper.class));
        return callback.getValue();
    }

    /** Sends a fix to the plug-in's location callback. */
    public void deliverFix(double lat, double lng) {
        Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        locationCallback().onLocationResult(LocationResult.create(Collections.singletonList(location)));
        idle();
    }

    public List<GeofencingRequest> geofencingRequests() {
        ArgumentCaptor<GeofencingRequest> requests = ArgumentCaptor.forClass(GeofencingRequest.class);
        verify(geofencing, atLeast(0)).addGeofences(requests.capture(), any(PendingIntent.class));
        return requests.getAllValues();
    }

    /** The ids of each removeGeofences(ids) call. */
    @SuppressWarnings("unchecked")
    public List<List<String>> removals() {
        ArgumentCaptor<List<String>> ids = ArgumentCaptor.forClass(List.class);
        verify(geofencing, atLeast(0)).removeGeofences(ids.capture());
        return ids.getAllValues();
    }

    /** Sends the geofences' PendingIntent an entry into the given request ids, then runs it. */
    public void enterGeofences(String... requestIds) throws Exception {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : requestIds) {
            Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(0, 0, 100)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        sendGeofenceEvent(new Intent().putExtra(EXTRA + "transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(EXTRA + "geofence_list", geofences)
                .putExtra(EXTRA + "triggering_location", new Location("fused")));
    }

    /** Sends the geofences' PendingIntent an error event with the given status code. */
    public void sendGeofenceError(int statusCode) throws Exception {
        sendGeofenceEvent(new Intent().putExtra("gms_error_code", statusCode));
    }

    private void sendGeofenceEvent(Intent extras) throws Exception {
        ArgumentCaptor<PendingIntent> pendingIntent = ArgumentCaptor.forClass(PendingIntent.class);
        verify(geofencing, atLeastOnce()).addGeofences(any(GeofencingRequest.class), pendingIntent.capture());
        pendingIntent.getValue().send(app(), 0, extras);
        runStartedService();
    }

    @Override
    public void close() {
        services.close();
    }
}
