/*
 * Identifies what a reminder is for and carries display data with it. Only the id counts for
 * equality and hashing. ReminderContent bases its own equality on this key.
 */
package com.allefen.content.model;

import com.allefen.epg.model.client.ProgramDetails;

/**
 * What a reminder is for: a program (by its id) or a sports team, with the name and genre to show
 * and the program's details. Keys are equal by id.
 */
public class ReminderKey
{
    private final String id;
    private final String name;
    private final String genre;
    private final boolean team;
    private final ProgramDetails programDetails;
    private final String extra;

    /**
     * The other fields are null or false, but the key still equals a full key with the same id.
     */
    public ReminderKey( String id )
    {
        this( id, null, null, false, null, null );
    }

    public ReminderKey( String id, String name, String genre, boolean team, ProgramDetails programDetails, String extra )
    {
        this.id = id;
        this.name = name;
        this.genre = genre;
        this.team = team;
        this.programDetails = programDetails;
        this.extra = extra;
    }

    /**
     * The copy shares the same ProgramDetails reference instead of copying it.
     */
    public ReminderKey copy()
    {
        return new ReminderKey( id, name, genre, team, programDetails, extra );
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getGenre()
    {
        return genre;
    }

    public boolean isTeam()
    {
        return team;
    }

    public ProgramDetails getProgramDetails()
    {
        return programDetails;
    }

    /** Further detail of the reminder (such as its channel), or null. */
    public String getExtra()
    {
        return extra;
    }

    @Override
    public boolean equals( Object o )
    {
        // The other fields are ignored, so a team key and a program key that share an id are
        // equal.
        return o instanceof ReminderKey && ( ( ReminderKey ) o ).id.equals( id );
    }

    @Override
    public int hashCode()
    {
        return id.hashCode();
    }
}
