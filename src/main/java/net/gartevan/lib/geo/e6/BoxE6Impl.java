/*
 * Gives BoxE6 a mutable backing of four int fields that callers reshape in place, and most
 * mutators return this so calls can be chained. A box can start from makeInvalid and grow point by
 * point, or start from the all-zero makeEmpty state and be overwritten by the first expandBox. It
 * can also be padded by meters or clipped by intersect. compareTo sorts another box into a
 * Comparesult from the outcodes of that box's two corners, and serialization writes the sides as
 * four ints.
 */
package net.gartevan.lib.geo.e6;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/** Cohen-Sutherland outcodes
 */
public class BoxE6Impl implements BoxE6, Externalizable {
	/**
	 * LEFT and RIGHT test longitude, and BOTTOM and TOP test latitude. WRAPS has all four bits
	 * set.
	 */
	public static final int INSIDE	= 0b0000;
	public static final int LEFT	= 0b0001;
	public static final int RIGHT	= 0b0010;
	public static final int BOTTOM	= 0b0100;
	public static final int TOP		= 0b1000;
	public static final int WRAPS	= LEFT | RIGHT | BOTTOM | TOP;

	private static final long serialVersionUID = 1L;

	@Override
	public int getMinLatE6() {
		return minLatE6;
	}

	@Override
	public int getMaxLatE6() {
		return maxLatE6;
	}

	@Override
	public int getMinLonE6() {
		return minLonE6;
	}

	@Override
	public int getMaxLonE6() {
		return maxLonE6;
	}

	protected int minLatE6, maxLatE6, minLonE6, maxLonE6;

	public enum Comparesult {
		DISJOINT, SAME_STRICT, CONTAINS, CONTAINED, INTERSECTS
	}

	/**
	 * Leaves all four sides at zero, the empty state. The ObjectInput constructor starts from this
	 * state and then reads the sides.
	 */
	@Deprecated
	public BoxE6Impl() {
	}

	public BoxE6Impl(int minLatE6, int maxLatE6, int minLonE6, int maxLonE6) {
		this.minLatE6 = minLatE6;
		this.maxLatE6 = maxLatE6;
		this.minLonE6 = minLonE6;
		this.maxLonE6 = maxLonE6;
	}

	public BoxE6Impl(BoxE6 box) {
		this(box.getMinLatE6(), box.getMaxLatE6(), box.getMinLonE6(), box.getMaxLonE6());
	}

	public BoxE6Impl(ObjectInput in) throws IOException {
		this();
		readExternal(in);
	}

	public static BoxE6Impl makeEmpty() {
		return new BoxE6Impl(0, 0, 0, 0);
	}

	public static BoxE6Impl makeInvalid() {
		// Min sides start at Integer.MAX_VALUE and max sides at Integer.MIN_VALUE, so the first
		// expandBoxToInclude sets every side to that point. For (5, 7) every comparison succeeds,
		// which gives min and max lat 5 and min and max lon 7.
		return new BoxE6Impl(Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE);
	}

	public BoxE6Impl intersect(BoxE6 box) {
		// Each side can only move inward. When the boxes do not overlap, a min ends up above its
		// max and isValid returns false.
		minLatE6 = Math.max(minLatE6, box.getMinLatE6());
		maxLatE6 = Math.min(maxLatE6, box.getMaxLatE6());
		minLonE6 = Math.max(minLonE6, box.getMinLonE6());
		maxLonE6 = Math.min(maxLonE6, box.getMaxLonE6());
		return this;
	}

	/**
	 * @param rangeMeters
	 * @return this box, grown by rangeMeters on every side
	 */
	public BoxE6Impl expandBox(double rangeMeters) {
		int deltaLatE6 = EarthE6.deltaLatE6(rangeMeters);
		// The longitude delta is taken at the latitude of the southern edge, so both longitude
		// sides move by the same E6 amount.
		int deltaLonE6 = EarthE6.deltaLonE6(rangeMeters, minLatE6);
		minLatE6 = EarthE6.safeLatitude(minLatE6 - deltaLatE6);
		maxLatE6 = EarthE6.safeLatitude(maxLatE6 + deltaLatE6);
		minLonE6 = EarthE6.safeLongitude(minLonE6 - deltaLonE6);
		maxLonE6 = EarthE6.safeLongitude(maxLonE6 + deltaLonE6);
		return this;
	}

	public void reset(int minLatE6, int maxLatE6, int minLonE6, int maxLonE6) {
		this.minLatE6 = minLatE6;
		this.maxLatE6 = maxLatE6;
		this.minLonE6 = minLonE6;
		this.maxLonE6 = maxLonE6;
	}

	public void reset(BoxE6 box) {
		reset(box.getMinLatE6(), box.getMaxLatE6(), box.getMinLonE6(), box.getMaxLonE6());
	}

	public boolean expandSidesIfLessThan(double rangeMeters) {
		int deltaLatE6 = EarthE6.deltaLatE6(rangeMeters);
		int deltaLonE6 = EarthE6.deltaLonE6(rangeMeters, minLatE6);
		boolean changed = false;
		int minLatE6 = this.minLatE6;
		int minLonE6 = this.minLonE6;
		int maxLatE6 = this.maxLatE6;
		int maxLonE6 = this.maxLonE6;
		// Pads an axis only when its span is below the range, and splits the shortfall evenly. A
		// span of 100 with a range of 300 moves each side out by 100, which leaves a span of 300.
		if (maxLatE6 - minLatE6 < deltaLatE6) {
			minLatE6 = EarthE6.safeLatitude((int) (minLatE6 - (deltaLatE6 - maxLatE6 + minLatE6) * 0.5));
			// Reads the fields rather than the locals, because the local minLatE6 was just changed
			// and would distort the shortfall.
			maxLatE6 = EarthE6.safeLatitude((int) (this.maxLatE6 + (deltaLatE6 - this.maxLatE6 + this.minLatE6) * 0.5));
			changed = true;
		}
		if (maxLonE6 - minLonE6 < deltaLonE6) {
			minLonE6 = EarthE6.safeLongitude((int) (minLonE6 - (deltaLonE6 - maxLonE6 + minLonE6) * 0.5));
			maxLonE6 = EarthE6.safeLongitude((int) (this.maxLonE6 + (deltaLonE6 - this.maxLonE6 + this.minLonE6) * 0.5));
			changed = true;
		}
		this.minLatE6 = minLatE6;
		this.minLonE6 = minLonE6;
		this.maxLatE6 = maxLatE6;
		this.maxLonE6 = maxLonE6;
		return changed;
	}

	public BoxE6Impl expandBox(BoxE6 box) {
		return expandBox(box.getMinLatE6(), box.getMaxLatE6(), box.getMinLonE6(), box.getMaxLonE6());
	}

	public BoxE6Impl expandBoxToInclude(int latE6, int lonE6) {
		if (latE6 < minLatE6) {
			minLatE6 = latE6;
		}
		if (latE6 > maxLatE6) {
			maxLatE6 = latE6;
		}
		if (lonE6 < minLonE6) {
			minLonE6 = lonE6;
		}
		if (lonE6 > maxLonE6) {
			maxLonE6 = lonE6;
		}
		return this;
	}

	public BoxE6Impl expandBox(int minLatE6u, int maxLatE6u, int minLonE6u, int maxLonE6u) {
		// we're building a box from zero
		if (minLatE6 == 0 && maxLatE6 == 0 && minLonE6 == 0 && maxLonE6 == 0) {
			minLatE6 = minLatE6u;
			maxLatE6 = maxLatE6u;
			minLonE6 = minLonE6u;
			maxLonE6 = maxLonE6u;
			return this;
		}
		if (minLatE6u < minLatE6) {
			minLatE6 = minLatE6u;
		}
		if (minLonE6u < minLonE6) {
			minLonE6 = minLonE6u;
		}
		if (maxLonE6u > maxLonE6) {
			maxLonE6 = maxLonE6u;
		}
		if (maxLatE6u > maxLatE6) {
			maxLatE6 = maxLatE6u;
		}
		return this;
	}

	public static int outcode(int lonE6, int latE6, int minLonE6, int minLatE6, int maxLonE6, int maxLatE6) {
		int code = INSIDE;
		if (lonE6 < minLonE6) {
			code |= LEFT;
		} else if (lonE6 > maxLonE6) {
			code |= RIGHT;
		}
		if (latE6 < minLatE6) {
			code |= BOTTOM;
		} else if (latE6 > maxLatE6) {
			code |= TOP;
		}
		return code;
	}

	public Comparesult compareTo(BoxE6 box2) {
		int outcodeA = outcode(box2.getMinLonE6(), box2.getMinLatE6(), minLonE6, minLatE6, maxLonE6, maxLatE6);
		int outcodeB = outcode(box2.getMaxLonE6(), box2.getMaxLatE6(), minLonE6, minLatE6, maxLonE6, maxLatE6);
		// A shared bit means both corners lie beyond the same side, so box2 cannot overlap this
		// box.
		if ((outcodeA & outcodeB) > 0) {
			return Comparesult.DISJOINT;
		}
		int combined = outcodeA | outcodeB;
		// For a box2 whose min is not above its max, all four bits require its south-west corner
		// to be below and left of this box and its north-east corner above and right. A box2 that
		// shares an edge with this box sets fewer bits and falls through to INTERSECTS.
		if (combined == WRAPS) {
			// box2 contains this
			return Comparesult.CONTAINED;
		} else if (combined == INSIDE) {
			if (minLatE6 == box2.getMinLatE6() && maxLatE6 == box2.getMaxLatE6() && minLonE6 == box2.getMinLonE6() && maxLonE6 == box2.getMaxLonE6()) {
				return Comparesult.SAME_STRICT;
			}
			// both corners of box2 lie inside this
			return Comparesult.CONTAINS;
		}
		return Comparesult.INTERSECTS;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// readExternal reads the same four ints in this same order, so the two methods must change
		// together.
		out.writeInt(maxLonE6);
		out.writeInt(maxLatE6);
		out.writeInt(minLonE6);
		out.writeInt(minLatE6);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		maxLonE6 = in.readInt();
		maxLatE6 = in.readInt();
		minLonE6 = in.readInt();
		minLatE6 = in.readInt();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		return toStringBuilder(sb).toString();
	}

}
