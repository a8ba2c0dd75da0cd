package com.allefen.util;

import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.client.Channel;

import java.util.List;

/** What the user watches (the airing last tuned to from the guide), and the channels of the current room's lineup. */
public final class ViewingTracker
{
    private static volatile ProgramAiring currentAiring;

    private ViewingTracker()
    {
    }

    /**
     * The first channel of the current room's lineup, not cut, whose call sign is one of these
     * (tried in their order), or null.
     */
    public static Channel findChannelByCallSigns( List<String> callSigns )
    {
        LiveLibrary library = RoomManager.getRoomLibrary( RoomManager.getCurrentRoomId() );
        if( library == null || library.getChannels() == null )
            return null;
        for( String callSign : callSigns )
            for( Channel channel : library.getChannels() )
                if( !channel.isCut() && callSign.equalsIgnoreCase( channel.getCallsign() ) )
                    return channel;
        return null;
    }

    public static ProgramAiring getCurrentAiring()
    {
        return currentAiring;
    }

    public static void trackAiring( ProgramAiring airing )
    {
        currentAiring = airing;
    }
}
