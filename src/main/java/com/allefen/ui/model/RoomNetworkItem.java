package com.allefen.ui.model;

/** A room and the Wi-Fi network it is linked to. */
public class RoomNetworkItem
{
    private final String roomId;
    private final String wifiSSID;

    public RoomNetworkItem( String roomId, String wifiSSID )
    {
        this.roomId = roomId;
        this.wifiSSID = wifiSSID;
    }

    public String getRoomId()
    {
        return roomId;
    }

    public String getWifiSSID()
    {
        return wifiSSID;
    }
}
