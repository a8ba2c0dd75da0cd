/*
 * Plain holder for a kept-back notification. It carries a title and text, the device it is about
 * (name, local name and id), a device count, a time and the NotificationEvent that raised it.
 * NotificationStore converts lists of it to JSON with Gson, which reads and writes the fields by
 * name. Renaming a field therefore leaves it empty in entries saved before the rename.
 */
package com.allefen.tap.taplib.model;

import com.allefen.tap.taplib.notification.NotificationEvent;

/** A notification kept back while notifications are blocked, to be shown as an overlay on unlock. */
public class NotificationModel {

    private String title;
    private String description;
    private String deviceName;
    private String deviceLocalName;
    private String deviceId;
    private int deviceCount;
    private long notificationTime;
    /**
     * Gson stores the enum by its constant name; a stored name with no matching constant reads
     * back as null.
     */
    private NotificationEvent notificationType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceLocalName() {
        return deviceLocalName;
    }

    public void setDeviceLocalName(String deviceLocalName) {
        this.deviceLocalName = deviceLocalName;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceCount() {
        return deviceCount;
    }

    public void setDeviceCount(int deviceCount) {
        this.deviceCount = deviceCount;
    }

    public void setNotificationTime(long notificationTime) {
        this.notificationTime = notificationTime;
    }

    public NotificationEvent getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(NotificationEvent notificationType) {
        this.notificationType = notificationType;
    }
}
