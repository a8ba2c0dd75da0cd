/*
 * An enum of three screens; valueOf on any other name throws IllegalArgumentException.
 */
package com.allefen.util.model;

/** The app's screens, as its analytics and last-visited setting name them. */
public enum ScreenName
{
    REMOTE, TOPPICKS, TABLET
}
