package com.allefen.content.library;

import android.os.Bundle;

import com.allefen.data.DataStore;
import com.allefen.epg.model.client.Channel;
import com.allefen.live.LocalDatabaseDao;
import com.allefen.util.TaskRunner;

import java.util.List;

/**
 * A provider's live-TV lineup as a content library: its id, its metadata ("name", "location" (the
 * zip code), "mso", "boxtype") and its channels.
 */
public class LiveLibrary
{
    private final String id;
    private final Bundle data;
    private List<Channel> channels;

    public LiveLibrary( String id, Bundle data )
    {
        this.id = id;
        this.data = data != null ? data : new Bundle();
    }

    public List<Channel> getChannels()
    {
        return channels;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return data.getString( "name" );
    }

    /** The library scheme, as stored with the library. */
    public String getType()
    {
        return "live";
    }

    public String getZipcode()
    {
        return data.getString( "location" );
    }

    /** Reads the channels stored for this library; a stored lineup becomes the library's. */
    public void loadChannels( TaskRunner.ResultCallback<List<Channel>> callback )
    {
        List<Channel> stored = LocalDatabaseDao.getChannels( DataStore.getInstance().getReadableDatabase(), id );
        if( !stored.isEmpty() )
            channels = stored;
        callback.execute( true, stored, null );
    }

    public void setChannels( List<Channel> channels )
    {
        this.channels = channels;
    }
}
