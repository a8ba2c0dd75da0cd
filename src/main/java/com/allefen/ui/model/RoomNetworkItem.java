/*
 * Holds a room id fixed at construction and three public, mutable network fields; the two-argument
 * constructor leaves the gateway address null, and connectedCount stays 0 until it is set
 * directly.
 */
package com.allefen.ui.model;

/** A room and the Wi-Fi network it is linked to: the network's name, its gateway's MAC address and how many devices were seen on it. */
public class RoomNetworkItem
{
    private final String roomId;
    public String wifiSSID;
    public String gatewayMacAddress;
    public int connectedCount;

    public RoomNetworkItem( String roomId, String wifiSSID )
    {
        this( roomId, wifiSSID, null );
    }

    public RoomNetworkItem( String roomId, String wifiSSID, String gatewayMacAddress )
    {
        this.roomId = roomId;
        this.wifiSSID = wifiSSID;
        this.gatewayMacAddress = gatewayMacAddress;
    }

    public String getGatewayMacAddress()
    {
        return gatewayMacAddress;
    }

    public String getRoomId()
    {
        return roomId;
    }

    public String getWifiSSID()
    {
        return wifiSSID;
    }

    public void setGatewayMacAddress( String gatewayMacAddress )
    {
        this.gatewayMacAddress = gatewayMacAddress;
    }

    @Override
    public String toString()
    {
        // For logs: room "r1" on network "Home", with no gateway and 0 devices, prints as "r1:
        // Home null (0 devices)".
        return roomId + ": " + wifiSSID + " " + gatewayMacAddress + " (" + connectedCount + " devices)";
    }
}
