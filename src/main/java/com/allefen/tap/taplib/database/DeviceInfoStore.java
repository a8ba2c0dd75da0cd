/*
 * Stores per-home device descriptions in the device_info table and reads them back by MAC or by IP
 * address. Writes merge: updateDevice reads the known row, keeps its values wherever the new
 * description has null, then inserts or updates depending on whether a row existed. The single
 * instance is built on first use from the context held in SettingsStore.
 */
package com.allefen.tap.taplib.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;
import com.allefen.tap.taplib.upnp.DeviceDescription;

/** What UPnP and the vendor lookup tell of each device of a home network. */
public class DeviceInfoStore {

    private static DeviceInfoStore instance;

    private final DatabaseHelper dbHelper;

    private DeviceInfoStore(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Synchronized, so two threads making the first call share one instance.
     */
    public static synchronized DeviceInfoStore getInstance() {
        if (instance == null) {
            instance = new DeviceInfoStore(new DatabaseHelper(SettingsStore.get(PreferenceKeys.CONTEXT)));
        }
        return instance;
    }

    public DeviceDescription getDevice(String homeId, String macAddress) {
        return read("macAddress", homeId, macAddress);
    }

    public DeviceDescription getDeviceByIp(String homeId, String ipAddress) {
        // The IP address is not part of the key, so several rows can match; the first row the
        // query returns is given.
        return read("ipAddress", homeId, ipAddress);
    }

    /** Stores the description's non-null fields over what is known of the device, then calls back. */
    public synchronized void updateDevice(String homeId, DeviceDescription device, DeviceStore.CompletionCallback callback) {
        // The read and the write run under the instance lock, so two updateDevice calls for the
        // same device cannot both insert.
        DeviceDescription known = getDevice(homeId, device.getMacAddress());
        ContentValues values = new ContentValues();
        values.put("homeId", homeId);
        values.put("macAddress", device.getMacAddress());
        values.put("ipAddress", pick(device.getIpAddress(), known == null ? null : known.getIpAddress()));
        values.put("friendlyName", pick(device.getFriendlyName(), known == null ? null : known.getFriendlyName()));
        values.put("manufacturer", pick(device.getManufacturer(), known == null ? null : known.getManufacturer()));
        if (known == null) {
            dbHelper.getWritableDatabase().insert("device_info", null, values);
        } else {
            dbHelper.getWritableDatabase().update("device_info", values, "homeId = ? AND macAddress = ?",
                    new String[]{homeId, device.getMacAddress()});
        }
        if (callback != null) {
            // The callback runs synchronously, still inside the lock, after the write has
            // returned.
            callback.onComplete();
        }
    }

    private static String pick(String value, String known) {
        return value != null ? value : known;
    }

    private DeviceDescription read(String column, String homeId, String value) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT * FROM device_info WHERE homeId = ? AND " + column + " = ?", new String[]{homeId, value})) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            DeviceDescription device = new DeviceDescription();
            // Only the four description fields are read back; homeId is not copied into the
            // description.
            device.setMacAddress(cursor.getString(cursor.getColumnIndex("macAddress")));
            device.setIpAddress(cursor.getString(cursor.getColumnIndex("ipAddress")));
            device.setFriendlyName(cursor.getString(cursor.getColumnIndex("friendlyName")));
            device.setManufacturer(cursor.getString(cursor.getColumnIndex("manufacturer")));
            return device;
        }
    }
}
