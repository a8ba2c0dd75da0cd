/*
 * Three fixed show kinds; no lookup by name is defined here.
 */
package com.allefen.epg.model;

/**
 * The kind of a show.
 */
public enum ShowType {
    MOVIES, SERIES, SPORTS
}
