/*
 * Builds the whole trail contract from a few primitives: size, setSize, setRelative, and
 * TrailCursor's set, shift and getters. find and insertChrono keep positions in time order. Each
 * absolute time is midnight plus an int offset, so shiftMidnight rewrites every offset when
 * midnight moves. Serialization uses the same primitives, and Noop is an implementation that holds
 * nothing.
 */
package net.gartevan.lib.geo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.PointE6;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.e6.TrailCursor;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.time.Dayterator;
import net.gartevan.lib.time.TimezoneMapper;

/**
 * A trail of positions in chronological order, with times stored relative to a midnight origin.
 * The defaults write through setRelative and setSize, so a trail that grows on demand keeps them.
 */
public interface TrailOf extends TrailCursor, BoxE6, Externalizable {

	int capacity();

	void setSize(int size);

	void setRelative(int i, int latE6, int lonE6, int relativeTimestamp);

	/**
	 * Accuracy is not stored by default, so it reads 0, like PosE6's default radius.
	 */
	@Override
	default short getAccuracy(int i) {
		return 0;
	}

	/**
	 * The provider is not stored by default, so it reads 0, like PosE6's default provider.
	 */
	@Override
	default byte getLocationProviderCode(int i) {
		return 0;
	}

	/**
	 * Clipping values of a trail are times, not distances.
	 */
	@Override
	default boolean isClippingBasedOnDistance() {
		return false;
	}

	/**
	 * Inserts the position after the last one not later than it; a trail without midnight takes it
	 * from this first position. The trail grows, so nothing is evicted and auxdrop is not used here.
	 * @return false if a position at the same instant is already held, which is then kept
	 */
	default boolean insertChrono(int lat, int lon, long time, short acc, byte prv, TrailOf auxdrop) {
		final int s = size();
		// Only an empty trail without a midnight takes one from the position, so later inserts
		// keep the first origin.
		if (s == 0 && getMidnight() == 0) {
			setMidnight(lat, lon, time);
		}
		// i0 is the last index at or before time, or -1 when the new position is the earliest.
		// Example: times 10, 20, 30 and time 25 give i0 = 1, so the position goes to index 2.
		final int i0 = find(0, s, time);
		// Only this neighbour can share the instant, because find lands on the last equal
		// timestamp.
		if (i0 >= 0 && getTimestamp(i0) == time) {
			return false;
		}
		final int i1 = i0 + 1;
		// The size grows before the shift so the slot at index s exists. Example: s = 3 and i1 = 2
		// give shift(2, 1, 3).
		setSize(s + 1);
		shift(i1, s - i1, i1 + 1);
		set(i1, lat, lon, time, acc, prv);
		return true;
	}

	/**
	 * @param t absolute timestamp
	 * @return the index the position went to, or -1 if it was not inserted
	 */
	default int insertChrono(int lat, int lon, long t) {
		// Looks the time up again after inserting. Equal times are refused, so find returns the
		// new position's index.
		return insertChrono(lat, lon, t, (short) 0, (byte) 0, new Noop()) ? find(0, size(), t) : -1;
	}

	/**
	 * @return the last index in [from, to) whose timestamp is at most t, or -1 if there is none;
	 *         the range must be chronological
	 */
	default int find(int from, int to, long t) {
		int lo = from, hi = to;
		while (lo < hi) {
			// Using >>> 1 keeps the midpoint correct even if lo + hi overflows int.
			final int mid = (lo + hi) >>> 1;
			if (getTimestamp(mid) <= t)
				lo = mid + 1;
			else
				hi = mid;
		}
		// lo ends at the first index later than t. Example: for times 10, 20, 30, t = 5 leaves lo
		// at from, giving -1, and t = 30 gives lo = 3, returning 2.
		return lo > from ? lo - 1 : -1;
	}

	default boolean equalsAt(int index, int lat, int lon, long t) {
		return getLatE6(index) == lat && getLonE6(index) == lon && getTimestamp(index) == t;
	}

	/**
	 * Removes the first drops positions.
	 */
	default void eraseFirst(int drops) {
		final int s = size();
		// drops must lie between 0 and size. The remaining positions move down to index 0 before
		// the size is cut.
		shift(drops, s - drops, 0);
		setSize(s - drops);
	}

	default void removeAtIndex(int i) {
		final int s = size();
		// Moves the positions after i down by one, then drops the last slot.
		shift(i + 1, s - i - 1, i);
		setSize(s - 1);
	}

	/**
	 * Swaps two positions.
	 * @return false if a and b are the same index, as nothing moves then
	 */
	default boolean swapIndex(int a, int b) {
		if (a == b) {
			return false;
		}
		// Works on relative times, which share this trail's midnight, so no conversion to absolute
		// time is needed.
		final int lat = getLatE6(a), lon = getLonE6(a), dt = getTimestampRelativeToMidnight(a);
		setRelative(a, getLatE6(b), getLonE6(b), getTimestampRelativeToMidnight(b));
		setRelative(b, lat, lon, dt);
		return true;
	}

	default void incrementSize() {
		setSize(size() + 1);
	}

	/**
	 * Trail emptiness: no positions, whatever the box holds.
	 */
	@Override
	default boolean isEmpty() {
		return size() == 0;
	}

	default long getFirstTimestamp() {
		// These read index 0 or size() - 1 without a check, so they need a non-empty trail.
		return getTimestamp(0);
	}

	default long getLastTimestamp() {
		return getTimestamp(size() - 1);
	}

	default int getLastTimestampRelativeToMidnight() {
		return getTimestampRelativeToMidnight(size() - 1);
	}

	/**
	 * @return milliseconds from the first to the last position, 0 when empty
	 */
	default long timeSpan() {
		return isEmpty() ? 0 : getLastTimestamp() - getFirstTimestamp();
	}

	default void setAbsolute(int i, int lat, int lon, long t) {
		// t - midnight is narrowed to int, so t must stay within 2^31 - 1 ms, about 24.8 days, of
		// midnight on either side.
		setRelative(i, lat, lon, (int) (t - getMidnight()));
	}

	/**
	 * Sets midnight to that of the day (as Dayterator counts it) holding t, in the time zone at the
	 * given position, or the default zone when none is known there.
	 */
	default void setMidnight(int lat, int lon, long t) {
		// The position is used only to look up the time zone; it is not stored.
		setMidnight(Dayterator.singleDay(t, TimezoneMapper.tz(new PointE6(lat, lon))).midnight());
	}

	/**
	 * Moves midnight later, keeping absolute times.
	 * @return false, changing nothing, if the new midnight is not later or lies after a position
	 */
	default boolean shiftMidnight(long ms) {
		final long delta = ms - getMidnight();
		final int s = size();
		if (delta <= 0) {
			return false;
		}
		// The first pass only checks, so a refusal leaves every offset untouched. Example: offsets
		// 5000 and 9000 and a delta of 6000: 5000 < 6000, so it returns false.
		for (int i = 0; i < s; i++) {
			if (getTimestampRelativeToMidnight(i) < delta) {
				return false;
			}
		}
		for (int i = 0; i < s; i++) {
			// Example: offsets 7000 and 9000 with a delta of 6000 become 1000 and 3000, which are
			// the same absolute times.
			setRelative(i, getLatE6(i), getLonE6(i), (int) (getTimestampRelativeToMidnight(i) - delta));
		}
		// Midnight is set only after every offset has been rewritten against delta.
		setMidnight(ms);
		return true;
	}

	/**
	 * The last position as a detached PosE6, on an empty trail index -1 is asked for.
	 */
	default PosE6 makeLastPos() {
		final int l = size() - 1;
		// Accuracy and provider are read through the getters, so they are 0 unless an
		// implementation stores them.
		return new PosE6(getLatE6(l), getLonE6(l), getAccuracy(l), getLocationProviderCode(l), getTimestamp(l));
	}

	/**
	 * Same layout as TrailE6WithOrigin's: size, then lat, lon and relative time per position, then
	 * midnight.
	 */
	@Override
	default void writeExternal(ObjectOutput out) throws IOException {
		final int s = size();
		// Only lat, lon and relative time are written, so accuracy and provider are not kept.
		out.writeInt(s);
		for (int i = 0; i < s; i++) {
			out.writeInt(getLatE6(i));
			out.writeInt(getLonE6(i));
			out.writeInt(getTimestampRelativeToMidnight(i));
		}
		out.writeLong(getMidnight());
	}

	@Override
	default void readExternal(ObjectInput in) throws IOException {
		final int s = in.readInt();
		// setSize comes first so setRelative has slots to write into. Midnight is read last,
		// matching writeExternal's order.
		setSize(s);
		for (int i = 0; i < s; i++) {
			setRelative(i, in.readInt(), in.readInt(), in.readInt());
		}
		setMidnight(in.readLong());
	}

	/**
	 * An empty trail that takes nothing: hand it over where dropped positions are not wanted.
	 */
	class Noop implements TrailOf {

		/**
		 * Refuses every position, so the three-argument insertChrono on a Noop returns -1 and
		 * nothing grows.
		 */
		@Override
		public boolean insertChrono(int lat, int lon, long time, short acc, byte prv, TrailOf auxdrop) {
			return false;
		}

		@Override public int size() { return 0; }
		@Override public int capacity() { return 0; }
		@Override public void setSize(int size) {}
		@Override public void setRelative(int i, int latE6, int lonE6, int relativeTimestamp) {}
		@Override public void set(int i, int lat, int lon, long t, short acc, byte prv) {}
		@Override public void shift(int from, int n, int to) {}
		@Override public void computeBox() {}
		/**
		 * The trail is always empty, so every index is out of range.
		 */
		@Override public int getLatE6(int i) { throw new IndexOutOfBoundsException(i); }
		@Override public int getLonE6(int i) { throw new IndexOutOfBoundsException(i); }
		@Override public double getValueForClipping(int i) { throw new IndexOutOfBoundsException(i); }
		@Override public double getDistanceTravelled(int i) { throw new IndexOutOfBoundsException(i); }
		@Override public Zenwhere makePos(int i) { throw new IndexOutOfBoundsException(i); }
		/**
		 * The box of this empty trail reads as all zeros.
		 */
		@Override public int getMaxLatE6() { return 0; }
		@Override public int getMaxLonE6() { return 0; }
		@Override public int getMinLatE6() { return 0; }
		@Override public int getMinLonE6() { return 0; }
	}
}
