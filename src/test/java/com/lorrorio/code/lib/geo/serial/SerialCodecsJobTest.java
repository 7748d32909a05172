/*
 * Round-trips data through the serial string codecs. A trail of position estimates is written,
 * merged with a later estimate and parsed back. Integer and float time series are written and
 * read, and a hand-written string is read by SerialStringReader. The checks compare timestamps and
 * values after decoding, with tolerance where the format loses precision.
 */
package com.lorrorio.code.lib.geo.serial;

import static org.junit.Assert.*;

import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.base.TimestampedFloat;
import com.lorrorio.code.lib.base.TimestampedInt;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.Arrays;

import org.junit.Test;

public class SerialCodecsJobTest {

	@Test
	public void codecsRoundTrip() {
		TimeSortedSet<TrailPositionEstimate> trail = new TimeSortedSet<>(Arrays.asList(
				new TrailPositionEstimate(48.8584f, 2.2945f, 12f, 1700000000000L),
				new TrailPositionEstimate(48.8586f, 2.2950f, 40f, 1700000060000L)));
		TrailPositionEstimate later = new TrailPositionEstimate(48.86f, 2.30f, 9f, 1700000120000L);
		// serialize gives the stored string; merge adds the later estimate to it, and the reader
		// parses the result.
		String stored = new SerialTrailWriter().serialize(trail);
		TimeSortedSet<TrailPositionEstimate> back = new SerialTrailReader(new SerialTrailWriter().merge(Arrays.asList(later).iterator(), stored)).parse();
		// later is added to the original only after writing, so the original then serves as the
		// expected three-entry trail in time order.
		trail.add(later);
		assertEquals(3, back.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(trail.get(i).getTimestamp(), back.get(i).getTimestamp());
			// Accuracy comes back exactly; latitude and longitude only within 1e-4 degrees.
			assertEquals(trail.get(i).getAccuracy(), back.get(i).getAccuracy());
			assertEquals(trail.get(i).getLatitude(), back.get(i).getLatitude(), 1e-4);
			assertEquals(trail.get(i).getLongitude(), back.get(i).getLongitude(), 1e-4);
		}

		String ints = new SerialTimeInt32Writer<TimestampedInt>() {
			public Integer getWhatever(TimestampedInt d, Integer prev, Long prevT) { return d.i; }
		}.merge(new TimeSortedSet<>(Arrays.asList(new TimestampedInt(1000, -40), new TimestampedInt(2000, 7))), null);
		SerialTimeInt32Reader ir = new SerialTimeInt32Reader(ints);
		// The reader returns the newest entry first: 2000 with 7, then 1000 with -40.
		SerialTimeWhateverReader.TimeWhatever<Integer> tw = ir.nextTimeWhatever();
		assertEquals(2000, tw.t);
		assertEquals(7, (int) tw.value);
		tw = ir.nextTimeWhatever();
		assertEquals(1000, tw.t);
		assertEquals(-40, (int) tw.value);
		// After both entries the reader is exhausted.
		assertFalse(ir.hasNext());

		SerialTimeFloat10Writer<TimestampedFloat> fw = new SerialTimeFloat10Writer<TimestampedFloat>() {
			public Float getWhatever(TimestampedFloat d, Float prev, Long prevT) { return d.f; }
		};
		// fw.reader gives the reader that matches this writer's output.
		SerialTimeWhateverReader<Float> fr = fw.reader(fw.merge(new TimeSortedSet<>(Arrays.asList(new TimestampedFloat(500, 2.34f))), null));
		assertEquals(500, fr.nextTimestamp());
		// 2.34 is read back as exactly 2.3, so this codec keeps one decimal here.
		assertEquals(2.3f, fr.nextWhateverValue(), 0f);

		SerialStringReader sr = new SerialStringReader("b;1;a;34");
		// From this string the reader gives "a" at 10000 before "b" at 9900, so later entries come
		// first, with earlier times after.
		assertEquals(10000, sr.nextTimestamp());
		assertEquals("a", sr.nextWhateverValue());
		assertEquals(9900, sr.nextTimestamp());
		assertEquals("b", sr.nextWhateverValue());
	}
}
