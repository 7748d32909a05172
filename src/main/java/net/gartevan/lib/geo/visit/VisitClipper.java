/*
 * Finds stop and maneuver events where a trail passes through a box. clipAndAddImpl clips the
 * trail's index range against the subclass's expanding box. It grows the box by 5 per step until a
 * clipped point has speed below 0.5 or the step limit is reached. It then walks trail indices
 * through the sorted clips. nextSegment keeps a pending interval arri..depi with a pending kind,
 * and event() passes each finished non-empty interval to addCandidateStoppedEvent or
 * addCandidateManeuverEvent.
 */
package net.gartevan.lib.geo.visit;

import net.gartevan.lib.Constant;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;

public abstract class VisitClipper {


    public abstract BoxE6 getTarget();
    public abstract ArraySetOf<? extends Visit> getCandidates();
    protected abstract boolean addCandidateManeuverEvent();
    protected abstract boolean addCandidateStoppedEvent();
    public abstract int getFromTrailIncluded();
    public abstract int getToTrailIndexExcluded();
    protected abstract BoxE6Impl getExpanding();
    public abstract TrailE6WithOrigin getTrail();

    /**
     * Cleared by doneExpanding and set only by the first setup(), so once expansion stops it stays
     * stopped for this object.
     */
    protected boolean mayXpand;
    private boolean setup;

    /**
     * xpanded counts successful expansions across all clipAndAddImpl calls and is capped by
     * maxpanded.
     */
    private short maxpanded;
    private short xpanded;

    /**
     * Copied from the subclass on every setup(), so each call picks up the current trail range.
     */
    int segmentFrom, segmentToExcluded;


    /**
     * Returns true only on the first call; the limit is computed from the perimeter before any
     * expansion.
     */
    protected boolean setup() {
        segmentFrom = getFromTrailIncluded();
        segmentToExcluded = getToTrailIndexExcluded();

        if(setup)
            return false;

        setup = true;
        maxpanded = computeMaxpanded();
        mayXpand = true;
        return true;
    }

    protected boolean mayXpand() {
        return mayXpand && xpanded < maxpanded;
    }
    protected void doneExpanding() {
        mayXpand = false;
    }

    /**
     * justOnce stops after one successful expansion; a later call resumes from the shared xpanded
     * count.
     */
    protected void clipAndAddImpl(boolean justOnce) {

        setup();

        final BoxE6Impl expanding = getExpanding();
        final TrailE6WithOrigin trail = getTrail();

        PolylineE6.ParametricStackOfClipped clipsStack = trail.clipFast(expanding, segmentFrom, segmentToExcluded);
        while(mayXpand()) {
            // Expansion ends once a clip already holds a slow point, or when expandTarget refuses.
            if(!needToXPand(clipsStack))
                doneExpanding();
            else if(!expandTarget(5D))
                doneExpanding();
            else{
                xpanded++;
                clipsStack = trail.clipFast(expanding, segmentFrom, segmentToExcluded);
                if(justOnce)
                    break;
            }
        }

        // A null stack means no part of the range lies in the box, so no events are produced.
        if(clipsStack==null)
            return;

        clips = clipsStack.getSortedClips();
        // init places the cursor at the first clip's start, nextSegment steps one index at a time
        // until it returns false, and the final event() flushes whatever is still pending.
        init();
        while(nextSegment()) {
            // walk all segments
        }
        event();
    }

    /**
     * One plus the remaining perimeter headroom over 40, truncated by the cast: a headroom of 400
     * gives 1 + 10 = 11, and -100 gives -1.5, cast to -1, so no expansion happens.
     */
    protected short computeMaxpanded() {
        return (short) (1 + ( Constant.Visits.MAX_PERIMETER_EXP_TARGET - getExpanding().perimeter() ) / 8D / 5D);
    }

    PolylineE6.ParametricStackOfClipped[] clips;
    int clipi, clipFrom, clipTo;
    private void clipBounds() {
        final PolylineE6.ParametricStackOfClipped clipStack = clips[clipi];
        clipFrom = clipStack.getFromIndex();
        clipTo = clipStack.getToIndexIncluded();
    }

    /**
     * maneuverToBe or stopToBe marks the kind of the pending interval from arri to depi.
     * stopToBeMerged marks a stop begun before the current clip, to be joined with the first event
     * inside it.
     */
    boolean maneuverToBe, stopToBe, stopToBeMerged;
    double vdepi;
    int arri, depi;

    private void init() {
        clipi = 0;
        clipBounds();

        depi = arri = clipFrom;
        // The walk starts stopped if the clip's first point is slow; index 0 never starts stopped.
        stopToBe = depi > 0 && getTrail().lazySpeedProfile()[arri] < 0.5;
    }
    private boolean nextSegment() {

        // dep tracks the interval end that must match arri once the step is done
        int dep = depi;
        // depi moves to next up front, and branches roll it back to dep when the pending event
        // must end before next.
        final int next = dep + 1;
        boolean needClipBoundsUpdate = false;
        depi = next;

        // At the end of the global range the pending event is closed at dep and the walk ends.
        if(next>=segmentToExcluded) { // end of clip (global clip range)
            depi = dep;
            if(maneuverToBe || stopToBe ) { // finalize an addable event
                event();
            }
            return false;
        }

        final boolean nowStopped = getTrail().lazySpeedProfile()[next] < 0.5;

        // In a gap before the current clip, pending events are closed; a continuing stop is
        // carried as stopToBeMerged, otherwise the start moves to next.
        if(next<clipFrom) { // movements before clip range
            if(maneuverToBe) {
                if(nowStopped) {
                    depi = dep;
                    event();
                    depi = next;
                    stopToBeMerged = true;
                }else{
                    event();
                    dep = next;
                }
            }else if(stopToBe){ // merge stop-stop if stopping stays stopped
                if(nowStopped) {
                    dep = arri;
                }else{
                    depi = dep;
                    event();
                    depi = next;
                    arri = next;
                    dep = next;
                }
            }else if(stopToBeMerged){
                if(nowStopped) {
                    dep = arri;
                }else{
                    stopToBeMerged = false;
                    depi = next;
                    arri = next;
                    dep = next;
                }
            }else{ // before clip range and no event yet
                if(nowStopped) {
                    arri = dep;
                    stopToBeMerged = true; // flag if currently stopped
                }else{
                    depi = next;
                    arri = next;
                    dep = next;
                }
            }
        }else if(dep>clipTo) { // movements after clipped range
            // Past the current clip, clipi advances. On the last clip the pending event is closed
            // and the walk ends, except that a stop that is still stopped keeps going.
            final boolean lastClip = (++clipi)>=(clips.length);

            if(lastClip) {
                if(maneuverToBe) {
                    // A maneuver one index past the clip is cut back to clipTo.
                    if(dep == (clipTo)+1) {
                        depi = clipTo;
                    }else{
                        depi = dep;
                    }
                    event();
                    return false;
                }
                if(stopToBe) {
                    if(nowStopped) {
                        return true;
                    }
                    depi = dep;
                    event();
                    return false;
                }
                if(stopToBeMerged) {
                    throw new IllegalStateException();
                }
                return false;
            }

            // With a later clip ahead, the pending event closes at dep and that clip's bounds are
            // loaded at the end of the step.
            depi = dep;

            if(maneuverToBe) {
                event();
            }else if(stopToBe) {
                if(nowStopped) {
                    // stay stopped, truncated at the clip end
                    dep = arri;
                }else{
                    // register stop event
                    event();
                }
            }else{
                if(stopToBeMerged) {
                    throw new IllegalStateException();
                }
                dep = arri;
            }
            needClipBoundsUpdate = true;
        } else if(maneuverToBe) {
            if(nowStopped) {
                // end of movement inside the clip
                depi = dep;
                event();
                depi = next;
                stopToBe = true;
            }else{
                dep = arri;
            }
        } else if(stopToBe) {
            if(nowStopped) {
                dep = arri;
            }else{
                // end of stop inside the clip
                depi = dep;
                event();
                depi = next;
                maneuverToBe = true;
            }
        } else if (stopToBeMerged) {
            // A stop carried in from the gap becomes a normal stop, so its event starts before
            // clipFrom.
            stopToBeMerged = false; // local procedure flag
            if(nowStopped) {
                stopToBe = true;
                dep = arri;
            }else{
                stopToBe = true;
                // register the previous stop, then start a maneuver
                depi = dep;
                event();
                depi = next;
                maneuverToBe = true;
            }
        }else{
            // truncate to the clip start
            dep = Math.max(dep, clipFrom);
            arri = dep;
            if(nowStopped) {
                stopToBe = true;
            }else{
                maneuverToBe = true;
            }
        }

        // Each step must leave the local dep equal to arri.
        if(dep!=arri) {
            throw new IllegalStateException();
        }

        if(needClipBoundsUpdate)
            clipBounds();

        return true;
    }
    private void event() {
        // A zero-length interval only clears its flag, maneuver first, and reports nothing.
        if(arri==depi) {
            if(maneuverToBe)
                maneuverToBe = false;
            else
                stopToBe = false;
            return;
        }

        if(maneuverToBe) {
            final TrailE6WithOrigin trail = getTrail();
            // A maneuver whose range holds a slow point is reported as a stop; the +1 shift
            // matches the speed indices checked in needToXPand.
            if(trail.hasStopped(
                    arri+1, depi+1)) {
                addCandidateStoppedEvent();
            }else {
                addCandidateManeuverEvent();
            }
            maneuverToBe = false;
        }
        else if(stopToBe) {
            addCandidateStoppedEvent();
            stopToBe = false;
        }else {
            throw new IllegalStateException();
        }
        arri=depi;
    }

    /**
     * Always succeeds, so expansion is limited only by needToXPand and maxpanded.
     */
    protected boolean expandTarget(double greater) {
        getExpanding().expandBox(greater);
        return true;
    }
    public StringBuilder toStringBuilder(StringBuilder sb) {
        sb.append(getClass().getSimpleName());
        if(mayXpand()) {
            sb.append(" may xpand");
        }else{
            sb.append(" done xpanding");
        }
        final BoxE6Impl expanding = getExpanding();
        sb.append(' ');
        expanding.toStringBuilder(sb).append(' ').append('(').append(xpanded).append(')');

        for (Visit nextVisit : getCandidates()) {
            sb.append('\n').append('\t').append('\t');
            nextVisit.toStringBuilder(sb);
        }
        return sb;
    }
    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }
    /**
     * Returns false once any clip in the previous() chain has a speed below 0.5 at indices
     * fromIndex+1 through toIndexIncluded.
     */
    protected boolean needToXPand(PolylineE6.ParametricStackOfClipped parametricStackOfClipped) {
        if(parametricStackOfClipped==null)
            return true;

        while(parametricStackOfClipped!=null) {
            int i = parametricStackOfClipped.getFromIndex()+1;
            final int f = parametricStackOfClipped.getToIndexIncluded()+1;
            final double[] velocities = getTrail().lazySpeedProfile();
            for (; i < f; i++) {
                if(velocities[i]<0.5)
                    return false;
            }
            parametricStackOfClipped = parametricStackOfClipped.previous();
        }
        return true;
    }

    public short getXpanded() {
        return xpanded;
    }
    public short getMaxpanded() {
        return maxpanded;
    }

    /**
     * Public, so subclass callbacks invoked from event() can read the interval being reported.
     */
    public int currentArr() {
        return arri;
    }
    public int currentDep() {
        return depi;
    }
}
