/*
 * Walks a trail through a current index that implementors store via getCurrentIndex and
 * resetCurrentIndex; both throw by default, so every other method here needs them overridden. Skip
 * methods scan forward from a start index to the first point reaching a time or distance
 * threshold. The forward and rewind methods step relative to the current point by meters or
 * milliseconds. Each leaves the cursor on the index it returns. Running off either end clamps the
 * cursor to the last or first index, so a miss is not signalled.
 */
package net.gartevan.lib.geo.e6;

public interface TrailCursor extends PolylineBoilerplate {

	default int getCurrentIndex() {
		throw new UnsupportedOperationException();
	}

	default void resetCurrentIndex(int i) {
		throw new UnsupportedOperationException();
	}

	default TrailCursor moveToEnd() {
		resetCurrentIndex(size() - 1);
		return this;
	}

	default TrailCursor moveToStart() {
		resetCurrentIndex(0);
		return this;
	}

	default void incrementCurrentIndex() {
		resetCurrentIndex(getCurrentIndex() + 1);
	}

	default void decrementCurrentIndex() {
		resetCurrentIndex(getCurrentIndex() - 1);
	}

	/**
	 * True only for 0 <= index < size(); the scanning loops stop on this.
	 */
	default boolean isCurrentIndexValid() {
		final int c = getCurrentIndex();
		return c < 0 ? false : ((c >= size()) ? false : true);
	}

	default int getLatE6Current() {
		return getLatE6(getCurrentIndex());
	}

	default int getLonE6Current() {
		return getLonE6(getCurrentIndex());
	}

	default short getAccuracyCurrent() {
		throw new UnsupportedOperationException();
	}

	default byte getLocationProviderCodeCurrent() {
		return getLocationProviderCode(getCurrentIndex());
	}

	default int getRelativeTimestampCurrent() {
		return getTimestampRelativeToMidnight(getCurrentIndex());
	}
	
	default long getTimestampCurrent(){
		return getTimestamp(getCurrentIndex());
	}

	default Zenwhere makeCurrentPos() {
		return makePos(getCurrentIndex());
	}

	default double getDistanceTravelledCurrent() {
		return getDistanceTravelled(getCurrentIndex());
	}

	default int skipForwardIncludingTimestamp(int i, long timestamp) {
		// Converts an absolute time to milliseconds after the trail's midnight and clamps it to
		// int range. A time more than Integer.MAX_VALUE ms after midnight becomes MAX_VALUE, so
		// the search runs to the last point.
		final long t = timestamp - getMidnight();
		return t < Integer.MIN_VALUE ? skipForwardIncludingRelativeTimestamp(i,
				Integer.MIN_VALUE)
				: ((t > Integer.MAX_VALUE) ? skipForwardIncludingRelativeTimestamp(
						i, Integer.MAX_VALUE) : skipForwardIncludingRelativeTimestamp(i, (int) t));
	}

	default int skipForwardExcludingTimestamp(int i, long timestamp) {
		final long t = timestamp - getMidnight();
		return t < Integer.MIN_VALUE ? skipForwardExcludingRelativeTimestamp(i,
				Integer.MIN_VALUE)
				: ((t > Integer.MAX_VALUE) ? skipForwardExcludingRelativeTimestamp(
						i, Integer.MAX_VALUE) : skipForwardExcludingRelativeTimestamp(i, (int) t));
	}

	/**
	 * Searches from the current index to the end, then from the start up to
	 * the current index, for a point with the given time relative to midnight.
	 */
	default Zenwhere makePosOfLocalTime(int localMidnightDiff) {
		// Only an exact match is returned, and an empty trail yields null.
		final int startIndex = getCurrentIndex(), size = size();

		int index = startIndex;
		while (index < size) {
			if (getTimestampRelativeToMidnight(index) == localMidnightDiff)
				return makePos(index);
			++index;
		}

		index = 0;
		while (index < startIndex) {
			if (getTimestampRelativeToMidnight(index) == localMidnightDiff)
				return makePos(index);
			++index;
		}

		resetCurrentIndex(startIndex);
		return null;
	}

	/**
	 * Returns the first index from i whose relative time is at or after relTimestamp, else size()
	 * - 1. An i outside the trail skips the loop and also gives size() - 1.
	 */
	default int skipForwardIncludingRelativeTimestamp(int i, int relTimestamp) {
		resetCurrentIndex(i);
		while (isCurrentIndexValid()) {
			if (getRelativeTimestampCurrent() >= relTimestamp)
				return getCurrentIndex();
			else
				incrementCurrentIndex();
		}
		resetCurrentIndex(size() - 1);
		return getCurrentIndex();
	}

	default int skipForwardExcludingRelativeTimestamp(int i, int relTimestamp) {
		resetCurrentIndex(i);
		while (isCurrentIndexValid()) {
			if (getRelativeTimestampCurrent() > relTimestamp)
				return getCurrentIndex();
			else
				incrementCurrentIndex();
		}
		resetCurrentIndex(size() - 1);
		return getCurrentIndex();
	}

	default int skipForwardIncludingMeters(int i, double meters) {
		resetCurrentIndex(i);
		while (isCurrentIndexValid()) {
			// Written as !(d < meters) so a NaN distance also counts as reached.
			if (!(getDistanceTravelledCurrent() < meters))
				return getCurrentIndex();
			else
				incrementCurrentIndex();
		}
		resetCurrentIndex(size() - 1);
		return getCurrentIndex();
	}

	default int skipForwardExcludingMeters(int i, double meters) {
		resetCurrentIndex(i);
		while (isCurrentIndexValid()) {
			if (getDistanceTravelledCurrent() > meters)
				return getCurrentIndex();
			else
				incrementCurrentIndex();
		}
		resetCurrentIndex(size() - 1);
		return getCurrentIndex();
	}

	/**
	 * Positions the cursor at i, then delegates to the two-argument form.
	 */
	default int forwardMeters(int i, double meters, int maxMillis) {
		resetCurrentIndex(i);
		return forwardMeters(meters, maxMillis);
	}

	/**
	 * The current index must be valid on entry, since its distance and time are read before any
	 * check. The walk stops on whichever comes first. A gap over maxMillis between neighbours
	 * returns the point before the gap. Travelling more than meters from the start returns that
	 * point. For distances 0, 40, 90, 150 at times 0, 1000, 2000, 9000, starting at 0 with
	 * maxMillis 5000: meters 80 returns 2. Meters 100 hits the 7000 ms gap and also returns 2.
	 */
	default int forwardMeters(double meters, int maxMillis) {
		double accDist = getDistanceTravelled(getCurrentIndex());
		int lastTimestamp = getRelativeTimestampCurrent();
		incrementCurrentIndex();
		while (isCurrentIndexValid()) {
			final int currentTimestamp = getRelativeTimestampCurrent();
			if (currentTimestamp - lastTimestamp > maxMillis) {
				decrementCurrentIndex();
				return getCurrentIndex();
			}
			if (getDistanceTravelled(getCurrentIndex()) - accDist > meters)
				return getCurrentIndex();
			lastTimestamp = currentTimestamp;
			incrementCurrentIndex();

		}
		resetCurrentIndex(size() - 1);
		return getCurrentIndex();
	}

	default int rewindMeters(int i, double meters, int maxMillis) {
		resetCurrentIndex(i);
		return rewindMeters(meters, maxMillis);
	}

	/**
	 * Mirrors forwardMeters backwards: distance is measured back from the start point, a gap steps
	 * forward again, and running past the start clamps to index 0.
	 */
	default int rewindMeters(double meters, int maxMillis) {
		double accDist = getDistanceTravelled(getCurrentIndex());
		int lastTimestamp = getRelativeTimestampCurrent();
		decrementCurrentIndex();
		while (isCurrentIndexValid()) {
			final int currentTimestamp = getRelativeTimestampCurrent();
			if (lastTimestamp - currentTimestamp > maxMillis) {
				incrementCurrentIndex();
				return getCurrentIndex();
			}
			if (accDist - getDistanceTravelled(getCurrentIndex()) > meters)
				return getCurrentIndex();
			lastTimestamp = currentTimestamp;
			decrementCurrentIndex();
		}
		resetCurrentIndex(0);
		return getCurrentIndex();
	}

	default int rewindMillis(int i, int millis) {
		resetCurrentIndex(i);
		return rewindMillis(millis);
	}

	/**
	 * Every point is measured against the starting time, not its neighbour. For times 0, 300, 700,
	 * 1200 starting at 3 with millis 500, index 1 is returned (1200 - 300 > 500).
	 */
	default int rewindMillis(int millis) {
		int lastTimestamp = getRelativeTimestampCurrent();
		while (true) {
			decrementCurrentIndex();
			if (isCurrentIndexValid())
				if (lastTimestamp - getRelativeTimestampCurrent() > millis)
					return getCurrentIndex();
				else
					continue;
			resetCurrentIndex(0);
			break;
		}
		return getCurrentIndex();
	}

	default int forwardMillis(int i, int millis) {
		resetCurrentIndex(i);
		return forwardMillis(millis);
	}

	/**
	 * For times 0, 300, 700 starting at 0 with millis 500, index 2 is returned (700 - 0 > 500).
	 * With no such point the cursor ends on size() - 1.
	 */
	default int forwardMillis(int millis) {
		int lastTimestamp = getRelativeTimestampCurrent();
		while (true) {
			incrementCurrentIndex();
			if (isCurrentIndexValid())
				if (getRelativeTimestampCurrent() - lastTimestamp > millis) {
					return getCurrentIndex();
				} else
					continue;
			resetCurrentIndex(size() - 1);
			break;
		}
		return getCurrentIndex();
	}

	@Deprecated
	default double computeCurrentSpeedAveraged(int pointsBack) {
		// Velocity is kept in E6 units per second. The earliest point seeds the estimate; each
		// later one halves it and adds half its own velocity (the * 500 factor). Points within 500
		// ms of the last are skipped, which also keeps every divisor at least 500. With size() 10
		// and pointsBack 3, point 5 seeds and points 6 to 8 refine against point 9.
		if (size() < 2)
			return 0;
		Zenwhere currentPos = makeLastZenwhere();
		final int lat = currentPos.getLatE6();
		final int lon = currentPos.getLonE6();
		final long lastMillis = currentPos.getClientTimestamp();

		final int size = size() - 1;
		int firstIndexForComputation = Math.max(0, size - pointsBack - 1);
		int timeDiff = (int) (lastMillis - getTimestamp(firstIndexForComputation));
		if (timeDiff < 500) {
			return 0;
		}

		int speedLin = (lat - getLatE6(firstIndexForComputation)) * 1000
				/ timeDiff;
		int speedLon = (lon - getLonE6(firstIndexForComputation)) * 1000
				/ timeDiff;
		while (++firstIndexForComputation < size) {
			timeDiff = (int) (lastMillis - getTimestamp(firstIndexForComputation));
			if (timeDiff < 500)
				continue;

			// halve the previous estimate and add half of this point's speed
			speedLin = speedLin / 2 + (lat - getLatE6(firstIndexForComputation))
					* 500 / timeDiff;
			speedLon = speedLon / 2 + (lon - getLonE6(firstIndexForComputation))
					* 500 / timeDiff;
		}

		// Passes the last point and that point shifted by one second's estimated displacement to
		// EarthE6.meters.
		return EarthE6.meters(lat, lon, speedLin + lat, speedLon + lon);
	}
}
