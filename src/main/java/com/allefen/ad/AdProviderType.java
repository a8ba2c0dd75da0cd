/*
 * Enumerates the ad networks that a waterfall entry can point to.
 */
package com.allefen.ad;

/**
 * The ad network behind a waterfall entry; PEEL is the app's own house ad.
 */
public enum AdProviderType
{
    ADEX,
    ADEX_NATIVE,
    DFP,
    FACEBOOK,
    PEEL
}
