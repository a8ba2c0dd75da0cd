package com.google.firebase.messaging;

import java.util.Map;

/** Stand-in for Firebase messaging's RemoteMessage (not served here): a push's sender and data. */
public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;

    public RemoteMessage(String from, Map<String, String> data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }
}
