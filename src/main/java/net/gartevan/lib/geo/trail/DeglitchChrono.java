/*
 * Filters one day's position trail for glitches in a single forward pass, with up to three rival
 * sequences alongside the main trail. add merges new points into the main trail in time order and
 * rewinds its cursor to the earliest insertion. run then walks the cursor to the end, testing each
 * point against a sliding window of recent points. Rejected points are removed and feed the
 * rivals. When a rival's time-weighted score beats the main trail's, swap splices the rival into
 * the main trail. Accepted points record their zoom-15 tile in the shared tile set.
 */
package net.gartevan.lib.geo.trail;

import java.io.IOException;
import java.io.ObjectOutput;

import net.gartevan.lib.array.set.ArraySetLong;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.tile.Tile;
import net.gartevan.lib.time.Dayterator;

/**
 * Single-pass glitch detection.
 */
public class DeglitchChrono implements Runnable {

	int countGlitches, countTeleports;
	
	int baseTimestamp, cutoffTimestamp;
	/**
	 * Nothing in this class resets it, so after one insertion it stays true for later add calls
	 * and for isUpdated.
	 */
	boolean updated; // changed at some point
	/**
	 * compatible rejects a pair when (metres − leniency) × speedCoeff exceeds their relative-time
	 * gap.
	 */
	final double speedCoeff = 20.0;
	final int bucketSize = 20;
	final byte TILE_ZOOM = 15;

	final double leniency = 2.0;
	final int dtc = 30_000;

	final int numberOfBuckets = 3;


	final long midnight;
	final int startRelative, endRelative, capacity;


	final public Bucket trail;
	final ArraySetLong tiles;


	ArraySetOf<Bucket> buckets;

	/**
	 * A null trail becomes an empty one for this day's midnight. A trail from another day is
	 * rejected, since times are stored relative to one midnight.
	 */
	public DeglitchChrono(TrailE6WithOrigin from, Dayterator day, int capacity, long[] initialTiles) {
		this.midnight = day.midnight();
		this.startRelative = day.dayStartRelativeToMidnight();
		this.endRelative = day.dayEndRelativeToMidnight();
		if (from == null) from = new TrailE6WithOrigin(this.midnight, 0);
		else if (from.midnight != this.midnight) throw new IllegalArgumentException();
		this.capacity = capacity;
		this.trail = new Bucket(from, capacity);

		this.tiles = ArraySetLong.wrapAll(initialTiles);

		this.buckets = new ArraySetOf<>(Bucket.class, numberOfBuckets);
	}

	public DeglitchChrono add(final TrailE6WithOrigin other, int offset, final int max) {
		if (other.midnight != this.midnight) throw new IllegalArgumentException();
		trail.capacity(trail.size + max - offset);

		int p = Integer.MAX_VALUE;
		for (int i = offset; i < max; i++) {
			final int rel = other.getTimestampRelativeToMidnight(i);
			// The first point after the day's end stops the scan, so no later entry of other is
			// examined. Points before the day's start are only skipped.
			if (rel > endRelative) break;
			else if(rel < startRelative) continue;
			final int lat = other.getLatE6(i);
			final int lon = other.getLonE6(i);
			if (PosE6.invalidLatLng(lat, lon)) continue;
			final int idx = trail.insertChrono(lat, lon, midnight + rel);
			if (idx >= 0) {
				p = Math.min(p, idx);
				updated = true;
			}
		}
		if (updated) {
			// Rewinds the cursor to just before the earliest insertion and puts the window
			// bucketSize points before that; e.g. to=50 and p=30 give to=29, from=9.
			trail.to = Math.max(0, Math.min(trail.to, p - 1));
			trail.from = Math.max(0, trail.to - bucketSize);
		}
		System.out.println(p);
		System.out.println(trail);

		return this;
	}

	@Override
	public void run() {
		while (trail.to < trail.size) {
			int lat = trail.getLatE6(trail.to);
			int lon = trail.getLonE6(trail.to);
			int rel = trail.getTimestampRelativeToMidnight(trail.to);
			boolean accept;
			if (accept = trail.compatible(lat, lon, rel)) {
				trail.appended();
				// add visited tile for reference
				tiles.add(Tile.interleave(lat / 1E06, lon / 1E06, TILE_ZOOM));
			}
			else {
				countGlitches++;
				trail.removeAtIndex(trail.to);
			}

			boolean anyAccept = accept;
			for (Bucket b : buckets) {
				if (!b.compatible(lat, lon, rel));
				else {
					b.append(lat, lon, rel);
					anyAccept = true;
				}
			}
			// A rival whose window equals the main trail's is dropped. i-- rechecks the index that
			// the next rival shifted into.
			for (int i = 0; i < buckets.size(); i++)
				if (trail.same(buckets.get(i))) {
					buckets.removeAtIndex(i--);
				}
			if (!anyAccept && buckets.size() < numberOfBuckets) {
				buckets.addUnique(new Bucket(lat, lon, rel));
			}
			if (accept) continue;

			// Scoring runs only after a rejection. The base is the earliest window start of all
			// sequences; the cutoff is the earliest last-point time minus dtc.
			baseTimestamp = trail.getTimestampRelativeToMidnight(trail.from);
			cutoffTimestamp = trail.getTimestampRelativeToMidnight(trail.to-1) - dtc;
			for (Bucket b : buckets) {
				baseTimestamp = Math.min(baseTimestamp, b.getTimestampRelativeToMidnight(b.from));
				cutoffTimestamp = Math.min(cutoffTimestamp, b.getTimestampRelativeToMidnight(b.to-1) - dtc);
			}

			int peak = trail.score();
			int ptr = -1;
			Bucket newCurrent = null;
			for (int i=0,m=buckets.size(); i < m; i++) {
				Bucket b = buckets.get(i);
				int s = b.score();
				if (s > peak) {
					ptr = i;
					peak = s;
					newCurrent = b;
				}
			}
			if (newCurrent == null) continue;

			countTeleports++;
			swap(newCurrent, ptr);
		}
		System.out.println(countTeleports +" teleports / " + countGlitches +" glitches");
	}

	/**
	 * Copies the rival's points into the main trail at the index matching the rival's first point,
	 * and stores the displaced segment as a new rival in slot i. It returns false without changes
	 * when no index below trail.to matches, or when the rival would end before the cursor.
	 */
	boolean swap(final DeglitchChrono.Bucket newCurrent, final int i) {
		int varia;
		if (newCurrent.sameRelative(0, trail, newCurrent.offset)) {
			varia = newCurrent.offset;
			if (newCurrent.to + newCurrent.offset == trail.to) {
				buckets.set(i, new Bucket(varia));
				trail.set(newCurrent.offset, newCurrent, 0, newCurrent.to);
				System.out.println("swap " + varia);
				return true;
			}
		}
		else {
			// renew search
			for (varia = 0; varia < trail.to; varia++)
				if (newCurrent.sameRelative(0, trail, varia)) break;
		}

		if (varia >= trail.to) {
			System.err.println("WTF");
			return false;
		}
		else {
			// The rival fills varia..insertAt, so the unchecked points at the cursor move to
			// insertAt; a shorter rival would overlap them.
			final int insertAt = varia + newCurrent.to;
			if (insertAt < trail.to) {
				System.err.println("bad teleport");
				return false;
			}

			buckets.set(i, new Bucket(varia));
			// offset trail
			trail.shift(trail.to, trail.size - trail.to, insertAt);
			trail.set(varia, newCurrent, 0, newCurrent.to);
			System.out.println("swap " + varia);
			return true;
		}
	}

	public boolean isUpdated() {
		return updated;
	}

	public ArraySetLong getTiles() {
		return tiles;
	}

	/**
	 * A trail whose window from..to holds at most bucketSize points for compatible and score;
	 * offset is the main-trail index of its first point.
	 */
	class Bucket extends TrailE6WithOrigin {
		final transient int offset;
		transient int from, to;

		/**
		 * Seeds the rejected point at slot bucketSize − 1. It then walks the main trail backwards
		 * from the cursor, prepending each point compatible accepts, until the window is full or
		 * the trail start is reached.
		 */
		Bucket(int lat, int lon, int relativeTimestamp) {
			super(DeglitchChrono.this.midnight, DeglitchChrono.this.capacity);
			// continue scanning the main trail backwards for compatible points
			setRelative(from = (to = bucketSize) - 1, lat, lon, relativeTimestamp);
			int idx = trail.to;
			int found = -1;
			SCAN: while (from > 0) {
				while (idx > 0) {
					idx--;
					int scanLat = trail.latE6[idx];
					int scanLon = trail.lonE6[idx];
					int scanTime = trail.localTime[idx];
					if (compatible(scanLat, scanLon, scanTime)) {
						setRelative(--from, scanLat, scanLon, scanTime);
						found = idx;
						continue SCAN;
					}
				}
				break;
			}
			// get contiguous subarray
			if (from == 0)
				size = to;
			else {
				// Fewer points were gathered, so the filled tail moves to index 0; e.g. from=16
				// gives size 4 and to=4.
				size = to - from;
				shift(from, size, 0); // copy (move) to start of array
				to = size;
				from = 0;
			}
			offset = found;
			if (offset < 0) System.out.println("solo " + this + "\n\t" + trail);
			else if (sameRelative(0, trail, offset)) System.out.println("ok " + this);
			else System.err.println("WTF " + this + "\n\t" + trail);
		}

		Bucket(TrailE6WithOrigin from, int capacity) {
			super(from, capacity);
			to = size;
			offset = 0;
			this.from = Math.max(0, to - bucketSize);
		}

		Bucket(int offset) {
			super(DeglitchChrono.this.midnight, DeglitchChrono.this.capacity);
			this.offset = offset;
			to = trail.to - offset;
			from = Math.max(0, trail.from - offset);
			set(0, trail, offset, trail.to);
			if (!sameRelative(0, trail, offset))
				System.err.println("WTF " + this);
		}

		void append(int lat, int lon, int rel) {
			latE6[size] = lat;
			lonE6[size] = lon;
			localTime[size] = rel;
			size++;
			appended();
		}

		/**
		 * Advances the window after a point was appended.
		 */
		void appended() {
			to++;
			if (to - from > bucketSize) from = to - bucketSize;
		}
		/**
		 * Checks against every window point. A point 12 m away with leniency 2 gives 10 × 20 =
		 * 200, so it is rejected when it is less than 200 later than that window point.
		 */
		boolean compatible(final int lat, final int lon, final int rel) {
			for (int i = from; i < to; i++) {
				double dist = EarthE6.meters(latE6[i], lonE6[i], lat, lon) - leniency;
				if (dist * speedCoeff > rel - localTime[i]) return false;
			}
			return true;
		}

		/**
		 * Sums how far each window point after cutoffTimestamp lies past baseTimestamp; e.g. base
		 * 1000, cutoff 5000 and times 4000, 6000, 7000 give 0 + 5000 + 6000 = 11000.
		 */
		int score() {
			int score = 0;
			final int startTime = baseTimestamp;
			final int cutoff = cutoffTimestamp;
			for (int i = from; i < to; i++) {
				int t = localTime[i];
				if (t <= cutoff) continue;
				else score += Math.max(0, t - startTime);
			}
			return score;
		}

		boolean same(Bucket other) {
			return same(this.from, this.to, other, other.from, other.to);
		}

		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public Appendable debugPrint(Appendable b) throws IOException {
			return super.debugPrint(b).append(' ').append(Integer.toString(from)).append('-').append(Integer.toString(to));
		}
	}
}
