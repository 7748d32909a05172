/*
 * Exercises the timestamped-data collections and iterators: a time-sorted set, several sources
 * merged into one time-ordered stream, plain concatenation, and a one-value iterator. It also
 * covers a trail parsed from JSON and a pausable Clock. Each case reads the timestamps through
 * times() and compares them with the expected order.
 */
package com.lorrorio.code.lib.base;

import static org.junit.Assert.*;

import com.lorrorio.code.lib.Multirable;
import com.lorrorio.code.lib.geo.model.trail.TimeSortedTrail;
import com.lorrorio.code.lib.geo.model.trail.TrailEvent;
import com.lorrorio.code.lib.json.gson.GsonWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.gartevan.lib.iterables.Oniterator;

import org.junit.Test;

public class IterationJobTest {

	/**
	 * Drains the iterator and keeps only each element's timestamp, so order and dropped duplicates
	 * show up as a plain list.
	 */
	static List<Long> times(Iterator<? extends TimestampedData> it) {
		List<Long> out = new ArrayList<>();
		while (it.hasNext()) out.add(it.next().getTimestamp());
		return out;
	}

	@Test
	public void iteratorsAndTimestamps() throws Exception {
		TimeSortedSet<TimestampedInt> ints = new TimeSortedSet<>();
		// Inserted as 50, 10, 30, 30: the set sorts by time and does not keep the second 30,
		// giving 10, 30, 50.
		for (long t : new long[] {50, 10, 30, 30}) ints.add(new TimestampedInt(t, (int) t));
		assertEquals(Arrays.asList(10L, 30L, 50L), times(ints.iterator()));
		// subSet(10, 50) yields 30 and 50 here: the lower bound is left out and the upper bound
		// kept.
		assertEquals(Arrays.asList(30L, 50L), times(ints.subSet(10, 50).iterator()));
		List<TrailEvent> events = Arrays.asList(new TrailEvent(20, TrailEvent.START_MISSION_USER_GENERATED, "go", null), new TrailEvent(40, TrailEvent.LOW_BATT, null, null));
		// make merges the set and the event list by timestamp: 10, 30, 50 and 20, 40 interleave
		// into 10 through 50.
		assertEquals(Arrays.asList(10L, 20L, 30L, 40L, 50L), times(TimestampedDataIteratorArray.make(ints, events)));
		// With no sources, both forms yield nothing.
		assertFalse(TimestampedDataIteratorArray.make().hasNext() || new TimestampedDataIteratorArray.Builder<TimestampedData>().build().hasNext());
		// Multirable runs through its lists one after the other, so the events 20 and 40 come
		// after 50.
		assertEquals(Arrays.asList(10L, 30L, 50L, 20L, 40L), times(new Multirable<TimestampedData>(new ArrayList<TimestampedData>(ints), new ArrayList<TimestampedData>(events)).iterator()));
		// This Oniterator yields value() once, giving the single timestamp 7.
		assertEquals(Arrays.asList(7L), times(new Oniterator<TimestampedData>() {
			protected TimestampedData value() { return new OnceUponATimestamp(7); }
		}));
		// Of these two events, the user-generated mission start counts as a public transit event
		// and the low-battery one does not.
		assertTrue(events.get(0).isPublicTransitEvent() && !events.get(1).isPublicTransitEvent());
		assertTrue(events.get(0).toString().startsWith("event start mission user generated:") && events.get(0).toString().endsWith(" - go"));

		// Positions arrive out of order at 300 and 100, with an event at 200; the trail iterates
		// all three by time.
		TimeSortedTrail trail = GsonWrapper.get().fromJson("{\"pos\":[{\"coords\":{\"latitude\":48.8,\"longitude\":2.3},\"timestamp\":300},"
				+ "{\"coords\":{\"latitude\":48.9,\"longitude\":2.4},\"timestamp\":100}],\"events\":[{\"t\":200,\"type\":4}]}", TimeSortedTrail.class);
		assertEquals(Arrays.asList(100L, 200L, 300L), times(trail.iterator()));
		assertTrue(trail.getFirstTime() == 100 && trail.getLastTime() == 300 && trail.size() == 3);
		// Either list may be missing from the JSON: positions alone or events alone parse and
		// iterate.
		assertEquals(Arrays.asList(100L, 300L), times(GsonWrapper.get().fromJson("{\"pos\":[{\"coords\":{\"latitude\":48.8,\"longitude\":2.3},\"timestamp\":300},"
				+ "{\"coords\":{\"latitude\":48.9,\"longitude\":2.4},\"timestamp\":100}]}", TimeSortedTrail.class).iterator()));
		assertEquals(Arrays.asList(200L), times(GsonWrapper.get().fromJson("{\"events\":[{\"t\":200,\"type\":4}]}", TimeSortedTrail.class).iterator()));

		// The clock starts at 1000, and the second argument scales elapsed time: 30 ms of sleep at
		// 2 gives at least 60, so at least 1060.
		Clock clock = new Clock(1000, 2f);
		assertEquals(1000, clock.getTimestamp());
		// resume returns true only when it changes state, so a second resume returns false.
		assertTrue(clock.resume() && !clock.resume());
		Thread.sleep(30);
		assertTrue(clock.pause());
		// While paused the reading stays fixed, so two reads match.
		long paused = clock.getTimestamp();
		assertTrue(paused >= 1060 && paused == clock.getTimestamp());
		// reset goes back to the start value of 1000.
		clock.reset();
		assertEquals(1000, clock.getTimestamp());
	}
}
