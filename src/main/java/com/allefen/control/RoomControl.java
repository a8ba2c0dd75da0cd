/*
 * Wraps a Room record together with its activities. The current activity is stored in the record
 * as a label and resolved by a search on each read. Parceling depends on ControlManager.instance
 * holding this room.
 */
package com.allefen.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.allefen.data.Room;

import java.util.ArrayList;
import java.util.List;

/**
 * A room the app controls: its Room record, its activities and the current one. It parcels as its
 * id and comes back as the ControlManager's room of that id.
 */
public class RoomControl implements Parcelable
{
    private final Room room;
    /**
     * The live list: ControlManager.start adds to it directly.
     */
    private final List<ActivityController> activities = new ArrayList<ActivityController>();

    public RoomControl( Room room )
    {
        this.room = room;
    }

    public List<ActivityController> getActivities()
    {
        return activities;
    }

    /** The activity the room's record names, else its first activity; null when it has none. */
    public ActivityController getCurrentActivity()
    {
        // Matches an activity's label against the id stored in the record, not against any
        // activity id.
        for( ActivityController activity : activities )
            if( activity.getLabel().equals( room.getActivityId() ) )
                return activity;
        return activities.isEmpty() ? null : activities.get( 0 );
    }

    public Room getData()
    {
        return room;
    }

    /** Whether any of the room's activities has a device. */
    public boolean hasDevices()
    {
        // Needs ControlManager.instance to be set.
        return !ControlManager.instance.getRoomDevices( this ).isEmpty();
    }

    public void setCurrentActivity( ActivityController activity )
    {
        // Changes only the in-memory record. ControlManager.refresh is what saves it.
        room.setActivityId( activity.getLabel() );
    }

    @Override
    public String toString()
    {
        return room.getName() + " " + activities.size() + " activities";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel p, int flags )
    {
        // Only the id is written, so the room is identified by id alone.
        p.writeString( room.getId() );
    }

    public static final Creator<RoomControl> CREATOR = new Creator<RoomControl>()
    {
        @Override
        public RoomControl createFromParcel( Parcel p )
        {
            // Gives back the manager's own object, not a copy. The result is null when no room has
            // that id, and the call fails if the manager has not been started.
            return ControlManager.instance.getRoom( p.readString() );
        }

        @Override
        public RoomControl[] newArray( int size )
        {
            return new RoomControl[size];
        }
    };
}
