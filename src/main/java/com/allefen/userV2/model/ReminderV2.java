/*
 * Holds a reminder's type, show id and start time, all set once in the constructor. Only the show
 * id can be read back.
 */
package com.allefen.userV2.model;

/**
 * A reminder of the user for a show or a team; reminders are grouped by type.
 */
public class ReminderV2 {

    private String type;
    private String showId;
    /**
     * Stored exactly as it was passed in, with no parsing or format check.
     */
    private String startTime;

    public ReminderV2(String type, String showId, String startTime) {
        this.type = type;
        this.showId = showId;
        this.startTime = startTime;
    }

    public String getShowId() {
        return showId;
    }
}
