package com.allefen.epg.model;

/** A sports team as the program-info service describes it: its id, name and logo URL. */
public class TeamDetails
{
    private String id;
    private String name;
    private String logo;

    public String getLogo()
    {
        return logo;
    }
}
