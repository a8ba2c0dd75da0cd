/*
 * The abstract per-network device store, keyed by BSSID and device id. Its single instance is a
 * DeviceDetailDao on the shared schema, built on first use from the context bound in
 * SettingsStore.
 */
package com.allefen.tap.taplib.database;

import com.allefen.tap.taplib.model.DeviceDetail;
import com.allefen.tap.taplib.settings.PreferenceKeys;
import com.allefen.tap.taplib.settings.SettingsStore;

import java.util.List;

/** The stored devices of each network (by BSSID); the SQLite one is DeviceDetailDao. */
public abstract class DeviceStore {

    /**
     * Set by the first getInstance call and, from the shown code, always a DeviceDetailDao.
     */
    private static DeviceStore instance;

    /** Told when a batch of writes is stored. */
    public interface CompletionCallback {
        void onComplete();
    }

    /** Built on first use from the bound PreferenceKeys.CONTEXT. */
    public static synchronized DeviceStore getInstance() {
        if (instance == null) {
            instance = new DeviceDetailDao(new DatabaseHelper(SettingsStore.get(PreferenceKeys.CONTEXT)));
        }
        return instance;
    }

    public abstract void saveDevice(String bssid, DeviceDetail device);

    /** Writes the device's status and last-controlled time only. */
    public abstract void updateStatus(String bssid, DeviceDetail device);

    public abstract void setStatusForBssid(String bssid, String status);

    /**
     * Batch write of a network's devices; the callback marks the end of the whole batch.
     */
    public abstract void insertDevices(String bssid, List<? extends DeviceDetail> devices, CompletionCallback callback);

    public abstract void updateLocalName(String bssid, DeviceDetail device);

    public abstract String getLocalName(String bssid, String deviceId);

    /** 1 for a device never seen, 3 for one back after a long absence, else 2. */
    public abstract int getSyncState(String bssid, String deviceId);

    public abstract List<? extends DeviceDetail> getConnectedDevices(String bssid);

    public abstract List<? extends DeviceDetail> getDevicesByBssid(String bssid);

    public abstract void setConnectionStatus(String bssid, String status);

    public abstract int countBlocked(String bssid);

    public abstract String getStatus(String bssid, String deviceId);
}
