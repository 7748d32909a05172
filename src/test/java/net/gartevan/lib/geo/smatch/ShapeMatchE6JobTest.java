/*
 * Feeds a VehicleSMT fifteen fixes along a straight northward polyline, 10 s apart. Each fix is
 * given as the track clipped to a small box around it, together with the elapsed time. Distances
 * on the track are computed once before matching. The test then checks the matched position and
 * its timestamp, that at most eight nodes remain, that there is one root, and the average speed.
 */
package net.gartevan.lib.geo.smatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PolylineE6;
import net.gartevan.lib.geo.e6.PosE6;

public class ShapeMatchE6JobTest {

	@Test
	public void vehicleFollowedAlongTrack() {
		// a track 2 km due north, the vehicle 100 m further every 10 s
		PolylineE6 track = new PolylineE6(new int[] {43_730_000, 43_734_500, 43_739_000, 43_743_500, 43_748_000}, new int[] {7_420_000, 7_420_000, 7_420_000, 7_420_000, 7_420_000});
		track.lazyDistances();
		long t0 = 1_700_000_000_000L;
		VehicleSMT v = new VehicleSMT(t0, 1000, 0.05f, (short) 8);
		int lat = 43_730_450;
		// 900 E6 of latitude is about 100 m, so the vehicle moves at 10 m/s.
		for (int i = 0; i < 15; i++, lat += 900) {
			BoxE6Impl near = new BoxE6Impl(lat - 270, lat + 270, 7_419_700, 7_420_300); // 30 m round
			int dt = v.computeDt(t0 + 10_000 * i);
			v.process(new PolylineE6.ParametricStackOfClipped[] {track.clipFast(near)}, new int[] {dt}, 1, new int[0], dt);
		}
		v.setPos(track);
		PosE6 at = v.getPos(0);
		// lat was raised once more after the last pass, so lat - 900 is the last fix fed in.
		assertEquals(0, EarthE6.meters(at.getLatE6(), at.getLonE6(), lat - 900, 7_420_000), 10);
		// The last fix was i = 14, so t0 + 14 × 10,000 ms.
		assertEquals(t0 + 140_000, at.getClientTimestamp());
		assertTrue(v.getNodes() <= 8); // culled when over 8 nodes
		assertEquals(1, v.getnRoots()); // and still rooted
		// 100 m every 10 s gives 10 m/s, within 1.
		assertEquals(10, v.computeAverageSpeed(v.getBestLeaf(), 3), 1);
	}
}
