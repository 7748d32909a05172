/*
 * Converts between LocalDate, ZonedDateTime, epoch milliseconds and packed yyyyMMdd ints, formats
 * millisecond durations as HH:mm:ss text or numbers, and checks packed date and time ints. Days
 * and DaysISO8601 hold an ordered list of days plus a parallel byte array of presence codes; their
 * present and absent counters are rebuilt in the constructors and readExternal and kept in step by
 * the setters. Weeks splits a set of yyyyMMdd days into Monday-to-Sunday Days, marking presence as
 * it goes. CellRenderer walks a Weeks and writes it as an HTML table, one row per week and month.
 */
package net.gartevan.lib.time;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;

import net.gartevan.lib.Constant;
import net.gartevan.lib.array.set.ArraySetInt;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.io.html.NaiveHTML;
import net.gartevan.lib.io.json.JSONStringBuilder;

public interface CalendarPattern {
	
	/**
	 * Presence codes kept per day. isPresent and isAbsent test only the sign, so any positive byte
	 * reads as present and any negative one as absent; UNKNOWN is zero, so a freshly allocated
	 * byte array starts with every day unknown.
	 */
	public static final byte ABSENT = -1;
	public static final byte OUT_OF_RANGE = -2;
	public static final byte PRESENT = 1;
	public static final byte UNKNOWN = 0;

	public static final String defaultZoneString = "Europe/Monaco";
	public static final ZoneId defaultZoneId = Constant.FOR_LOGS;

	public static LocalDate fromISO8601(int yyyyMMdd) {
		// Splits the packed int by decimal digits: dd is the last two, MM the two before, and the
		// rest is the year; for year Y, month 3 and day 5 the input Y*10000+305 gives back that
		// date.
		int dd = yyyyMMdd % 100;
		int MM = yyyyMMdd / 100 % 100;
		int yyyy = yyyyMMdd / 10000;
		return LocalDate.of( yyyy, MM , dd);
	}
	public static long noonMinusTwelve(int yyyyMMdd, ZoneId zone) {
		int dd = yyyyMMdd % 100;
		int MM = yyyyMMdd / 100 % 100;
		int yyyy = yyyyMMdd / 10000;
		return noonMinusTwelve(LocalDate.of( yyyy, MM , dd), zone);
	}
	public static long noonMinusTwelve(LocalDate ld, ZoneId zone) {
		// Uses noon of the given date in the zone, then shifts back twelve hours in the overload
		// below.
		return noonMinusTwelve(ZonedDateTime.of(ld.atTime(12,0), zone));
	}
	public static long noonMinusTwelve(ZonedDateTime time) {
		// Works in whole seconds, so the result is always a multiple of 1000 ms; on a day with no
		// offset change before noon it equals local midnight.
		return (time.toEpochSecond()-43200) * 1000;
	}
	public static int noonMinusTwelveToISO8601(long epochMillis) {
		// Adds the twelve hours back, then tries whole-hour offsets from -12 to +12 and returns
		// the date at the first offset where the time reads exactly 12:00. Only whole-hour offsets
		// are tried, so an instant that is noon only at a fractional offset such as +05:30 has
		// minute 30 at every tried offset and ends in the exception.
		Instant instant = Instant.ofEpochMilli(epochMillis + 43200000);
		for (int i = -12; i < 13; i++) {
			ZonedDateTime zoned = ZonedDateTime.ofInstant(instant, ZoneId.ofOffset("", ZoneOffset.ofHours(i)));
			if (zoned.getHour() == 12 && zoned.getMinute() == 0) {
				return toISO8601(zoned);
			}
		}
		throw new IllegalStateException("midnigth "+epochMillis+" is probably not a noon minus twelve milliseconds");
	}
	public static ZonedDateTime day(long epochMillis, ZoneId zone) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), zone);
	}
	public static int toISO8601(long epochMillis, ZoneId zone) {
		return toISO8601(day(epochMillis, zone));
	}
	public static int toISO8601(Instant instant, ZoneId zone) {
		return toISO8601(ZonedDateTime.ofInstant(instant, zone));
	}
	public static int toISO8601(LocalDate ld) {
		// The year is masked to 16 bits before packing, so years 0 to 65535 pass unchanged; month
		// and day take two digits each.
		return (ld.getYear() & 0xffff) * 10000 + ld.getMonthValue()*100 + ld.getDayOfMonth();
	}
	public static int toISO8601(ZonedDateTime ld) {
		return (ld.getYear() & 0xffff) * 10000 + ld.getMonthValue()*100 + ld.getDayOfMonth();
	}
	
	public static ZonedDateTime logWithDefaultTz(long epochMillis) {
		return ZonedDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), defaultZoneId);
	}
	public static String logRelativeTimestamp(int duration) {
		duration = duration / 1000;
		// Hours are not padded or wrapped at 24, so 3723000 ms gives "1:2:3".
		return ((duration /3600)  )+":"+((duration /60 ) % 60)+":"+(duration %60);
	}
	public static LocalDateTime logDiscardingDefaultTz(long epochMillis) {
		return logWithDefaultTz(epochMillis).toLocalDateTime();
	}
	public static Days days(int startYYYYMMDD, int endYYYYMMDD) {
		return days(fromISO8601(startYYYYMMDD), fromISO8601(endYYYYMMDD));
	}
	/** absent = {@link CalendarPattern#ABSENT}, present = {@link CalendarPattern#PRESENT}, unknown = {@link CalendarPattern#UNKNOWN}, nonissue = {@link CalendarPattern#OUT_OF_RANGE} */
	public static Days days(int[] days, byte[] absents) {
		return new Days(ArraySetInt.wrapAll(days), absents);
	}
	public static Days days(ArraySetInt days, byte[] absents) {
		return new Days(days, absents);
	}
	public static Days days(DaysISO8601 daysISO, boolean setAllDefaultAsPresent) {
		return days(daysISO, setAllDefaultAsPresent?daysISO.present:null);
	}
	public static Days days(LocalDate start, LocalDate end) {
		// Capacity is 366 slots per calendar year touched. Days are added from start up to and
		// including end; if end is before start the loop is skipped and only end is stored.
		Days days = new Days( (end.getYear() - start.getYear() + 1) * 366);
		while (start.isBefore(end)) {
			days.addUniqueNoPrepare(start);
			start = start.plusDays(1);
		}
		days.addUniqueNoPrepare(end);
		days.trim();
		return days;
	}
	public static DaysISO8601 daysISO8601(int startYYYYMMDD, int endYYYYMMDD) {
		return daysISO8601(fromISO8601(startYYYYMMDD), fromISO8601(endYYYYMMDD));
	}
	public static DaysISO8601 daysISO8601(LocalDate start, LocalDate end) {
		ArraySetInt days = new ArraySetInt( (end.getYear() - start.getYear() + 1) * 366);
		while (start.isBefore(end)) {
			days.addUniqueNoPrepare(toISO8601(start));
			start = start.plusDays(1);
		}
		days.addUniqueNoPrepare(toISO8601(end));
		return new DaysISO8601(days.unwrap(false));
	}
	public static DaysISO8601 daysISO8601WithPreviousDays(LocalDate single, int numberOfDays, boolean andSquashIt) {
		if (numberOfDays< 1) {
			throw new IllegalArgumentException("total number of days must be strictly positive: "+numberOfDays);
		}
		// With andSquashIt the last slot holds single and the days before it fill the rest;
		// without it all slots hold days before single. For a day D and 3 days, squashing gives
		// D-2, D-1, D, otherwise D-3, D-2, D-1.
		int n = numberOfDays;
		int[] bn = new int[numberOfDays];
		if (andSquashIt) {
			bn[--n] = CalendarPattern.toISO8601(single);
		}
		for (int i = n-1; i >= 0; i--) {
			single = single.minusDays(1);
			bn[i] = CalendarPattern.toISO8601(single);
		}
		return new DaysISO8601(bn);
	}
	public static int[] toISO8601(Days days) {
		final int n = days.size();
		final int[] bn = new int[n];
		for (int i = 0; i < n; i++) {
			bn[i] = toISO8601(days.get(i));
		}
		return bn;
	}
	
	public static void HHmmss(Appendable sb, int duration) throws IOException {
		// A negative duration prints a '-' and is then raised by whole days until it is not
		// negative, so -1000 ms prints "-23:59:59" rather than "-00:00:01".
		if (duration < 0) {
			sb.append('-');
			do {
				duration += 86400 * 1000;
			} while(duration < 0);
		}
		// Milliseconds are truncated to whole seconds; hours are padded to two digits but not
		// capped, so 100 hours or more print with more digits.
		duration = duration / 1000;
		final int hh = duration / 3600;
		final int mm = (duration -(hh * 3600)) / 60;
		final int ss = (duration -(hh * 3600) - (mm * 60));
		
		if (hh < 10) sb.append('0');
		sb.append(Integer.toString(hh));
		sb.append(':');
		if (mm < 10) sb.append('0');
		sb.append(Integer.toString(mm));
		sb.append(':');
		if (ss < 10) sb.append('0');
		sb.append(Integer.toString(ss));
		
		
	}
	public static int HHMMSSasNumber(int duration) {
		// Packs hours, minutes and seconds as decimal digits: 3723000 ms is 3723 s, which is 1 h 2
		// m 3 s and returns 10203.
		duration = duration / 1000;
		final int hh = duration / 3600;
		final int mm = (duration -(hh * 3600)) / 60;
		final int ss = (duration -(hh * 3600) - (mm * 60));
		return hh * 10000 + mm * 100 + ss;
	}
	public static void HHmmss(NaiveHTML<?> html, int duration) {
		// Follows the same steps as the Appendable version, writing each part and its zero padding
		// through html.write.
		if (duration < 0) {
			html.write('-');
			do {
				duration += 86400 * 1000;
			} while(duration < 0);
		}
		duration = duration / 1000;
		final int hh = duration / 3600;
		final int mm = (duration -(hh * 3600)) / 60;
		final int ss = (duration -(hh * 3600) - (mm * 60));
		
		if (hh < 10) html.write(0);
		html.write(hh);
		html.write(':');
		if (mm < 10) html.write(0);
		html.write(mm);
		html.write(':');
		if (ss < 10) html.write(0);
		html.write(ss);
		
		
	}
	public static int toMillis(int hhMMss) {
		return toSeconds(hhMMss)*1000;
	}
	public static int toSeconds(int hhMMss) {
		// Reads the packed int back as decimal digits: 10203 gives 3600 + 120 + 3 = 3723 seconds.
		int ss = hhMMss % 100;
		int MM = hhMMss / 100 % 100;
		int hh = hhMMss / 10000;
		return (hh*3600) + (MM*60) + ss;
	}
	
	public static String HHmmss(int duration) {
		StringBuilder str = new StringBuilder(8);
		try {
			// StringBuilder appends do not throw IOException, so the catch only satisfies the
			// Appendable signature.
			HHmmss(str, duration);
		} catch (Throwable e) {
		}
		return str.toString();
	}
	public static int HHmm(int duration) {
		// Like HHMMSSasNumber but without seconds: 3723000 ms returns 102.
		duration = duration / 1000;
		final int hh = duration / 3600;
		final int mm = (duration -(hh * 3600)) / 60;
		return hh * 100 + mm;
	}
	public static void printVisit(StringBuilder log, int startTime, int endTime, int usedTime, boolean isTookAtStart) {
		// The first special endTime value writes a placeholder and skips the other branches; the
		// second writes another placeholder and returns.
		if (endTime == -151242000) {
			log.append("xx:xx:xx");
		}
		else if (endTime == -151200000) {
			log.append("--:--:--");
			return;
		} else if (endTime > -86400000) {
			// Writes start and end times, then 'S' or 'M' by isTookAtStart.
			log.append(HHmmss(startTime));
			log.append('-');
			log.append(HHmmss(endTime));
			log.append(' ');
			if (isTookAtStart) {
				log.append('S');
			} else {
				log.append('M');
			}
			// endTime is reused for the shown length in seconds: usedTime when positive, marked by
			// '_', otherwise end minus start. The length is truncated to one unit, so 5400000 ms
			// prints "1h"; a negative length prints "WTF".
			endTime = usedTime > 0 ? usedTime/1000 : (endTime- startTime)/1000;
			log.append(usedTime > 0 ? '_' : ' ');
			if (endTime > 3600) {
				log.append(endTime/3600);
				log.append('h');
			} else if (endTime > 60) {
				log.append(endTime/60);
				log.append('m');
			} else if (endTime < 0) {
				log.append("WTF");
			} else {
				log.append(endTime);
				log.append('s');
			}
		} else {
			log.append("WW:TT:FF");
		}
	}
	public static void printVisit(Appendable log, int startTime, int endTime, int usedTime) {
		try {
			if (endTime == -151242000) {
				log.append("xx:xx:xx");
			}
			else if (endTime == -151200000) {
				log.append("--:--:--");
				return;
			} else if (endTime > -86400000) {
				// Same as the StringBuilder version but writes only the end time and no S/M flag;
				// any exception thrown by the Appendable is dropped, leaving whatever was already
				// written.
				log.append(HHmmss(endTime));
				int seconds = usedTime > 0 ? usedTime/1000 : (endTime- startTime)/1000;
				log.append(usedTime > 0 ? '_' : ' ');
				if (seconds > 3600) {
					log.append(Integer.toString(seconds/3600)).append('h');
				} else if (seconds > 60) {
					log.append(Integer.toString(seconds/60)).append('m');
				} else if (seconds < 0) {
					log.append("WTF");
				} else {
					log.append(Integer.toString(seconds)).append('s');
				}
			} else {
				log.append("WW:TT:FF");
			}
		} catch (Throwable e) {
		}
	}

	public static boolean isISO8601(String yyyyMMdd) {
		try {
			// Any parse failure, including null or non-digit text, returns false.
			int tmp = Integer.parseInt(yyyyMMdd);
			return isISO8601(tmp);
		} catch (Throwable e) {
			return false;
		}
	}
	/**
	 * 
	 * @param yyyyMMdd <code>20180807</code> e.g.
	 */
	public static boolean isISO8601(int yyyyMMdd) {
		// Years before 2018 are rejected; the day is checked only against 1..31 whatever the
		// month, so a packed month 2 with day 31 passes.
		int dd = yyyyMMdd % 100;
		int MM = yyyyMMdd / 100 % 100;
		int yyyy = yyyyMMdd / 10000;
		if (yyyy < 2018) return false;
		return (MM >= 1 && MM <= 12) && (dd >= 1 && dd <= 31);
	}
	public static boolean isHHMMSS(String hhmmss) {
		try {
			return isHHMMSS(Integer.parseInt(hhmmss));
		} catch (Throwable ignored) {
		}
		return false;
	}
	public static boolean isHHMMSS(int hhMMss) {
		// Hours up to 42 are accepted; a negative input yields negative parts and fails the
		// checks.
		int ss = hhMMss % 100;
		int MM = hhMMss / 100 % 100;
		int hh = hhMMss / 10000;
		return hh >= 0 && hh <= 42 && MM >= 0 && MM <= 59 && ss >= 0 && ss <= 59;
	}
	static void main(String[] a) {
		System.out.println(noonMinusTwelveToISO8601(1686002400000l));
		System.out.println(noonMinusTwelveToISO8601(1686024000000l));
	}


	
	
	/**
	 * Dates in the inherited id array, with the byte array present at the same indexes holding
	 * each day's presence code.
	 */
	@SuppressWarnings("serial")
	class Days extends ArraySetOf<LocalDate> implements CalendarPattern {
		private static final long serialVersionUID = 1L;
		
		/** same length of {@linkplain #id}
		 * absent = {@link CalendarPattern#ABSENT}, present = {@link CalendarPattern#PRESENT}, unknown = {@link CalendarPattern#UNKNOWN}
		 */
		private byte[] present;
		
		/**
		 * Derived from present and not serialized; the constructors, readExternal and the setters
		 * keep them in step, and countUnknownDays is size minus both.
		 */
		private transient short countPresent, countAbsent;
		@Deprecated
		public Days() {
			// The no-argument form is what Weeks.readObj builds before readExternal fills it.
			this(0);
		}
		private Days(int initialSize) {
			super(LocalDate.class, initialSize);
			// The zero-filled array marks every slot unknown.
			this.present = new byte[initialSize];
		}
		/** list of presences, index-shared with <code>days</code> */
		public Days(ArraySetInt days, byte[] present) {
			super(LocalDate.class, days.size());
			// A presence array of the wrong length is replaced by an all-unknown one; a matching
			// array is kept as given, so later writes to it by the caller bypass the counters.
			this.present = present != null && present.length == days.size() ? present : new byte[days.size()];
			for (int i = 0, n = days.size(); i < n; i++) {
				id[i] = CalendarPattern.fromISO8601(days.getInt(i));
				switch (this.present[i]) {
				case ABSENT:
					countAbsent++;
					break;
				case PRESENT:
					countPresent++;
					break;
				default :
				}
			}
		}
		
		public short countAbsentDays() {
			return countAbsent;
		}
		public short countPresentDays() {
			return countPresent;
		}
		public short countUnknownDays() {
			return (short) (size - countAbsent - countPresent);
		}
		public short countTotalDays() {
			return size;
		}
		
		public boolean isPresent(int pos) {
			return present[pos] > 0;
		}
		public boolean isAbsent(int pos) {
			return present[pos] < 0;
		}
		public byte getPresent(int pos) {
			return present[pos];
		}
		/** flips trailing unknowns into absent, walking back from the end until the first known day */
		private Days unknownToAbsentFromTheEnd() {
			// Leaves days before the last known one untouched: a week coded P, U, U becomes P, A,
			// A.
			for (int end = size-1; end > -1 ; end--) {
				if (present[end] == UNKNOWN) {
					present[end] = ABSENT;
					countAbsent++;
				} else {
					break;
				}
			}
			return this;
		}
		
		private Days setAbsentUntil(final LocalDate isTooFar) {
			// Walks in stored order: each unknown day before the target turns absent, the target
			// day itself is set present, and the walk stops at the first day on or after the
			// target, so the days must be ascending.
			for (int pos = 0; pos < size; pos++) {
				final LocalDate day = this.id[pos];
				if (day.isBefore(isTooFar)) {
					if (present[pos] == UNKNOWN) {
						present[pos] = ABSENT;
						countAbsent++;
					}
				} else if (day.isEqual(isTooFar)) {
					present[pos] = PRESENT;
					countPresent++;
					break;
				} else {
					break;//we reached a point where exact date wasn't found
				}
			}
			return this;
		}
		
		public void setPresent(short pos) {
			// Each state change moves one count between countAbsent and countPresent, so the
			// counters stay equal to a recount of present.
			if (isPresent(pos)) {
				//nothing
			} else if (isAbsent(pos)){
				present[pos] = PRESENT;
				countPresent++;
				countAbsent--;
			} else {
				present[pos] = PRESENT;
				countPresent++;
			}
		}
		public void setAbsent(short pos) {
			if (isPresent(pos)) {
				present[pos] = ABSENT;
				countPresent--;
				countAbsent++;
			} else if (isAbsent(pos)){
				//nothing
			} else {
				present[pos] = ABSENT;
				countAbsent++;
			}
		}

		/**
		 * Writes an object under "calendar" with the plan index and the days as yyyyMMdd strings,
		 * in iteration order.
		 */
		public void toJson(JSONStringBuilder json, int planId) throws IOException {
			json.writeKeyUnsafe("calendar").nextLevelObj()
			.writeKeyUnsafe("index").writeValue(planId)
			.writeKeyUnsafe("days").nextLevelArr();
			Iterator<LocalDate> iterator = iterator();
			while (iterator.hasNext()) {
				json.writeValue( iterator.next().format(DateTimeFormatter.BASIC_ISO_DATE));
			}
			json.previousLevelArr().previousLevelObj();
		}
		
		/** returns easier to read calendar */
		public DaysISO8601 toISO8601() {
			// Only the first size presence bytes are copied, so the result does not share the
			// array with this Days.
			int[] bn = new int[size];
			for (int i = 0; i <size; i++) bn[i] = CalendarPattern.toISO8601(id[i]);
			return new DaysISO8601(bn, Arrays.copyOf(present, size));
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException {
			// The superclass reads the dates through readObj; one presence byte per date follows
			// in the same order writeExternal writes them. The counters add to their current
			// values, which are zero on an instance from the no-argument constructor.
			super.readExternal(in);
			present = new byte[size];
			for (short i = 0; i <size; i++) {
				present[i] = in.readByte();
				if (isPresent(i)) {
					countPresent++;
				} else if (isAbsent(i)) {
					countAbsent++;
				}
			}
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			for (short i = 0; i <size; i++) 
				out.writeByte(present[i]);
		}

		@Override
		protected LocalDate readObj(ObjectInput in, short index, short len) throws IOException {
			// Each date travels as its packed yyyyMMdd int.
			return CalendarPattern.fromISO8601(in.readInt());
		}
		@Override
		protected void writeObj(LocalDate obj, short index, ObjectOutput out) throws IOException {
			out.writeInt(CalendarPattern.toISO8601(obj));
		}
		
		public ArraySetInt getPresentISO8601(int fromYYYYMMDD, int toYYYYMMDD) {
			ArraySetInt tmp = new ArraySetInt(size);
			// Both bounds are inclusive; the walk stops at the first day past toYYYYMMDD, which
			// relies on the days being ascending.
			for (short i = 0; i < size; i++) {
				int yyyyMMdd = CalendarPattern.toISO8601(id[i]);
				if (yyyyMMdd > toYYYYMMDD) break;
				if (isPresent(i) && fromYYYYMMDD <= yyyyMMdd) {
					tmp.addUniqueNoPrepare(yyyyMMdd);
				}
			}
			return tmp.trim();
		}
		
		
		
	}
	
	@SuppressWarnings("serial")
	class DaysISO8601 extends ArraySetInt implements CalendarPattern {
		private static final long serialVersionUID = 1L;
		/** same length of {@linkplain #ix}: equal 0 for unknown yet */
		protected byte[] present;
		private transient short countPresent, countAbsent;
		@Deprecated
		public DaysISO8601() {}
		public DaysISO8601(int[] yyyyMMddInts) {
			this(yyyyMMddInts, new byte[yyyyMMddInts.length]);
		}
		
		public DaysISO8601(int[] yyyyMMddInts, byte[] present) {
			// The presence array is held as given and read once to set the counters; it is
			// expected to have one byte per day.
			super(yyyyMMddInts, yyyyMMddInts.length);
			this.present = present;
			for (byte ansence : present) {
				switch (ansence) {
				case ABSENT:
					countAbsent++;
					break;
				case PRESENT:
					countPresent++;
					break;
				default :
				}
			}
		}
		
		public short countAbsentDays() {
			return countAbsent;
		}
		public short countPresentDays() {
			return countPresent;
		}
		public short countUnknownDays() {
			return (short) (size - countAbsent - countPresent);
		}
		public short countTotalDays() {
			return size;
		}
		public byte getPresent(int pos) {
			return present[pos];
		}
		public boolean isPresent(int pos) {
			return present[pos] > 0;
		}
		public boolean isAbsent(int pos) {
			return present[pos] < 0;
		}
		public boolean resetAbsentPresent(short pos) {
			// Returns true only when a known day was set back to unknown, with the matching
			// counter lowered.
			if (isAbsent(pos)) {
				present[pos] = UNKNOWN;
				countAbsent--;
				return true;
			} else if (isPresent(pos)){
				present[pos] = UNKNOWN;
				countPresent--;
				return true;
			}
			return false;
		}
		public void setPresent(short pos) {
			if (isPresent(pos)) {
				//nothing
			} else if (isAbsent(pos)){
				present[pos] = PRESENT;
				countPresent++;
				countAbsent--;
			} else {
				present[pos] = PRESENT;
				countPresent++;
			}
		}
		public void setAbsent(short pos) {
			if (isPresent(pos)) {
				present[pos] = ABSENT;
				countPresent--;
				countAbsent++;
			} else if (isAbsent(pos)){
				//nothing
			} else {
				present[pos] = ABSENT;
				countAbsent++;
			}
		}
		
		public void resetPresent(ArraySetInt daysPresent) {
			// Walks ix and the ascending daysPresent together: each day of ix before the next
			// wanted day becomes absent, an equal day becomes present, and once daysPresent is
			// used up every day from i onward is set unknown. For ix 1,2,3,4,5 and daysPresent 2,4
			// the codes become A, P, A, P, U; wanted days missing from ix are skipped.
			countAbsent = countPresent = 0;
			final short n = size;
			short i = 0, p = 0;
			for (int day; p < daysPresent.size();) {
				day = daysPresent.getInt(p);
				for (; i < n; i++) {
					int t = ix[i];
					if (t < day) {
						present[i] = ABSENT;
						countAbsent++;
					} else if (t > day) {
						break;
					} else {
						present[i] = PRESENT;
						countPresent++;
						i++;
						break;
					}
				}
				p++;
			}
			Arrays.fill(present, i, n, UNKNOWN);
		}
		public void toJson(JSONStringBuilder json, int planId) throws IOException {
			// Same layout as Days.toJson, but the days are written as numbers.
			json.writeKeyUnsafe("calendar").nextLevelObj()
			.writeKeyUnsafe("index").writeValue(planId)
			.writeKeyUnsafe("days").nextLevelArr();
			for (Integer day : this) {
				json.writeValue( day.intValue());
			}
			json.previousLevelArr().previousLevelObj();
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException {
			super.readExternal(in);
			present = new byte[size];
			for (short i = 0; i <size; i++) {
				present[i] = in.readByte();
				if (isPresent(i)) {
					countPresent++;
				} else if (isAbsent(i)) {
					countAbsent++;
				}
			}
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			for (short i = 0; i <size; i++) 
				out.writeByte(present[i]);
		}
		@Override
		public ArraySetInt sort() {
			return this;
		}
		@Override
		public ArraySetInt trim() {
			return this;
		}
	}
	
	class CellRenderer {
		public final NaiveHTML<?> out;
		public final Locale locale;
		public CellRenderer(NaiveHTML<?> out, Locale locale) {
			this.out = out;
			this.locale = locale;
		}
		public void table(Weeks weeks) {
			out.table();
			// One header row with an empty corner cell then the seven weekday names; each week
			// adds one or two rows.
			header();
			for (Days days : weeks) {
				week(days);
			}
			out.back();
		}
		public void header() {
			out.tr();
			for (int i = 0; i < 8; i++) {
				header(i);
			}
			out.back();
		}
		public void header(int count) {
			if (count < 1) {
				out.th().back();
			} else {
				// count 1 to 7 maps to Monday to Sunday, matching the Monday-first order of Weeks.
				DayOfWeek day = DayOfWeek.of(count);
				out
				.th()
				.write(day.getDisplayName(TextStyle.SHORT, locale))
				.back();
			}
			
		}
		public void week(Days week) {
			// The row label is the month and year of the week's first day; the week must hold
			// seven days.
			LocalDate first = week.get(0);
			Month month = first.getMonth();
			out
			.tr()
			.td()
			.write(month.getDisplayName(TextStyle.SHORT, locale))
			.write(' ')
			.write(first.getYear())
			.back();
			LocalDate current;
			for (int i = 0; i < 7; i++) {
				current = week.get(i);
				if (current.getMonth() == month) {
					cell(week, i);
				} else {
					// When a day belongs to another month, the rest of the row is filled with
					// empty cells, a new row labelled with the new month starts, and its first i
					// cells stay empty before the remaining days print. The inner loop leaves i at
					// 7, which ends the outer loop.
					for (int j = i; j < 7; j++) {
						out.td().back();
					}
					//roll to next month
					out.back()
					.tr()
					.td()
					.write(current.getMonth().getDisplayName(TextStyle.SHORT, locale))
					.write(' ')
					.write(current.getYear())
					.back();

					//print content for new month
					for (int j = 0; j < i; j++) {
						out.td().back();
					}
					for (; i < 7; i++) {
						cell(week, i);
					}
				}
			}
			out.back();
		}
		
		public void cell(Days days, int day) {
			if (days.isPresent(day)) {
				// Only present days show their day of month; absent and unknown days get an empty
				// cell.
				out.td().write(days.get(day).getDayOfMonth()).back();
			} else {
				out.td().back();
			}
		}
	}
	
	@SuppressWarnings("serial")
	class Weeks extends ArraySetOf<Days> implements CalendarPattern  {
		private static final long serialVersionUID = 1L;

		@Deprecated
		public Weeks() {}
		public Weeks(ArraySetInt days) {
			super(Days.class, days.size());
			int n = days.size();
			// The first day's week is opened and that day marked present by its weekday slot,
			// Monday being slot 0.
			LocalDate iso = CalendarPattern.fromISO8601(days.getInt(0));
			Days week = week(iso);
			week.setPresent((short) (iso.getDayOfWeek().getValue()-1));
			
			int i = 1;
			while (i < n) {
				iso = CalendarPattern.fromISO8601(days.getInt(i));
				// A day past Sunday closes the current week with trailing unknowns turned absent
				// and opens the next calendar week; i is not advanced, so weeks with none of the
				// given days are added with every day absent.
				if (iso.isAfter(week.get(6))) {
					// close the current week and retry the same day against the next one
					addUnique(week.unknownToAbsentFromTheEnd());
					week = week(week.get(0).plusWeeks(1));
					continue;
				}
				// Once more than one week has been closed, earlier unknown days of the week turn
				// absent up to this day; before that only this day's slot is set present.
				if (this.size > 1) {
					week.setAbsentUntil(iso);
				} else {
					week.setPresent((short) (iso.getDayOfWeek().getValue()-1));
				}
				i++;
			}
			// The last week is added as is, so its trailing unknown days stay unknown.
			addUnique(week);
			trim();
		}
		
		private Days week(LocalDate day) {
			Days week = new Days(7);
			// correction moves back to Monday: for a Wednesday, value 3, the slots run from two
			// days before to four days after.
			int correction = (day.getDayOfWeek().getValue()-1);
			for (int i = 0; i < 7; i++) {
				week.set(i, day.plusDays(i -correction));
			}
			return week;
		}
		
		public void toHTML(NaiveHTML<?> out, Locale locale) {
			toHTML(new CellRenderer(out, locale));
		}
		
		public void toHTML(CellRenderer render) {
			render.table(this);
		}

		@Override
		protected Days readObj(ObjectInput in, short index, short len) throws IOException {
			// Each week is read and written through Days' own externalization, so dates and
			// presence bytes nest inside the Weeks stream.
			Days week = new Days();
			week.readExternal(in);
			return week;
		}
		@Override
		protected void writeObj(Days obj, short index, ObjectOutput out) throws IOException {
			obj.writeExternal(out);
		}
		
	}
}
