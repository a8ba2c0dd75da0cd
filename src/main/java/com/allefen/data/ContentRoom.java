/*
 * A room as the content side stores it, made parcelable so it can pass between Android components.
 * The library ids live in a private list that is copied on the way in and on the way out. Only
 * removeLibraryId and setLibraryId change that list. writeToParcel and CREATOR must handle the
 * fields in the same order.
 */
package com.allefen.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A room as the content side keeps it: id, name, its library ids, int id and the id of its control room. */
public class ContentRoom implements Parcelable
{
    private final String id;
    private final String name;
    private final List<String> libraryIds;
    private final int intId;
    private final String controlRoomId;

    public ContentRoom( String id, String name, List<String> libraryIds, int intId, String controlRoomId )
    {
        this.id = id;
        this.name = name;
        // Copying stops later changes to the caller's list from reaching the room; a null list
        // throws here.
        this.libraryIds = new ArrayList<String>( libraryIds );
        this.intId = intId;
        this.controlRoomId = controlRoomId;
    }

    public String getControlRoomId()
    {
        return controlRoomId;
    }

    public String getId()
    {
        return id;
    }

    public int getIntId()
    {
        return intId;
    }

    public String[] getLibraryIds()
    {
        return libraryIds.toArray( new String[0] );
    }

    public String getName()
    {
        return name;
    }

    /** The room's providers: the ids of its libraries. */
    public Collection<String> getProviderIds()
    {
        return new ArrayList<String>( libraryIds );
    }

    public void removeLibraryId( String libraryId )
    {
        // Removes only the first equal id; an id that isn't there changes nothing.
        libraryIds.remove( libraryId );
    }

    /** Makes the library the room's only one. */
    public void setLibraryId( String libraryId )
    {
        libraryIds.clear();
        libraryIds.add( libraryId );
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel p, int flags )
    {
        p.writeString( id );
        p.writeString( name );
        // The order here is id, name, library ids, int id, control room id, and createFromParcel
        // reads in exactly this order.
        p.writeStringList( libraryIds );
        p.writeInt( intId );
        p.writeString( controlRoomId );
    }

    public static final Creator<ContentRoom> CREATOR = new Creator<ContentRoom>()
    {
        @Override
        public ContentRoom createFromParcel( Parcel p )
        {
            String id = p.readString();
            String name = p.readString();
            List<String> libraryIds = p.createStringArrayList();
            // Java evaluates arguments left to right, so readInt runs before the last readString,
            // as the write order needs.
            return new ContentRoom( id, name, libraryIds, p.readInt(), p.readString() );
        }

        @Override
        public ContentRoom[] newArray( int size )
        {
            return new ContentRoom[size];
        }
    };
}
