/*
 * Mutable room record. Name, string id and integer id are fixed at construction. The blaster id,
 * current activity, profile room id, country, button groups and activity list are all set later
 * through setters, which store what they are given, and the getters return it unchanged.
 */
package com.allefen.data;

import android.util.SparseArray;

/**
 * A control room (a row of the room table): name, ids, the IR blaster (fruit) it uses, its current
 * activity and country, its custom button groups and the ids of its activities.
 */
public class Room
{
    private final String name;
    private final String id;
    private final int intId;
    private String fruitId;
    private String activityId;
    private String profileRoomId;
    private String countryCode;
    /**
     * Stays null until setItemGroups runs, so callers must check for null before iterating.
     */
    private SparseArray<ItemGroup> itemGroups;
    /**
     * Starts as an empty array rather than null, so getActivities never returns null unless
     * setActivities is later given null.
     */
    private String[] activities = new String[0];

    public Room( String name, String id, int intId )
    {
        this.name = name;
        this.id = id;
        this.intId = intId;
    }

    /** The ids of the room's activities; empty when it has none. */
    public String[] getActivities()
    {
        return activities;
    }

    /** The id of the room's current activity. */
    public String getActivityId()
    {
        return activityId;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getFruitId()
    {
        return fruitId;
    }

    public String getId()
    {
        return id;
    }

    public int getIntId()
    {
        return intId;
    }

    /** The room's custom button groups by group id, or null when it has none. */
    public SparseArray<ItemGroup> getItemGroups()
    {
        return itemGroups;
    }

    public String getName()
    {
        return name;
    }

    public String getProfileRoomId()
    {
        return profileRoomId;
    }

    public void setActivities( String[] activities )
    {
        // Keeps the caller's array itself, so later edits to that array show through
        // getActivities; null replaces the empty default.
        this.activities = activities;
    }

    public void setActivityId( String activityId )
    {
        this.activityId = activityId;
    }

    public void setCountryCode( String countryCode )
    {
        this.countryCode = countryCode;
    }

    public void setFruitId( String fruitId )
    {
        this.fruitId = fruitId;
    }

    public void setItemGroups( SparseArray<ItemGroup> itemGroups )
    {
        this.itemGroups = itemGroups;
    }

    public void setProfileRoomId( String profileRoomId )
    {
        this.profileRoomId = profileRoomId;
    }
}
