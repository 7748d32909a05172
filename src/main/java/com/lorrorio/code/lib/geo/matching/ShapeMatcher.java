/*
 * Tracks one moving position against one trail shape and keeps a running verdict on whether it
 * follows the shape. Each fix that passes the superclass and bounds filters reaches
 * updateTrajectory. There it grows a search box around the fix until the shape can be clipped,
 * feeds the result into the trajectory tree (or only dry-runs it after the last try), and records
 * a Meta entry in a set trimmed to patternSize. computeDV8 then reads those entries through the
 * diverging, wrongWay, glitching, converging, parallel and moving tests to enter or leave the
 * deviating state held in dv8since, lastDeviatePosition and deviateMeters.
 */
package com.lorrorio.code.lib.geo.matching;

import com.lorrorio.code.lib.base.OnceUponATimestamp;
import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.TrailMatcher;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.geo.model.TrailShape;

import java.util.Iterator;
import java.util.logging.Logger;

public class ShapeMatcher extends TrailMatcher {

    private static final long serialVersionUID = 1L;
    protected static final Logger log = Logger.getLogger("ShapeMatcher");

    public static final int MAX_TRIES = 10;
    public static final float DEVIATION_DISTANCE = 80f;
    public static final float ACCURATE_DISTANCE = 13.37f;
    public static final int PATTERN = 15;

    /**
     * bounds and shape are transient, so after deserialization they stay null until onReload
     * supplies a shape.
     */
    protected transient BoundingBox bounds;

    protected final ShapeMatchedTrajectory current;
    protected final TimeSortedSet<Meta> meta;
    protected final int patternSize;

    protected Long dv8since;
    protected TrailPositionEstimate lastDeviatePosition;
    protected Float deviateMeters;

    protected transient TrailShape shape;

    /**
     * The trajectory gets DEVIATION_DISTANCE as tMin and the shape's end offset as
     * maxBackDistance.
     */
    public ShapeMatcher(TrailShape shape) {
        this(shape, new ShapeMatchedTrajectory(DEVIATION_DISTANCE, shape.getEndOffset()), PATTERN);
    }

    protected ShapeMatcher(TrailShape shape, ShapeMatchedTrajectory existing, int patternSize) {
        if (shape == null) {
            throw new IllegalArgumentException("Missing shape");
        }
        this.patternSize = patternSize;
        meta = new TimeSortedSet<>();
        // onReload sets only shape and bounds, so running it before current is assigned is fine;
        // it reads neither current nor meta.
        onReload(shape);
        current = existing;
    }

    protected void computeBounds() {
        // The latitude margin is a fixed angle, while the longitude margin is divided by the
        // cosine of the shape centre's latitude, so it widens in degrees away from the equator.
        double cosLat = Math.cos(Math.toRadians((bounds = shape.getBounds()).getCenterPoint().getLatitude()));
        // 160 m margin around the shape
        float dLatDeg = (float) Math.toDegrees(2.511376e-05F);
        float dLonDeg = (float) Math.toDegrees(160.0 / (cosLat * 6.371009E06));

        bounds.expand(dLatDeg, dLonDeg);
    }

    public ShapeMatchedPositionGuesstimate[] getBestBranch() {
        return current.getBestBranch();
    }

    /**
     * Compares by reference: the same instance returns false and keeps the bounds. A first or
     * different shape is stored, its bounds are recomputed and true is returned.
     */
    public boolean onReload(TrailShape s) {
        TrailShape was = shape;
        if (was == null) {
            shape = s;
            computeBounds();
            return true;
        } else {
            if (was != s) {
                log.info("Shape pointer missmatch");
                shape = s;
                computeBounds();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    protected boolean filterOut(float latitude, float longitude, float accuracy, long time, int speed) {
        // A fix that passes the superclass filters is still rejected when it lies outside the
        // expanded shape bounds.
        if (super.filterOut(latitude, longitude, accuracy, time, speed)) {
            return true;
        } else {
            boolean outOfBounds = !bounds.contains(latitude, longitude);

            if (outOfBounds) {
                log.fine(latitude + ";" + longitude + " too far from " + this);
            }

            return outOfBounds;
        }
    }

    @Override
    protected void updateTrajectory(float latitude, float longitude, float accuracy, long time, float speed) {
        super.updateTrajectory(latitude, longitude, accuracy, time, speed);

        // The absolute fix time is passed as dt, so maxDt follows how far it lies beyond the
        // tree's tMax.
        current.setMaxDt(time);

        Meta m = new Meta(accuracy, time);
        ShapeMatchGuesstimator.Clipped clipped = makeConstraints(latitude, longitude, m);

        // After all tries, even a fit found at the widest radius is only dry-run and never changes
        // the tree.
        if (m.tries >= MAX_TRIES) {
            m.result = current.dryRun(clipped, time, speed);
        } else {
            m.result = current.insert(clipped, time, speed);
            // pos and index are recorded only when an insert leaves a best node; other entries
            // keep pos null, which wrongWay skips.
            if (current.hasBest()) {
                TrajectoryNode best = current.getBest();

                m.pos = best.getMiddle();
                m.index = best.index;
            }
        }

        // Keeps at most patternSize entries, the history behind every pattern test in computeDV8.
        if (meta.add(m)) {
            meta.trimToSize(patternSize);
        } else {
            log.severe("Cannot add " + m + " to " + meta);
        }

        computeDV8(latitude, longitude, accuracy, time);
    }

    /**
     * Grows a search radius around the fix try by try and clips the shape to a box of that
     * half-width. It stops at the first non-empty clip or once the radius exceeds
     * DEVIATION_DISTANCE. m.tries and m.distance stay on the Meta. If every try fails, tries ends
     * at MAX_TRIES + 1, so the caller dry-runs a null chain and gets NOTHING.
     */
    protected ShapeMatchGuesstimator.Clipped makeConstraints(float latitude, float longitude, Meta m) {
        float deltaLatDeg = 0f;
        float deltaLonDeg = 0f;
        double cosLat = Math.cos(Math.toRadians(latitude));
        ShapeMatchGuesstimator.Clipped clipped = null;

        while (clipped == null && ++m.tries <= MAX_TRIES) {
            m.distance = increaseAccuracy(m);
            if (m.distance > DEVIATION_DISTANCE) {
                break;
            }
            // Meters to degrees on a sphere of that radius; the longitude half-width is divided by
            // cos(latitude) to span the same ground distance.
            deltaLatDeg = (float) Math.toDegrees(m.distance / 6.371009E06F);
            deltaLonDeg = (float) Math.toDegrees(m.distance / (6.371009E06 * cosLat));
            clipped = ShapeMatchGuesstimator.clipFast(shape, longitude - deltaLonDeg, latitude - deltaLatDeg, longitude + deltaLonDeg, latitude + deltaLatDeg);
        }
        return clipped;
    }

    /**
     * For accuracy 5 the radius runs 5, 10, 15, 20, 22, 24.2, 26.6, 29.3 and 32.2, then 80 on the
     * tenth try. An accuracy above 80 ends the search on the first try.
     */
    protected float increaseAccuracy(Meta m) {
        if (m.tries <= 1) {
            return m.accuracy;
        }
        if (m.tries >= MAX_TRIES) {
            // meters max
            return DEVIATION_DISTANCE;
        }
        if (m.distance < 6f) {
            return 10f;
        }
        if (m.distance < 11f) {
            return 15f;
        }
        if (m.distance < 16f) {
            return 20f;
        }
        return m.distance * 1.1f;
    }

    /**
     * Also true when the trajectory holds only its root, even with no deviation recorded.
     */
    public boolean isDeviating() {
        return dv8since != null || current.isEmpty();
    }

    /**
     * @return true for negative movement (takes into account back-skipping history)
     */
    public boolean wrongWay() {
        // Walks entries from the first, summing position and time differences between consecutive
        // entries that both have a position; an entry without one is passed over. It reports wrong
        // way only for net backward movement whose rate stays below maxSpeed, so a fast backward
        // jump does not count.
        if (meta.isEmpty()) {
            return false;
        } else {
            long ms = 0;
            float delta = 0;
            Iterator<Meta> it = meta.iterator();
            Meta m = it.next();

            while (it.hasNext()) {
                Meta n = it.next();
                if (n.pos != null && m.pos != null) {// we have a position
                    delta += n.pos - m.pos;
                    ms += n.t - m.t;
                    m = n;
                } else if (m.pos == null) {
                    m = n;
                }
            }

            if (delta < 0 && -delta * 1000f / ms < current.maxSpeed) {
                log.fine("Wrong way!");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * An empty history counts as diverging. Otherwise the newest entry must have found nothing
     * (NOTHING or COULD_BE) with accuracy below ACCURATE_DISTANCE. The method then steps back
     * through up to radius + 1 older accurate entries and answers false as soon as one needed more
     * tries than the accurate entry after it.
     */
    public boolean diverging(int radius) {
        if (meta.isEmpty()) {
            return true;
        } else {
            int diff = radius;
            Iterator<Meta> it = meta.descendingIterator();
            Meta m = it.next();

            if (m.result == ShapeMatchedTrajectory.InsertResult.NOTHING || m.result == ShapeMatchedTrajectory.InsertResult.COULD_BE) {
                if (m.accuracy < ACCURATE_DISTANCE) {
                    while (it.hasNext() && diff >= 0) {
                        Meta n = it.next();
                        if (n.accuracy < ACCURATE_DISTANCE) {
                            diff--;
                            if (n.tries > m.tries) {
                                return false;
                            }
                            m = n;
                        }
                    }
                    log.fine("Diverging");
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Needs a newest entry that moved along in under 4 tries with accuracy below
     * ACCURATE_DISTANCE. It sums forward position and time over up to radius + 1 older accurate
     * MOVE_ALONG entries, and fails if, while the newer entry took more than 2 tries, an older one
     * took fewer. The summed advance must exceed the unused part of radius (radius 5 with 3
     * entries matched needs more than 2), at a rate under maxSpeed.
     */
    public boolean converging(int radius) {
        if (meta.isEmpty()) {
            return false;
        } else {
            Iterator<Meta> it = meta.descendingIterator();
            Meta m = it.next();
            int diff = radius;
            float delta = 0;
            long h = 0;

            // this one was accurate
            if (m.tries < 4 && m.accuracy < ACCURATE_DISTANCE && m.result == ShapeMatchedTrajectory.InsertResult.MOVE_ALONG) {
                while (it.hasNext() && diff >= 0) {
                    Meta n = it.next();
                    if (n.accuracy < ACCURATE_DISTANCE && n.result == ShapeMatchedTrajectory.InsertResult.MOVE_ALONG) {
                        diff--;
                        if (m.tries > 2 && n.tries < m.tries) {
                            return false;
                        } else {
                            delta += m.pos - n.pos;
                            h += m.t - n.t;
                            m = n;
                        }
                    }
                }
                log.fine("Converging");
                return delta > diff && delta * 1000f / h < current.maxSpeed;
            } else {
                return false;
            }
        }
    }

    /**
     * NOTHING falls through the switch and adds 2; JUMP, TIMETRAVEL and WHATEVER add 1; MOVE_ALONG
     * and COULD_BE add nothing. It is glitching once the score reaches patternSize, 15 with
     * PATTERN.
     */
    public boolean glitching() {
        int count = 0;
        for (Meta m : meta) {
            switch (m.result) {
                case NOTHING: {
                    count++;
                }
                case JUMP:
                case TIMETRAVEL:
                case WHATEVER: {
                    count++;
                }
            }
        }

        if (count >= patternSize) {
            log.fine("Glitching");
            return true;
        } else {
            return false;
        }
    }


    /**
     * With patternSize 15 the threshold is 12.5, so at least 13 MOVE_ALONG entries are needed.
     */
    public boolean moving() {
        int count = 0;
        for (Meta m : meta) {
            if (m.result == ShapeMatchedTrajectory.InsertResult.MOVE_ALONG) {
                count++;
            }
        }

        if (count >= patternSize * .9 - 1) {
            log.fine("Moving");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Every entry must be MOVE_ALONG with a search distance within radius. The summed forward
     * movement must then exceed the entry count, for example more than 15 over 15 entries.
     */
    public boolean parallel(float radius) {
        if (meta.isEmpty()) {
            return false;
        } else {
            Iterator<Meta> it = meta.iterator();
            Meta m = it.next();

            if (m.result == ShapeMatchedTrajectory.InsertResult.MOVE_ALONG && m.distance <= radius) {
                float delta = 0;

                while (it.hasNext()) {
                    Meta n = it.next();
                    if (n.result != ShapeMatchedTrajectory.InsertResult.MOVE_ALONG || n.distance > radius) {
                        log.fine("Not parallel");
                        return false;
                    } else {
                        delta += n.pos - m.pos;
                    }
                    m = n;
                }
                return delta > meta.size();
            } else {
                return false;
            }
        }
    }

    /**
     * The first call only records dv8since and returns true. The next one anchors
     * lastDeviatePosition with deviateMeters at zero. Later calls add a hop only when its distance
     * exceeds both accuracies plus half of DEVIATION_DISTANCE: 70 m between fixes of accuracy 5
     * and 10 counts, since 70 - 15 > 40.
     */
    protected boolean deviating(float latitude, float longitude, float accuracy, long time) {
        if (dv8since == null) {
            dv8since = time;
            return true;
        } else {
            TrailPositionEstimate c = new TrailPositionEstimate(latitude, longitude, Float.valueOf(accuracy), time);

            if (deviateMeters == null) {
                lastDeviatePosition = c;
                deviateMeters = 0f;
            } else {
                float deviation = FlatSphericalEarth.fastDistance(c, lastDeviatePosition);

                if (deviation - lastDeviatePosition.getAccuracy() - c.getAccuracy() > DEVIATION_DISTANCE / 2) {
                    deviateMeters += deviation;
                    lastDeviatePosition = c;
                }
            }
            return false;
        }
    }

    /**
     * Clears all three fields, so the next deviating call starts over by setting dv8since.
     */
    protected void stopDeviating() {
        dv8since = null;
        lastDeviatePosition = null;
        deviateMeters = null;
    }

    /**
     * Returns whether this fix leaves the matcher deviating. While deviating, any newest result
     * other than MOVE_ALONG keeps it so, and a MOVE_ALONG ends it only if converging, parallel or
     * moving agrees. While not deviating, a MOVE_ALONG with under 4 tries and accuracy below half
     * of DEVIATION_DISTANCE keeps tracking; otherwise diverging, wrongWay or glitching start a
     * deviation.
     */
    protected boolean computeDV8(float latitude, float longitude, float accuracy, long time) {
        boolean wasDV8 = isDeviating();

        if (shape == null || current.isEmpty()) {
            deviating(latitude, longitude, accuracy, time);
            return true;
        }

        Meta last = meta.getLastUnsafe();

        if (wasDV8) {
            if (last.result != ShapeMatchedTrajectory.InsertResult.MOVE_ALONG) {
                deviating(latitude, longitude, accuracy, time);
                return true;
            } else {
                if (converging(5) || parallel(26) || moving()) {
                    stopDeviating();
                    return false;
                } else {
                    deviating(latitude, longitude, accuracy, time);
                    return true;
                }
            }
        } else {
            if (last.result == ShapeMatchedTrajectory.InsertResult.MOVE_ALONG && last.tries < 4 && last.accuracy < DEVIATION_DISTANCE / 2) {
                return false;
            } else {
                if (diverging(5) || wrongWay() || glitching()) {
                    deviating(latitude, longitude, accuracy, time);
                    return true;
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * @return total deviation (filtered) or null
     */
    public Float getDeviateMeters() {
        return deviateMeters;
    }

    /**
     * Maps the best node's guesstimate back onto the shape.
     */
    public TrailPositionEstimate guesstimate() {
        return ShapeMatchGuesstimator.match(shape, guess());
    }

    public ShapeMatchedPositionGuesstimate guess() {
        return current.guesstimate();
    }

    /**
     * Fills buffer with the newest best-branch nodes, using the sizing rule of
     * ShapeMatchedTrajectory.getBestBranch(array).
     */
    public ShapeMatchedPositionGuesstimate[] guess(ShapeMatchedPositionGuesstimate[] buffer) {
        return current.getBestBranch(buffer);
    }

    public ShapeMatchedPositionGuesstimate deviatingPosition() {
        return new ShapeMatchedPositionGuesstimate(getLastTime(), -1, -1, -1, 0);
    }

    public float getBestBranchAverageSpeed() {
        return current.getBranchAverageSpeed(current.getBest());
    }


    @Override
    public String toString() {
        return isDeviating() ? "Deviating since " + dv8since + " on " + shape : guess() + " on " + shape;
    }

    public long deviateSince() {
        return dv8since == null ? 0 : dv8since;
    }

    public long getLastTrajectoryTime() {
        return current == null ? 0 : current.getTimestamp();
    }


    public TrailShape getShape() {
        return shape;
    }

    /**
     * One record per fix: its accuracy and time, the last search radius and try count from
     * makeConstraints, the insert or dry-run result, and the best node's middle and index when
     * there was one.
     */
    public static class Meta extends OnceUponATimestamp {
        private static final long serialVersionUID = 4843066580716769304L;
        final float accuracy;
        Float pos;
        int index;
        float distance;
        int tries;
        ShapeMatchedTrajectory.InsertResult result;

        private Meta(float accuracy, long time) {
            super(time);
            this.accuracy = accuracy;
        }

        /**
         * A null position reads as 0.
         */
        float getPos() {
            return pos == null ? 0 : pos.floatValue();
        }

        public String toString() {
            return result + "(" + tries + "):" + pos + "m";
        }

        public ShapeMatchedTrajectory.InsertResult getResult() {
            return result;
        }

        /**
         * Identity equality, so two entries with equal fields still count as different.
         */
        public boolean equals(Object o) {
            return this == o;
        }
    }

}
