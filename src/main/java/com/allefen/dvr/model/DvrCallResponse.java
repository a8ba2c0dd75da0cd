package com.allefen.dvr.model;

/**
 * The answer to a DVR request: the id of what it made.
 */
public class DvrCallResponse {

    private String id;

    public String getId() {
        return id;
    }
}
