/*
 * Handles geofencing events on an IntentService worker thread and only acts on entries. For each
 * triggering geofence it finds the saved notification model whose id, as a string, equals the
 * geofence request id. It carries over that model's fired count from the fired list, increments it
 * and stamps the time. It then replaces the entry in the fired set and posts the notification
 * under the model's id. The fired set is written back as JSON once, after the loop. Error events
 * are logged, and nothing happens when no notification list is saved.
 */
package com.dorlanix.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.Nullable;

import com.dorlanix.PluginClass;
import com.dorlanix.R;
import com.dorlanix.model.NotificationModel;
import com.dorlanix.utils.NotificationDataManager;
import com.dorlanix.utils.SharedPreference;
import com.dorlanix.utils.Utils;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;

import java.util.HashSet;

/**
 * Receives the geofence events that LocationService registered for. On entry, shows the saved
 * notification of each triggering geofence and records it in the fired list.
 */
public class GeofenceTransitionIntentService extends IntentService {
    private static final String TAG = "GeofenceTransitionIntentService";

    /**
     * The worker thread is named after the service; Android instantiates the service through this
     * no-argument constructor.
     */
    public GeofenceTransitionIntentService() {
        super("GeofenceTransitionIntentService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event.hasError()) {
            Utils.showError(TAG, GeofenceStatusCodes.getStatusCodeString(event.getErrorCode()));
            return;
        }
        // Dwell and exit transitions are ignored.
        if (event.getGeofenceTransition() != Geofence.GEOFENCE_TRANSITION_ENTER)
            return;
        HashSet<NotificationModel> saved = NotificationDataManager.parseList(SharedPreference.getNotificationList(this));
        // parseList gives null when nothing is stored or the JSON cannot be read, so no
        // notification is shown.
        if (saved == null)
            return;
        HashSet<NotificationModel> fired = NotificationDataManager.parseList(SharedPreference.getFiredNotificationList(this));
        // On the first entry ever, no fired list is stored yet, so the fired list starts empty.
        if (fired == null)
            fired = new HashSet<>();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; creating one again with the same id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(PluginClass.CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // A geofence with no matching saved model shows nothing.
            NotificationModel model = find(saved, geofence.getRequestId());
            if (model == null)
                continue;
            // If model 1 had fired 2 times before, it starts at 2 here and increaseCount below
            // takes it to 3.
            NotificationModel old = find(fired, geofence.getRequestId());
            if (old != null)
                model.setFiredCount(old.getFiredCount());
            model.increaseCount();
            model.setTimeStamp(System.currentTimeMillis());
            // HashSet.add keeps an existing equal element in place, so the old entry is removed
            // first to store the updated model.
            fired.remove(model);
            fired.add(model);
            // Because the notification id is the model id, a repeated entry replaces the shown
            // notification instead of adding another.
            nm.notify(model.getId(), PluginClass.fireNotification(this, model.getTitle(), model.getContent()));
        }
        // Written even when no triggering geofence matched, which then rewrites the same set.
        SharedPreference.setFiredNotificationList(this, new Gson().toJson(fired));
    }

    /**
     * Linear scan that returns the first model whose id string equals requestId, or null when
     * there is none.
     */
    private static NotificationModel find(HashSet<NotificationModel> list, String requestId) {
        for (NotificationModel model : list) {
            if (String.valueOf(model.getId()).equals(requestId))
                return model;
        }
        return null;
    }
}
