/*
 * Feeds ShapeMatcher a run of GPS fixes moving north along a fixed test road. It then checks that
 * the matcher stays on the road going the right way, that its estimate matches the last fix, and
 * that it measures the speed the fixes were given.
 */
package com.lorrorio.code.lib.geo.matching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.geo.model.TrailShape;

public class ShapeMatchJobTest {

	static final float LAT0 = 43.73f, LON = 7.42f, STEP = 0.00225f; // about 250 m

	/** The caller's shape: a road due north, 250, 250, 250 then 500 m. */
	static final TrailShape ROAD = new TrailShape() {
		final float[] lat = {LAT0, LAT0 + STEP, LAT0 + 2 * STEP, LAT0 + 3 * STEP, LAT0 + 5 * STEP};
		@Override public int getNumberOfSegments() { return 4; }
		@Override public float getOffset() { return 0; }
		// Offsets are distances from the first vertex, so segment lengths and the total length
		// come from differences of offsets.
		@Override public float getOffset(int i) { return FlatSphericalEarth.fastDistance(LAT0, LON, lat[i], LON); }
		@Override public float getLatitude(int i) { return lat[i]; }
		@Override public float getLongitude(int i) { return LON; }
		@Override public float getEndOffset() { return getOffset(4); }
		@Override public float getEndOffset(int i) { return getOffset(i + 1); }
		@Override public float getLength() { return getOffset(4); }
		@Override public float getLength(int i) { return getOffset(i + 1) - getOffset(i); }
		// Longitude is fixed, so the bounds are a zero-width box from the first to the last
		// latitude.
		@Override public BoundingBox getBounds() { return new BoundingBox(LAT0, lat[4], LON, LON); }
	};

	@Test
	public void positionsAlongTheRoadFollowed() {
		ShapeMatcher m = new ShapeMatcher(ROAD);
		long t = 1_700_000_000_000L;
		float lat = LAT0;
		// 22 fixes 5 s apart, each STEP/5 (about 50 m) further north, make 10 m/s and end about
		// 1050 m along the 1250 m road; odd fixes shift slightly east to add sideways jitter.
		for (int i = 0; i < 22; i++, t += 5_000, lat += STEP / 5) // 10 m/s
			m.process(lat, LON + (i % 2) * 0.00005f, 8f, t, 10f, TrailPositionEstimate.TYPE_RAW);
		// The loop's final increment ran one step past the last fix; undoing it gives the last
		// latitude fed in.
		lat -= STEP / 5;
		assertFalse(m.toString(), m.isDeviating());
		assertFalse(m.wrongWay());
		TrailPositionEstimate at = m.guesstimate();
		assertEquals(0, FlatSphericalEarth.fastDistance(lat, LON, at.getLatitude(), at.getLongitude()), 10);
		// t also moved one step past the last fix, hence t - 5_000.
		assertEquals(t - 5_000, at.getTimestamp());
		assertEquals(t - 5_000, m.getLastTime());
		// 50 m every 5 s is 10 m/s, allowed within 1.
		assertEquals(10, m.getBestBranchAverageSpeed(), 1);
	}
}
