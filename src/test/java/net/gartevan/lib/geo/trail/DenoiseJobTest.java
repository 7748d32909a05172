/*
 * Builds trails that walk north, rest with a small wander, and walk on. It checks that Denoodler
 * and TrailAtRestDenoodler remove or fold the resting fixes, keep the walk's longitude and keep
 * the last timestamp. It also checks that MovingWindow measures its first window, and that a
 * straight walk reduces to its two ends within the time limit.
 */
package net.gartevan.lib.geo.trail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DenoiseJobTest {

	static final long MIDNIGHT = 1_700_000_000_000L;

	/** Walks north in 200 m steps a minute, rests n fixes 10 s apart wandering some 10 m, walks on. */
	static TrailE6WithOrigin restBetweenWalks(int n) {
		TrailE6WithOrigin t = new TrailE6WithOrigin(MIDNIGHT, n + 6);
		long at = MIDNIGHT + 3_600_000;
		int lat = 43_730_000;
		// 1800 E6 of latitude is about 200 m each minute.
		for (int i = 0; i < 3; i++, at += 60_000, lat += 1800)
			t.insertChrono(lat, 7_420_000, at);
		for (int i = 0; i < n; i++, at += 10_000)
			t.insertChrono(lat + (i * 37 % 90) - 45, 7_420_000 + (i * 53 % 120) - 60, at);
		for (int i = 0; i < 4; i++, at += 60_000, lat += 1800)
			t.insertChrono(lat, 7_420_000, at);
		return t;
	}

	@Test
	public void restingFixesDenoodled() {
		// 3 walking, 14 resting and 4 walking fixes, 21 in all.
		TrailE6WithOrigin t = restBetweenWalks(14);
		TrailE6WithOrigin d = Denoodler.denoodle(t);
		assertEquals(4, d.size()); // the walk's ends and bends, no resting fix left
		for (int i = 0; i < d.size(); i++)
			assertEquals(7_420_000, d.getLonE6(i));
		assertEquals(t.getLastTimestamp(), d.getLastTimestamp());
		TrailE6WithOrigin on = restBetweenWalks(12); // rests at 3-14, walks on at 15-19
		on.insertChrono(43_742_600, 7_420_000, on.getLastTimestamp() + 60_000);
		assertEquals(on.getTimestamp(17), new Denoodler(on).kitchen().getTimestamp(3)); // one pass keeps 17-19

		// 200 resting fixes fold to a couple near where the walk paused
		TrailE6WithOrigin r = TrailAtRestDenoodler.denoodle(restBetweenWalks(200));
		assertTrue(r.toString(), r.size() <= 6);
		for (int i = 0; i < r.size(); i++)
			assertTrue(r.toString(), Math.abs(r.getLatE6(i) - 43_735_400) < 60 || r.getLonE6(i) == 7_420_000);
		r = TrailAtRestDenoodler.denoodle(restBetweenWalks(100)); // fewer than the largest window, smoothed too
		assertTrue(r.toString(), r.size() < 107);

		MovingWindow w = new MovingWindow(t); // boxes the first triplet
		// The first three fixes end at 43,730,000 + 2 × 1800 = 43,733,600.
		assertEquals(43_733_600, w.getMaxLatE6());
		// Two 200 m steps make 400 m.
		assertEquals(400, w.sumDist, 1);
		TrailE6WithOrigin still = new TrailE6WithOrigin(MIDNIGHT, 5); // a phone lying on a table
		for (int i = 0; i < 5; i++)
			still.insertChrono(43_730_000 + i % 2 * 5, 7_420_000, MIDNIGHT + 3_600_000 + 10_000 * i);
		assertEquals(0, new MovingWindow(still).sumDist, 1);
	}

	@Test(timeout = 10_000)
	public void straightWalkDenoodledInTime() {
		TrailE6WithOrigin walk = new TrailE6WithOrigin(MIDNIGHT, 40); // 40 fixes north, 50 m each half minute
		for (int i = 0; i < 40; i++)
			walk.insertChrono(43_730_000 + 450 * i, 7_420_000, MIDNIGHT + 3_600_000 + 30_000 * i);
		assertEquals(2, Denoodler.denoodle(walk).size()); // only the ends are kept
	}
}
