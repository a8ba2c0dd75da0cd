/*
 * ProgramInfoResourceClient.getTeam returns this; it carries only the logo string.
 */
package com.allefen.epg.model;

/** A sports team as the program-info service describes it: its logo URL. */
public class TeamDetails
{
    private String logo;

    public String getLogo()
    {
        return logo;
    }
}
