/*
 * Holds a trail as two time-sorted sets, one of position estimates and one of events, and answers
 * count and time-span queries over both. Either set may be null or empty, and every method checks
 * for both before use. getPos and getEvents hand back the NoSuch collection instead of null, and
 * the time queries return 0 when neither set holds data. The trail counts as valid only when at
 * least one set has an item. Its own timestamp is the latest time found in either set.
 */
package com.lorrorio.code.lib.geo.model.trail;

import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.base.TimestampedData;
import com.lorrorio.code.lib.base.TimestampedDataIteratorArray;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.json.JsonSpawn;

import java.util.Collection;
import java.util.Iterator;

import net.gartevan.lib.emptil.NoSuch;

public class TimeSortedTrail implements Trail, JsonSpawn, TimestampedData {

    private static final long serialVersionUID = 5461810946984696288L;
    protected TimeSortedSet<TrailPositionEstimate> pos;
    protected TimeSortedSet<TrailEvent> events;

    /*
     * TimestampedData
     *
     */

    public boolean isValid() {
        return hasData();
    }

    public Iterator<TimestampedData> iterator() {
        // Gives the builder the position iterator first and the event iterator second; going
        // through getPos and getEvents means a null set contributes the NoSuch collection instead
        // of failing.
        return new TimestampedDataIteratorArray.Builder<>().addCast(getPos().iterator()).addCast(getEvents().iterator()).build();
    }

    public long getTimestamp() {
        // Latest time across both sets, or 0 when both are empty; e.g. a last position at 900 and
        // a last event at 1200 give 1200.
        long mostRecentPos = (pos == null || pos.isEmpty()) ? 0 : pos.getLastTime();
        return (events == null || events.isEmpty()) ? mostRecentPos : Math.max(mostRecentPos, events.getLastTime());
    }

    public int size() {
        int sum = 0;
        if (pos != null) sum += pos.size();
        if (events != null) sum += events.size();
        return sum;
    }

    /*
     * Trail
     *
     */

    public Collection<TrailPositionEstimate> getPos() {
        return pos != null ? pos : NoSuch.collection();
    }

    public Collection<TrailEvent> getEvents() {
        return events != null ? events : NoSuch.collection();
    }

    protected boolean hasData() {
        // && binds tighter than ||, so this is true when either set exists and holds at least one
        // item.
        return pos != null && !pos.isEmpty() || events != null && !events.isEmpty();
    }

    public int getNumberOfPositions() {
        return pos == null ? 0 : pos.size();
    }

    public int getNumberOfEvents() {
        return events == null ? 0 : events.size();
    }

    public long getFirstTime() {
        // hasData ensures at least one set has items, so each branch reads only a non-empty set;
        // e.g. positions starting at 500 and events at 300 give 300, and with no events the
        // position start is returned directly.
        if (hasData())
            return events == null || events.isEmpty() ? pos.getFirstTime() : (pos == null || pos.isEmpty() ? events.getFirstTime() : Math.min(pos.getFirstTime(), events.getFirstTime()));
        else
            return 0;
    }

    public long getLastTime() {
        if (hasData())
            return events == null || events.isEmpty() ? pos.getLastTime() : (pos == null || pos.isEmpty() ? events.getLastTime() : Math.max(pos.getLastTime(), events.getLastTime()));
        else
            return 0;
    }


}
