/*
 * Tracks, for a run of consecutive targets, the half-open trail index range during which they are
 * visited, and negotiates that range with neighbouring segments in a doubly linked chain. Bounds
 * come from setBounds and are reconciled at the seam with the previous segment by
 * adjustBoundsWithPrevious or adjustLaxWithPrevious. Repeated fight calls then refine them: each
 * target generates and fights over candidate visits, and the range shrinks to what the targets
 * kept. An empty range marks the segment as skipped, and fight with trySkip searches the gap
 * between its non-skipped neighbours to recover it. The boundsAdjusted flag links these steps: any
 * bounds change makes the next candidate generation re-clip every undecided target.
 */
package net.gartevan.lib.geo.visit;

import java.io.IOException;
import java.util.Iterator;
import java.util.logging.Logger;

import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;
import net.gartevan.lib.log.Dabugggeble;
import net.gartevan.lib.time.CalendarPattern;

/**
 * Subclasses supply the trail and the index window. The segment owns its targets, which read its
 * bounds through the inner class, so moving the bounds moves the search range of every target at
 * once.
 */
public abstract class VisitsDuringSegment implements Dabugggeble {
    private static final Logger log = Logger.getLogger(VisitsDuringSegment.class.getName());

    /**
     * Time cap in milliseconds (30 minutes) passed to every trail rewind and forward step.
     */
    final int maxMillis = 1800_000;
    /**
     * Later targets get consecutive global indexes counted from this one.
     */
    public final int firstTargetGlobalIndex;
    /**
     * Targets in insertion order; an empty set means the segment is outside the target sequence,
     * and most operations then return early.
     */
    final ArraySetOf<VisitsAtTarget> targets;
    /**
     * Raw chain links; the navigation methods walk these and pass over segments that have no
     * targets or no bounds.
     */
    VisitsDuringSegment previous;
    VisitsDuringSegment next;
    int fromTrailIndexIncluded;
    int toTrailIndexExcluded;
    /**
     * Set whenever the bounds change; generateNewCandidates consumes it to re-clip every undecided
     * target, not only those that may expand.
     */
    private transient boolean boundsAdjusted;
    /**
     * Set by tightenBoundsXorClear when an undecided target may still expand; cooking() reads and
     * resets it.
     */
    private transient boolean stillCooking;
    /**
     * Once set by flagIfReallySkipped, fight gives up on this segment for good.
     */
    private transient boolean provenSkipped;

    abstract protected TrailE6WithOrigin getTrail();

    /**
     * Step length used by adjustBoundsWithPrevious when widening adjacent segments toward each
     * other.
     */
    abstract protected double getExpandingTargetIncrementMeters();

    /**
     * This and getEndIndex clamp the window that fight searches when trying to recover a skipped
     * segment.
     */
    abstract protected int getStartIndex();

    abstract protected int getEndIndex();

    /**
     * Called with global target indexes, not trail indexes, to estimate how far skipped targets
     * lie from a neighbour.
     */
    abstract protected double distanceTravelled(int fromIndex, int toIndex);

    /**
     * Builds a placeholder segment with no targets, so notInTargetSequence holds and fight,
     * generateNewCandidates and flagIfReallySkipped do nothing.
     */
    VisitsDuringSegment() {
        this.firstTargetGlobalIndex = 666666;
        this.targets = new ArraySetOf<>(VisitsAtTarget.class, 0);
        clearBounds();
    }

    /**
     * Starts with one target and empty bounds; addTarget registers the target in the set as a side
     * effect of construction.
     */
    VisitsDuringSegment(int firstTargetGlobalIndex, BoxE6 target) {
        this.firstTargetGlobalIndex = firstTargetGlobalIndex; // index in global target sequence, also possible id

        this.targets = new ArraySetOf<>(VisitsAtTarget.class, 8);
        clearBounds();
        addTarget(target);
    }

    /**
     * Returns true if at least one target added candidates. Targets that already have a highlander
     * are left alone. The others are re-clipped only when the bounds moved since the last call or
     * the target may still expand.
     */
    public boolean generateNewCandidates(boolean strict) {
        if (isInTargetSequence() && hasBounds()) {
            boolean xpanded = false;
            for (VisitsAtTarget target : this.targets) {
                if (target.highlander == null) {
                    if (boundsAdjusted || target.mayXpand()) {     // else target is either fixed, or restricted and alone
                        xpanded |= target.clipAndAdd(strict);
                    }
                }
            }
            // Reset here so that an unchanged range is not re-clipped on the next round.
            boundsAdjusted = false;
            return xpanded;
        } else {
            return false;
        }
    }

    public boolean oneTargetIsDefinitiveFirst() {
        for (final VisitsAtTarget target : this.targets) {
            if (target.definitiveFirst) {
                return true;
            }
        }
        return false;
    }

    public boolean oneTargetIsDefinitiveLast() {
        for (final VisitsAtTarget target : this.targets) {
            if (target.definitiveLast) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks a skipped segment as permanently skipped when none of its target boxes, expanded by
     * 80, touches the trail between the given indexes.
     */
    public void flagIfReallySkipped(int fromDistinctIndexIncluded, int toDistinctIndexExcluded) {
        if (notInTargetSequence()) {
            return;
        }
        if (isSkipped() && hasClearlyNoClip(fromDistinctIndexIncluded, toDistinctIndexExcluded)) {
            provenSkipped = true;
        }
    }

    private boolean hasClearlyNoClip(int fromDistinctIndexIncluded, int toDistinctIndexExcluded) {
        for (final VisitsAtTarget target : this.targets) {
            // Any clip means a visit is still possible, so the flag must stay off.
            if (getTrail().clipFast(new BoxE6Impl(target.target).expandBox(80), fromDistinctIndexIncluded, toDistinctIndexExcluded
            ) != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when something changed that the caller should iterate on. With trySkip, a
     * skipped segment searches the window between its non-skipped neighbours. If the expanded
     * boxes clip there, it takes the clip span as new bounds and fights again as a bounded
     * segment. A bounded segment generates candidates, lets each target fight, then tightens.
     */
    public boolean fight(boolean trySkip, boolean strict, boolean tighten) {
        if (notInTargetSequence() || provenSkipped) {
            return false;
        }
        if (isSkipped()) {
            if (trySkip) {
                VisitsDuringSegment previousNotSkipped = getPreviousNotSkipped(true);
                VisitsDuringSegment nextNotSkipped = getNextNotSkipped(true);
                final TrailE6WithOrigin trail = getTrail();

                final int aMin;
                {
                    if (previousNotSkipped == null) {
                        if (nextNotSkipped == null) { // isolated skipped segment, i.e. all targets skipped
                            return false;
                        } else { // first segment skipped
                            if (nextNotSkipped.oneTargetIsDefinitiveFirst()) {
                                return false;
                            }
                            // The window start is rewound from where the next segment begins, once
                            // by distance and once by a millisecond argument of distance / 0.8 *
                            // 1000; for example, 400 gives 500000. The max keeps the shorter
                            // rewind, clamped to the start index.
                            double distanceTravelled = distanceTravelled(this.targets.get(0).targetGlobalIndex, nextNotSkipped.targets.getLast()
                                    .targetGlobalIndex);
                            int rewindMeters = trail.rewindMeters(nextNotSkipped.fromTrailIndexIncluded, distanceTravelled, maxMillis);
                            int rewindMillis = trail.rewindMillis(nextNotSkipped.fromTrailIndexIncluded, (int) (distanceTravelled / 0.8 * 1000.));
                            aMin = Math.max(Math.max(rewindMeters, rewindMillis), getStartIndex());
                        }
                    } else { // not the first segment skipped
                        // Lets the window reach two points back into the previous segment, the
                        // same overlap setBounds tolerates.
                        aMin = Math.max(getStartIndex(), previousNotSkipped.toTrailIndexExcluded - 2);
                    }
                }
                final int aMax;
                {
                    // The case with both neighbours missing has already returned, so
                    // previousNotSkipped is non-null here.
                    if (nextNotSkipped == null) {
                        // last segment skipped:
                        if (previousNotSkipped.oneTargetIsDefinitiveLast()) {
                            return false;
                        }
                        double distanceTravelled = distanceTravelled(previousNotSkipped.targets.get(0).targetGlobalIndex, this.targets.getLast().targetGlobalIndex);
                        int forwardMeters = trail.forwardMeters((previousNotSkipped.toTrailIndexExcluded - 1), distanceTravelled, maxMillis);
                        int forwardMillis = trail.forwardMillis((previousNotSkipped.toTrailIndexExcluded - 1), (int) (distanceTravelled / 0.8 * 1000.));
                        // Forward steps start at the previous segment's last included index. The
                        // smallest index wins, and the +1 makes the end exclusive.
                        aMax = Math.min(Math.min(forwardMeters, forwardMillis), getEndIndex()) + 1;
                    } else {
                        // Mirror of the start: the window may reach up to two points into the next
                        // segment.
                        aMax = Math.min(nextNotSkipped.fromTrailIndexIncluded + 2, getEndIndex());
                    }
                }
                if (aMin < aMax) {
                    final Iterator<VisitsAtTarget> targets = this.targets.iterator();
                    int minIndexIncluded = Integer.MAX_VALUE;
                    int maxIndexExcluded = Integer.MIN_VALUE;
                    while (targets.hasNext()) {
                        final VisitsAtTarget target = targets.next();
                        // Boxes are widened by 80 as in flagIfReallySkipped. The union, from the
                        // first sorted clip's start to the last sorted clip's end over all
                        // targets, becomes the candidate range.
                        final PolylineE6.ParametricStackOfClipped stack = trail.clipFast(new BoxE6Impl(target.getTarget()).expandBox(80), aMin, aMax);
                        if (stack != null) {
                            PolylineE6.ParametricStackOfClipped[] clips = stack.getSortedClips();
                            minIndexIncluded = Math.min(minIndexIncluded, clips[0].getFromIndex());
                            maxIndexExcluded = Math.max(maxIndexExcluded, clips[clips.length - 1].getToIndexIncluded() + 1);
                        }
                    }
                    if (minIndexIncluded < maxIndexExcluded) {
                        boundsAdjusted = true;
                        this.fromTrailIndexIncluded = minIndexIncluded;
                        this.toTrailIndexExcluded = maxIndexExcluded;
                        // The bounds are now non-empty, so the recursion takes the bounded path
                        // below and cannot re-enter this branch.
                        return this.fight(true, strict, tighten);
                    }
                }
            }
            return false;
        }
        // Candidate generation gets the inverted strict flag, while the target fights get it as
        // passed.
        this.generateNewCandidates(!strict);
        for (final VisitsAtTarget target : this.targets) {
            target.fight(strict);
        }
        if (tightenBoundsXorClear(tighten)) {
            return true;
        }
        // When skipping is not being tried, a segment that tightening just cleared reports true so
        // the caller notices.
        return trySkip ? false : isSkipped();
    }

    /**
     * The new target adds itself to targets in its constructor, taking the next local and global
     * index.
     */
    VisitsAtTarget addTarget(BoxE6 targeted) {
        return new VisitsAtTargetImpl(targeted);
    }

    boolean isInTargetSequence() {
        return this.targets.size() > 0;
    }

    public int getTargetsSize() {
        return targets.size();
    }

    boolean notInTargetSequence() {
        return this.targets.isEmpty();
    }

    boolean hasBounds() {
        return this.fromTrailIndexIncluded < this.toTrailIndexExcluded;
    }

    /**
     * Exact complement of hasBounds; cleared bounds (MAX_VALUE, MIN_VALUE) count as skipped.
     */
    boolean isSkipped() {
        return this.fromTrailIndexIncluded >= this.toTrailIndexExcluded;
    }

    /**
     * A time-point-only visit is mapped to trail indexes by skipping forward to its arrival, then
     * from there to its departure, with +1 making the departure point included. Any other visit
     * must clip its visited box within its own range, or an IllegalArgumentException carrying the
     * visit is thrown.
     */
    public void setBounds(Visit of) {
        if (of.isTimePointOnly()) {
            this.fromTrailIndexIncluded = getTrail().skipForwardIncludingRelativeTimestamp(0, of.getArrivalRelativeToMidnight());
            this.toTrailIndexExcluded = 1 + getTrail().skipForwardIncludingRelativeTimestamp(this.fromTrailIndexIncluded, of.getDepartureRelativeToMidnight());
            this.boundsAdjusted = true;
        } else {
            if (!setBounds(of.getVisited(), of.getTrailFromIndex(), of.getTrailToIndexExcluded())) {
                throw new IllegalArgumentException(of.toString());
            }
        }
    }

    /**
     * Returns false and leaves the bounds untouched when the range falls outside the trail or the
     * box does not clip it. On success the bounds are taken, but cleared again if they reach more
     * than two points into the previous or next bounded segment. With a previous end of 50, a
     * start of 47 clears and a start of 48 is kept; both still return true.
     */
    boolean setBounds(BoxE6 targeted, int fromTrailIndexIncluded, int toTrailIndexExcluded) {
        if (fromTrailIndexIncluded < 0) {
            return false;
        }
        if (toTrailIndexExcluded > getTrail().size()) {
            return false;
        }
        if (null == getTrail().clipFast(targeted, fromTrailIndexIncluded, toTrailIndexExcluded)) {
            return false;
        }
        // Neighbours are looked up with withTargets false, so target-less segments that have
        // bounds also constrain.
        final VisitsDuringSegment p = getPreviousNotSkipped(false);
        final VisitsDuringSegment n = getNextNotSkipped(false);
        this.fromTrailIndexIncluded = fromTrailIndexIncluded;
        this.toTrailIndexExcluded = toTrailIndexExcluded;
        if (p != null && p.toTrailIndexExcluded > fromTrailIndexIncluded + 2) {
            log.warning("Ignoring " + this + " incompatible with allegedly previous " + p);
            clearBounds();
        }
        if (n != null && this.toTrailIndexExcluded > n.fromTrailIndexIncluded + 2) {
            log.warning("Ignoring " + this + " incompatible with allegedly next " + n);
            clearBounds();
        }
        this.boundsAdjusted = true;
        return true;
    }

    /**
     * True when each target has chosen its highlander, and also for an empty set.
     */
    public boolean allDone() {
        for (final VisitsAtTarget target : this.targets) {
            if (target.highlander == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Exchanges the inner ends of this segment and the previous target segment. Previous [10,50)
     * and this [40,90) become [10,40) and [50,90). A gap such as [10,30) and [40,90) turns into an
     * overlap: [10,40) and [30,90).
     */
    public void adjustLaxWithPrevious() {
        if (!hasBounds()) {
            return;
        }
        if (!isInTargetSequence()) {
            return;
        }
        final VisitsDuringSegment previous = getPreviousInSequence();
        if (previous == null) {
            return;
        }
        if (previous.hasBounds()) { // not adjusted with next
            int tmp = this.fromTrailIndexIncluded;
            this.fromTrailIndexIncluded = previous.toTrailIndexExcluded;
            previous.toTrailIndexExcluded = tmp;
            this.boundsAdjusted = true;
            previous.boundsAdjusted = true;
        }
        return;
    }

    /**
     * When the previous segment's last target is still undecided, closes the gap at the seam with
     * it. When that target has a highlander, pins this segment's start two points before the
     * previous end instead. Nothing happens once every own target is decided.
     */
    public void adjustBoundsWithPrevious() {
        if (!hasBounds()) {
            return;
        }
        if (!isInTargetSequence()) {
            return;
        }
        if (allDone()) {
            return;
        }
        final VisitsDuringSegment previous = getPreviousInSequence();
        if (previous != null) {
            if (previous.hasBounds()) {
                if (previous.targets.getLast().highlander == null) {
                    // Positive unless this start lies at least two points before the previous end,
                    // so it measures the gap plus the two-point tolerance.
                    int overlap = this.fromTrailIndexIncluded - previous.toTrailIndexExcluded + 2;
                    if (overlap > 0) {
                        double meters = getExpandingTargetIncrementMeters();
                        int back;
                        int forth;
                        boolean skip = true;
                        // keep trimming while the overlap shrinks but stays positive
                        while (skip) {
                            // Each round steps further from the updated ends. Previous end 50 and
                            // start 60 give 12. Steps to 53 and 57 give 6 and are kept. Further
                            // steps to 56 and 54 give 0 and stop, so the ends stay at 53 and 57.
                            back = getTrail().rewindMeters(this.fromTrailIndexIncluded, meters, this.maxMillis);
                            forth = getTrail().forwardMeters(previous.toTrailIndexExcluded, meters, this.maxMillis);
                            int newOverlap = back - forth + 2;
                            if (newOverlap > 0) {
                                if (newOverlap < overlap) {
                                    overlap = newOverlap;
                                    this.fromTrailIndexIncluded = back;
                                    previous.toTrailIndexExcluded = forth;
                                    this.boundsAdjusted = true;
                                } else {
                                    skip = false;
                                }
                            } else {
                                skip = false;
                            }
                        }
                    }
                } else {
                    // A decided previous target fixes the seam, so only this start moves, clamped
                    // at 0.
                    this.fromTrailIndexIncluded = Math.max(0, previous.toTrailIndexExcluded - 2);
                    this.boundsAdjusted = true;
                }
            }
        }
        final VisitsDuringSegment next = getNextInSequence();
        if (next != null) {
            next.hasBounds();
        }
    }

    /**
     * Using MAX_VALUE and MIN_VALUE makes the range empty and lets later min/max folds overwrite
     * both ends.
     */
    void clearBounds() {
        this.fromTrailIndexIncluded = Integer.MAX_VALUE;
        this.toTrailIndexExcluded = Integer.MIN_VALUE;
        this.boundsAdjusted = true;
    }

    /**
     * Read-once: reports a pending stillCooking flag and clears it.
     */
    boolean cooking() {
        if (stillCooking) {
            stillCooking = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true only when the bounds changed. Nothing changes while any undecided target may
     * still expand. Otherwise the bounds become the span of highlanders and candidate lists, from
     * the first arrival to the last departure plus one. With no such span and tighten set, the
     * bounds are cleared instead.
     */
    boolean tightenBoundsXorClear(boolean tighten) {
        if (!isInTargetSequence()) {
            return false;
        }
        if (!hasBounds()) {
            return false;
        }
        // Recomputed from scratch on each call so that an earlier result does not linger.
        stillCooking = false;

        final Iterator<VisitsAtTarget> targets = this.targets.iterator();
        int minIndexIncluded = Integer.MAX_VALUE;
        int maxIndexExcluded = Integer.MIN_VALUE;
        boolean activity = false;
        while (targets.hasNext()) {
            final VisitsAtTarget target = targets.next();
            if (target.highlander == null) {
                stillCooking |= target.mayXpand();
                // After the first expanding target, candidates are no longer folded in; the method
                // then returns false anyway.
                if (!stillCooking && target.hasCandidates()) {
                    activity = true;
                    minIndexIncluded = Math.min(target.candidates.get(0).arri, minIndexIncluded);
                    maxIndexExcluded = Math.max(target.candidates.getLast().depi + 1, maxIndexExcluded);
                }
            } else {
                activity = true;
                minIndexIncluded = Math.min(target.highlander.arri, minIndexIncluded);
                maxIndexExcluded = Math.max(target.highlander.depi + 1, maxIndexExcluded);
            }

        }
        if (stillCooking) {
            return false;
        }
        if (activity) {
            // Both ends are replaced when either end lies outside the span: bounds [10,100) with
            // span [20,80) become [20,80) and the method returns true.
            if (this.fromTrailIndexIncluded < minIndexIncluded || maxIndexExcluded < this.toTrailIndexExcluded) {
                this.fromTrailIndexIncluded = minIndexIncluded;
                this.toTrailIndexExcluded = maxIndexExcluded;
                boundsAdjusted = true;
                return true;
            }
        } else if (tighten) {
            clearBounds();
        }
        return false;
    }

    /**
     * Timestamps relative to midnight of the first and last included trail points; debugPrint
     * calls these only for non-skipped segments.
     */
    public int getMinIncluded() {
        return getTrail().getTimestampRelativeToMidnight(fromTrailIndexIncluded);
    }

    public int getMaxIncluded() {
        return getTrail().getTimestampRelativeToMidnight(toTrailIndexExcluded - 1);
    }

    @Override
    public Appendable debugPrint(Appendable as) throws IOException {
        as.append(this.getClass().getSimpleName()).append('#').append(Integer.toString(this.firstTargetGlobalIndex));
        if (this.isSkipped()) {
            as.append(" skipped");
        } else {
            as.append(' ').append('[')
                    .append(Integer.toString(this.fromTrailIndexIncluded)).append(',')
                    .append(Integer.toString(this.toTrailIndexExcluded)).append('[');
            as.append(' ').append('[');
            {
                as.append(CalendarPattern.HHmmss(getMinIncluded())).append(',');
                as.append(CalendarPattern.HHmmss(getMaxIncluded())).append(']');
            }
        }
        if (this.notInTargetSequence()) {
            as.append('\n').append('\t').append("not in target sequence");
            return as;
        } else {
            for (final VisitsAtTarget t : this.targets) {
                as.append('\n').append('\t').append(t.toString()).append(' ');
            }
            return as;
        }
    }

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }

    public void setPrevious(VisitsDuringSegment previous) {
        this.previous = previous;
    }

    public void setNext(VisitsDuringSegment next) {
        this.next = next;
    }

    /**
     * Nearest earlier segment that has targets, whether or not it has bounds.
     */
    public VisitsDuringSegment getPreviousInSequence() {
        VisitsDuringSegment previous = this.previous;
        while (previous != null) {
            if (!previous.notInTargetSequence()) {
                return previous;
            }
            previous = previous.previous;
        }
        return null;
    }

    /**
     * Nearest earlier segment with bounds; with withTargets true, target-less segments are also
     * passed over.
     */
    public VisitsDuringSegment getPreviousNotSkipped(boolean withTargets) {
        VisitsDuringSegment previous = this.previous;
        while (previous != null) {
            if (previous.isSkipped() || withTargets && previous.notInTargetSequence()) {
            } else {
                return previous;
            }
            previous = previous.previous;
        }
        return null;
    }

    /**
     * Forward mirror of getPreviousInSequence.
     */
    public VisitsDuringSegment getNextInSequence() {
        VisitsDuringSegment next = this.next;
        while (next != null) {
            if (!next.notInTargetSequence()) {
                return next;
            }
            next = next.next;
        }
        return null;
    }

    /**
     * Forward mirror of getPreviousNotSkipped.
     */
    public VisitsDuringSegment getNextNotSkipped(boolean withTargets) {
        VisitsDuringSegment next = this.next;
        while (next != null) {
            if (next.isSkipped() || withTargets && next.notInTargetSequence()) {
            } else {
                return next;
            }
            next = next.next;
        }
        return null;
    }

    /**
     * Target bound to its enclosing segment. Trail and bounds are read live from the segment, so
     * bounds changes there take effect on the target's next call.
     */
    private class VisitsAtTargetImpl extends VisitsAtTarget {
        final short localIndex;

        private VisitsAtTargetImpl(BoxE6 targeted) {
            // The size is read before addUnique, so the first target gets firstTargetGlobalIndex
            // and local index 0, the next one gets +1, and so on.
            super((short) (VisitsDuringSegment.this.firstTargetGlobalIndex + VisitsDuringSegment.this.targets.shize()), targeted);
            this.localIndex = VisitsDuringSegment.this.targets.shize();
            VisitsDuringSegment.this.targets.addUnique(this);
        }

        @Override
        public TrailE6WithOrigin getTrail() {
            return VisitsDuringSegment.this.getTrail();
        }

        @Override
        public int getFromTrailIncluded() {
            return VisitsDuringSegment.this.fromTrailIndexIncluded;
        }

        @Override
        public int getToTrailIndexExcluded() {
            return VisitsDuringSegment.this.toTrailIndexExcluded;
        }

        /**
         * When get yields null past the last local target, the chain continues with the first
         * target of the next segment that has targets.
         */
        @Override
        public VisitsAtTarget nextInSequence() {
            VisitsAtTarget next = VisitsDuringSegment.this.targets.get(localIndex + 1);
            if (next == null) {
                final VisitsDuringSegment nextSegment = VisitsDuringSegment.this.getNextInSequence();
                if (nextSegment == null) {
                    return null;
                } else {
                    return nextSegment.targets.get(0);
                }
            } else {
                return next;
            }
        }

        /**
         * When get yields null before the first local target, the chain continues with the last
         * target of the previous segment that has targets.
         */
        @Override
        public VisitsAtTarget previousInSequence() {
            VisitsAtTarget previous = VisitsDuringSegment.this.targets.get(localIndex - 1);
            if (previous == null) {
                final VisitsDuringSegment previousSegment = VisitsDuringSegment.this.getPreviousInSequence();
                if (previousSegment == null) {
                    return null;
                } else {
                    return previousSegment.targets.getLast();
                }
            } else {
                return previous;
            }
        }

        private VisitsDuringSegment getZone() {
            return VisitsDuringSegment.this;
        }
    }
}
