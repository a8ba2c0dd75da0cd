/*
 * Lists the two ways an ad provider entry can be displayed.
 */
package com.allefen.ad;

/**
 * How an ad provider's ad is shown.
 */
public enum AdDisplayType
{
    BANNER,
    VIDEO
}
