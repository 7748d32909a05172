/*
 * Models a timed pass along a trail. Implementations supply arrival and departure positions and a
 * visited box, and the defaults derive trail indices, distances, times of day, overlap and delay
 * from them. The trail and index defaults cast the positions to TrailE6WithOrigin.PosOnTrail.
 * Skipped is a placeholder whose accessors throw, and isVisit() lets printing branch before they
 * are touched.
 */
package net.gartevan.lib.geo.visit;

import java.io.IOException;

import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;
import net.gartevan.lib.log.Dabugggeble;
import net.gartevan.lib.time.CalendarPattern;

public interface Visit extends Dabugggeble {

    /**
     * The trail comes from the arrival position; if getArrival() is not a PosOnTrail, the cast
     * throws ClassCastException.
     */
    default TrailE6WithOrigin getTrail() {
        return ((TrailE6WithOrigin.PosOnTrail) getArrival())
                .getTrail();
    }
    default int getArrivalRelativeToMidnight() {
        return getArrival().getTimestampRelativeToMidnight();
    }
    default int getDepartureRelativeToMidnight() {
        return getDeparture().getTimestampRelativeToMidnight();
    }
    default int getTrailFromIndex() {
        return ((TrailE6WithOrigin.PosOnTrail) getArrival())
                .getTrailIndexFromIncluded();
    }
    /**
     * One past the departure's included index, so getTrailFromIndex() and this value form a
     * half-open index range.
     */
    default int getTrailToIndexExcluded() {
        return getTrailToIndexIncluded() + 1;
    }
    default int getTrailToIndexIncluded() {
        return ((TrailE6WithOrigin.PosOnTrail) getDeparture())
                .getTrailIndexToIncluded();
    }
    /**
     * Reads the trail's distTotal entry at the arrival index; getMetersAtDeparture() reads it at
     * the departure's included index.
     */
    default double getMetersAtArrival() {
        return getTrail().distTotal[getTrailFromIndex()];
    }
    default double getMetersAtDeparture() {
        return getTrail().distTotal[getTrailToIndexIncluded()];
    }
    default boolean hasStopped() {
        return false;
    }

    /**
     * Comparisons are strict, so visits that only touch count as overlapping: 100–200 and 200–300
     * are not disjoint.
     */
    default boolean disjointTimespan(Visit that) {
        return	getDepartureRelativeToMidnight() 	< that.getArrivalRelativeToMidnight()
                ||
                getArrivalRelativeToMidnight()	   	> that.getDepartureRelativeToMidnight() ;
    }

    default int timeSpan() {
        return getDepartureRelativeToMidnight() - getArrivalRelativeToMidnight();
    }

    @Override
    default StringBuilder toStringBuilder(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        // Skipped returns here, before any accessor that would throw is reached.
        if(!isVisit())
            return sb;
        if(!isTimePointOnly()) {
            sb.append('[').append(getTrailFromIndex())
                    .append(',').append(getTrailToIndexIncluded()).append(']').append(' ');
        }
        sb.append('[');
        CalendarPattern.printVisit(sb
                , getArrivalRelativeToMidnight(), getDepartureRelativeToMidnight()
                , timeSpan(), hasStopped());
        sb.append(']');
        return sb;
    }
    @Override
    default Appendable debugPrint(Appendable appendable) throws IOException {
        if(isVisit()) {
            if(hasStopped())
                CalendarPattern.HHmmss(appendable.append("STP "), getArrivalRelativeToMidnight());
            else
                CalendarPattern.HHmmss(appendable.append("MNV "), getArrivalRelativeToMidnight());
            CalendarPattern.HHmmss(appendable.append(' '), getDepartureRelativeToMidnight());
        }else{
            // Three letters plus 18 spaces give skipped entries a fixed 21-character width.
            appendable.append("SKP");
            for (int i = 0; i < 18; i++)
                appendable.append(' ');
        }
        return appendable;
    }

    default int getNaiveDuration() {
        return getDepartureRelativeToMidnight() - getArrivalRelativeToMidnight();
    }
    default int getStoppedDuration() {
        return hasStopped() ? getNaiveDuration() : 0;
    }
    /**
     * Positive means late. The flags select a single end, with departure checked first; otherwise
     * both ends are weighed below.
     */
    default int computeDelayRelativeTo(Visit scheduled, boolean strictlyByDeparture, boolean strictlyByArrival) {
        final int schedArrival = scheduled.getArrivalRelativeToMidnight();
        final int schedDeparture = scheduled.getDepartureRelativeToMidnight();
        final int realArrival = this.getArrivalRelativeToMidnight();
        final int realDeparture = this.getDepartureRelativeToMidnight();

        if(strictlyByDeparture)
            return realDeparture - schedDeparture;
        else if(strictlyByArrival)
            return realArrival - schedArrival;

        // If the arrival is late and the departure early, the negative departure difference is
        // returned; otherwise the smaller of the two delays. Scheduled 100–200 with real 130–250
        // gives min(30, 50) = 30; real 130–180 gives -20.
        if(realArrival > schedArrival ) { // naive delay target : okay, must consider cases
            // check if asked leave instant is within schedule
            if( realDeparture < schedDeparture)
                return realDeparture - schedDeparture;

            int edited = realArrival  - schedArrival;
            int difshift = realDeparture - schedDeparture;
            return Math.min(edited, difshift);
        }else{// consider negative timespace
            // check if asked leave instant is too soon
            if( realDeparture < schedDeparture)
                return realDeparture - schedDeparture;

            // An on-time or early arrival with departure no earlier than scheduled counts as no
            // delay: scheduled 100–200, real 90–210 gives 0.
            return 0;
        }
    }

    default boolean isTimePointOnly() {
        return false;
    }

    Zenwhere getArrival();
    Zenwhere getDeparture();
    BoxE6 getVisited();
    default boolean isVisit() {
        return true;
    }

    /**
     * Every accessor throws UnsupportedOperationException and isVisit() is false, so
     * toStringBuilder prints only the class name and debugPrint prints SKP.
     */
    public static class Skipped implements Visit {

        @Override
        public Zenwhere getArrival() {
            throw new UnsupportedOperationException();
        }
        @Override
        public Zenwhere getDeparture() {
            throw new UnsupportedOperationException();
        }
        @Override
        public BoxE6 getVisited() {
            throw new UnsupportedOperationException();
        }
        @Override
        public boolean isVisit() {
            return false;
        }
    }
}
