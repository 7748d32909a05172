/*
 * Checks the days a time-stamped trail spans, in the zone found from its positions. It also covers
 * inclusive day ranges, week of year across a year boundary, zone data on a clock-change day and
 * two-digit-year date arithmetic. The second test round-trips a Weeks value through Java
 * serialization.
 */
package net.gartevan.lib.time;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

import com.lorrorio.code.lib.base.YYmmddDate;
import com.lorrorio.code.lib.time.TZMeta;

import net.gartevan.lib.array.set.ArraySetInt;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;

public class CalendarJobTest {

	@Test
	public void daysOfATrailInTheZoneFoundAtItsPlace() {
		ZoneId ny = ZoneId.of("America/New_York");
		long t0 = ZonedDateTime.of(2024, 3, 9, 10, 0, 0, 0, ny).toInstant().toEpochMilli();
		TrailE6WithOrigin route = new TrailE6WithOrigin(t0, 2);
		route.insertChrono(40_750_000, -73_990_000, t0);
		route.insertChrono(40_760_000, -73_980_000, t0 + 20 * 3_600_000L); // 07:00 next day (DST began)
		// With null passed as the second argument, the test expects the zone to be found from the
		// trail itself.
		Dayterator days = Dayterator.allDaysOf(route, null, true);
		assertEquals("America/New_York", days.getTz());
		assertEquals(2, days.size());
		// nextThis must come before the current day is read.
		days.nextThis();
		assertEquals(20240309, days.getCurriousDayISO8601());
		// The expected day start for 9 March is 04:00 local time, not midnight.
		assertEquals(ZonedDateTime.of(2024, 3, 9, 4, 0, 0, 0, ny).toInstant().toEpochMilli(), days.dayStart());
		assertEquals(20240310, days.nextDayISO8601());
		// moveTo and resetIterator return the iterator, so calls can chain.
		assertEquals(days.moveTo(t0).getCurriousDayISO8601(), 20240309);
		assertEquals(20240310, days.resetIterator().moveTo(t0 + 20 * 3_600_000L).getCurriousDayISO8601());

		// Both ends are included and the range crosses a month end, giving four days.
		assertArrayEquals(new int[] {20240130, 20240131, 20240201, 20240202}, CalendarPattern.toISO8601(CalendarPattern.days(20240130, 20240202)));
		// This Monday-start week runs to Sunday 5 January, and five of its seven days fall in
		// 2025.
		Weekz w = Weekz.including(20241230, Calendar.MONDAY);
		assertEquals(2025, w.year());
		assertEquals(1, w.weekOfYear());
		assertArrayEquals(new int[] {20241230, 20241231, 20250101, 20250102, 20250103, 20250104, 20250105}, w.yyyymmdd());
		assertEquals(2, Weekz.nWeekzFromIncluded(w, 2)[1].weekOfYear());

		TZMeta sunday = new TZMeta(2024, 3, 10, TimeZone.getTimeZone(ny));
		assertEquals(6, sunday.getDayOfWeekIndex());
		// Clocks in New York moved forward on 10 March, and the test expects its midnight to match
		// noonMinusTwelve for that day.
		assertEquals(CalendarPattern.noonMinusTwelve(20240310, ny), sunday.makeMidnightMillis());
		assertEquals(20240311, sunday.addDays(1).getYyyymmdd());
		// 2024 is a leap year, so one day after 29 February is 1 March.
		assertEquals("240301", new YYmmddDate("240229").add(1).toString());
	}

	@Test
	public void weeksReadBackAsWritten() throws Exception {
		// 30 January and 8 February fall in adjacent weeks, and get(1) is expected to hold only 8
		// February.
		CalendarPattern.Weeks weeks = new CalendarPattern.Weeks(ArraySetInt.wrapAll(new int[] {20240130, 20240208}));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(weeks);
		}
		CalendarPattern.Weeks read = (CalendarPattern.Weeks) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		// Equality and the day counts are compared after reading, to show the data survives
		// serialization.
		assertEquals(weeks, read);
		assertEquals(weeks.get(1).countAbsentDays(), read.get(1).countAbsentDays());
		assertEquals(1, read.get(1).countPresentDays());
	}
}
