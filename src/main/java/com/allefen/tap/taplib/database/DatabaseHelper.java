/*
 * Opens the SQLite file taplib.db at schema version 1 and creates its four tables on the first
 * open. DeviceInfoStore and DeviceStore each build their own helper on this same file.
 */
package com.allefen.tap.taplib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The tap library's SQLite database: devices, kids-mode apps, Wi-Fi networks, device descriptions. */
public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        super(context, "taplib.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // One row per stored device, with no primary key, so keeping rows unique is left to the
        // code that writes them.
        db.execSQL("CREATE TABLE device_details (deviceId TEXT, bssid TEXT, name TEXT, connectionType TEXT, networkId TEXT,"
                + " number1 TEXT, number2 TEXT, serialNumber TEXT, status TEXT, lastUpdatedTimeStamp INTEGER,"
                + " connectionStatus TEXT, deviceListSyncPosition INTEGER, deviceLastControlled INTEGER,"
                + " deviceFirstSeen INTEGER, deviceLocalName TEXT)");
        db.execSQL("CREATE TABLE allAppsInfo (appName TEXT, appPackage TEXT, isAppInstalled INTEGER, isAppSelected INTEGER)");
        // Keyed by BSSID, so each access point has at most one row.
        db.execSQL("CREATE TABLE wifi_info (bssid TEXT PRIMARY KEY, ssid TEXT, connectedCount INTEGER, lastUpdated INTEGER)");
        // Keyed by home and MAC together, which is the pair DeviceInfoStore uses to choose between
        // insert and update.
        db.execSQL("CREATE TABLE device_info (homeId TEXT, macAddress TEXT, ipAddress TEXT, friendlyName TEXT,"
                + " manufacturer TEXT, PRIMARY KEY (homeId, macAddress))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
