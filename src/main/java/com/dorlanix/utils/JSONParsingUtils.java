package com.dorlanix.utils;

import com.dorlanix.model.NotificationModel;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.HashSet;

public class JSONParsingUtils {

    /** Reads each element of the array as a NotificationModel; a repeated id is kept once. */
    public static HashSet<NotificationModel> parseNotificationArrayList(JSONArray array) throws JSONException {
        HashSet<NotificationModel> list = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(NotificationModel.create(array.getJSONObject(i).toString()));
        }
        return list;
    }
}
