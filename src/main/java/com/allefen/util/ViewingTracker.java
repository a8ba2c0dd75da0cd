package com.allefen.util;

import com.allefen.content.model.ProgramAiring;

/** Keeps what the user last tuned the TV to from the guide. */
public final class ViewingTracker
{
    private static volatile ProgramAiring currentAiring;

    private ViewingTracker()
    {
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
