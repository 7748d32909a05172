/*
 * Builds a 35-fix trail with two rests and checks that VisitsDuringSegment, given a box around
 * each rest, finds one stopped visit per target with the expected index range. It runs once with
 * both targets and once with only the second. The anonymous subclass from segment supplies the
 * trail, its bounds, a 5 m expanding increment and a fixed 1000 m travelled. setBounds must
 * succeed before fight is called.
 */
package net.gartevan.lib.geo.visit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;

public class VisitJobTest {

	@Test
	public void stopsAtTwoTargetsFound() {
		// fixes 30 s apart: walks north 100 m a fix, rests at 5..14, walks, rests at 20..29, walks
		TrailE6WithOrigin trail = new TrailE6WithOrigin(1_700_000_000_000L, 35);
		int lat = 43_730_000, rel = 3_600_000;
		for (int i = 0; i < 35; i++, rel += 30_000) {
			boolean rest = i >= 5 && i < 15 || i >= 20 && i < 30;
			// Latitude only moves while walking, so every rest sits at one latitude plus a jitter
			// of 0, 10 or 20 E6.
			if (!rest)
				lat += 900;
			trail.setRelative(i, lat + (rest ? (i % 3) * 10 : 0), 7_420_000, rel);
		}
		// Slots are written directly by index, then setSize makes all 35 count.
		trail.setSize(35);
		trail.lazyDistances();
		// One box around the first fix of each rest.
		BoxE6Impl a = box(trail.getLatE6(5)), b = box(trail.getLatE6(20));

		VisitsDuringSegment segment = segment(trail, a);
		segment.addTarget(b);
		assertTrue(segment.setBounds(a, 0, trail.size()));
		segment.fight(false, false, true);
		Visit atA = segment.targets.get(0).getHighlander(), atB = segment.targets.get(1).getHighlander();
		assertTrue(atA.hasStopped() && atB.hasStopped());
		// Fix 4 is the step that reached the resting latitude, so it lies inside box a and the
		// visit starts there, ending at 14, the last resting fix.
		assertEquals(4, atA.getTrailFromIndex());
		assertEquals(14, atA.getTrailToIndexIncluded());
		// Likewise fix 19 is the step onto the second rest, which ends at 29.
		assertEquals(19, atB.getTrailFromIndex());
		assertEquals(29, atB.getTrailToIndexIncluded());

		// a single target overall is both the first and the last stop
		VisitsDuringSegment alone = segment(trail, b);
		assertTrue(alone.setBounds(b, 0, trail.size()));
		alone.fight(false, false, true);
		Visit atBAlone = alone.targets.get(0).getHighlander();
		assertTrue(atBAlone.hasStopped());
		assertEquals(19, atBAlone.getTrailFromIndex());
		assertEquals(29, atBAlone.getTrailToIndexIncluded());
	}

	static VisitsDuringSegment segment(TrailE6WithOrigin trail, BoxE6Impl first) {
		return new VisitsDuringSegment(0, first) {
			@Override protected TrailE6WithOrigin getTrail() { return trail; }
			@Override protected double getExpandingTargetIncrementMeters() { return 5; }
			@Override protected int getStartIndex() { return 0; }
			@Override protected int getEndIndex() { return trail.size(); }
			@Override protected double distanceTravelled(int fromIndex, int toIndex) { return 1000; }
		};
	}

	static BoxE6Impl box(int lat) {
		// ±200 E6 of latitude, about 22 m, around the given latitude.
		return new BoxE6Impl(lat - 200, lat + 200, 7_419_800, 7_420_200);
	}
}
