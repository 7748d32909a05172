/*
 * Keeps a pausable, scaled timestamp starting at a given value. resume records wall-clock time,
 * getTimestamp adds elapsed milliseconds times the scale to the value reached at the last pause,
 * pause freezes it, and reset returns to the start value. A new clock stays paused until resume.
 */
package com.lorrorio.code.lib.base;

public class Clock {

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Fields
    protected final long start;
    protected final float accelerate;

    protected boolean started;
    protected long localTimeAtStart, previousStart;

    // ººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Constructor
    public Clock(long start) {
        this(start, 1f);
    }

    public Clock(long start, float scale) {
        this.previousStart = start;
        this.start = start;
        this.accelerate = scale;
    }

    // ºººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Control

    public boolean resume() {
        // Returns false and changes nothing when the clock is already running.
        if (started) return false;
        localTimeAtStart = System.currentTimeMillis();
        started = true;
        return true;
    }

    public boolean pause() {
        if (!started) return false;
        previousStart = getTimestamp();
        started = false;
        return true;
    }

    public void reset() {
        pause();
        previousStart = start;
    }

    // ººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººººº Getter
    public long getTimestamp() {
        if (!started) return previousStart;

        long elapsed = System.currentTimeMillis() - localTimeAtStart;

        // A scale of 2 makes 500 ms of wall time advance the timestamp by 1000; the product is
        // truncated back to long.
        elapsed *= accelerate;

        return previousStart + elapsed;
    }
}
