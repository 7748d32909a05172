/*
 * Treats a latitude/longitude box as four int sides in millionths of a degree and builds every
 * other operation on those four getters: overlap and containment tests, corners and center, an
 * approximate perimeter, text for debugging and for Overpass QL, and a search for the first
 * polyline vertex inside. Point containment is strict but box containment is inclusive, so a point
 * on an edge is outside while a box sharing that edge is inside.
 */
package net.gartevan.lib.geo.e6;

import java.io.IOException;

import net.gartevan.lib.geo.trail.TrailE6WithOrigin;
import net.gartevan.lib.log.Dabugggeble;

public interface BoxE6 extends Dabugggeble {
	int getMaxLatE6();

	int getMaxLonE6();

	int getMinLatE6();

	int getMinLonE6();

	default boolean disjoint(BoxE6 box2) {
		// Boxes that only touch along an edge are not disjoint, because every comparison is
		// strict: a max lat of 10 against another box's min lat of 10 gives false.
		return getMaxLatE6() < box2.getMinLatE6() || getMinLatE6() > box2.getMaxLatE6() || getMaxLonE6() < box2.getMinLonE6() || getMinLonE6() > box2.getMaxLonE6();
	}

	default double perimeter() {
		// The two horizontal edges are measured on their own, since the same longitude span is
		// shorter at the higher latitude. The west edge is doubled to stand for the east edge,
		// which has the same length.
		return EarthE6.meters(getMinLatE6(), getMinLonE6(), getMinLatE6(), getMaxLonE6()) //
				+ EarthE6.meters(getMaxLatE6(), getMinLonE6(), getMaxLatE6(), getMaxLonE6()) //
				+ EarthE6.meters(getMinLatE6(), getMinLonE6(), getMaxLatE6(), getMinLonE6()) * 2;
	}

	default PointE6 center() {
		return new PointE6((getMinLatE6() + getMaxLatE6()) / 2, (getMinLonE6() + getMaxLonE6()) / 2);
	}

	/**
	 * uses inclusion criteria: > and < not >= and <=
	 */
	default boolean contains(int latE6, int lonE6) {
		return latE6 > getMinLatE6() && latE6 < getMaxLatE6() && lonE6 > getMinLonE6() && lonE6 < getMaxLonE6();
	}

	/**
	 * @return true if target box entirely within this box
	 */
	default boolean contains(BoxE6 target) {
		return target.getMinLatE6() >= getMinLatE6() && target.getMaxLatE6() <= getMaxLatE6() //
				&& target.getMinLonE6() >= getMinLonE6() && target.getMaxLonE6() <= getMaxLonE6();
	}

	default PointE6 getSouthWest() {
		return new PointE6(getMinLatE6(), getMinLonE6());
	}

	default PointE6 getNorthEast() {
		return new PointE6(getMaxLatE6(), getMaxLonE6());
	}

	default PointE6 getSouthEast() {
		return new PointE6(getMinLatE6(), getMaxLonE6());
	}

	default PointE6 getNorthWest() {
		return new PointE6(getMaxLatE6(), getMinLonE6());
	}

	/**
	 * A box with all sides zero counts as empty. BoxE6Impl.expandBox treats the same state as a
	 * box still waiting to be built.
	 */
	default boolean	isEmpty() {
		return getMinLatE6() == 0 && getMaxLatE6() == 0 && getMinLonE6() == 0
				&& getMaxLonE6() == 0;
	}

	default boolean isValid() {
		// A box whose min equals its max on an axis, such as a single point, still passes unless
		// it is the all-zero box.
		return getMinLatE6() <= getMaxLatE6() && getMinLonE6() <= getMaxLonE6() && !isEmpty();
	}

	@Override
	default Appendable debugPrint(Appendable appendable) throws IOException {
		return debugPrintNeSw(Dabugggeble.super.debugPrint(appendable).append(' '));
	}

	default Appendable debugPrintNeSw(Appendable appendable) throws IOException {
		appendable.append("ne:").append(Float.toString(getMaxLatE6() / 1e6f)).append(" ").append(Float.toString(getMaxLonE6() / 1e6f)).append(',');
		appendable.append("sw:").append(Float.toString(getMinLatE6() / 1e6f)).append(" ").append(Float.toString(getMinLonE6() / 1e6f));
		return appendable;
	}

	default void overpassQL(Appendable appendable) throws IOException {
		// Writes south, west, north and east in degrees, the order that Overpass QL's bbox setting
		// takes.
		appendable.append("[bbox:");
		appendable.append(Float.toString(getMinLatE6() / 1e6f)).append(',');
		appendable.append(Float.toString(getMinLonE6() / 1e6f)).append(',');
		appendable.append(Float.toString(getMaxLatE6() / 1e6f)).append(',');
		appendable.append(Float.toString(getMaxLonE6() / 1e6f));
		appendable.append(']');
	}

	default int findFirstIndex(int start, int endExclusive, TrailE6WithOrigin polyline) {
		int i = Math.max(0, start);
		// The loop stops before endExclusive. The range is also clamped to the polyline size.
		// Returns -1 when no vertex lies strictly inside.
		int endExc = Math.min(polyline.size(), endExclusive);
		for (; i < endExc; i++) {
			// A vertex lying on an edge of the box does not count, because contains is strict.
			if (contains(polyline.latE6[i], polyline.lonE6[i])) {
				return i;
			}
		}
		return -1;
	}
}
