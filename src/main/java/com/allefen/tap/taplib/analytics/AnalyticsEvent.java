/*
 * Holds one numeric id and text properties in insertion order, and renders both as a single line
 * for the log.
 */
package com.allefen.tap.taplib.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/** An analytics event: its numeric id and text properties. */
public class AnalyticsEvent {

    private final int eventId;
    /**
     * Keeps properties in the order first put; putting a key again replaces its value but keeps
     * its place.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    public AnalyticsEvent(int eventId) {
        this.eventId = eventId;
    }

    public void put(String key, String value) {
        properties.put(key, value);
    }

    @Override
    public String toString() {
        return eventId + " " + properties;
    }
}
