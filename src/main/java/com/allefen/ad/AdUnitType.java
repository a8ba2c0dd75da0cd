/*
 * Enumerates the slot kinds that AdResourceClient puts into the waterfall path.
 */
package com.allefen.ad;

/**
 * The kind of ad slot a waterfall is asked for; its name is what the ad server gets.
 */
public enum AdUnitType
{
    AUTO_TUNE_IN,
    BANNER,
    REMOTE_SKIN
}
