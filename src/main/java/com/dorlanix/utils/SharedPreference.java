/*
 * Static getters and setters over a single private SharedPreferences file. Each setter commits
 * with apply(), so other readers in the process see the value at once while the disk write happens
 * in the background. Numbers, booleans and strings are stored under fixed keys. The saved and
 * fired notification lists are stored as JSON strings that NotificationDataManager parses.
 */
package com.dorlanix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The plug-in's settings and saved state, kept in one SharedPreferences file. Numbers read -1 and
 * strings read empty while never stored.
 */
public class SharedPreference {

    /**
     * The file name; changing it leaves every earlier stored value in the old file, where it is no
     * longer read.
     */
    private static final String PREF_NAME = "com.dorlanix.plugin";
    /**
     * Each constant is the stored key name; renaming a key makes the value saved under the old
     * name unreadable.
     */
    private static final String LOCATION_URL = "location_url";
    private static final String DISTANCE = "distance";
    private static final String INTERVAL = "interval";
    private static final String DEBUG = "debug";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String IS_API_HIT = "is_api_hit";
    private static final String IS_LAUNCHED_FROM_NOTIFICATION = "is_launched_from_notification";
    private static final String NOTIFICATION_LIST = "notification_list";
    private static final String FIRED_NOTIFICATION_LIST = "fired_notification_list";

    /**
     * Every accessor reopens the same file by name with MODE_PRIVATE, so all of them share one
     * store.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Gives "" rather than null for a key that was never set.
     */
    private static String getString(Context context, String key) {
        return prefs(context).getString(key, "");
    }

    /**
     * Passing a null value removes the key, so later reads give "".
     */
    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static String getLocationUrl(Context context) {
        return getString(context, LOCATION_URL);
    }

    public static void setLocationUrl(Context context, String url) {
        putString(context, LOCATION_URL, url);
    }

    /**
     * -1 means no distance was ever stored.
     */
    public static long getDistance(Context context) {
        return prefs(context).getLong(DISTANCE, -1);
    }

    public static void setDistance(Context context, long distance) {
        prefs(context).edit().putLong(DISTANCE, distance).apply();
    }

    public static long getInterval(Context context) {
        return prefs(context).getLong(INTERVAL, -1);
    }

    public static void setInterval(Context context, long interval) {
        prefs(context).edit().putLong(INTERVAL, interval).apply();
    }

    /**
     * Defaults to false, so the debug toasts and logs in Utils stay off until setDebug(true).
     */
    public static boolean getDebug(Context context) {
        return prefs(context).getBoolean(DEBUG, false);
    }

    public static void setDebug(Context context, boolean debug) {
        prefs(context).edit().putBoolean(DEBUG, debug).apply();
    }

    public static String getDeviceToken(Context context) {
        return getString(context, DEVICE_TOKEN);
    }

    public static void setDeviceToken(Context context, String token) {
        putString(context, DEVICE_TOKEN, token);
    }

    public static String getLatitude(Context context) {
        return getString(context, LATITUDE);
    }

    public static String getLongitude(Context context) {
        return getString(context, LONGITUDE);
    }

    /** The saved point as "lat,lng", empty while none is saved. */
    public static String getLatLong(Context context) {
        // Example: lat "51.5" and lng "-0.12" give "51.5,-0.12"; if either is empty the result is
        // "".
        String lat = getLatitude(context);
        String lng = getLongitude(context);
        if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lng))
            return "";
        return lat + "," + lng;
    }

    public static void setLatLong(Context context, String lat, String lng) {
        // Both values go in one edit, so readers never see a new latitude paired with an old
        // longitude.
        prefs(context).edit().putString(LATITUDE, lat).putString(LONGITUDE, lng).apply();
    }

    public static boolean getIsApiHit(Context context) {
        return prefs(context).getBoolean(IS_API_HIT, false);
    }

    public static void setIsApiHit(Context context, boolean hit) {
        prefs(context).edit().putBoolean(IS_API_HIT, hit).apply();
    }

    public static boolean getIsLaunchedFromNotification(Context context) {
        return prefs(context).getBoolean(IS_LAUNCHED_FROM_NOTIFICATION, false);
    }

    public static void setIsLaunchedFromNotification(Context context, boolean launched) {
        prefs(context).edit().putBoolean(IS_LAUNCHED_FROM_NOTIFICATION, launched).apply();
    }

    /** The notifications the server sent last, as a JSON array; empty while none is saved. */
    public static String getNotificationList(Context context) {
        return getString(context, NOTIFICATION_LIST);
    }

    public static void setNotificationList(Context context, String json) {
        putString(context, NOTIFICATION_LIST, json);
    }

    /** Drops the saved notification list, so the next answer registers every geofence again. */
    public static void clearNotificationModel(Context context) {
        // After this, getNotificationList gives "", which parseList treats as no saved list.
        prefs(context).edit().remove(NOTIFICATION_LIST).apply();
    }

    /** The notifications whose geofence was entered, as a JSON array; empty while none fired. */
    public static String getFiredNotificationList(Context context) {
        return getString(context, FIRED_NOTIFICATION_LIST);
    }

    public static void setFiredNotificationList(Context context, String json) {
        putString(context, FIRED_NOTIFICATION_LIST, json);
    }
}
