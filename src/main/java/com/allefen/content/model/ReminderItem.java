/*
 * Holds one reminded airing as an immutable value. Equality uses the episode and start time but
 * not the channel, so the same airing on two channel numbers counts once.
 */
package com.allefen.content.model;

/** One reminded airing: the episode's id, its start time and its channel. Items are equal by episode and start. */
public class ReminderItem
{
    private final String episodeId;
    private final long startTime;
    private final String channelNumber;

    public ReminderItem( String episodeId, long startTime, String channelNumber )
    {
        this.episodeId = episodeId;
        this.startTime = startTime;
        this.channelNumber = channelNumber;
    }

    public ReminderItem copy()
    {
        // All three fields are immutable, so the copy is equal to the original and has the same
        // hash.
        return new ReminderItem( episodeId, startTime, channelNumber );
    }

    @Override
    public boolean equals( Object o )
    {
        return o instanceof ReminderItem && ( ( ReminderItem ) o ).startTime == startTime && ( ( ReminderItem ) o ).episodeId.equals( episodeId );
    }

    @Override
    public int hashCode()
    {
        // The hash adds the low 32 bits of the start time to the episode hash. Equal items always
        // get equal hashes because the channel is left out of both.
        return episodeId.hashCode() + ( int ) startTime;
    }
}
