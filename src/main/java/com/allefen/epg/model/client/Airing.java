/*
 * Pairs a programme's details with its schedule slot, both read through getters;
 * LiveTvProgramGroup holds lists of these.
 */
package com.allefen.epg.model.client;

/**
 * A programme and the schedule slot it airs in.
 */
public class Airing {

    private ProgramDetails program;
    private Schedule schedule;

    public ProgramDetails getProgram() {
        return program;
    }

    public Schedule getSchedule() {
        return schedule;
    }
}
