/*
 * Holds a timestamped guess of where a point lies along a shape: an offset range [min, max], a
 * current position and a speed. Constructors taking a clipped range set pos to the range midpoint.
 * speedTo compares two guesses by the gap between their ranges, and equals and hashCode both use
 * the timestamp, both bounds, the position and the speed.
 */
package com.lorrorio.code.lib.geo.matching;

import com.lorrorio.code.lib.base.OnceUponATimestamp;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

public class ShapeMatchedPositionGuesstimate extends OnceUponATimestamp {

    private static final long serialVersionUID = -8793302768634827269L;

    /**
     * The bounds are final, while pos and speed can still be changed by subclasses or package
     * code.
     */
    public final float        min;
    public final float        max;
    protected float           pos;
    protected float           speed;                                   // m/s

    ShapeMatchedPositionGuesstimate(final TrailPositionEstimate geoCoordinate, final ShapeMatchGuesstimator.Clipped clip) {
        // Speed falls back to 0 when the estimate carries no speed and bearing.
        this(geoCoordinate.getTimestamp(), clip.start, clip.end, (clip.start + clip.end) / 2F,
                geoCoordinate.hasSpeedAndBearing() ? geoCoordinate.getSpeed() : 0);
    }

    ShapeMatchedPositionGuesstimate(final long timestamp, final float speed_m_s, final ShapeMatchGuesstimator.Clipped clip) {
        this(timestamp, clip.start, clip.end, (clip.start + clip.end) / 2F, speed_m_s);
    }

    public ShapeMatchedPositionGuesstimate(final ShapeMatchedPositionGuesstimate match) {
        this(match.t, match.min, match.max, match.pos, match.speed);
    }

    /**
     * @param timestamp the guesstimate timestamp
     * @param min the lower boundary
     * @param max the higher boundary
     */
    protected ShapeMatchedPositionGuesstimate(final long timestamp, final float min, final float max, final float pos, final float speed) {
        super(timestamp);
        this.min = min;
        this.max = max;
        this.pos = pos;
        this.speed = speed;
    }

    @Override
    public String toString() {
        // Example: pos 12.7 and range 0 to 25.4 at t 1000 prints "12m [0,25] at 1000".
        return (int) this.pos + "m [" + (int) this.min + "," + (int) this.max + "] at " + this.t;
    }

    @Override
    public long getTimestamp() {
        return this.t;
    }

    public float getPos() {
        return this.pos;
    }

    /**
     * Both bounds count as inside.
     */
    public boolean contains(final float offset) {
        return this.min <= offset && offset <= this.max;
    }

    public float getMiddle() {
        return (this.min + this.max) / 2F;
    }

    public float getAccuracy() {
        // Half the range width, so a range of 0 to 40 gives 20.
        return (this.max - this.min) / 2F;
    }

    public float getSpeed() {
        return this.speed;
    }

    public float speedTo(final ShapeMatchedPositionGuesstimate next) {
        // Returns a rate only when next is later and starts past this range's end; overlapping,
        // touching or earlier guesses give 0. Example: max 100 and next.min 130, 2000 apart, give
        // 1000 * 30 / 2000 = 15.
        if (next.t > this.t && next.min > this.max) {
            return 1000F * (next.min - this.max) / (next.t - this.t);
        } else {
            return 0;
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Float.floatToIntBits(this.max);
        result = prime * result + Float.floatToIntBits(this.min);
        result = prime * result + Float.floatToIntBits(this.pos);
        result = prime * result + Float.floatToIntBits(this.speed);
        result = prime * result + (int) (this.t ^ (this.t >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        } else if (object == null) {
            return false;
        }
        if (object instanceof ShapeMatchedPositionGuesstimate) {
            final ShapeMatchedPositionGuesstimate that = (ShapeMatchedPositionGuesstimate) object;
            if (that.t != this.t || that.max != this.max || that.min != this.min || that.pos != this.pos || that.speed != this.speed) {
                return false;
            }
            return true;
        }
        return false;
    }

}
