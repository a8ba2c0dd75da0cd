/*
 * Stores one row per Wi-Fi network (BSSID, SSID, count and time) in the wifi_info SQLite table. It
 * reads back either a given network or the one with the highest count. getInstance() builds the
 * single store on first use, using the context from the settings. read() is the only path that
 * turns a cursor row into a WifiInfo.
 */
package com.allefen.tap.taplib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.tap.taplib.model.WifiInfo;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

/** The Wi-Fi networks seen at night; the one seen on most nights is taken as home. */
public class WifiInfoStore {

    private static WifiInfoStore instance;

    private final DatabaseHelper dbHelper;

    private WifiInfoStore(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public static synchronized WifiInfoStore getInstance() {
        if (instance == null) {
            instance = new WifiInfoStore(new DatabaseHelper(SettingsStore.get(PreferenceKeys.CONTEXT)));
        }
        return instance;
    }

    public WifiInfo getWifiInfo(String bssid) {
        return read("SELECT * FROM wifi_info WHERE bssid = ?", new String[]{bssid});
    }

    /** The home network, or null while none has been seen at night. */
    public WifiInfo getCurrentWifi() {
        // Ties on connectedCount go to the most recently updated row: two rows with count 3 at
        // times 100 and 200 give the second.
        return read("SELECT * FROM wifi_info ORDER BY connectedCount DESC, lastUpdated DESC LIMIT 1", null);
    }

    public void save(WifiInfo wifi) {
        ContentValues values = new ContentValues();
        values.put("bssid", wifi.getWifiBssid());
        values.put("ssid", wifi.getWifiSsid());
        values.put("connectedCount", wifi.getConnectedCount());
        values.put("lastUpdated", wifi.getLastUpdated());
        // CONFLICT_REPLACE deletes any row that would break a uniqueness constraint and then
        // inserts, so saving can overwrite a row where a plain insert would fail.
        dbHelper.getWritableDatabase().insertWithOnConflict("wifi_info", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private WifiInfo read(String sql, String[] args) {
        // Try-with-resources closes the cursor on every path, including the early null return.
        // Only the first row is read, and columns are found by name, so the column order of SELECT
        // * does not matter.
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            WifiInfo wifi = new WifiInfo();
            wifi.setWifiBssid(cursor.getString(cursor.getColumnIndex("bssid")));
            wifi.setWifiSsid(cursor.getString(cursor.getColumnIndex("ssid")));
            wifi.setConnectedCount(cursor.getInt(cursor.getColumnIndex("connectedCount")));
            wifi.setLastUpdated(cursor.getLong(cursor.getColumnIndex("lastUpdated")));
            return wifi;
        }
    }
}
