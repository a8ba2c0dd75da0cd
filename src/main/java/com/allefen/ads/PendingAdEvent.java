/*
 * Scripted outcome consumed by InterstitialAd: expected state and tag, success flag, and clock
 * advance.
 */
package com.allefen.ads;

import com.allefen.util.AdjustableClock;

public class PendingAdEvent
{
    private long timestamp;
    boolean succeeded;
    InterstitialAd.InterstitialState expectedState;
    String expectedTag;

    void deliver(AdjustableClock adClock)
    {
        adClock.advance(timestamp);
    }
}
