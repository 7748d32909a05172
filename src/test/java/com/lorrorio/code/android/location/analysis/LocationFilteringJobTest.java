/*
 * Runs the location pipeline from start to end. CHiPs accepts or rejects fixes into its buffers,
 * NaiveLocations and TimeSortedLocations report on and filter what was kept, and
 * LocationGuesstimator turns the buffered fixes into an estimate that it later fuses with newer
 * fixes. Each block of assertions relies on the state the block before it left, so the checks must
 * stay in this order.
 */
package com.lorrorio.code.android.location.analysis;

import static org.junit.Assert.*;

import android.location.Location;

import com.lorrorio.code.android.location.buffers.NaiveLocations;
import com.lorrorio.code.android.location.buffers.TimeSortedLocations;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.math.MathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFilteringJobTest {

	/**
	 * Base time in epoch millis; every fix's timestamp is an offset from it.
	 */
	static final long T0 = 1700000000000L;

	/** Fix i, 10 s apart, walking north about 33 m per step. */
	static TrailPositionEstimate fix(int i, float acc) {
		// 0.0003 degrees of latitude is about 33.4 m, taking a degree of latitude as roughly 111.3
		// km. The longitude never changes, so every step goes due north.
		return new TrailPositionEstimate(48.85f + i * 0.0003f, 2.35f, acc, T0 + i * 10000L).setProvider("gps");
	}

	@Test
	public void filtersAndGuesstimates() throws Exception {
		CHiPs chips = new CHiPs(new TimeSortedLocations());
		// Accuracies 10, 15, 20 and 25 at 0, 10, 20 and 30 s; each fix is expected to be accepted.
		for (int i = 0; i < 4; i++) assertTrue(chips.addLocation("gps", fix(i, 10 + 5 * i)).ok);
		assertFalse(chips.addLocation("gps", fix(3, 25)).ok); // same fix again
		// A fix at 0,0 lies thousands of kilometres from the others and is expected to be
		// rejected.
		assertFalse(chips.addLocation("gps", new TrailPositionEstimate(0f, 0f, 10f, T0 + 35000).setProvider("gps")).ok);
		assertFalse(chips.addLocation("gps", fix(1, 5000).setTimestamp(T0 + 36000)).ok); // inside the spread, far too vague
		// Five fixes are expected in both the raw and the working buffer, so none of the three
		// rejected fixes was counted.
		TrafficTicket ticket = chips.addLocation("gps", fix(4, 12));
		assertTrue(ticket.ok && ticket.rawCount == 5 && ticket.workingCount == 5);

		NaiveLocations current = chips.getCurrent();
		assertEquals(15f, current.getMedianAccuracy(), 0f); // upper median of 10, 12, 15, 20, 25
		assertTrue(current.getBestAccuracy() == 10f && current.getWorstAccuracy() == 25f);
		// All fixes lie on one meridian, so half the perimeter is expected to equal the
		// north-south span of four 33.4 m steps, within 1 m.
		assertEquals(4 * 33.4f, current.getPerimeterOfBlurredBoundingBox() / 2, 1f);
		assertEquals(2, current.sizeAndTimeFilteredClone(3, 15000).size());
		// Of the accuracies 10, 12, 15, 20 and 25, three are expected to pass, so a fix at exactly
		// 20 is dropped along with 25.
		assertEquals(3, current.accuracyFilteredClone(20).size());
		TimeSortedLocations raw = chips.getRaw();
		assertTrue(raw.trimAccuracies(20) && raw.size() == 3);
		// Trimming is expected to leave fixes 0, 1 and 4 (accuracies 10, 15 and 12). The northmost
		// is fix 4, at 48.85 + 4 × 0.0003 = 48.8512.
		assertEquals(48.8512, raw.getBoundingBox().getMaxLat(), 1e-4);

		LocationGuesstimator guess = new LocationGuesstimator();
		// The first estimate comes from the buffered fixes and is expected at the latest fix's
		// latitude, within 1e-4.
		TrailPositionEstimate first = guess.updateGuesstimate(current, T0 + 40000);
		assertEquals(48.8512f, first.getLatitude(), 1e-4f);
		assertEquals("LocationGuesstimator", first.getProvider());
		NaiveLocations later = new NaiveLocations();
		// Fixes 5 to 7 continue north at 33.4 m per 10 s, about 3.3 m/s.
		for (int i = 5; i < 8; i++) later.add(fix(i, 10));
		TrailPositionEstimate next = guess.updateGuesstimate(later, T0 + 70000);
		assertTrue(next.isFlaggedMoving() && next.getBearing() == 0f && next.getLatitude() > first.getLatitude());
		assertTrue(next.getSpeed() > 1f && next.getSpeed() < 3.4f); // fused with the still first estimate: below the fixes' 3.3 m/s
		assertEquals(0.391, MathUtils.overlap(10, 10, 10), 1e-3); // lens of two 10 m circles 10 m apart, over one circle's area

		Location loc = new Location("gps");
		// A new Location carries no speed, so the check is expected to fail; 5 m/s is expected to
		// pass and 100 m/s to be rejected.
		assertFalse(CHiPs.hasValidSpeed(loc));
		loc.setSpeed(5);
		assertTrue(CHiPs.hasValidSpeed(loc));
		loc.setSpeed(100);
		assertFalse(CHiPs.hasValidSpeed(loc));
	}
}
