/*
 * Lists the three variants the app can run as; AppKeys.APP_VARIANT holds one.
 */
package com.allefen.config2;

/** The app's variant. */
public enum ConfigType
{
    PSR, SSR, SSR_S4
}
