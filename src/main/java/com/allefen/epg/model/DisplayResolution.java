/*
 * Two fixed values; StationChannel's resolution field holds one of them or null.
 */
package com.allefen.epg.model;

/**
 * The picture quality of a channel.
 */
public enum DisplayResolution {
    HD, SD
}
