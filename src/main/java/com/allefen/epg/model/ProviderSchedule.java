/*
 * Groups a programme id, a channel source id and a nested time slot. The slot keeps its start and
 * end as unparsed strings, so converting them is left to the caller.
 */
package com.allefen.epg.model;

/**
 * One airing of a programme on a channel (by its source id) of a provider.
 */
public class ProviderSchedule {

    private String programId;
    private String sourceId;
    private TimeSlot timeSlot;

    public String getProgramId() {
        return programId;
    }

    public String getSourceId() {
        return sourceId;
    }

    public TimeSlot getTimeSlot() {
        return timeSlot;
    }

    /**
     * Start and end of an airing, as ISO dates (DateUtils2.parseIsoDate reads them).
     */
    public static class TimeSlot {
        /**
         * Kept as text, so a badly formed time only fails when a reader parses it.
         */
        private String startTime;
        private String endTime;

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }
    }
}
