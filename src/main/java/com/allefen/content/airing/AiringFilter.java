/*
 * Sorts an airing into ended, on now or upcoming by comparing its start and end times, in epoch
 * milliseconds, with the current clock.
 */
package com.allefen.content.airing;

/** Where an airing stands in time. */
public final class AiringFilter
{
    public static final int ENDED = 0;
    public static final int ON_NOW = 1;
    public static final int UPCOMING = 2;

    private AiringFilter()
    {
    }

    /** ENDED once the end has passed, ON_NOW from the start, else UPCOMING. */
    public static int getAiringStatus( long startMs, long endMs )
    {
        long now = System.currentTimeMillis();
        // The end check comes first, so the boundaries work like this. With now=1000, start=900
        // and end=1000 give ENDED because the end is inclusive. Start=1000 and end=1100 give
        // ON_NOW, and start=1001 gives UPCOMING. An airing whose end is before its start and
        // already past still reads ENDED.
        return endMs <= now ? ENDED : startMs <= now ? ON_NOW : UPCOMING;
    }
}
