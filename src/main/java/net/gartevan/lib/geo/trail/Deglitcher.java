/*
 * Keeps competing versions of a position trail in buckets and ranks them by plausibility.
 * processPos offers each fix to every bucket through add, which rejects it when it is too close in
 * time to, or too fast relative to, any bucket point, or when it bends too sharply with its
 * neighbours. A fix no bucket accepts starts a new bucket, and the best bucket's points are
 * replayed into it. postProcess merges equal modified buckets, sorts them with compare and keeps
 * nBuckets of them. currentBucket and currentIndex carry the target bucket from processPos into
 * add.
 */
package net.gartevan.lib.geo.trail;

import java.util.Comparator;

import net.gartevan.lib.array.BooleanDeque;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.e6.Zenwhere;
import net.gartevan.lib.time.Dayterator;

public abstract class Deglitcher implements Comparator<TrailOf> {

	private static final TrailOf.Noop noop = new TrailOf.Noop();

	TrailOf currentBucket;
	int currentIndex;

	protected final long cutoffDelta;
	protected final double speedCoeff, leniency, accMax;

	public final int maxBucketSize;
	protected final int nBuckets;

	protected final ArraySetOf<TrailOf> buckets;
	/**
	 * Holds one flag per bucket index. A flag is set when add inserts a point not found in the
	 * canonical trail, or when a bucket is created; postProcess reads and clears the flags.
	 */
	protected final BooleanDeque modifiedBucket;

	protected final Dayterator day;

	protected Deglitcher(final long cutoffDelta, final double speedCoeff, final double leniency, final double accMax,
			final int maxBucketSize, final int nBuckets, final ArraySetOf<TrailOf> buckets, final Dayterator day) {
		this.cutoffDelta = cutoffDelta;
		this.speedCoeff = speedCoeff;
		this.leniency = leniency;
		this.accMax = accMax;
		this.maxBucketSize = maxBucketSize;
		this.nBuckets = nBuckets;

		this.buckets = buckets;
		this.modifiedBucket = new BooleanDeque(buckets.capacity());
		this.day = day;
	}

	public Deglitcher(final long cutoffDelta, final int maxBucketSize, final ArraySetOf<TrailOf> buckets,
			final Dayterator day) {
		this(cutoffDelta, 20.0, 2.0, 5.0, maxBucketSize, buckets.capacity(), buckets, day);
	}

	/**
	 * @param distMeters
	 *            distance in meters
	 * @param deltaT
	 *            timestamp delta (abs)
	 * @return whether the speed is implausibly high
	 */
	public boolean tooFast(final double distMeters, final long deltaT) {
		// E.g. 52 m with leniency 2 gives 50 × 20 = 1000, so any deltaT below 1000 counts as too
		// fast.
		double dist = distMeters - leniency;
		return dist * speedCoeff > deltaT;
	}

	/**
	 * sharp curvature is suspicious
	 * @return if acceleration exceeds <code>accMax</code> or the direction flips within a short time
	 */
	public boolean tooSteep(int lat1, int lon1, int lat2, int lon2, int lat3, int lon3,
			long tt1, long tt2) {
		// Only short spans are judged; past 2345 a fix is never called steep.
		if (tt1 + tt2 > 2345) return false;
		final double cosLat = Math.cos(Math.toRadians(lat2 / 1_000_000.0));
		// latitude differences
		final double dLa1 = Math.toRadians((lat1 - lat2) / 1_000_000.0);
		final double dLa2 = Math.toRadians((lat2 - lat3) / 1_000_000.0);
		// longitude differences
		final double dLg1 = Math.toRadians((lon1 - lon2) / 1_000_000.0);
		final double dLg2 = Math.toRadians((lon2 - lon3) / 1_000_000.0);

		// Each velocity is radius × angle scaled by 1000/tt; v1 points from point 2 to point 1,
		// and v2 from point 3 to point 2.
		final double vX1 = EarthE6.earthFastRadius * dLg1 * cosLat * 1000 / tt1;
		final double vY1 = 1000 * (EarthE6.earthFastRadius * dLa1) / tt1;
		final double vX2 = EarthE6.earthFastRadius * dLg2 * cosLat * 1000 / tt2;
		final double vY2 = 1000 * (EarthE6.earthFastRadius * dLa2) / tt2;
		// The sum is at most 2345 here, so dt is at most 2.345 seconds.
		final double dt = (tt1 + tt2) / 1000.0; // seconds
		final double aX = (vX1 - vX2) / dt;
		final double aY = (vY1 - vY2) / dt;
		// Because dt is at most 2.345, any reversal of direction within the span is flagged.
		if (vX2 * vX1 + vY2 * vY1 < 0) // flipped direction
			if (dt < 2.3456789)
				return true;
		return aX * aX + aY * aY > accMax * accMax;
	}

	protected TrailOf setCurrentBucket(int idx) {
		this.currentIndex = idx;
		return currentBucket = buckets.get(idx);
	}

	public void processPos(Zenwhere pos, TrailOf canonical) {
		processPos(pos.getLatE6(), pos.getLonE6(), pos.getAccuracyMeters(), pos.getLocationProviderCode(),
				pos.getClientTimestamp(), canonical);
	}

	/**
	 * Only bucket 0 gets the canonical trail, and every bucket is offered the fix, even after one
	 * has accepted it.
	 */
	public void processPos(int lat, int lon, short accuracy, byte locationProviderCode, long timestamp,
			TrailOf canonical) {
		if (PosE6.invalidLatLng(lat, lon)) return;

		boolean added = false;
		final int n = buckets.size();

		if (n > 0) {

			setCurrentBucket(0);
			added |= add(lat, lon, timestamp, accuracy, locationProviderCode, canonical);

			for (setCurrentBucket(1); currentIndex < n; setCurrentBucket(currentIndex + 1))
				if (add(lat, lon, timestamp, accuracy, locationProviderCode, noop)) added = true;
		}
		if (added) return;

		// not compatible with any existing sequence

		TrailOf bucket = makeBucket();
		// The new bucket holds the fix first, so replayed points are judged against it.
		bucket.insertChrono(lat, lon, timestamp, accuracy, locationProviderCode, noop);
		final int newIndex = buckets.addUnique(bucket);
		modifiedBucket.ensureCapacity(newIndex + 1);
		modifiedBucket.setUnsafe(newIndex, true);
		setCurrentBucket(newIndex);

		// The replay goes through add while currentBucket is still the new bucket, so bucket 0's
		// points that conflict with the fix are left out.
		if (newIndex > 0) {
			// replay the best bucket's points into the new one
			TrailOf base = buckets.get(0);
			for (int i=0,m=base.size(); i < m; i++) {
				add(base.getLatE6(i), base.getLonE6(i), base.getTimestamp(i), base.getAccuracy(i), base.getLocationProviderCode(i), noop);
			}
		}
	}

	protected boolean add(int lat, int lon, long timestamp, short accuracy,
			byte locationProviderCode, TrailOf canonical) {
		final TrailOf bucket = currentBucket;
		int end = bucket.size() - 1;

		// check for duplicates
		for (int i = end; i > -1; i--) {
			// A point with the same time and position counts as accepted without insertion. Any
			// other point within 500 of the timestamp, or a too-fast pair, means rejection.
			final long dt = Math.abs(bucket.getTimestamp(i) - timestamp);
			if (dt == 0 && bucket.getLatE6(i) == lat && bucket.getLonE6(i) == lon)
				return true; // allow accuracy to vary
			if (dt < 500) return false;
			if (tooFast(EarthE6.meters(bucket.getLatE6(i), bucket.getLonE6(i), lat, lon), dt))
				return false;
		}

		// chrono-search events backwards
		for (int i=end; i > 0; i--) {
			// Locates the fix in time and checks one triple with tooSteep: after point i (new, i,
			// i−1), between i−1 and i (i, new, i−1), or before all (1, 0, new). The check needs at
			// least two points.
			final long dtI = timestamp - bucket.getTimestamp(i);
			if (dtI >= 0) {
				if (tooSteep(lat, lon, bucket.getLatE6(i), bucket.getLonE6(i),
						bucket.getLatE6(i-1), bucket.getLonE6(i-1),
						dtI,
						bucket.getTimestamp(i) - bucket.getTimestamp(i-1)
				)) return false;

				break;
			}
			final long dtI_1 = timestamp - bucket.getTimestamp(i-1);
			if (dtI_1 >= 0) {
				if (tooSteep(bucket.getLatE6(i), bucket.getLonE6(i), lat, lon,
						bucket.getLatE6(i-1), bucket.getLonE6(i-1),
						-dtI,
						dtI_1
				)) return false;

				break;
			}
			if (i != 1) continue;
			if (tooSteep(bucket.getLatE6(i), bucket.getLonE6(i), bucket.getLatE6(i-1), bucket.getLonE6(i-1),
					lat, lon,
					-dtI + dtI_1,
					-dtI_1
			)) return false;

			break;
		}

		if (!bucket.insertChrono(lat, lon, timestamp, accuracy, locationProviderCode, canonical)) return false;
		if (canonical != null) {
			// points found in the canonical trail don't mark the bucket as modified
			for (int i = 0, m = canonical.size(); i < m; i++)
				if (canonical.equalsAt(i, lat, lon, timestamp)) return true;
		}
		modifiedBucket.setUnsafe(currentIndex, true);
		return true;
	}

	public boolean postProcess() {
		// Both values are taken before deduplication and sorting, so they describe the leader as
		// it stood when fixes were added.
		boolean modified = modifiedBucket.getUnsafe(0);
		TrailOf best = buckets.get(0);

		// deduplicate through equals()
		for (int i=0,s=buckets.size(); i < s; i++) if (modifiedBucket.getUnsafe(i))
			for (int j = i+1; j < s; j++) if (modifiedBucket.getUnsafe(j)) {
				// Only pairs where both buckets are modified are compared; s-- and j-- keep the
				// loop on the shifted elements.
				if (buckets.get(i).equals(buckets.get(j))) {
					buckets.removeAtIndex(j);
					s--;
					j--;
				}
			}

		buckets.trim().sort(this);

		while (buckets.size() > nBuckets) buckets.removeLast();
		clearModified();
		return modified || best != buckets.get(0);
	}

	protected void clearModified() {
		for (int i=0,m=modifiedBucket.size(); i < m; i++)
			modifiedBucket.setUnsafe(i, false);
	}

	public <T extends TrailOf> T bestGuess() {
		return (T)buckets.get(0);
	}

	protected abstract TrailOf makeBucket();

	/**
	 * Walks from the newest point back and stops at the first one at or before cutoff. Each point
	 * adds its time past start minus its accuracy, floored at 0. E.g. start 1000, cutoff 5000 and
	 * points (7000, accuracy 10), (6000, accuracy 20), (4000) give 5990 + 4980 = 10970. An empty
	 * trail scores −1.
	 */
	protected long score(final TrailOf trail, final long cutoff, final long start) {
		if (trail.size() < 1) return -1;
		long score = 0;
		for (int i=trail.size()-1; i > -1; i--) {
			long t = trail.getTimestamp(i);
			if (t <= cutoff) break;
			score += Math.max(0, t - start - trail.getAccuracy(i));
		}
		return score;
	}

	@Override
	public int compare(final TrailOf t0, final TrailOf t1) {
		if (t0 == null) if (t1 == null) return 0; else return 1;
		else if (t1 == null) return -1;

		// Both trails are scored over one span. The cutoff e is the earlier last timestamp minus
		// cutoffDelta; the start s is the earlier first timestamp, capped at e. Neither goes
		// before the day's start.
		final long e = Math.max(day.dayStart(), Math.min(t0.getLastTimestamp(), t1.getLastTimestamp()) - cutoffDelta);
		final long s = Math.max(day.dayStart(), Math.min(Math.min(t0.getTimestamp(0), t1.getTimestamp(0)), e));

		final long score0 = score(t0, e, s);
		final long score1 = score(t1, e, s);

		// A higher score sorts first, and ties favour the longer trail.
		if (score0 > score1) return -1;
		else if (score0 < score1) return 1;
		else return t1.size() - t0.size();
	}
}
