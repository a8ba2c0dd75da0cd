/*
 * Keeps an in-memory list of watched program ids for the life of the process, and looks channels
 * up in the current room's library.
 */
package com.allefen.util;

import com.allefen.content.RoomManager;
import com.allefen.content.library.LiveLibrary;
import com.allefen.content.model.ProgramAiring;
import com.allefen.epg.model.client.Channel;

import java.util.ArrayList;
import java.util.List;

/** What the user watches, and the channels of the current room's lineup. */
public final class ViewingTracker
{
    /**
     * Not synchronized and never cleared here, and duplicates stay: tuning to the same program
     * twice adds its id twice.
     */
    private static final List<String> viewedIds = new ArrayList<String>();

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
        // Call signs form the outer loop, so their order wins over lineup order. For example, [B,
        // A] against a lineup of [A, B] returns channel B.
        for( String callSign : callSigns )
            for( Channel channel : library.getChannels() )
                if( !channel.isCut() && callSign.equalsIgnoreCase( channel.getCallsign() ) )
                    return channel;
        return null;
    }

    /** The ids of what the user has watched in this session. */
    public static List<String> getViewedIds()
    {
        // The live list, not a copy, so callers see later additions.
        return viewedIds;
    }

    /** Adds the program of the airing the user tuned to from the guide to what was watched. */
    public static void trackAiring( ProgramAiring airing )
    {
        viewedIds.add( airing.getProgram().getId() );
    }
}
