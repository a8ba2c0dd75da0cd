/*
 * Names the single ad configuration source, the server.
 */
package com.allefen.ads;

/** Where the app's ad configuration (the slot waterfalls) comes from; sent with each waterfall start. */
public enum AdConfigSource
{
    SERVER
}
