/*
 * Stores network devices in the device_details table, keyed by deviceId and tagged with the bssid
 * they were seen on, behind the DeviceStore interface. Each write method posts its work to
 * TaskRunner under the name "TapDb.DeviceDetails", while the read methods query on the caller's
 * thread and close their cursor in a finally block. Each saved row records the current
 * deviceListFetchCount preference as its sync position, and getSyncState later compares that
 * position with the current count. Rows are read back as NetgearDeviceDetail objects, and the
 * upsert paths cast incoming devices to that type.
 */
package com.allefen.tap.taplib.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.model.NetgearDeviceDetail;
import com.allefen.tap.taplib.util.Logger2;
import com.allefen.tap.taplib.util.PreferenceStore;
import com.allefen.tap.taplib.util.TaskRunner;

import java.util.ArrayList;
import java.util.List;

public class DeviceDetailDao extends DeviceStore {

    private static final String logTag = DeviceDetailDao.class.getName();

    private DatabaseHelper dbHelper;

    public DeviceDetailDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Queues upsertDetail and returns at once; the device must be a NetgearDeviceDetail, or the
     * cast throws inside the background job.
     */
    @Override
    public void saveDevice(final String bssid, final DeviceDetail device) {

        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                upsertDetail((NetgearDeviceDetail) device, bssid);
            }
        });
    }

    /**
     * Builds one set of column values, then picks update or insert by whether a row with this
     * deviceId exists. On update, deviceLastControlled is overwritten only when the incoming value
     * is above zero, and deviceFirstSeen and deviceId are left alone; on insert, both timestamps
     * are set to now. For example, an existing row with lastControlled 5000 that receives 0 keeps
     * 5000.
     */
    private void upsertDetail(NetgearDeviceDetail deviceDetail, String bssid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM device_details WHERE deviceId = ?", new String[]{deviceDetail.getDeviceId()});
            ContentValues values = new ContentValues();
            values.put("bssid", bssid);
            values.put("name", deviceDetail.getName());
            values.put("connectionType", deviceDetail.getConnectionType());
            values.put("networkId", deviceDetail.getNetworkId());
            values.put("number1", deviceDetail.getNumber1());
            values.put("number2", deviceDetail.getNumber2());
            values.put("serialNumber", deviceDetail.getSerialNumber());
            values.put("status", deviceDetail.getStatus());
            values.put("lastUpdatedTimeStamp", deviceDetail.getDeviceLastUpdated());
            values.put("connectionStatus", deviceDetail.getConnectionStatus());
            // Sync position is the current device list fetch count
            values.put("deviceListSyncPosition", PreferenceStore.getLong("tap_preference", "deviceListFetchCount", 0L));
            if (cursor != null && cursor.getCount() > 0) {
                if (deviceDetail.getLastControlled() > 0) {
                    values.put("deviceLastControlled", deviceDetail.getLastControlled());
                }

                int row = db.update("device_details", values, "deviceId = ?", new String[]{deviceDetail.getDeviceId()});
                Logger2.log(logTag, "**deviceAdded Row effected " + row);
            } else {
                // A new device starts with first-seen and last-controlled equal to the insert
                // time, so it sorts near the top of the lists ordered by deviceLastControlled
                // DESC.
                values.put("deviceLastControlled", System.currentTimeMillis());
                values.put("deviceFirstSeen", System.currentTimeMillis());
                values.put("deviceId", deviceDetail.getDeviceId());
                db.insert("device_details", null, values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Changes only status and, when positive, deviceLastControlled of an existing row. An unknown
     * deviceId leaves the table unchanged instead of inserting a row, and bssid is not used.
     */
    @Override
    public void updateStatus(final String bssid, final DeviceDetail device) {
        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery("SELECT * FROM device_details WHERE deviceId = ?", new String[]{device.getDeviceId()});
                    if (cursor != null && cursor.getCount() > 0) {
                        ContentValues values = new ContentValues();
                        if (device.getLastControlled() > 0) {
                            values.put("deviceLastControlled", device.getLastControlled());
                        }
                        values.put("status", device.getStatus());
                        int ret = db.update("device_details", values, "deviceId = ?", new String[]{device.getDeviceId()});
                        Logger2.log(logTag, "**deviceAdded Row effected " + ret);
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Sets status on every row stored under the given bssid; errors are logged, not thrown.
     */
    @Override
    public void setStatusForBssid(final String bssid, final String status) {
        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    ContentValues values = new ContentValues();
                    values.put("status", status);
                    int ret = db.update("device_details", values, "bssid = ?", new String[]{bssid});
                    Logger2.log(logTag, "**deviceAdded Row effected " + ret);
                } catch (Exception e) {
                    Logger2.error(logTag, logTag, e);
                }
            }
        });
    }

    /**
     * Upserts the devices one by one inside a single background job, then posts the callback to
     * the main thread, so the callback runs only after every row has been written; a null callback
     * is allowed.
     */
    @Override
    public void insertDevices(final String bssid, final List<? extends DeviceDetail> deviceDetails, final CompletionCallback callback) {
        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                for (DeviceDetail device : deviceDetails) {
                    upsertDetail((NetgearDeviceDetail) device, bssid);
                }
                // Notify the callback once all devices are stored
                TaskRunner.getInstance().postToMain("deviceListInserted", new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onComplete();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the local name and stamps deviceLastControlled with now, which moves the device to
     * the front of the lists sorted by that column. No row is created for an unknown deviceId.
     */
    @Override
    public void updateLocalName(final String bssid, final DeviceDetail device) {
        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("deviceLocalName", device.getLocalName());
                values.put("deviceLastControlled", System.currentTimeMillis());
                db.update("device_details", values, "deviceId = ?", new String[]{device.getDeviceId()});
            }
        });
    }

    /**
     * Returns "" when no row matches; otherwise returns the deviceLocalName of the first matching
     * row as stored.
     */
    @Override
    public String getLocalName(String bssid, String deviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String localName = "";
        try {
            cursor = db.rawQuery("SELECT deviceLocalName FROM device_details WHERE deviceId = ?", new String[]{deviceId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                localName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return localName;
    }

    /**
     * Returns 1 when no row matches deviceId. Otherwise it subtracts the row's stored sync
     * position from the current deviceListFetchCount and returns 3 when the gap is over 18, else
     * 2. For example, a count of 30 and a position of 10 give 20, so 3; a position of 12 gives 18,
     * so 2.
     */
    @Override
    public int getSyncState(String bssid, String deviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int connectionStatus = 1;
        try {
            cursor = db.rawQuery("SELECT deviceListSyncPosition FROM device_details WHERE deviceId = ?", new String[]{deviceId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                long syncPosition = cursor.getLong(0);
                long currentCount = PreferenceStore.getLong("tap_preference", "deviceListFetchCount", 0L);
                if (currentCount - syncPosition > 18L) {
                    connectionStatus = 3;
                } else {
                    connectionStatus = 2;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return connectionStatus;
    }

    /**
     * Lists rows whose connectionStatus is "connected", most recent deviceLastControlled first. An
     * empty bssid drops the bssid filter and returns matches from all networks, and no match gives
     * an empty list.
     */
    @Override
    public List<? extends DeviceDetail> getConnectedDevices(String bssid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        List<? extends DeviceDetail> connectedDevices = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(bssid)) {
                cursor = db.rawQuery("SELECT * FROM device_details WHERE connectionStatus = ? and bssid = ? ORDER BY deviceLastControlled DESC", new String[]{"connected", bssid});
            } else {
                cursor = db.rawQuery("SELECT * FROM device_details WHERE connectionStatus = ? ORDER BY deviceLastControlled DESC", new String[]{"connected"});
            }
            Logger2.debug("getDeviceList()", "*** Cursor " + cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                connectedDevices = readDevices(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return connectedDevices;
    }

    /**
     * Same ordering as getConnectedDevices but without the connection filter; a null or empty
     * bssid returns every stored device.
     */
    @Override
    public List<? extends DeviceDetail> getDevicesByBssid(String bssid) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor cursor = null;
        List<? extends DeviceDetail> connectedDevices = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(bssid)) {
                cursor = db.rawQuery("SELECT * FROM device_details WHERE bssid = ? ORDER BY deviceLastControlled DESC", new String[]{bssid});
            } else {
                cursor = db.rawQuery("SELECT * FROM device_details ORDER BY deviceLastControlled DESC", null);
            }
            Logger2.debug("getDeviceList()", "*** Cursor " + cursor.getCount());
            if (cursor != null && cursor.moveToFirst()) {
                connectedDevices = readDevices(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return connectedDevices;
    }

    /**
     * Rewinds to the first row itself and maps each row to a NetgearDeviceDetail by column name,
     * so column order does not matter. Every named column must be in the result set, which the
     * select-all queries of the callers provide.
     */
    private List<? extends DeviceDetail> readDevices(Cursor cursor) {
        List<NetgearDeviceDetail> list = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Get each column of row
                String serialNumber = cursor.getString(cursor.getColumnIndex("serialNumber"));
                String networkId = cursor.getString(cursor.getColumnIndex("networkId"));
                String deviceName = cursor.getString(cursor.getColumnIndex("name"));
                String deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
                String connectionType = cursor.getString(cursor.getColumnIndex("connectionType"));
                String number1 = cursor.getString(cursor.getColumnIndex("number1"));
                String number2 = cursor.getString(cursor.getColumnIndex("number2"));
                String status = cursor.getString(cursor.getColumnIndex("status"));
                long lastUpdated = cursor.getLong(cursor.getColumnIndex("lastUpdatedTimeStamp"));
                long firstSeen = cursor.getLong(cursor.getColumnIndex("deviceFirstSeen"));
                long lastControlled = cursor.getLong(cursor.getColumnIndex("deviceLastControlled"));
                String connectionStatus = cursor.getString(cursor.getColumnIndex("connectionStatus"));
                long syncPosition = cursor.getLong(cursor.getColumnIndex("deviceListSyncPosition"));
                list.add(new NetgearDeviceDetail(serialNumber, networkId,
                        deviceName, deviceId, connectionType, number1, number2, status, lastUpdated, firstSeen, lastControlled, connectionStatus, syncPosition));
            } while (cursor.moveToNext());
        }
        return list;
    }

    /**
     * Overwrites connectionStatus on every row in the table, whatever bssid is passed; errors are
     * logged rather than thrown.
     */
    @Override
    public void setConnectionStatus(String bssid, final String status) {
        TaskRunner.getInstance().post("TapDb.DeviceDetails", new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                try {
                    db.execSQL("UPDATE device_details SET connectionStatus = ? ", new String[]{status});
                } catch (Exception e) {
                    Logger2.error(logTag, logTag, e);
                }
            }
        });
    }

    /**
     * Counts rows whose status is "Block" across the whole table, since bssid does not narrow the
     * query; returns zero if there are none.
     */
    @Override
    public int countBlocked(String bssid) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        int blockDeviceCount = 0;
        try {
            cursor = db.rawQuery("SELECT * FROM device_details WHERE status = ?", new String[]{"Block"});
            if (cursor != null) {
                blockDeviceCount = cursor.getCount();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return blockDeviceCount;
    }

    /**
     * Defaults to "Allow" when the deviceId has no row, otherwise returns the stored status of the
     * first match.
     */
    @Override
    public String getStatus(String bssid, String deviceId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = null;
        String status = "Allow";
        try {
            cursor = db.rawQuery("SELECT status FROM device_details WHERE deviceId = ?", new String[]{deviceId});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                status = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return status;
    }
}
