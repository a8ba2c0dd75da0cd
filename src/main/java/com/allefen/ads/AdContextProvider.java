/*
 * Lets an ad slot ask its screen for an integer context id.
 */
package com.allefen.ads;

/**
 * The screen an ad slot belongs to: gives the insights context id that the slot's events carry.
 */
public interface AdContextProvider
{
    int getContext();
}
