/*
 * Subclasses supply getCurrentTime, and now simply returns it.
 */
package com.allefen.util;

/** A clock: the app's own time, or a scripted one (AdjustableClock). */
public abstract class TimeSource
{
    public abstract long getCurrentTime();

    public long now()
    {
        return getCurrentTime();
    }
}
