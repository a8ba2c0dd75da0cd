/*
 * Wraps a single result string, read through its only getter.
 */
package com.allefen.dvr.model;

/**
 * The state of a user's link to a DVR; "succeeded" once it is ready.
 */
public class DvrStatusResponse {

    private String result;

    public String getResult() {
        return result;
    }
}
