/*
 * Holds a trail of E6 latitude and longitude points whose timestamps are stored as int offsets
 * from a long midnight value, using the parallel arrays latE6, lonE6 and localTime, with size
 * counting the used slots and capacity the array length. Offsets are turned back into absolute
 * times by adding midnight, and they are also the values used for time-based slicing,
 * interpolation, clipping and speed. Distances computed by the superclass feed the cached speed
 * profile, and that profile feeds the cached stop events. Point-setting paths and capacity growth
 * call clearDistances, which drops all three caches so they are rebuilt lazily. The inner position
 * and visit classes read the enclosing arrays by index, so they see later edits.
 */
package net.gartevan.lib.geo.trail;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.logging.Logger;

import net.gartevan.lib.Constant;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.emptil.NoSuch;
import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PointE6;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.geo.visit.Visit;
import net.gartevan.lib.log.Dabugggeble;
import net.gartevan.lib.time.CalendarPattern;

/**
 * Trail whose timestamps are stored relative to a midnight origin.
 */
public class TrailE6WithOrigin extends PolylineE6 implements Externalizable,
		TrailOfJSONWriter, TrailOf, Dabugggeble {
	/**
	 * Slack added when setRelative or setSize must grow; for example, writing index 100 into a
	 * capacity of 100 grows it to 164.
	 */
	public static final int SIZE_INCREMENT = 64;
	private final static long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(TrailE6WithOrigin.class
			.getName());

	/**
	 * the time of the beginning of the local date, at zulu 0:00
	 */
	protected long midnight;

	/**
	 * number of elements in trail
	 */
	protected int size;

	/**
	 * offsets relative to midnight
	 */
	protected int[] localTime;
	/**
	 * Built by lazySpeedProfile and reused only while its length equals size; clearDistances sets
	 * it to null and it is not serialized.
	 */
	private transient double[] speedProfile;
	/**
	 * Built on the first lazyStops call and returned for every later threshold until
	 * clearDistances sets it to null.
	 */
	private transient ArraySetOf<StoppedWhereverEvent> stoppedEvent;
	/**
	 * Cursor for the current-index methods; makePosOfLocalTime starts its exact-match search here.
	 */
	private transient int trailIndex;

	@Override
	public int size() {
		return size;
	}

	@Override
	public int capacity() {
		// Only localTime is measured; latE6 and lonE6 are expected to have the same length.
		return localTime == null ? 0 : localTime.length;
	}

	/**
	 * Used for de-serialisation and shallow copies
	 */
	@Deprecated
	public TrailE6WithOrigin() {
		super();
	}

	/**
	 * reset allocates arrays of the given capacity with size 0; midnight is set afterwards.
	 */
	public TrailE6WithOrigin(final long midnight, final int capacity) {
		this();
		reset(capacity);
		this.midnight = midnight;
	}

	/**
	 * The lat and lon arrays are stored by reference, not copied, so size equals lat.length; lon
	 * and clientTs must be at least that long. Each offset is the difference from midnight cast to
	 * int, so it must fit in int range.
	 */
	public TrailE6WithOrigin(int[] lat, int[] lon, long[] clientTs, long midnight) {
		this(midnight, lat.length);

		size = lat.length;
		this.latE6 = lat;
		this.lonE6 = lon;

		for(int idx=0; idx < size; idx++) {
			localTime[idx] = (int)(clientTs[idx] - midnight);
		}
	}
	public TrailE6WithOrigin(final TrailE6WithOrigin trail) {
		this(trail, trail.size);
	}

	/**
	 * newSize becomes the capacity of the copied arrays, which are truncated or zero-padded, while
	 * size is kept from the source.
	 */
	public TrailE6WithOrigin(final TrailE6WithOrigin trail, final int newSize) {
		super();
		this.midnight = trail.midnight;
		size = trail.size;
		latE6 = Arrays.copyOf(trail.latE6, newSize);
		lonE6 = Arrays.copyOf(trail.lonE6, newSize);
		localTime = Arrays.copyOf(trail.localTime, newSize);
	}

	@Override
	public long getMidnight() {
		return midnight;
	}

	@Override
	public int getTimestampRelativeToMidnight(int trailIndex) {
		return localTime[trailIndex];
	}

	@Override
	public PointE6 getPointE6(int trailIndex) {
		return new PointE6(latE6[trailIndex], lonE6[trailIndex]);
	}

	@Override
	public void reset(final int n) {
		size = 0;
		localTime = new int[n];
		super.reset(n);
	}

	@Override
	public void setMidnight(long midnightMillis) {
		midnight = midnightMillis;
	}

	/**
	 * Expands the capacity
	 * 
	 * @param newCapacity
	 * @return true if capacity was really increased
	 */
	public boolean capacity(final int newCapacity) {
		final boolean increased = capacity() < newCapacity;
		if (localTime == null) {
			localTime = new int[newCapacity];
			latE6 = new int[newCapacity];
			lonE6 = new int[newCapacity];
		} else if (increased) {
			localTime = Arrays.copyOf(localTime, newCapacity);
			latE6 = Arrays.copyOf(latE6, newCapacity);
			lonE6 = Arrays.copyOf(lonE6, newCapacity);
		}
		if (distSeg != null && increased) {
			clearDistances();
		}
		return increased;
	}

	@Override
	public void setRelative(final int atIndex, final int latitudeE6, final int longitudeE6, final int localTimestamp) {
		// Growing does not change size, so a caller appending beyond size must also call setSize.
		// Distances are cleared because any moved point changes segment lengths.
		if (capacity() <= atIndex) {
			capacity(atIndex + SIZE_INCREMENT);
		}
		super.setPos(atIndex, latitudeE6, longitudeE6);
		localTime[atIndex] = localTimestamp;
		clearDistances();
	}

	/**
	 * Duplicate the arrays refenrences
	 */
	public static TrailE6WithOrigin shallow(final TrailE6WithOrigin source) {
		final TrailE6WithOrigin shallow = new TrailE6WithOrigin();
		shallow.midnight = source.midnight;
		shallow.size = source.size;
		shallow.latE6 = source.latE6;
		shallow.lonE6 = source.lonE6;
		shallow.localTime = source.localTime;
		return shallow;
	}

	/**
	 * Restrict to events that happen between first and last relativeMillis
	 * inclusive.
	 * 
	 * @param relativeTimestampFromInclusive
	 * @param relativeTimestampToInclusive
	 *            inclusive
	 * @return a new trail that contains 0 to many pos.
	 */
	public static TrailE6WithOrigin copyOf(
			final TrailE6WithOrigin trailSrc,
			final int relativeTimestampFromInclusive,
			final int relativeTimestampToInclusive, 
			final boolean trim) {
		// Assumes offsets are in ascending order: points before the range are skipped and the loop
		// stops at the first point after it. For example, offsets 10,20,30,40 with range [15,30]
		// give 20,30 and size 2, and trim cuts the arrays to length 2. Trimming runs only when
		// some points were dropped.
		int count = trailSrc.size;
		final TrailE6WithOrigin trailOut = new TrailE6WithOrigin(trailSrc.midnight, count);
		count = 0;
		for(int idx=0; idx < trailSrc.size; idx++) {
			final int dt = trailSrc.localTime[idx];
			if(dt < relativeTimestampFromInclusive) {
				continue;
			}
			if(dt > relativeTimestampToInclusive) {
				break;
			}
			trailOut.latE6[count] = trailSrc.latE6[idx];
			trailOut.lonE6[count] = trailSrc.lonE6[idx];
			trailOut.localTime[count] = trailSrc.localTime[idx];
			count++;
		}
		trailOut.size = count;
		if(trim) {
			if(count < trailSrc.size) {
				trailOut.latE6 = Arrays.copyOf(trailOut.latE6, count);
				trailOut.lonE6 = Arrays.copyOf(trailOut.lonE6, count);
				trailOut.localTime = Arrays.copyOf(trailOut.localTime, count);
			}
		}
		return trailOut;
	}

	/**
	 * internal - does not set distances in segDist[to] etc..
	 */
	@Override
	public void shift(final int fromIdx, final int n, final int toIdx) {
		super.shift(fromIdx, n, toIdx);
		// System.arraycopy handles overlapping source and target ranges. Size is not changed here.
		System.arraycopy(localTime, fromIdx, localTime, toIdx, n);
	}

	@Override
	public void set(int idx, int lat, int lon, long ts, short acc, byte lc) {
		// Accuracy and provider code are ignored; the absolute timestamp becomes an offset from
		// this trail's midnight.
		setRelative(idx, lat, lon, (int)(ts - midnight));
	}

	@Override
	public void setSize(final int n) {
		// Grows with slack when needed but neither clears distances nor zeroes newly exposed
		// slots.
		if (capacity() < n) {
			capacity(n + SIZE_INCREMENT);
		}
		size = n;
	}

	/**
	 * Requires strictly increasing offsets, so a repeated timestamp counts as unsorted; for
	 * example, 10,20,20 gives false. An empty trail counts as sorted.
	 */
	public boolean isChronosorted() {
		if (isEmpty()) {
			return true;
		}
		int prev = getTimestampRelativeToMidnight(0);
		for(int idx=1; idx < size; idx++) {
			final int dt = getTimestampRelativeToMidnight(idx);
			if(dt <= prev) {
				return false;
			}
			prev = dt;
		}
		return true;
	}

	/**
	 * Each PosE6 carries the accuracy, provider code and absolute timestamp read from the trail,
	 * so the result is a snapshot independent of later edits.
	 */
	public Zenwhere[] toPosArray() {
		final PosE6[] pos = new PosE6[size];
		for (int j = 0; j < size; j++) {
			pos[j] = new PosE6(getLatE6(j), getLonE6(j), getAccuracy(j), getLocationProviderCode(j), getTimestamp(j));
		}
		return pos;
	}

	/**
	 * sorts
	 */
	@Deprecated
	public TrailE6WithOrigin sortAndDeduplicate() {
		// A strictly increasing trail has no duplicate timestamps, so it is returned unchanged.
		if(isChronosorted()) {
			return this;
		} else {
			return doChronoSort();
		}
	}

	/**
	 * Snapshots the points, sorts them by PosE6's natural ordering and rewrites them in place from
	 * index 0. A point is kept only when its timestamp exceeds that of the element just before it
	 * in sorted order; for example, 30,10,20,20 becomes 10,20,30 with size 3. It reads
	 * sortedPos[0], so the trail must not be empty.
	 */
	public TrailE6WithOrigin doChronoSort() {
		final Zenwhere[] sortedPos = toPosArray();
		Arrays.sort(sortedPos);
		Zenwhere prev = sortedPos[0];
		set(0, prev.getLatE6(), prev.getLonE6(), prev.getClientTimestamp(), prev.getAccuracyMeters(), prev.getLocationProviderCode());
		size = 1;
		for (int i = 1; i < sortedPos.length; i++) {
			final Zenwhere next = sortedPos[i];
			if (next.getClientTimestamp() > prev.getClientTimestamp()) {
				set(size++, next.getLatE6(), next.getLonE6(), next
						.getClientTimestamp(), next.getAccuracyMeters(),
						next.getLocationProviderCode());
			}
			prev = next;
		}
		// Slots beyond the new size keep their old values; set has already cleared caches on each
		// write.
		if (size < latE6.length) {
			clearDistances();
		}
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof TrailE6WithOrigin) {
			final TrailE6WithOrigin trail = (TrailE6WithOrigin) obj;
			if (trail.size() != size()) {
				return false;
			}
			for(int idx=0; idx< size(); idx++) {
				if (getLatE6(idx) != trail.getLatE6(idx)
						|| getLonE6(idx) != trail.getLonE6(idx)
						|| getTimestamp(idx) != trail.getTimestamp(idx)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return toStringBuilder(new StringBuilder()).toString();
	}

	@Override
	public Appendable debugPrint(Appendable out) throws IOException {
		super.debugPrint(out);
		if (size() > 0) {
			ZonedDateTime first = CalendarPattern
					.logWithDefaultTz(getFirstTimestamp());
			ZonedDateTime last = CalendarPattern
					.logWithDefaultTz(getLastTimestamp());

			out.append(' ')
					.append(first.format(DateTimeFormatter.ISO_LOCAL_DATE))
					.append(' ')
					.append(first.format(DateTimeFormatter.ISO_LOCAL_TIME))
					.append(' ').append(Integer.toString(size)).append("pos ");
			if (last.getDayOfMonth() != first.getDayOfMonth()) {
				out.append(last.format(DateTimeFormatter.ISO_LOCAL_DATE))
						.append(' ');
			}
			out.append(last.format(DateTimeFormatter.ISO_LOCAL_TIME));
		} else {
			out.append(" empty ");
			ZonedDateTime first = CalendarPattern.logWithDefaultTz(midnight);
			out.append(first.format(DateTimeFormatter.ISO_LOCAL_DATE))
					.append(' ')
					.append(first.format(DateTimeFormatter.ISO_LOCAL_TIME));
		}
		return out;

	}

	/**
	 * 
	 * @return this trail, compressed in place
	 */
	public TrailE6WithOrigin compress() {
		if (size > 0) {
			// The Compression constructor reads latE6[0], hence the size guard.
			final Compression c = new Compression(Constant.Compression.COMPRESS_ERROR_METERS);
			final int[] orig4comp = c.compute(0, size);
			final int n = orig4comp.length;
			if (n < size) {
				final int[] compLat = new int[n];
				final int[] compLon = new int[n];
				final int[] compTime = new int[n];
				for (int j = 0; j < n; j++) {
					final int i = orig4comp[j];
					compLat[j] = latE6[i];
					compLon[j] = lonE6[i];
					compTime[j] = localTime[i];
				}
				this.latE6 = compLat;
				this.lonE6 = compLon;
				this.localTime = compTime;
				size = n;
				clearDistances();
			}
		}
		return this;
	}

	/**
	 * 
	 * @param toleranceMeters
	 * @return a proper array sized to the number of indices inside
	 */
	public int[] compress(final short toleranceMeters) {
		if (size > 0) {
			final Compression c = new Compression(toleranceMeters);
			return c.compute(0, size);
		} else {
			return NoSuch.INTS;
		}
	}

	/**
	 * Adapter feeding the compression algorithm with this trail's own getters, so it reads the
	 * arrays live and must run before they change.
	 */
	protected class Compression extends
			PyramidIntersectionTrajectoryCompression {
		public Compression(final double toleranceMeters) {
			super(TrailE6WithOrigin.this.latE6[0], toleranceMeters, Constant.Compression.MAX_DELTA_BETWEEN_POS);
		}

		@Override
		protected long getTimestamp(int inIdx) {
			return TrailE6WithOrigin.this.getTimestamp(inIdx);
		}

		@Override
		protected int getLatE6(final int idx) {
			return TrailE6WithOrigin.this.getLatE6(idx);
		}

		@Override
		protected int getLonE6(final int idx) {
			return TrailE6WithOrigin.this.getLonE6(idx);
		}
	}

	/**
	 * 
	 * @param index
	 *            where it enters the segment
	 * @param timestampRelativeToMidnight
	 */
	public PosInterpolated interpolateOnSegment(final int index,
			final int timestampRelativeToMidnight) {
		// Interpolates linearly in time between index and index+1 and requires distTotal and
		// distSeg to be computed. For example, dt0=1000, dt1=3000 and t=1500 give a ratio of 0.25,
		// so a latitude going from 10000000 to 10000400 gives 10000100, and the distance is
		// distTotal[index] plus 0.25 times distSeg[index+1]. Equal offsets return the start point,
		// which avoids dividing by zero. The ratio is not clamped, so a t outside the segment
		// extrapolates.
		final int dt0 = getTimestampRelativeToMidnight(index);
		final int dt1 = getTimestampRelativeToMidnight(index + 1);
		if (dt0 == dt1) {
			return new PosInterpolated(index, getLatE6(index),
					getLonE6(index), timestampRelativeToMidnight,
					distTotal[index]);
		}
		final double ratio = (double) (timestampRelativeToMidnight - dt0)
				/ (dt1 - dt0);
		return new PosInterpolated(index, (float) (getLatE6(index) + (double)
				(getLatE6(index + 1) - getLatE6(index)) * ratio), (float) (getLonE6(index) + (double)
				(getLonE6(index + 1) - getLonE6(index)) * ratio),
				timestampRelativeToMidnight, distTotal[index] + distSeg[index + 1] * ratio);
	}

	public PosInterpolated getClippedPosIn(ParametricStackOfClipped clip) {
		// The entry point lies on the segment that starts at the clip's from index.
		return interpolateOnSegment(clip.getFromIndex(), clip.getTimestampInRelativeToMidnight());
	}

	public PosInterpolated getClippedPosOut(ParametricStackOfClipped clip) {
		// The exit point lies on the segment that ends at the included to index, so that segment
		// starts one index earlier.
		return interpolateOnSegment(clip.getToIndexIncluded() - 1, clip.getTimestampOutRelativeToMidnight());
	}

	/**
	 * A point inside segment [i, i+1]; coordinates are rounded to int E6 values, and the included
	 * end is therefore i+1.
	 */
	public class PosInterpolated extends PosOnTrail {
		public final int lat;
		public final int lon;
		public final double dist;
		public final int dt;

		public PosInterpolated(final int index, final float lat,
				final float lon, final int dt, final double dist) {
			super(index);
			this.lat = Math.round(lat);
			this.lon = Math.round(lon);
			this.dt = dt;
			this.dist = dist;
		}

		@Override
		public int getLatE6() {
			return lat;
		}

		@Override
		public int getLonE6() {
			return lon;
		}

		@Override
		public long getClientTimestamp() {
			return TrailE6WithOrigin.this.getMidnight() + dt;
		}

		@Override
		public int getTimestampRelativeToMidnight() {
			return dt;
		}

		@Override
		public double getMeters() {
			return dist;
		}

		@Override
		public int getTrailIndexToIncluded() {
			return i + 1;
		}
	}

	public Zenwhere interpolateAtTimestampRelativeToMidnight(
			final int timestampRelativeToMidnight) {
		final int firstAfter = skipForwardIncludingRelativeTimestamp(0,
				timestampRelativeToMidnight);
		// At or before the first fix, at or after the last one, or on an exact timestamp match,
		// the stored position is returned without interpolation.
		if (firstAfter != 0 && getTimestampRelativeToMidnight(firstAfter) > timestampRelativeToMidnight) {
			return interpolateOnSegment(firstAfter - 1,
					timestampRelativeToMidnight);
		} else {
			return new PosOnTrail(firstAfter);
		}
	}

	public Zenwhere interpolateAtTimestamp(long timestampMillis) {
		// The absolute time becomes an int offset, so it must lie within int range of midnight.
		return interpolateAtTimestampRelativeToMidnight((int) (timestampMillis - midnight));
	}

	public Zenwhere interpolateArrival(final Visit visit) {
		return interpolateAtTimestampRelativeToMidnight(visit
				.getArrivalRelativeToMidnight());
	}

	public Zenwhere interpolateDeparture(final Visit visit) {
		return interpolateAtTimestampRelativeToMidnight(visit
				.getDepartureRelativeToMidnight());
	}

	public Zenwhere interpolateAt(Zenwhere pos) {
		return interpolateAtTimestampRelativeToMidnight(pos
				.getTimestampRelativeToMidnight());
	}

	@Override
	public double getValueForClipping(final int index) {
		return getTimestampRelativeToMidnight(index);
	}

	@Override
	protected int getRelativeTimestampAtClippingValue(double clipValue) {
		// Reverses getValueForClipping by rounding to the nearest offset.
		return (int) Math.round(clipValue);
	}

	@Override
	protected double getMeterAtClippingValue(double clipValue) {
		// Picks the segment the same way interpolateAtTimestampRelativeToMidnight does, but
		// interpolates with the unrounded clip value. For example, dt0=0, dt1=2000, clipValue=500,
		// distTotal=100 and distSeg=40 give 110. Equal endpoint offsets throw instead of dividing
		// by zero.
		final int timestampRelativeToMidnight = (int) Math.round(clipValue);
		final int firstAfter = skipForwardIncludingRelativeTimestamp(0,
				timestampRelativeToMidnight);
		if (firstAfter != 0 && getTimestampRelativeToMidnight(firstAfter) > timestampRelativeToMidnight) {
			final int dt0 = getTimestampRelativeToMidnight(firstAfter - 1);
			final int dt1 = getTimestampRelativeToMidnight(firstAfter);
			if (dt0 == dt1) {
				throw new IllegalStateException();
			}
			final double device0 = distTotal[firstAfter - 1];
			final double deviceSeg = distSeg[firstAfter];
			return device0
					+ (deviceSeg * (clipValue - (double) dt0) / (double) (dt1 - dt0));
		} else {
			return distTotal[firstAfter];
		}
	}

	/**
	 * just the last so many positions
	 * 
	 * @param lookBackSize
	 */
	@Deprecated
	public double computeMaxSpeed(final int lookBackSize) {
		// Walks backward from the second-last point over at most lookBackSize earlier points; for
		// example, size 10 with lookBackSize 3 visits indices 8, 7 and 6. Gaps of 499 or less are
		// skipped without moving the anchor, so the next comparison spans a longer interval. The
		// result is the largest distance times 1000 divided by the time difference.
		if (size() < 2) {
			return 0d;
		}
		double max = 0d;
		int prevLat = lastLat();
		int prevLon = lastLon();
		long prevTs = getLastTimestamp();
		for (int i = size() - 2, n = Math.max(0, size() - lookBackSize - 1)
				- 1; i > n; i--) {
			final int thisLat = getLatE6(i);
			final int thisLon = getLonE6(i);
			final long thisTs = (getTimestamp(i));
			final int dtSec = (int) (prevTs - thisTs);
			if (dtSec > 499) {
				double dtHours = (double) dtSec;
				double km = EarthE6.meters(thisLat, thisLon, prevLat, prevLon) * 1000;
				double speed = km / dtHours;
				if (speed > max) {
					max = speed;
				}
				prevLat = thisLat;
				prevLon = thisLon;
				prevTs = thisTs;
			}

		}
		return max;
	}

	/**
	 * Speed at each position, computed lazily. Segments with a delta time
	 * below 500 are combined with the previous segment.
	 */
	public double[] lazySpeedProfile() {
		// Index 0 stays 0 because it has no incoming segment. lazyDistances runs first so distSeg
		// is available to computeSpeed.
		final int myLen = size;
		if (myLen == 0) {
			return NoSuch.DOUBLES;
		} else if (speedProfile != null && speedProfile.length == myLen) {
			return speedProfile;
		} else {
			lazyDistances();
			speedProfile = new double[size];
			for (int i = 1; i < speedProfile.length; i++) {
				speedProfile[i] = computeSpeed(i);
			}
			return speedProfile;
		}
	}

	public double getSpeedFromProfile(final int idx) {
		// Reads the cache directly, so lazySpeedProfile must have been called since the last
		// clearDistances.
		return speedProfile[idx];
	}

	@Override
	public <P extends PolylineE6> P lazyDistances() {
		// Recomputes when either distance array is missing or distTotal no longer matches size.
		if (distTotal == null || distSeg == null || distTotal.length != size) {
			computeDistances();
			return (P) this;
		} else {
			return (P) this;
		}
	}

	/**
	 * A stop covering trail indices arri to depi inclusive. Only relative times are supported; the
	 * Zenwhere arrival and departure getters throw.
	 */
	public final class StoppedWhereverEvent implements Visit {
		public final int arri;
		public final int depi;

		private StoppedWhereverEvent(final int i, final int j) {
			arri = i;
			depi = j;
		}

		@Override
		public TrailE6WithOrigin getTrail() {
			return TrailE6WithOrigin.this;
		}

		@Override
		public Zenwhere getArrival() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getArrivalRelativeToMidnight() {
			return TrailE6WithOrigin.this.getTimestampRelativeToMidnight(arri);
		}

		@Override
		public int getTrailFromIndex() {
			return arri;
		}

		@Override
		public Zenwhere getDeparture() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int getTrailToIndexExcluded() {
			return depi + 1;
		}

		@Override
		public int getTrailToIndexIncluded() {
			return depi;
		}

		@Override
		public int getDepartureRelativeToMidnight() {
			return TrailE6WithOrigin.this.getTimestampRelativeToMidnight(depi);
		}

		/**
		 * Computed once from the trail arrays and not rebuilt if the trail changes afterwards.
		 */
		private BoxE6Impl visBox;
		@Override
		public BoxE6 getVisited() {
			if (visBox == null) {
				visBox = new BoxE6Impl(latE6[depi], latE6[depi], lonE6[depi],
						lonE6[depi]);
				for (int i = arri; i < depi; i++) {
					visBox.expandBoxToInclude(latE6[i], lonE6[i]);
				}
			}
			return visBox;
		}

		@Override
		public String toString() {
			return toStringBuilder(new StringBuilder()).toString();
		}

		/**
		 * Always true
		 */
		@Override
		public boolean hasStopped() {
			return true;
		}

	}

	/**
	 * Stops detected lazily from the speed profile
	 */
	public ArraySetOf<StoppedWhereverEvent> lazyStops(
			final double threshold_m_per_s) {
		if (stoppedEvent == null) {
			lazySpeedProfile();
			stoppedEvent = new ArraySetOf<>(Visit.class, size() / 8);
			final int n = size();
			int arri = 0;
			int depi = 1;
			boolean depi_wait_for_speed = true;
			while (depi < n) {
				double speed = speedProfile[depi];
				if (speed < threshold_m_per_s) {
					depi_wait_for_speed = true;

				} else {
					if (depi_wait_for_speed) {
						StoppedWhereverEvent ev = new StoppedWhereverEvent(
								arri, depi - 1);
						stoppedEvent.addUnique(ev);
						arri = depi;
						depi_wait_for_speed = false;
					} else {
						arri = depi;
					}
				}
				depi++;
			}
			if (depi_wait_for_speed) {
				// open ev - close with less normalised index
				StoppedWhereverEvent ev = new StoppedWhereverEvent(arri,
						depi - 1);
				stoppedEvent.addUnique(ev);
			}
			stoppedEvent.trim();
		}
		return stoppedEvent;
	}

	/**
	 * Actually computes meters per second
	 * 
	 * @param n
	 * @return meter per second
	 */
	public double computeSpeed(final int n) {
		// Treats offsets as milliseconds; for example, 10 m over 2000 gives 5.0 m/s. Gaps of 499
		// or less are merged with the previous segment and divided by the two-gap span; at n=1
		// there is no previous segment, so 0 is returned. A zero two-gap span gives infinity or
		// NaN, not an exception. distSeg must be computed.
		final int dtMillis = getTimestampRelativeToMidnight(n)
				- getTimestampRelativeToMidnight(n - 1);
		if (dtMillis > 499) {
			return distSeg[n] * 1000d / (double) dtMillis;
		} else if (n > 1) {
			return (distSeg[n] + distSeg[n - 1]) * 1000d
					/ (double) (getTimestampRelativeToMidnight(n) - getTimestampRelativeToMidnight(n - 2));
		} else {
			return 0d;
		}
	}

	@Override
	public void clearDistances() {
		super.clearDistances();
		speedProfile = null;
		stoppedEvent = null;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		super.readExternal(in);
		size = localTime.length;
		midnight = in.readLong();
	}

	@Override
	public void readExternal(ObjectInput in, int i) throws IOException {
		// The offset follows the superclass fields of the same index, matching writeExternal(oo,
		// i).
		super.readExternal(in, i);
		localTime[i] = in.readInt();
	}

	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		// Midnight goes after all superclass data; readExternal depends on this order.
		super.writeExternal(oo);
		oo.writeLong(midnight);
	}

	@Override
	public void writeExternal(ObjectOutput oo, int i) throws IOException {
		super.writeExternal(oo, i);
		oo.writeInt(localTime[i]);
	}

	@Deprecated
	public int[] getDt() {
		return localTime;
	}

	@Override
	public void resetCurrentIndex(int i) {
		trailIndex = i;
	}

	@Override
	public void incrementCurrentIndex() {
		trailIndex++;
	}

	@Override
	public void decrementCurrentIndex() {
		trailIndex--;
	}

	@Override
	public boolean isCurrentIndexValid() {
		// Valid only within [0, size).
		if (trailIndex < 0) {
			return false;
		}
		return trailIndex < size;
	}

	@Override
	public int getCurrentIndex() {
		return trailIndex;
	}

	@Override
	public Zenwhere makePos(int i) {
		return new PosOnTrail(i);
	}

	@Override
	public Zenwhere makePosOfLocalTime(int localTime) {
		final int from = getCurrentIndex();
		final int to = size();
		for (int i = from; i < to; i++) {
			int lms = getTimestampRelativeToMidnight(i);
			if (lms == localTime) {
				return makePos(i);
			}
		}
		for (int i = 0; i < from; i++) {
			int lms = getTimestampRelativeToMidnight(i);
			if (lms == localTime) {
				return makePos(i);
			}
		}
		// not found, approx it
		int lms0 = getTimestampRelativeToMidnight(0);
		int lmsN = getTimestampRelativeToMidnight(to - 1);
		if (localTime < lms0) {
			log.severe(CalendarPattern.HHmmss(localTime) + " (" + localTime
					+ ") < " + CalendarPattern.HHmmss(lms0) + " (" + lms0 + ")");
			return null;
		}
		if (localTime > lmsN) {
			log.severe(CalendarPattern.HHmmss(localTime) + " (" + localTime
					+ ") > " + CalendarPattern.HHmmss(lmsN) + " (" + lmsN + ")");
			return null;
		}
		int i = 0;
		while (localTime > getTimestampRelativeToMidnight(i)) {
			i++;
		}
		if (i == to) {
			i--;
		}
		final int lmsN2 = getTimestampRelativeToMidnight(i);
		log.severe(CalendarPattern.HHmmss(localTime) + " (" + localTime
				+ ") approximated by " + CalendarPattern.HHmmss(lmsN2) + " ("
				+ lmsN2 + ")");
		return makePos(i);
	}

	/**
	 * Returns true and logs when the requested range starts before the first offset or ends after
	 * the last; for example, [500,4000] against [1000,5000] gives true. The trail must not be
	 * empty.
	 */
	public boolean trailNotBigEnough(int fromRelative, int toRelative) {
		final int last = size() - 1;
		if (toRelative <= getTimestampRelativeToMidnight(last)
				&& fromRelative >= getTimestampRelativeToMidnight(0)) {
			return false;
		}
		log.severe("Trail not big enough [" + getTimestampRelativeToMidnight(0) + ","
				+ getTimestampRelativeToMidnight(last) + "]for [" + fromRelative + ","
				+ toRelative + "]");
		return true;
	}

	/**
	 * A live view of index i: every getter reads the enclosing arrays, and arrival and departure
	 * are the point itself. The meter getters require distTotal.
	 */
	public class PosOnTrail implements Zenwhere, Visit {
		public final int i;

		public PosOnTrail(final int idx) {
			i = idx;
		}

		@Override
		public int getLatE6() {
			return latE6[i];
		}

		@Override
		public int getLonE6() {
			return lonE6[i];
		}

		@Override
		public short getAccuracyMeters() {
			return TrailE6WithOrigin.this.getAccuracy(i);
		}

		@Override
		public long getClientTimestamp() {
			return TrailE6WithOrigin.this.getTimestamp(i);
		}

		@Override
		public int getTimestampRelativeToMidnight() {
			return localTime[i];
		}

		@Override
		public short getRadius() {
			return (short) TrailE6WithOrigin.this.getLocationProviderCode(i);
		}

		@Override
		public TrailE6WithOrigin getTrail() {
			return TrailE6WithOrigin.this;
		}

		@Override
		public int getTrailIndexFromIncluded() {
			return i;
		}

		@Override
		public int getTrailIndexToIncluded() {
			return i;
		}

		public double getMeters() {
			return distTotal[i];
		}

		@Override
		public double getMetersAtArrival() {
			return distTotal[i];
		}

		@Override
		public double getMetersAtDeparture() {
			return distTotal[i];
		}

		@Override
		public int getArrivalRelativeToMidnight() {
			return localTime[i];
		}

		@Override
		public int getDepartureRelativeToMidnight() {
			return localTime[i];
		}

		@Override
		public StringBuilder toStringBuilder(StringBuilder out) {
			return Zenwhere.super.toStringBuilder(out)
					.append("} at ")
					.append(CalendarPattern
							.HHmmss(getTimestampRelativeToMidnight()));
		}

		@Override
		public Appendable debugPrint(Appendable out) throws IOException {
			return Visit.super.debugPrint(out);
		}

		@Override
		public String toString() {
			return toStringBuilder(new StringBuilder()).toString();
		}

		@Override
		public BoxE6 getVisited() {
			int lat = getLatE6();
			int lon = getLonE6();
			return new BoxE6Impl(lat, lat, lon, lon);
		}

		@Override
		public Zenwhere getArrival() {
			return this;
		}

		@Override
		public Zenwhere getDeparture() {
			return this;
		}
	}

	@Override
	public int weigh() {
		// Estimates 42 bytes per capacity slot plus 84; multiplying by Byte.SIZE and then dividing
		// cancels out, so capacity 64 gives 2772.
		int bitCount = (localTime.length * 42 + 84) * Byte.SIZE;
		return bitCount / Byte.SIZE;

	}

	@Override
	public boolean shiftMidnight(final long newMidnight) {
		long delta = newMidnight - midnight;
		if (delta > 0) {
			// ensure no neg timestamps
			for (int i = 0, n = size(); i < n; i++) {
				int dt = localTime[i];
				if (dt < delta) {
					return false;
				}
			}
			midnight = newMidnight;
			for (int i = 0, n = size(); i < n; i++) {
				localTime[i] = (int) (localTime[i] - delta);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Restrict to events that happen between first and last relativeMillis
	 * inclusive.
	 * 
	 * @param relEarliestCachedMidnightMillis
	 * @param relCachedMidnightMillisUntil
	 *            inclusive
	 * @return a new trail that contains 0 to many pos.
	 */
	public TrailE6WithOrigin truncateBetweenRelativeTimestamps(
			final int relEarliestCachedMidnightMillis,
			final int relCachedMidnightMillisUntil) {
		final TrailE6WithOrigin trail = new TrailE6WithOrigin(midnight, size);
		final int n = size;
		int src = 0;
		int trg = 0;
		while (src < n) {
			final int dt = localTime[src];
			if (dt >= relEarliestCachedMidnightMillis) {
				break;
			}
			src++;
		}
		final int relExcMidnightCache = relCachedMidnightMillisUntil + 1;
		while (src < n) {
			final int dt = localTime[src];
			if (dt >= relExcMidnightCache) {
				break;
			}
			trail.latE6[trg] = latE6[src];
			trail.lonE6[trg] = lonE6[src];
			trail.localTime[trg] = localTime[src];
			trg++;
			src++;
		}
		trail.size = trg;
		return trail;
	}

	public boolean hasStopped(Visit visit) {
		// Checks the speeds at from+1 through the included to index, which are the segments
		// entering each point after arrival.
		return hasStopped(visit.getTrailFromIndex() + 1,
				visit.getTrailToIndexIncluded() + 1);
	}

	/**
	 * Uses a fixed 0.5 threshold and reads speedProfile directly, so lazySpeedProfile must have
	 * run.
	 */
	public boolean hasStopped(int from, int toEx) {
		for (int i = from; i < toEx; i++) {
			double speed = speedProfile[i];
			if (speed < 0.5d) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 
	 * @param idx
	 * @param another
	 * @param otherIdx
	 * @return true if lat, lon and relative ts are all equal
	 */
	public boolean sameRelative(int idx, TrailE6WithOrigin another, int otherIdx) {
		return latE6[idx] == another.latE6[otherIdx]
				&& lonE6[idx] == another.lonE6[otherIdx]
				&& localTime[idx] == another.localTime[otherIdx];
	}

	/**
	 * 
	 * @param fromIndex
	 * @param toIndexExcluded
	 * @param another
	 * @param anoFromIndex
	 * @param anoToIndexExcluded
	 * @return true if both trails share the same midnight, the ranges have the
	 *         same length and lat, lon and relative timestamps of the poses are
	 *         all equal
	 */
	public boolean same(int fromIndex, int toIndexExcluded,
			final TrailE6WithOrigin another, int anoFromIndex,
			int anoToIndexExcluded) {
		if (midnight == another.midnight
				&& toIndexExcluded - fromIndex == anoToIndexExcluded
						- anoFromIndex) {
			for (int idx = fromIndex; idx < toIndexExcluded; idx++) {
				if (!sameRelative(idx, another, anoFromIndex + (idx - fromIndex))) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}



	/**
	 * 
	 * @param atOffset
	 * @param source
	 * @param fromIdx
	 * @param toIdx
	 * @throws UnsupportedOperationException
	 *             if {@link TrailE6WithOrigin#getMidnight()} of not same in
	 *             both trails.
	 */
	public void set(int atOffset, final TrailE6WithOrigin source, int fromIdx,
			int toIdx) {
		if (midnight != source.midnight) {
			throw new UnsupportedOperationException();
		}
		// n is the exclusive end index in the target; for example, atOffset 5 with fromIdx 2 and
		// toIdx 6 gives n=9 and copies 4 points to 5..8. Neither size nor cached distances are
		// updated here.
		int n = toIdx + atOffset - fromIdx;
		capacity(n);
		while (atOffset < n) {
			latE6[atOffset] = source.latE6[fromIdx];
			lonE6[atOffset] = source.lonE6[fromIdx];
			localTime[atOffset] = source.localTime[fromIdx];
			atOffset++;
			fromIdx++;
		}
	}

	@Override
	public void removeAtIndex(int i) {

		// Shifts the tail left by one; for example, removing index 1 from size 5 calls
		// shift(2,3,1). The last slot keeps a stale copy, and caches are not cleared.
		shift(i + 1, size - i - 1, i);
		size--;

	}

}
