/*
 * Holds one airing's channel id, schedule and program details as immutable references.
 * ProgramGroup lists these for a ribbon.
 */
package com.allefen.content.model;

import com.allefen.epg.model.client.ProgramDetails;
import com.allefen.epg.model.client.Schedule;

/** One airing of a program: the program, its schedule and the channel it is on (streaming videos have neither). */
public class ProgramAiring
{
    /**
     * Null for streaming videos, as for the schedule below.
     */
    private final String channelId;
    private final Schedule schedule;
    private final ProgramDetails program;

    public ProgramAiring( String channelId, Schedule schedule, ProgramDetails program )
    {
        this.channelId = channelId;
        this.schedule = schedule;
        this.program = program;
    }

    public String getChannelId()
    {
        return channelId;
    }

    public Schedule getSchedule()
    {
        return schedule;
    }

    public ProgramDetails getProgram()
    {
        return program;
    }
}
