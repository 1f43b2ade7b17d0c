/*
 * Runs as a started service that keeps receiving fused location updates, stores the latest
 * position in shared preferences and posts it to a server URL also read from preferences. A post
 * happens when the device has moved at least the stored distance, or when no server reply has yet
 * been recorded. A status 0 reply carries notification entries: geofences for the subset
 * NotificationDataManager reports as deleted are removed, enter geofences are registered for the
 * new subset, and the list is saved. Control runs from onCreate to createLocationRequest, then
 * from the location callback through onLocationChange and apiCall to addGeoFences; isApiRunning,
 * shared with the reply callback, keeps one request in flight.
 */
package com.dorlanix.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.dorlanix.R;
import com.dorlanix.model.NotificationModel;
import com.dorlanix.network.HttpApiCall;
import com.dorlanix.utils.JSONParsingUtils;
import com.dorlanix.utils.NotificationDataManager;
import com.dorlanix.utils.SharedPreference;
import com.dorlanix.utils.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationService extends Service {

    /**
     * Used both when the channel is created in onCreate and in getNotification, so the two must
     * stay equal or Android O and later cannot post the notification.
     */
    private static final String CHANNEL_ID = "channel_01";
    private static final String PACKAGE_NAME = "com.dorlanix";
    private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME + ".started_from_notification";
    private static final String TAG = ">>Location Service >>";
    /**
     * Assigned only by getLastLocation; the update path passes each new Location along directly
     * instead of reading this field.
     */
    private Location mLocation;
    private FusedLocationProviderClient mLocationProviderClient;
    private LocationRequest mLocationRequest;
    /**
     * Set just before a request is executed and cleared in the reply callback's finally block, so
     * location updates that arrive meanwhile are dropped by apiCall instead of queued.
     */
    private boolean isApiRunning = false;
    /**
     * Kept as a field so onDestroy can unregister the same callback instance that
     * createLocationRequest registered.
     */
    private LocationCallback locationCallback;
    private NotificationManager mNotificationManager;
    private GeofencingClient mGeofencingClient;
    /**
     * Cached by getGeofencingPendingIntent so adding and removing geofences always use one
     * PendingIntent.
     */
    private PendingIntent mPendingIntent;
    private static final int NOTIFICATION_ID = 12345678;
    private static boolean isCheck;

    @Override
    public void onCreate() {
        Utils.showToast(this, TAG + " In onCreate ");
        mLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        // Both fine and coarse permission must be granted here. stopSelf does not return from
        // onCreate, so the notification setup below still runs when permission is missing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            getLastLocation();
            createLocationRequest();
        } else {
            Utils.showError(this, TAG, "Please grant location permission to the app.");
            Utils.showError(this, TAG, "Please grant location permission to the app.");
            stopSelf();
        }
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Before Android O the service never calls startForeground, so
        // serviceIsRunningInForeground reports false there and the notification is never
        // refreshed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.app_name);
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);
            // Passing null removes the channel's sound, so the ongoing notification stays silent.
            mChannel.setSound(null, null);
            mNotificationManager.createNotificationChannel(mChannel);
            startForeground(NOTIFICATION_ID, getNotification());
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.showError(this,TAG, ">>>>> onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and registers a fresh location request.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only works when started.
        return null;
    }

    /**
     * Asks the fused provider for its cached fix without waiting for a new one; the result arrives
     * asynchronously and seeds the stored position that checkDisplacement later measures from.
     */
    private void getLastLocation() {
        Utils.showToast(this, TAG + " getLastLocation Called ");
        try {
            mLocationProviderClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @SuppressLint("MissingPermission")
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // The task can succeed with a null result when the provider has no cached fix,
                    // so both conditions are needed before saving.
                    if (task.isSuccessful() && task.getResult() != null) {
                        mLocation = task.getResult();
                        saveLatLng(mLocation);
                    } else {
                        Toast.makeText(LocationService.this, "Unable to get Location.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private void saveLatLng(final Location location) {
        // Coordinates are stored as strings by concatenation, e.g. 12.5 becomes "12.5", and
        // checkDisplacement parses them back with Double.parseDouble.
        SharedPreference.setLatLong(this, location.getLatitude() + "", location.getLongitude() + "");
    }


    /**
     * Clear resources here.
     */
    @Override
    public void onDestroy() {
        Utils.showError(this, TAG, "Location Service onDestroy");
        // Both must be non-null: without permission createLocationRequest never runs and
        // locationCallback stays null.
        if (mLocationProviderClient != null && locationCallback != null) {
            mLocationProviderClient.removeLocationUpdates(locationCallback);
        }
        super.onDestroy();
    }

    @SuppressLint("MissingPermission")
    private void createLocationRequest() {
        // Preferences return -1 when nothing is stored; the interval is kept in seconds and the
        // distance in meters.
        long interval = SharedPreference.getInterval(this);
        long displacement = SharedPreference.getDistance(this);
        if (displacement == -1) {
            displacement = 100;
        }
        if (interval == -1) {
            interval = 20;
        }
        // Converts seconds to milliseconds, e.g. the default 20 becomes 20000 ms.
        interval *= 1000;
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Utils.showToast(LocationService.this, TAG + " onLocationChanged " + locationResult.getLastLocation().getLatitude() + "," + locationResult.getLastLocation().getLongitude());
                if (locationResult.getLastLocation() != null) {
                    onLocationChange(locationResult.getLastLocation());
                }
                super.onLocationResult(locationResult);
            }
        };
        mLocationRequest = new LocationRequest();
        // Fastest and normal intervals are equal, so updates are not accepted more often than the
        // stored interval.
        mLocationRequest.setFastestInterval(interval);
        mLocationRequest.setInterval(interval);
        mLocationRequest.setSmallestDisplacement(displacement);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // onCreate runs on the main thread, so Looper.myLooper() delivers the callbacks on the
        // main looper.
        mLocationProviderClient.requestLocationUpdates(mLocationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Refreshes the foreground notification, then decides whether this fix is worth posting to the
     * server.
     */
    private void onLocationChange(Location location) {
        try {
            if (serviceIsRunningInForeground(this)) {
                mNotificationManager.notify(NOTIFICATION_ID, getNotification());
            }
            // The second condition lets the first fixes be posted even when the device is still,
            // until a server reply sets the api-hit flag.
            if (checkDisplacement(location) || !SharedPreference.getIsApiHit(this)) {
                // The stored position is replaced before apiCall, even though apiCall can still
                // return without sending, so the next displacement is measured from this fix.
                SharedPreference.setLatLong(this, location.getLatitude() + "", location.getLongitude() + "");
                apiCall(location);
            } else {
                Utils.showToast(this, TAG + ">>>>>>> Less than Minimum displacement");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns without sending when there is no network, a request is already running, or the
     * stored URL is empty; in every case the fix is simply dropped.
     */
    private void apiCall(final Location location) {
        if (!Utils.isNetworkAvailable(this)) {
            return;
        }
        if (isApiRunning) {
            return;
        }
        Hashtable param = new Hashtable();
        String url = SharedPreference.getLocationUrl(this);
        Utils.printLog(TAG, ">>>>> Server Url:-" + url);
        if (TextUtils.isEmpty(url)) {
            Utils.showToast(this, "Server url is empty");
            return;
        }
        // Set only after every early return, so a missing URL or network never leaves the guard
        // stuck.
        isApiRunning = true;
        try {
            // All three values are sent as strings under the keys deviceid, lat and lng.
            param.put("deviceid", SharedPreference.getDeviceToken(this));
            param.put("lat", location.getLatitude() + "");
            param.put("lng", location.getLongitude() + "");
            HttpApiCall.ApiCall apiCall = new HttpApiCall.ApiCall(param, new HttpApiCall.OnApiCallCompleteListener() {
                @Override
                public void onApiCallComplete(int responseCode, String responseJsonData) {
                    Utils.printLog(TAG, "Service Response >>>>>" + responseJsonData);
                    // Marked before parsing, so any reply, even a failed one, switches
                    // onLocationChange to posting only after real displacement.
                    SharedPreference.setIsApiHit(LocationService.this, true);
                    try {
                        // Expects a JSON array whose first object holds status, msg and data; any
                        // other shape throws and is caught below, leaving geofences and the saved
                        // list unchanged.
                        JSONArray jArray = new JSONArray(responseJsonData);
                        JSONObject response_object = jArray.getJSONObject(0);
                        int status = response_object.optInt("status");
                        String msg = response_object.optString("msg");
                        // Only status 0 updates geofences; any other status just shows msg.
                        if (status == 0) {
                            Utils.showToast(LocationService.this, msg);
                            HashSet<NotificationModel> serverList = JSONParsingUtils.parseNotificationArrayList(response_object.getJSONArray("data"));
                            HashSet<NotificationModel> deletedList = NotificationDataManager.getDeletedGeofenceServerList(LocationService.this, serverList);
                            // A null deleted set is handled apart from an empty one: null means no
                            // local list exists yet, empty means nothing was removed.
                            if (deletedList != null) {
                                if (deletedList.size() > 0)
                                    unregisterDeletedGeofences(LocationService.this, deletedList);
                                else
                                    Utils.showError(LocationService.this, TAG, "No Geofence Deleted from Server.");
                            } else {
                                Utils.showError(LocationService.this, TAG, "No local notification list found...So nothing to delete.");
                            }
                            addGeoFences(LocationService.this, serverList);
                            // Saved last, after the deleted and new subsets for this reply have
                            // been worked out.
                            NotificationDataManager.saveNotificationList(LocationService.this, serverList);
                        } else {
                            Utils.showToast(LocationService.this, msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();

                    } finally {
                        isApiRunning = false;
                    }
                }
            });
            apiCall.execute(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no position is stored yet, and false for a null location, for a failed
     * parse of the stored strings, or when the fix is closer than the stored distance.
     */
    private boolean checkDisplacement(Location location) {
        try {
            if (location == null)
                return false;
            Location last_location = new Location("last_location");
            String saved_lat = SharedPreference.getLatitude(this);
            String saved_lng = SharedPreference.getLongitude(this);
            if (TextUtils.isEmpty(saved_lat) || TextUtils.isEmpty(saved_lng)) {
                return true;
            } else {
                if (TextUtils.isEmpty(saved_lat) || TextUtils.isEmpty(saved_lng) ||
                        TextUtils.isEmpty(location.getLatitude() + "") || TextUtils.isEmpty(location.getLatitude() + "")) {
                    return false;
                }
                last_location.setLatitude(Double.parseDouble(saved_lat));
                last_location.setLongitude(Double.parseDouble(saved_lng));

                // Distance in meters between the stored point and the new fix.
                float distance_m = last_location.distanceTo(location);
                Utils.showToast(this, TAG + " Displacement:-" + distance_m);
                // Reads the raw preference, so an unset value of -1 lets every fix through; with
                // 100 stored, a fix 80 m away returns false and a fix 150 m away returns true.
                if (distance_m >= SharedPreference.getDistance(this)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Scans every running service for one whose class name equals this class and reports whether
     * it is flagged foreground.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the ongoing, silent notification used by startForeground and by each refresh in
     * onLocationChange.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, LocationService.class);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        Notification.Builder builder = new Notification.Builder(this)
                .setContentText("Live AR is accessing your location.")
                .setContentTitle("Live AR")
                .setOngoing(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker("Live AR is accessing your location.")
                .setSound(null)
                .setWhen(System.currentTimeMillis());

        // Set the Channel ID for Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID); // Channel ID
        }

        return builder.build();
    }

    /**
     * Returns null if any model value throws a NullPointerException; getGeoFencingList skips such
     * entries.
     */
    private Geofence createGeofence(NotificationModel notificationModel) {
        Geofence geofence = null;
        try {
            geofence = new Geofence.Builder()
                    // Set the request ID of the geofence. This is a string to identify this
                    // geofence.
                    .setRequestId(String.valueOf(notificationModel.getId()))

                    .setCircularRegion(
                            notificationModel.getGeoLat(),
                            notificationModel.getGeoLong(),
                            (notificationModel.getGeoRadius() * 1000.0f)
                    )
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return geofence;
    }

    private List<Geofence> getGeoFencingList(Context context, HashSet<NotificationModel> serverList) {
        List<Geofence> geofenceList = new ArrayList<>();
        // Only the subset NotificationDataManager reports as new is turned into geofences, not the
        // whole server list.
        HashSet<NotificationModel> newList = NotificationDataManager.getNewAddedGeofenceServerList(context, serverList);
        for (NotificationModel model : newList) {
            Geofence geofence = createGeofence(model);
            if (geofence != null)
                geofenceList.add(geofence);
        }

        Utils.showError(context, TAG, "Register Geofences List::" + geofenceList.toString());
        return geofenceList;
    }

    private GeofencingRequest getGeoFencingRequest(Context context, HashSet<NotificationModel> serverList) {
        List<Geofence> geofenceList = getGeoFencingList(context, serverList);
        // Returns null when there are no new geofences; addGeoFences reads that as nothing to
        // register.
        if (geofenceList.size() > 0) {
            return new GeofencingRequest.Builder()
                    .addGeofences(geofenceList)
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .build();
        }
        return null;
    }


    private PendingIntent getGeofencingPendingIntent() {

        // Reused once created, since removal by PendingIntent must match the one used when adding.
        if (mPendingIntent != null)
            return mPendingIntent;
        Intent intent = new Intent(this, GeofenceTransitionIntentService.class);
        // FLAG_UPDATE_CURRENT with request code 0 keeps one PendingIntent for
        // GeofenceTransitionIntentService and refreshes its extras.
        mPendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return mPendingIntent;
    }

    private void addGeoFences(final Context context, HashSet<NotificationModel> serverList) {
        Utils.showToast(this, TAG + "In addGeoFences()");
        // Either permission is enough here, unlike onCreate, which requires both.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // INITIAL_TRIGGER_ENTER in the request also fires for geofences the device is already
            // inside when they are added.
            if (getGeoFencingRequest(context, serverList) != null) {
                mGeofencingClient.addGeofences(getGeoFencingRequest(context, serverList), getGeofencingPendingIntent())
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Utils.showToast(LocationService.this, TAG + "Geofence Added Successfully");
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Utils.showToast(LocationService.this, TAG + "Error in Geofence addition");
                                // On failure the stored notification model is cleared through
                                // SharedPreference.
                                SharedPreference.clearNotificationModel(context);
                            }
                        });
            } else
                Utils.showError(context, TAG, "No New Geofence found from server.");
        }
    }

    private void removeGeoFences() {
        if (mGeofencingClient != null) {
            // Removes every geofence that was registered with the cached PendingIntent, not a
            // chosen subset.
            mGeofencingClient.removeGeofences(getGeofencingPendingIntent()).addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    // Geofences removed
                    Utils.printLog(TAG, "Success geofence remove");
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Utils.showError(LocationService.this, TAG, "Error Geofence remove");
                        }
                    });
        }
    }

    /**
     * The set passed in is the deleted set from the reply callback, which is filtered again
     * through getDeletedNotificationList before its ids are collected.
     */
    private void unregisterDeletedGeofences(Context context, HashSet<NotificationModel> serverList) {
        try {
            ArrayList<String> geofenceList = new ArrayList<>();
            HashSet<NotificationModel> newList = NotificationDataManager.getDeletedNotificationList(context, serverList);
            for (NotificationModel model : newList) {
                // Ids are converted to strings so they match the request ids set in
                // createGeofence.
                geofenceList.add(String.valueOf(model.getId()));
            }

            Utils.showError(this, TAG, "Unregister Geofence List::" + geofenceList);
            // Skips the removal call when no ids were collected.
            if (mGeofencingClient != null && geofenceList.size() > 0) {
                mGeofencingClient.removeGeofences(geofenceList).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // Geofences removed
                        Utils.showError(LocationService.this, TAG, "Success geofence remove");
                    }
                })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Utils.showError(LocationService.this, TAG, "Error Geofence remove");
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //  Handle errors
    private String getGeofenceError(String statusCode) {
        String error = "";
        // Integer.parseInt throws NumberFormatException for a non-numeric code; numeric codes
        // other than the three listed map to "Unknown error".
        switch (Integer.parseInt(statusCode)) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                error = "Geofence not available. Make sure location services are turned on";
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                error = "Too many Geofences available";
                break;

            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                error = "Too many PendingIntent available";
                break;

            default:
                error = "Unknown error";
                break;

        }
        return error;
    }
}
