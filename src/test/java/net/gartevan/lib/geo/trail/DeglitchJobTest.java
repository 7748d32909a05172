/*
 * Builds a 25-fix walk with one fix delivered out of order and one fix far off, and runs it
 * through three deglitchers. They are an anonymous Deglitcher fed one fix at a time with
 * postProcess after each, TestDeglitcher with its compressor, and DeglitchChrono over a raw trail.
 * Every result must hold the 24 good fixes in time order, which assertGlitchGone checks against
 * the walk's regular spacing. A last test checks that a full three-slot ring keeps the three
 * latest fixes and passes older ones to the drop trail.
 */
package net.gartevan.lib.geo.trail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.geo.TrailOf;
import net.gartevan.lib.geo.e6.PosE6;
import net.gartevan.lib.time.Dayterator;

public class DeglitchJobTest {

	/** A walk north in Monaco, 5 s and 5.5 m apart, point 10 delivered last, point 15 swapped for a fix 5 km off. */
	static PosE6[] walk(long t0, int n) {
		PosE6[] p = new PosE6[n];
		for (int i = 0; i < n; i++)
			p[i] = new PosE6(43_730_000 + 50 * i + (i == 15 ? 45_000 : 0), 7_420_000, t0 + 5_000 * i);
		PosE6 late = p[10];
		// Shifts points 11 onwards down one slot so the old point 10 can go last.
		System.arraycopy(p, 11, p, 10, n - 11);
		p[n - 1] = late;
		return p;
	}

	static void assertGlitchGone(TrailOf t, PosE6[] walk) {
		assertEquals(walk.length - 1, t.size());
		for (int i = 0; i < t.size(); i++) {
			// From index 15 on, the glitch is gone, so kept fix i is walk point i + 1, 5 s each.
			assertEquals(walk[0].getClientTimestamp() + 5_000 * (i < 15 ? i : i + 1), t.getTimestamp(i));
			assertEquals(43_730_000 + 50 * (i < 15 ? i : i + 1), t.getLatE6(i));
		}
	}

	@Test
	public void glitchRemovedFromTrail() {
		Dayterator day = Dayterator.todayfault();
		PosE6[] walk = walk(day.dayStart() + 3_600_000, 25);

		// the smallest Deglitcher a caller writes
		Deglitcher d = new Deglitcher(30_000, 50, new ArraySetOf<>(TrailOf.class, 3), day) {
			@Override
			protected TrailOf makeBucket() {
				return new TrailE6WithOrigin(day.midnight(), 8);
			}
		};
		for (PosE6 p : walk) {
			d.processPos(p, new TrailOf.Noop());
			d.postProcess();
		}
		assertGlitchGone(d.bestGuess(), walk);

		// 20-slot ring buckets, full and wrapped round when the late fix comes
		TestDeglitcher td = new TestDeglitcher(walk).deglitch();
		assertGlitchGone(td.getRes(), walk);
		TrailOf line = td.new Compressor(2).compress().compressed; // a straight walk keeps its ends
		assertEquals(2, line.size());
		// walk[23] is original point 24, the last in time, because walk[24] holds the late point
		// 10.
		assertTrue(line.equalsAt(1, walk[23].getLatE6(), walk[23].getLonE6(), walk[23].getClientTimestamp()));
		PosE6[] bend = new PosE6[12]; // a cyclist at 5 m/s turning east, fixes 995 ms apart: all kept
		for (int i = 0; i < 12; i++)
			bend[i] = new PosE6(43_730_000 + 45 * Math.min(i, 6), 7_420_000 + 62 * Math.max(i - 6, 0), walk[0].getClientTimestamp() + 995 * i);
		assertEquals(12, new TestDeglitcher(bend).deglitch().getRes().size());

		TrailE6WithOrigin raw = new TrailE6WithOrigin(day.midnight(), 30);
		for (PosE6 p : walk)
			raw.insertChrono(p.getLatE6(), p.getLonE6(), p.getClientTimestamp());
		// The whole raw trail is added, and run must finish before trail and tiles are read.
		DeglitchChrono chrono = new DeglitchChrono(null, day, 64, new long[0]).add(raw, 0, raw.size());
		chrono.run();
		assertGlitchGone(chrono.trail, walk);
		assertTrue(chrono.getTiles().size() > 0);
	}

	@Test
	public void fullWrappedRingKeepsLaterFixAndDropsOldest() {
		SortedTrailWrapper ring = new SortedTrailWrapper(new TrailE6WithOrigin(1_000_000, 3));
		TrailE6WithOrigin drop = new TrailE6WithOrigin(1_000_000, 3);
		// Latitude is set equal to t, so positions can be checked by time. Trace: 3, 5, 7 fill the
		// ring, 9 pushes 3 to drop, and 6 pushes 5 to drop and lands before 7.
		for (long t : new long[] {3, 5, 7, 9, 6})
			ring.insertChrono((int) t, 2, 1_000_000 + t, (short) 0, (byte) 0, drop);
		assertEquals("[6, 7, 9] [3, 5]", times(ring) + " " + times(drop));
		assertEquals(6, ring.makePos(0).getLatE6());
	}

	static String times(TrailOf t) {
		long[] r = new long[t.size()];
		// Times are shown relative to the 1,000,000 origin.
		for (int i = 0; i < r.length; i++)
			r[i] = t.getTimestamp(i) - 1_000_000;
		return java.util.Arrays.toString(r);
	}
}
