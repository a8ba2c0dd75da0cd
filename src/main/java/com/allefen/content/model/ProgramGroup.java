/*
 * Holds one ribbon for display, with its id, title, airings and grid type, which are the only
 * values the constructor keeps.
 */
package com.allefen.content.model;

import com.allefen.epg.model.AspectRatio;

import java.util.List;

/**
 * A ribbon of airings as the screens show it: its id, title, airings and grid type. The page,
 * tracking and layout arguments are what the ribbon's server answer carries; nothing reads them.
 */
public class ProgramGroup
{
    private final String id;
    private final String title;
    private final List<ProgramAiring> programAirings;
    private final String gridType;

    /**
     * The constructor drops nextPage, lastPage, trackingUrl, header, showTitles and aspectRatio,
     * so a caller that needs them later must keep them itself.
     */
    public ProgramGroup( String id, String title, List<ProgramAiring> programAirings, int nextPage, boolean lastPage, String trackingUrl,
                         String gridType, Object header, boolean showTitles, AspectRatio aspectRatio )
    {
        this.id = id;
        this.title = title;
        // The list is stored as given, without a copy, so later changes by the caller show through
        // getProgramAirings.
        this.programAirings = programAirings;
        this.gridType = gridType;
    }

    public String getId()
    {
        return id;
    }

    public String getTitle()
    {
        return title;
    }

    public List<ProgramAiring> getProgramAirings()
    {
        return programAirings;
    }

    public String getGridType()
    {
        return gridType;
    }
}
