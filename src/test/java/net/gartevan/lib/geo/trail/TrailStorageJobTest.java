/*
 * Builds a right-angle trail and inserts it newest first into a trail of room 4, checking that it
 * grows, stays sorted and equals the same fixes built from arrays through sortAndDeduplicate. It
 * then reduces the corner to its ends and bend, with both the pyramid compressor and
 * trail.compress. On the compressed trail it checks position by local time, interpolation by time
 * and by distance, and PolylineExtraposampler's box. Distances are recomputed with lazyDistances
 * after compress, before distTotal and distSeg are read.
 */
package net.gartevan.lib.geo.trail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PolylineExtraposampler;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.geo.e6.Zenwhere;

public class TrailStorageJobTest {

	static final long MIDNIGHT = 1_700_000_000_000L;

	/** 10 fixes north then 5 east, one a minute, 900 E6 (about 100 m) apart. */
	static PosE6[] corner() {
		PosE6[] p = new PosE6[15];
		// At latitude 45, 1270 E6 of longitude is also about 100 m.
		for (int i = 0; i < 15; i++)
			p[i] = new PosE6(45_000_000 + 900 * Math.min(i, 9), 7_000_000 + 1270 * Math.max(i - 9, 0), MIDNIGHT + 3_600_000 + 60_000 * i);
		return p;
	}

	@Test
	public void trailCompressedThenInterpolatedBetweenFixes() {
		PosE6[] p = corner();
		// Room for 4, yet all 15 inserts fit, and inserting in reverse checks the chronological
		// ordering.
		TrailE6WithOrigin trail = new TrailE6WithOrigin(MIDNIGHT, 4);
		for (int i = p.length - 1; i >= 0; i--)
			trail.insertChrono(p[i].getLatE6(), p[i].getLonE6(), p[i].getClientTimestamp());
		assertEquals(15, trail.size());
		assertTrue(trail.isChronosorted());
		int[] lat = new int[15], lon = new int[15]; // the same fixes stored newest first
		long[] ts = new long[15];
		for (int i = 0; i < 15; i++) {
			lat[i] = p[14 - i].getLatE6();
			lon[i] = p[14 - i].getLonE6();
			ts[i] = p[14 - i].getClientTimestamp();
		}
		assertEquals(trail, new TrailE6WithOrigin(lat, lon, ts, MIDNIGHT).sortAndDeduplicate());

		PyramidIntersectionTrajectoryCompressionPosE6Arr pyramid = new PyramidIntersectionTrajectoryCompressionPosE6Arr(45_000_000, 2, p);
		pyramid.compress(); // a second call on the same object gives the same
		// Only the start, the corner and the end are kept.
		assertArrayEquals(new PosE6[] {p[0], p[9], p[14]}, pyramid.compress());
		trail.compress().lazyDistances();
		assertEquals(3, trail.size());
		assertEquals(p[9].getClientTimestamp(), trail.getTimestamp(1));
		// p[12] is three of the five steps from the corner p[9] to p[14], hence the distance to
		// the corner plus 3/5 of the last segment.
		int t12 = (int) (p[12].getClientTimestamp() - MIDNIGHT); // in the last segment
		assertEquals(trail.distTotal[1] + trail.distSeg[2] * 3 / 5, trail.new ParametricStackOfClipped(1, t12, t12).getMeterIn(), 1);
		// Between kept points, the position for t12 carries p[14]'s time, the end of its segment.
		assertEquals(p[14].getClientTimestamp(), trail.makePosOfLocalTime(t12).getClientTimestamp());

		// Half a minute past p[3] is halfway to p[4] on the north leg, so +450 E6 of latitude.
		Zenwhere a = trail.interpolateAtTimestamp(p[3].getClientTimestamp() + 30_000);
		assertEquals(45_000_000 + 900 * 3 + 450, a.getLatE6(), 4); // interpolated in float
		assertEquals(7_000_000, a.getLonE6(), 4);
		Zenwhere b = trail.interpolateAtTimestamp(p[12].getClientTimestamp());
		// 45,000,000 + 9 × 900 is the corner latitude, and the longitude is three east steps on.
		assertEquals(45_008_100, b.getLatE6(), 4);
		assertEquals(7_000_000 + 1270 * 3, b.getLonE6(), 4);

		// Half of the first segment's length is 8100 / 2 = 4050 E6 north of the start.
		assertEquals(45_004_050, trail.interpolate(trail.distTotal[1] / 2).getLatE6(), 1);

		// samples every 100 m, the box centred on the first one at or past 250 m
		PolylineExtraposampler s = new PolylineExtraposampler(trail, 250, 1000, 20, 100);
		double at = EarthE6.meters(p[0], s.center());
		assertTrue(at + " m", at >= 250 && at < 350);
		// The box spans 20 m on either side of its centre in latitude.
		assertEquals(2 * EarthE6.deltaLatE6(20), s.getMaxLatE6() - s.getMinLatE6());
	}
}
