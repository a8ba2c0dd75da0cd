/*
 * Exposes a provider's numeric id and its name through getters only; the class never assigns them.
 */
package com.allefen.dvr.model;

/**
 * A TV provider whose cloud DVR the app can use.
 */
public class DvrCapabilities {

    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
