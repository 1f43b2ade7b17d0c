package com.dorlanix.utils;

import android.content.Context;
import android.text.TextUtils;

import com.dorlanix.model.NotificationModel;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;

/**
 * Compares the server's notification list with the saved one. Models are equal by id.
 */
public class NotificationDataManager {

    /** The models in a stored JSON array, or null when nothing (or nothing readable) is stored. */
    public static HashSet<NotificationModel> parseList(String json) {
        if (TextUtils.isEmpty(json))
            return null;
        try {
            return JSONParsingUtils.parseNotificationArrayList(new JSONArray(json));
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HashSet<NotificationModel> savedList(Context context) {
        return parseList(SharedPreference.getNotificationList(context));
    }

    public static void saveNotificationList(Context context, HashSet<NotificationModel> list) {
        SharedPreference.setNotificationList(context, new Gson().toJson(list));
    }

    /** The saved models the server no longer sends; null while no list was ever saved. */
    public static HashSet<NotificationModel> getDeletedGeofenceServerList(Context context, HashSet<NotificationModel> serverList) {
        HashSet<NotificationModel> saved = savedList(context);
        if (saved != null)
            saved.removeAll(serverList);
        return saved;
    }

    /** The server's models that are not saved yet: all of them while none is saved. */
    public static HashSet<NotificationModel> getNewAddedGeofenceServerList(Context context, HashSet<NotificationModel> serverList) {
        HashSet<NotificationModel> added = new HashSet<>(serverList);
        HashSet<NotificationModel> saved = savedList(context);
        if (saved != null)
            added.removeAll(saved);
        return added;
    }

    /** The saved models that are in the given list. */
    public static HashSet<NotificationModel> getDeletedNotificationList(Context context, HashSet<NotificationModel> list) {
        HashSet<NotificationModel> saved = savedList(context);
        if (saved == null)
            return new HashSet<>();
        saved.retainAll(list);
        return saved;
    }
}
