/*
 * Holds a room's id, name and provider id, all set in the constructor. The id and provider id can
 * be read back, and the name cannot.
 */
package com.allefen.userV2.model;

/**
 * A room of the user, with the TV provider its lineup comes from.
 */
public class RoomV2 {

    private String roomId;
    private String name;
    /**
     * This is the provider that the room's lineup is taken from.
     */
    private String providerId;

    public RoomV2(String roomId, String name, String providerId) {
        this.roomId = roomId;
        this.name = name;
        this.providerId = providerId;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getProviderId() {
        return providerId;
    }
}
