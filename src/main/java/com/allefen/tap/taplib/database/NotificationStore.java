/*
 * Keeps back NotificationModel objects as one JSON array under the key "pending" in a private
 * preferences file. save() reads the whole list, appends one entry and writes the list back.
 * getPendingNotifications() parses the list, and clearPendingNotifications() drops the key. All
 * three methods lock the single shared instance, so two saves at once cannot lose an entry.
 */
package com.allefen.tap.taplib.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.allefen.tap.taplib.model.NotificationModel;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/** The notifications kept back while notifications are blocked, as JSON in SharedPreferences. */
public class NotificationStore {

    private static final NotificationStore instance = new NotificationStore();

    private final Gson gson = new Gson();

    public static NotificationStore getInstance() {
        return instance;
    }

    /**
     * The preferences are looked up on every call through the CONTEXT setting instead of being
     * held, so the instance can be created before a context is set.
     */
    private SharedPreferences prefs() {
        return SettingsStore.get(PreferenceKeys.CONTEXT).getSharedPreferences("tap_pending_notifications", Context.MODE_PRIVATE);
    }

    public synchronized void save(NotificationModel model) {
        List<NotificationModel> pending = getPendingNotifications();
        pending.add(model);
        // commit() writes synchronously, so the list is stored before the lock is released.
        prefs().edit().putString("pending", gson.toJson(pending)).commit();
    }

    /** Oldest first; empty when none. */
    public synchronized List<NotificationModel> getPendingNotifications() {
        List<NotificationModel> pending = gson.fromJson(prefs().getString("pending", "[]"),
                new TypeToken<List<NotificationModel>>() { }.getType());
        return pending != null ? pending : new ArrayList<NotificationModel>();
    }

    public synchronized void clearPendingNotifications() {
        prefs().edit().remove("pending").commit();
    }
}
