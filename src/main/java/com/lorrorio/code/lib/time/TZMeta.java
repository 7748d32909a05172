/*
 * Represents one calendar day as a yyyymmdd integer paired with a minute anchor, which is noon of
 * that day in some time zone minus twelve hours. Constructors resolve a zone and date into a noon
 * Calendar, then derive both fields; static helpers split the date integer into year, month and
 * day. Absolute times are built as offsets after the anchor, and day steps move date and anchor
 * together. The two ints are the whole serialized form.
 */
package com.lorrorio.code.lib.time;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Calendar;
import java.util.TimeZone;

public class TZMeta
implements Externalizable, Comparable<TZMeta> {

	/**
	 * z.B. 20_131_230 für 30.12.2013, so zu lesen.
	 * 
	 */
	private int yyyymmdd;

	/**
	 * Minuten seit 1970 (UTC) zum Mittag des Tages yyyymmdd, minus 720.
	 */
	private int minutes0;

	/**
	 * Zum Deserialisieren
	 */
	@Deprecated
	public TZMeta() { }

	public TZMeta(TimeZone tz) {
		this(cal(tz));
	}

	public TZMeta(TimeZone tz, long absNTPMillis) {
		this(cal(tz, absNTPMillis));
	}

	public TZMeta(Calendar cal) {
		this(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100
		        + cal.get(Calendar.DAY_OF_MONTH), cal.getTimeInMillis());
	}

	public TZMeta(int yyyymmdd, long absNTPMillis) {
		super();
		// A given instant of 12:00 yields an anchor 720 minutes earlier.
		this.yyyymmdd = yyyymmdd(yyyymmdd);
		this.minutes0 = minutes(absNTPMillis);
	}

	public TZMeta(int yyyy, int mm, int dd, TimeZone tz) {
		super();
		this.yyyymmdd = yyyymmdd(yyyy * 10000 + mm * 100 + dd);
		Calendar cal = cal(this.yyyymmdd, tz);
		this.minutes0 = minutes(cal.getTimeInMillis());
	}

	public TZMeta(int meta, TimeZone tz) {
		super();
		this.yyyymmdd = yyyymmdd(meta);
		Calendar cal = cal(this.yyyymmdd, tz);
		this.minutes0 = minutes(cal.getTimeInMillis());
	}

	/**
	 * Only upper bounds are checked: a month above 12 or a day above 31 throws. Values under
	 * 1000000 are taken as yymmdd and get 20000000 added, so 131230 becomes 20131230.
	 */
	public static final int yyyymmdd(int yyyyMMdd) {
		if(getMonthOneToTwelve(yyyyMMdd) > 12) {
			throw new IllegalArgumentException("Stupid month " + yyyyMMdd);
		}
		if(getDayOfMonth(yyyyMMdd) > 31) {
			throw new IllegalArgumentException("Stupid day " + yyyyMMdd);
		}
		if(yyyyMMdd < 1000000) {
			yyyyMMdd += 20000000;
		}
		return yyyyMMdd;
	}

	/**
	 * Integer division drops seconds before the 720-minute shift; example: 43,200,000 ms, noon of
	 * 1 Jan 1970 UTC, gives 720 - 720 = 0.
	 */
	public static final int minutes(long absNTPMillis) {
		// 12 Uhr Mittags ist Mitte des Tages
		return (int) (absNTPMillis / 60000) - 12 * 60;
	}

	/**
	 * @param yyyymmdd
	 *            beispielsweise 20131104
	 */
	public static Calendar cal(int yyyymmdd, TimeZone tz) {
		// Starts from the current instant in tz, then overwrites the date and time-of-day fields,
		// so the result is noon of the given date in that zone.
		Calendar cal = Calendar.getInstance(tz);

		// nur Jahr, Monat, Tag sind wichtig
		cal.set(Calendar.YEAR, getYYYYear(yyyymmdd));

		cal.set(Calendar.MONTH, getMonthOneToTwelve(yyyymmdd) - 1);

		cal.set(Calendar.DAY_OF_MONTH, getDayOfMonth(yyyymmdd));

		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar cal(TimeZone tz) {
		Calendar cal = Calendar.getInstance(tz);

		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	public static Calendar cal(TimeZone tz, long absNTPMillis) {
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(absNTPMillis);

		// Keeps the date the instant falls on in tz but moves the time of day to noon.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		return cal;
	}

	/**
	 * Nicht etwa minutes0 !
	 */
	@Override
	public int hashCode() {
		// Equal objects share yyyymmdd, so hashing on the date alone stays consistent with equals,
		// which also compares the anchor.
		return this.yyyymmdd;
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		TZMeta objTZMeta = (TZMeta) obj;
		if(this.minutes0 != objTZMeta.minutes0) {
			return false;
		}
		if(this.yyyymmdd != objTZMeta.yyyymmdd) {
			return false;
		}
		return true;
	}

	public void readExternal(ObjectInput in)
	        throws IOException, ClassNotFoundException {
		// Reads in the same order writeExternal writes.
		this.yyyymmdd = in.readInt();
		this.minutes0 = in.readInt();
	}

	public void writeExternal(ObjectOutput out)
	        throws IOException {
		out.writeInt(this.yyyymmdd);
		out.writeInt(this.minutes0);
	}

	public int getYyyymmdd() {
		return this.yyyymmdd;
	}

	/**
	 * Die ersten 2000 großen Jahre verwalten wir jetzt mal nicht.
	 */
	public int getYymmdd() {
		// Subtracts 20,000,000: 20131230 becomes 131230.
		return this.yyyymmdd - 200 * 100000;
	}

	/**
	 * @return 0 (Montag) bis 6 (Sonntag)
	 */
	public int getDayOfWeekIndex() {
		Calendar cal = Calendar.getInstance();
		cal.set(this.getYYYYear(), this.getMonthOneToTwelve() - 1, this.getDayOfMonth());
		// DAY_OF_WEEK runs from Sunday 1 to Saturday 7; adding 5 modulo 7 maps Monday 2 to 0 and
		// Sunday 1 to 6, using a default-zone calendar.
		return (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	public long makeMidnightMillis() {
		return this.minutes0 * 60000l;
	}

	@Override
	public String toString() {
		return Integer.toString(this.getYymmdd());
	}

	@Override
	public int compareTo(TZMeta o) {
		// Orders by anchor minute alone; the date field is not consulted.
		return this.minutes0 - o.minutes0;
	}

	/**
	 * z.B. 20_131_207 -> 2013
	 */
	public static int getYYYYear(int yyyymmdd) {
		return yyyymmdd / 10000;
	}

	public int getYYYYear() {
		return getYYYYear(this.yyyymmdd);
	}

	/**
	 * z.B. 20_131_207 -> 12
	 */
	public static int getMonthOneToTwelve(int yyyymmdd) {
		return yyyymmdd % 10000 / 100;
	}

	public int getMonthOneToTwelve() {
		return getMonthOneToTwelve(this.yyyymmdd);
	}

	/**
	 * z.B. 20_131_207 -> 7
	 */
	public static int getDayOfMonth(int yyyymmdd) {
		return yyyymmdd % 100;
	}

	public int getDayOfMonth() {
		return getDayOfMonth(this.yyyymmdd);
	}

	/**
	 * @param addDays
	 *            +/- Anzahl Tage
	 */
	public TZMeta addDays(int addDays) {
		Calendar cal = Calendar.getInstance();
		// Date arithmetic runs in a default-zone calendar, which handles month and year rollover,
		// e.g. 20131231 plus 1 gives 20140101.
		cal.set(this.getYYYYear(), this.getMonthOneToTwelve() - 1, this.getDayOfMonth());
		cal.add(Calendar.DAY_OF_MONTH, addDays);
		TZMeta tzMeta = new TZMeta(cal);
		// The anchor the constructor set is replaced by the old anchor moved 1440 minutes per day,
		// keeping it a whole number of days from the original.
		tzMeta.minutes0 = this.minutes0 + addDays * 1440;
		return tzMeta;
	}

	/**
	 * @see {@link #HHmmss(int)}
	 */
	public static void HHmmss(final StringBuilder stringBuilder, int millis) {
		// Example: 3,723,000 ms is 3723 s, giving hours 1, minutes 2, seconds 3 and the text
		// 01:02:03; hours are not wrapped at 24.
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		seconds -= hours * 3600;
		int minutes = seconds / 60;
		seconds -= minutes * 60;
		if(hours < 10) {
			stringBuilder.append(0);
		}
		stringBuilder.append(hours);
		stringBuilder.append(":");
		if(minutes < 10) {
			stringBuilder.append(0);
		}
		stringBuilder.append(minutes);
		stringBuilder.append(":");
		if(seconds < 10) {
			stringBuilder.append(0);
		}
		stringBuilder.append(seconds); // aber ohne Bruchteile
	}

	/**
	 * @return eine Uhrzeit im Stundenhaltigen 24-Stunden
	 *         Wanduhr-Format (HH:mm:ss)
	 */
	public static String HHmmss(int millis) {
		StringBuilder stringBuilder = new StringBuilder(8);
		HHmmss(stringBuilder, millis);
		return stringBuilder.toString();
	}

	public static int HHmm(int millis) {
		int seconds = millis / 1000;
		int hours = seconds / 3600;
		seconds -= hours * 3600;
		int minutes = seconds / 60; // aber ohne Bruchteile

		// Example: 3,723,000 ms gives 1 * 100 + 2 = 102.
		int hhmm = hours * 100 + minutes;

		return hhmm;
	}

	/**
	 * @return absolute Millis ab UTC ab 1970, die auf diese TZMeta hier zeigt
	 */
	public long makeTimeFromMillis(int millis) {
		return this.makeMidnightMillis() + millis;
	}

	public long makeTimeFromHumanReadable(int middayHHMM) {
		// Example: 1430 splits into 14 hours and 30 minutes, i.e. 52,200,000 ms after the anchor.
		int hours = middayHHMM / 100;
		int minutes = middayHHMM % 100;
		return this.makeTimeFromMillis(hours * 60 * 60 * 1000 + minutes * 60 * 1000);
	}

	/**
	 * Verschiebt den Index um den heutigen Wochentag (Standard-Zeitzone).
	 * 
	 * @see {@link Calendar#DAY_OF_WEEK}
	 */
	public int getDayOfWeekIndex(TimeZone tzSource, int dayIndex) {
		// Shifts dayIndex by today's Monday-based weekday in the default zone; on a Wednesday,
		// dayIndex 6 becomes (6 + 2) % 7 = 1.
		int d = cal(TimeZone.getDefault()).get(Calendar.DAY_OF_WEEK);
		switch(d) {
			case Calendar.SUNDAY:
				return (dayIndex + 6) % 7;
			case Calendar.MONDAY:
				return dayIndex % 7;
			case Calendar.TUESDAY:
				return (dayIndex + 1) % 7;
			case Calendar.WEDNESDAY:
				return (dayIndex + 2) % 7;
			case Calendar.THURSDAY:
				return (dayIndex + 3) % 7;
			case Calendar.FRIDAY:
				return (dayIndex + 4) % 7;
			case Calendar.SATURDAY:
				return (dayIndex + 5) % 7;
		}
		return -1;
	}

	/**
	 * @return Datum als "yyyyMMdd".
	 */
	public String toISO8601() {
		// Gives the date digits with no separators, e.g. 20131230.
		return Integer.toString(this.yyyymmdd);
	}
}
