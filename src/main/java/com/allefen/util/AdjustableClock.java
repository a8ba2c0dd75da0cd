/*
 * Supplies a clock that starts at the system wall-clock time when constructed and then moves only
 * when advance is called, so callers reading it through TimeSource see controllable time.
 */
package com.allefen.util;

/**
 * Base on {@link System#currentTimeMillis()}
 */
public class AdjustableClock extends TimeSource {

    private volatile long currentTime;

    public AdjustableClock() {
        currentTime = System.currentTimeMillis();
    }

    /**
     * Advance the "clock" by given millisecond
     */
    public void advance(long timeInMillis) {
        currentTime += timeInMillis;
        Logger2.debug(AdjustableClock.class.getName(), "currentTime: " + currentTime);
    }

    @Override
    public long getCurrentTime() {
        return currentTime;
    }
}
