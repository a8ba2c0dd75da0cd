/*
 * The id has a getter, but the name is reachable only through toString, which returns null when no
 * name is set.
 */
package com.allefen.dvr.model;

/**
 * A DVR box of the user.
 */
public class DvrListResponse {

    private String id;
    private String name;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
