/*
 * Holds what is known about one device: fixed identity and type fields, editable descriptive
 * fields, a network address and port, and a map of IR codesets keyed by string. The constructor
 * also parses the JSON misc-info string into firmware and hardware versions. getInputs derives the
 * device's inputs from the codesets flagged as inputs.
 */
package com.allefen.data;

import android.text.TextUtils;

import com.allefen.ir.model.IrCodeset;
import com.allefen.model.Input;
import com.allefen.util.Logger2;
import com.allefen.util.json.GsonProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The object representing a record for a device.
  */
public class DeviceRecord {

    private static final String logTag = DeviceRecord.class.getName();

    public enum DeviceType {SOUND,SOUND_BAR,VIDEO,MEDIA_BLURAY, MEDIA_DVD,BOX,AC,STREAMING,CAMERA,IOT,MEDIA_RENDERER}
    private final String deviceId;
    private final String name;
    private final String groupName;
    private final boolean remote;
    private String location;
    private String model;
    private int subType;
    private String brand;
    private final String miscInfo;
    /**
     * firmwareVersion and hardwareVersion are set only from miscInfo in the constructor, and stay
     * null when it is empty or fails to parse.
     */
    private String firmwareVersion;
    private String hardwareVersion;
    private String zone;
    /**
     * order and sortIndex are separate values with separate setters; setOrderAndCodesets writes
     * only order.
     */
    private int order;
    private String lastLearned;
    private int sortIndex;
    private final int typeId;
    private final int categoryId;
    /**
     * Starts as an empty map, but the setters can replace it with any map, including null;
     * getCodeset and getInputs tolerate null, while hasCodeset, putCodeset and removeCodeset would
     * throw NullPointerException.
     */
    private Map<String, IrCodeset> codesets = new HashMap<>();
    /**
     * ipAddress and port stay null and 0 until their setters are called.
     */
    private String ipAddress;
    private int port;

    /**
     * A parse error in miscInfo is logged and leaves both versions null; the record is still
     * built.
     */
    public DeviceRecord(int categoryId, int typeId, String deviceId, String name, boolean remote, String model, int subType, String groupName, String miscInfo) {
        this.categoryId = categoryId;
        this.typeId = typeId;
        this.deviceId = deviceId;
        this.name = name;
        this.remote = remote;
        setModel(model);
        this.subType = subType;
        this.groupName = groupName;
        this.miscInfo = miscInfo;
        if (!TextUtils.isEmpty(miscInfo)) {
            try {
                DeviceMiscInfo info = GsonProvider.getGson().fromJson(miscInfo, DeviceMiscInfo.class);
                firmwareVersion = info.getFirmwareVersion();
                hardwareVersion = info.getHardwareVersion();
            } catch (Exception e) {
                Logger2.error(logTag, "convert device misc info error", e);
            }
        }
    }

    /**
     * Both this and setCodesets store the caller's map itself, so later changes through either
     * reference are seen by both.
     */
    public void setOrderAndCodesets(int order, Map<String, IrCodeset> codesets) {
        this.order = order;
        this.codesets = codesets;
    }

    public Map<String, IrCodeset> getCodesets() {
        return codesets;
    }

    public void setCodesets(Map<String, IrCodeset> codesets) {
        this.codesets = codesets;
    }

    /** A record holds the codes of one codeset only, so there is nothing to select. */
    public void selectCodeset(int codesetId) {
    }

    public boolean hasCodeset(String key) {
        return codesets.containsKey(key);
    }

    public IrCodeset getCodeset(String key) {
        return codesets == null ? null : codesets.get(key);
    }

    public void putCodeset(String key, IrCodeset codeset) {
        codesets.put(key, codeset);
    }

    public void removeCodeset(String key) {
        codesets.remove(key);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /** The device type (the same as getTypeId). */
    public int getType() {
        return typeId;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getName() {
        return name;
    }

    public void setLastLearned(String lastLearned) {
        this.lastLearned = lastLearned;
    }

    public boolean isRemote() {
        return remote;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getModel() {
        return model;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getBrand() {
        return brand;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getMiscInfo() {
        return miscInfo;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    /**
     * Builds one Input per codeset whose value is non-null and reports isInput, from its key,
     * function display name and rank, then sorts them by Input's own ordering. The result is an
     * empty array when codesets is null or holds no inputs.
     */
    public Input[] getInputs() {
        List<Input> inputs = new ArrayList<>();
        if (codesets != null) {
            for (Map.Entry<String, IrCodeset> entry : codesets.entrySet()) {
                if (entry.getValue() != null && entry.getValue().isInput()) {
                    inputs.add(new Input(entry.getKey(), entry.getValue().getFunctionDisplayName(), entry.getValue().getRank()));
                }
            }
            Collections.sort(inputs);
        }
        return inputs.toArray(new Input[inputs.size()]);
    }

    public String getLastLearned() {
        return lastLearned;
    }

    public String getLocation() {
        return location;
    }

    public String getZone() {
        return zone;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    /** No serial number is recorded for a device. */
    public String getSerial() {
        return null;
    }

    /** Every recorded device is in use. */
    public boolean isEnabled() {
        return true;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
