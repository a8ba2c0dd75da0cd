package com.allefen.content.user;

import android.os.Bundle;
import android.os.Parcelable;

import com.allefen.data.ContentRoom;
import com.allefen.data.DataStore;
import com.allefen.live.LocalDatabaseDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's user as saved in the local database: an id and a Bundle holding the rooms
 * ("rooms") and, keyed "roomId/libraryId", the favourite and cut channels ("favChannels",
 * "cutChannels"), the library settings ("languages", "hdprefs", "premiumchannels"), and the
 * channel aliases keyed "roomId/libraryId/channelId" ("aliases").
 */
public class User
{
    private final String id;
    private final Bundle data;

    public User( String id, Bundle data )
    {
        this.id = id;
        this.data = data;
    }

    public void clearRoomAliases( String roomId )
    {
        removeKeys( "aliases", roomId + "/" );
    }

    public void clearRoomCuts( String roomId )
    {
        removeKeys( "cutChannels", roomId + "/" );
    }

    public void clearRoomFavorites( String roomId )
    {
        removeKeys( "favChannels", roomId + "/" );
    }

    /** Each alias keyed "roomId/libraryId/channelId". */
    public Bundle getAliases()
    {
        return part( "aliases" );
    }

    /** The ids of the channels cut from the room's lineup of the library, or null. */
    public Set<String> getCutChannelIds( String roomId, String libraryId )
    {
        List<String> ids = part( "cutChannels" ).getStringArrayList( roomId + "/" + libraryId );
        return ids == null ? null : new HashSet<String>( ids );
    }

    public Bundle getCuts()
    {
        return part( "cutChannels" );
    }

    /** The id of the lineup filter chosen for the room, or null. */
    public String getLineupOption( String roomId )
    {
        return part( "lineupOptions" ).getString( roomId );
    }

    public ContentRoom[] getRooms()
    {
        Parcelable[] rooms = data.getParcelableArray( "rooms" );
        return rooms == null ? new ContentRoom[0] : Arrays.copyOf( rooms, rooms.length, ContentRoom[].class );
    }

    public String getUserId()
    {
        return id;
    }

    public boolean hasRooms()
    {
        return getRooms().length > 0;
    }

    public void removeAliases( String roomId, String libraryId )
    {
        removeKeys( "aliases", roomId + "/" + libraryId + "/" );
    }

    public void removeCuts( String roomId, String libraryId )
    {
        part( "cutChannels" ).remove( roomId + "/" + libraryId );
    }

    public void removeFavorites( String roomId, String libraryId )
    {
        part( "favChannels" ).remove( roomId + "/" + libraryId );
    }

    public void removeLibrarySettings( String roomId, String libraryId )
    {
        for( String setting : new String[] { "languages", "hdprefs", "premiumchannels" } )
            part( setting ).remove( roomId + "/" + libraryId );
    }

    /** Writes the user to the local database. */
    public void save()
    {
        LocalDatabaseDao.insertUser( DataStore.getInstance().getWritableDatabase(), id, "legacy", data );
    }

    public void setRooms( List<ContentRoom> rooms )
    {
        data.putParcelableArray( "rooms", rooms.toArray( new ContentRoom[0] ) );
    }

    public void setSessionId( String sessionId )
    {
        data.putString( "sessionId", sessionId );
    }

    /** The named Bundle of the user's data, added empty when missing. */
    private Bundle part( String name )
    {
        if( data.getBundle( name ) == null )
            data.putBundle( name, new Bundle() );
        return data.getBundle( name );
    }

    private void removeKeys( String part, String prefix )
    {
        Bundle bundle = part( part );
        for( String key : new ArrayList<String>( bundle.keySet() ) )
            if( key.startsWith( prefix ) )
                bundle.remove( key );
    }
}
