package com.allefen.epg.model.client;

/**
 * A team that plays in a sports programme.
 */
public class SportsTeam {

    private String teamId;
    private String teamName;

    public String getTeamId() {
        return teamId;
    }

    public String getTeamName() {
        return teamName;
    }
}
