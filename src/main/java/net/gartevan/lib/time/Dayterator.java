/*
 * Keeps an ascending list of yyyymmdd day numbers with one status byte each, plus a cursor that
 * walks them. nextThis loads the day at index next into currious and caches its zone-dependent
 * bounds: midnight as local noon minus twelve elapsed hours, start four hours later, and end 24
 * hours after start, so on days without a clock change one day's end is the next day's start.
 * Static factories fill the list, apply the zone through safeTz, which falls back to the default
 * zone when a name is rejected, and many finish with defaultInitialState. addDay and prependDays
 * shift currious and next so the same day stays current. Serialization stores only the zone and
 * next, and rebuilds the cached bounds on read.
 */
package net.gartevan.lib.time;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

import net.gartevan.lib.array.set.ArraySetInt;
import net.gartevan.lib.geo.e6.BoxE6;
import net.gartevan.lib.geo.trail.TrailE6WithOrigin;

/**
 * Iterates over a set of ISO8601 days (yyyymmdd) in a time zone.<br>
 * For the current day it knows its midnight, its start (four hours after midnight)
 * and its end (24 hours after the start), and keeps a status byte per day.
 */
public class Dayterator extends CalendarPattern.DaysISO8601 implements Externalizable, CalendarPattern {

	private static final long serialVersionUID = 1L;

	private static final Logger log = Logger.getLogger(Dayterator.class.getName());
	/**
	 * Externalizable needs this public no-argument constructor to create the instance before
	 * readExternal fills it.
	 */
	@Deprecated
	public Dayterator() {}

	/**
	 * True when the current day's status byte is zero; it needs a loaded day, since currious is -1
	 * after a reset.
	 */
	public boolean isUnknown() {
		return present[currious] == 0;
	}

	/**
	 * Status bytes start at zero; a one-day range ends up positioned on that day, while longer
	 * ranges are left reset.
	 */
	public static Dayterator allDaysBetweenBothIncluded(int first, int last, String tz) {
		Days days = CalendarPattern.days(first, last);
		return safeTz(tz, new Dayterator(CalendarPattern.toISO8601(days), new byte[days.size()])).defaultInitialState();
	}

	public static Dayterator noDay(String tz) {
		return safeTz(tz, new Dayterator(0));
	}
	/**
	 * Allocates room for size days but holds none, because the private int constructor sets size
	 * to zero.
	 */
	public static Dayterator empty(String tz, int size) {
		return safeTz(tz, new Dayterator(size));
	}
	/**
	 * Any failure from setTz, such as an unknown zone name rejected by ZoneId.of, is replaced by
	 * the default zone.
	 */
	private static Dayterator safeTz(String zone, Dayterator dayterator) {
		try {
			dayterator.setTz(zone);
		} catch (Throwable t) {
			dayterator.setTz(null);
		}
		return dayterator;
	}
	/**
	 * Create a dayterator of one day, all information unknown.
	 */
	public static Dayterator singleDay(int dayISO8601, String tz) {
		return safeTz(tz, new Dayterator(new int[]{dayISO8601}, new byte[]{0})).defaultInitialState();
	}
	/**
	 * Keeps the computed day only if the default zone agrees on midnight; otherwise it overwrites
	 * the cached bounds with the given midnight plus four hours and a 24-hour day, values that the
	 * next nextThis or refresh recomputes from the zone.
	 */
	@Deprecated
	public static Dayterator singleDay(int dayISO8601, long midnight) {
		Dayterator dayterator = singleDay(dayISO8601, "Europe/Monaco");
		if(dayterator.midnight() == midnight) {
			return dayterator;
		}
		dayterator.midnight = midnight;
		dayterator.startRelativeToMidnight = 14400000;
		dayterator.start = dayterator.midnight + dayterator.startRelativeToMidnight;
		dayterator.endRelativeToMidnight = 86400000;
		dayterator.end = dayterator.start + 86400000;
		return dayterator;
	}
	/**
	 * Create a dayterator of yesterday, today and tomorrow, all information unknown.
	 */
	public static Dayterator yesterdayTodayTomorrow(String tz) {
		int[] days = new int[3];
		int yesterday = 0;
		int tomorrow = 2;
		int today = 1;
		// The dates come from the system default zone, not tz, and the result is not positioned,
		// so iteration starts with nextThis.
		LocalDate now = LocalDate.now();
		days[yesterday] = CalendarPattern.toISO8601(now.minusDays(1));
		days[today] = CalendarPattern.toISO8601(now);
		days[tomorrow] = CalendarPattern.toISO8601(now.plusDays(1));
		
		return safeTz(tz, new Dayterator(days, new byte[days.length]));
	}

	public static Dayterator manyDays(ArraySetInt days, String tz) {
		return safeTz(tz, new Dayterator(days.unwrap(false), new byte[days.size()]));
	}

	public static Dayterator manyDays(int[] days, String tz) {
		return safeTz(tz, new Dayterator(days, new byte[days.length]));
	}

	/**
	 * Create a dayterator of the day, running from its start to its end,
	 * that contains the given instant. Looks at the day before and the day of the instant.
	 */
	public static Dayterator singleDay(long when, String tz) {
		// Index 0 gets the day before the instant's local date and index 1 the date itself; each
		// nextThis in the tests below advances the cursor, so the first test sees the previous
		// day's end and the second sees the local date's start.
		Dayterator dayterator = safeTz(tz, new Dayterator(2));

		ZonedDateTime at = ZonedDateTime.ofInstant(Instant.ofEpochMilli(when), dayterator.zoneId);

		dayterator.set(0, CalendarPattern.toISO8601(at.toLocalDate().minusDays(1)));
		dayterator.set(1, CalendarPattern.toISO8601(at));
		// An instant after the previous day's end, or after its own date's start, keeps its local
		// date; otherwise it stays on the previous day, so 02:30 on 20240315 yields 20240314,
		// because that day ends at 04:00.
		if (at.isAfter(dayterator.nextThis().despair)) {
			if(at.isAfter(dayterator.nextThis().hope)) {
				dayterator.set(0, dayterator.getInt(1));
				dayterator.size = 1;
			} else {
				dayterator.set(0, dayterator.getInt(1));
				dayterator.size = 1;
			}
		} else if (at.isAfter(dayterator.nextThis().hope)) {
			dayterator.set(0, dayterator.getInt(1));
			dayterator.size = 1;
		} else {
			dayterator.size = 1;
		}
		// Every path has called nextThis twice, so next is 2 and defaultInitialState resets and
		// loads index 0, which now holds the chosen day.
		return dayterator.defaultInitialState();
	}
	/**
	 * All days touched by the timestamps of the route, in the given or detected time zone.
	 */
	public static Dayterator allDaysOf(TrailE6WithOrigin route, String tz, boolean modifiesTz) {
		if (route.isEmpty()) {
			return noDay(tz);
		} else {
			// Detecting needs the route's bounding box, so computeBox runs before the corners are
			// read.
			if (modifiesTz) {
				route.computeBox();
				tz = detect(route, tz);
			} else if(tz == null) {
				tz = "Europe/Monaco";
			}
			// ZoneId.of is called here without the safeTz fallback, so an unknown zone name
			// throws.
			ZoneId zid = ZoneId.of(tz);
			long first = route.getFirstTimestamp();
			long last = route.getLastTimestamp();
			if (last < first)
				throw new IllegalArgumentException(route.toString());
			ZonedDateTime s = ZonedDateTime.ofInstant(Instant.ofEpochMilli(first), zid);
			ZonedDateTime f = ZonedDateTime.ofInstant(Instant.ofEpochMilli(last), zid);

			// Candidates reach one day past each end, because a timestamp before 04:00 belongs to
			// the previous day.
			Dayterator dayterator = allDaysBetweenBothIncluded(CalendarPattern.toISO8601(s.minusDays(1)), CalendarPattern.toISO8601(f.plusDays(1)), tz);
			int clear = 0;
			dayterator.resetIterator();
			// A day is kept when its window [start, end) overlaps [first, last]; e.g. a first
			// timestamp at 03:00 on the 10th keeps the 9th, whose end is 04:00 on the 10th.
			while (dayterator.hasNext()) {
				dayterator.nextThis();
				if (dayterator.end <= first) {
					dayterator.setAbsent(dayterator.currious);
				} else if (last < dayterator.start) {
					dayterator.setAbsent(dayterator.currious);
				} else {
					dayterator.setPresent(dayterator.currious);
					clear++;
				}
			}
			// The second pass copies the kept days, in order, into an array sized by the first
			// pass's count.
			int[] chosen = new int[clear];
			dayterator.resetIterator();
			clear = 0;
			while (dayterator.hasNext()) {
				dayterator.nextThis();
				if (dayterator.isPresent(dayterator.currious)) {
					chosen[clear] = dayterator.getCurriousDayISO8601();
					clear++;
				}
			}
			Dayterator result = new Dayterator(chosen, new byte[chosen.length]);
			result.setTz(tz);
			return result.defaultInitialState();
		}
	}
	/**
	 * Time zone of the box's corners; the given one when the corners disagree,
	 * or when neither corner has one.
	 */
	public static String detect(BoxE6 box, String tz) {
		String ne = TimezoneMapper.tz(box.getNorthEast());
		String sw = TimezoneMapper.tz(box.getSouthWest());
		if (ne == null) {
			if(sw == null) {
				if(tz == null) {
					tz = "Europe/Monaco";
				} else {
					return tz;
				}
			} else {
				tz = sw;
			}
		} else {
			if(sw == null) {
				return ne;
			} else {
				if(ne.equals(sw)) {
					return ne;
				} else {
					if(tz == null) {
						tz = ne;
					} else {
						return tz;
					}
				}
			}
		}
		return tz;
	}
	/**
	 * Days of the smaller {@link Dayterator} that lie within the range both cover.
	 *
	 * @param ignoreTz when set, the result has the default time zone; otherwise
	 * both time zones must agree on midnight.
	 */
	public static Dayterator intersect(Dayterator first, Dayterator later, boolean ignoreTz) {
		// A null tz handed to manyDays becomes the default zone, which is what ignoreTz and two
		// zoneless inputs get.
		String tz = null;
		if (!ignoreTz) {
			if (first.tz == null) {
				if (later.tz != null)
					tz = later.tz;
			} else if (later.tz != null) {
				if (first.tz.equals(later.tz)) {
					tz = first.tz;
				} else {
					// Differing zone names are accepted when they give the same midnight for
					// first's first day, and the result then keeps first's zone.
					if (CalendarPattern.noonMinusTwelve(first.getInt(0), first.zoneId) != CalendarPattern.noonMinusTwelve(first.getInt(0), later.zoneId))
						throw new IllegalArgumentException(first.tz + " incompatible with " + later.tz);
					tz = first.tz;
				}
			} else {
				tz = first.tz;
			}
		}

		// a and b bound the span both cover, from the later first day to the earlier last day.
		int a = Math.max(first.getInt(0), later.getInt(0));
		int b = Math.min(first.getLast(), later.getLast());
		if (a > b) {
			return noDay(tz);
		}
		// A difference of yyyymmdd numbers only bounds the day count from above, e.g. 20240130 to
		// 20240202 gives 73 slots for four days, so the array is trimmed below.
		int clear = b - a + 1;
		int[] chosen = new int[clear];
		int count = 0;
		// Only the smaller list is scanned, taking its days in [a, b]; the break relies on
		// ascending order.
		if (first.size < later.size) {
			for (int i = 0, last = first.size; i < last; i++) {
				int ints = first.getInt(i);
				if (ints >= a) {
					if (ints > b)
						break;
					chosen[count] = ints;
					count++;
				}
			}
		} else {
			for (int i = 0, last = later.size; i < last; i++) {
				int ints = later.getInt(i);
				if (ints >= a) {
					if (ints > b)
						break;
					chosen[count] = ints;
					count++;
				}
			}
		}
		if (count < clear) {
			chosen = Arrays.copyOf(chosen, count);
			return manyDays(chosen, tz);
		} else {
			return manyDays(chosen, tz);
		}
	}
	private Dayterator(int[] yyyyMMddInts, byte[] present) {
		super(yyyyMMddInts, present);
	}
	private Dayterator(int size) {
		this(new int[size], new byte[size]);
		this.size = 0;
	}
	/**
	 * Index of the loaded day, or -1 when none is loaded.
	 */
	transient short currious = -1;
	/**
	 * Cached bounds of the loaded day: darkest is its midnight, hope its start and despair its
	 * end, with millisecond copies below.
	 */
	transient ZonedDateTime darkest;
	transient int yyyymmdd;
	transient long midnight;
	transient ZonedDateTime hope;
	transient ZonedDateTime despair;
	transient int startRelativeToMidnight;
	transient int endRelativeToMidnight;
	transient ZoneId zoneId;
	transient long start;
	transient long end;
	transient LocalDate date;
	/**
	 * Index that the next nextThis loads; while a day is loaded it is one past currious, which
	 * refresh and readExternal rely on.
	 */
	short next;
	/**
	 * Zone name; unlike the transient fields it is written by writeExternal.
	 */
	String tz;
	/**
	 * Sets the time zone, the default one for null, and recomputes the current day
	 * when the zone changed.
	 */
	public Dayterator setTz(String tz) {
		// The old zone is kept for comparison; a change reloads the current day so the cached
		// bounds follow the new zone. On a fresh instance refresh runs but does nothing while no
		// day is loaded.
		ZoneId zid = zoneId;
		if (tz == null) {
			this.tz = "Europe/Monaco";
			this.zoneId = defaultZoneId;
		} else {
			this.tz = tz;
			this.zoneId = ZoneId.of(tz);
		}
		if (Objects.equals(zid, zoneId))
			return this;
		else
			return refresh();
	}

	public Dayterator refresh() {
		if(currious < 0) {
			return this;
		} else {
			// Stepping next back lets nextThis reload the same index under the current zone.
			next--;
			return nextThis();
		}
	}
	public boolean hasNext() {
		return next < size;
	}
	public boolean hasCurrious() {
		return next > 0 && currious < size;
	}
	/**
	 * No bounds check, so callers test hasNext first. On a day without a clock change, start lies
	 * 14,400,000 ms and end 100,800,000 ms after midnight, which fits the int fields.
	 */
	public Dayterator nextThis()
	{
		currious = next;
		next++;
		yyyymmdd = getInt(currious);
		date = CalendarPattern.fromISO8601(yyyymmdd);
		// Noon minus twelve elapsed hours equals local 00:00 except on clock-change days, where it
		// can land off it.
		darkest = ZonedDateTime.of(date, LocalTime.NOON, zoneId).minusHours(12);
		hope = darkest.plusHours(4);
		despair = hope.plusHours(24);
		midnight = darkest.toInstant().toEpochMilli();
		start = hope.toInstant().toEpochMilli();
		startRelativeToMidnight = (int) (start - midnight);
		end = despair.toInstant().toEpochMilli();
		endRelativeToMidnight = (int) (end - midnight);
		return this;
	}
	public int nextDayISO8601()
	{
		return nextThis().yyyymmdd;
	}
	/**
	 * @return YYYYMMDD
	 */
	public int getCurriousDayISO8601()
	{
		return yyyymmdd;
	}
	/**
	 * @return the current day
	 */
	public LocalDate getCurriousDay()
	{
		return date;
	}

	public ZonedDateTime getCurriousDayAtMidnight() {
		return darkest;
	}
	public ZonedDateTime getCurriousDayAtStart() {
		return hope;
	}
	public ZonedDateTime getCurriousDayAtEnd() {
		return despair;
	}

	/**
	 * Writes into the current day's slot, so a day must be loaded.
	 */
	public void setCurriousDayStatus(byte dayStatus)
	{
		present[currious] = dayStatus;
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// Reads follow writeExternal's order: parent data, a zone flag, the zone name, then next.
		super.readExternal(in);
		boolean hasTz = in.readBoolean();
		if(hasTz) {
			// The zone is set before any day is loaded, since nextThis needs zoneId.
			setTz(in.readUTF());
		}
		short wanted = in.readShort();
		this.next = wanted;
		// Decrementing next and loading restores the day that was current when written; zero means
		// none was loaded, and a value beyond size falls back to the last day.
		if (next <= 0) {
			currious = -1;
		} else if (next > size) {
			//This day does not exist, take last day.
			next = (short) (size - 1);
			nextThis();
		} else {
			next--;
			if (hasNext())
				nextThis();
		}
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		if(tz == null) {
			out.writeBoolean(false);
		} else {
			out.writeBoolean(true);
			out.writeUTF(tz);
		}
		out.writeShort(next);
	}
	
	@Override
	public Appendable debugPrint(Appendable out) throws IOException {
		LocalDate curriousDay = getCurriousDay();
		if (curriousDay != null)
			out.append(curriousDay.toString()).append(" is");
		if (size > 1)
			out.append(' ').append(Short.toString(currious)).append('/').append(Short.toString(size)).append(' ').append(Integer.toString(getInt(0))).append('-').append(Integer.toString(getInt(size - 1)));
		else if (size == 1)
			out.append(' ').append(Integer.toString(getInt(0)));
		out.append(" in ").append(tz);
		return out;
	}
	/**
	 * @return start of the current day, four hours after midnight
	 */
	public long dayStart() {
		return start;
	}
	public int dayStartRelativeToMidnight() {
		return startRelativeToMidnight;
	}
	public long dayEnd() {
		return end;
	}
	public int dayEndRelativeToMidnight() {
		return endRelativeToMidnight;
	}
	public long midnight() {
		return midnight;
	}

	/**
	 * Start accessing from this point on.
	 */
	public boolean fastForwardToCurrious(int dayISO8601) {
		// Loads the given day as current; a day not held resets the cursor and returns false.
		int indexOf = indexOf(dayISO8601);
		if (indexOf < 0) {
			resetIterator();
			return false;
		}
		next = (short) indexOf;
		nextThis();
		return true;
	}
	public boolean fastForwardToNext(int dayISO8601) {
		// Leaves the cursor so that the next nextThis loads the given day: on the day before it,
		// or reset when it is first.
		int indexOf = indexOf(dayISO8601);
		if (indexOf < 0) {
			resetIterator();
			return false;
		}
		if (indexOf == 0) {
			resetIterator();
		} else {
			next = (short) (indexOf - 1);
			nextThis();
		}
		return true;
	}
	/**
	 * start at MAX_VALUE and end at MIN_VALUE make moveTo treat a reset cursor as needing to load
	 * the first day.
	 */
	public Dayterator resetIterator() {
		currious = -1;
		next = 0;
		yyyymmdd = 0;
		date = null;
		darkest = null;
		midnight = 0;
		hope = null;
		start = Long.MAX_VALUE;
		despair = null;
		end = Long.MIN_VALUE;
		return this;
	}
	public String getTz() {
		return this.tz;
	}
	
	public int addDay(int dayISO8601, byte dayStatus) {
		// Inserts at the ascending position, or only updates the status when the day is already
		// held. Inserting at or before the current index shifts currious and next; e.g. days
		// 20240101 and 20240103 with currious 1, plus 20240102, gives currious 2 and next 3, still
		// on 20240103.
		int indexOf = indexOf(dayISO8601);
		if(indexOf < 0) {
			indexOf = 0;
			while(indexOf < size && getInt(indexOf) < dayISO8601)
				indexOf++;
			int[] ints = new int[size + 1];
			byte[] present = new byte[size + 1];
			System.arraycopy(this.ix, 0, ints, 0, indexOf);
			System.arraycopy(this.present, 0, present, 0, indexOf);
			ints[indexOf] = dayISO8601;
			System.arraycopy(this.ix, indexOf, ints, indexOf + 1, size - indexOf);
			System.arraycopy(this.present, indexOf, present, indexOf + 1, size - indexOf);
			this.ix = ints;
			this.present = present;
			size++;
			if(indexOf <= currious) {
				currious++;
				next++;
			}
		}
		
		present[indexOf] = dayStatus;
		return indexOf;
	}

	public static Dayterator todayfault() {
		return singleDay(System.currentTimeMillis(), "Europe/Monaco");
	}

	public static Dayterator yesterday(String tz) {
		return singleDay(System.currentTimeMillis() - 86400000L, tz);
	}

	public ZoneId getZoneId() {
		return zoneId;
	}

	/**
	 * @return whether the status array had to grow
	 */
	public boolean addDaysUntil(int dayISO8601) {
		int candidate;
		// Appends consecutive days after the last one until it reaches the given day, re-reading
		// the last day each round; e.g. from 20240228 to 20240302 adds 20240229, 20240301 and
		// 20240302. The status array is then grown if shorter.
		while(dayISO8601 > (candidate = getInt(size -1))) {
			candidate = CalendarPattern.toISO8601(CalendarPattern.fromISO8601(candidate).plusDays(1));
			addUnique(candidate);
		}
		if(size > this.present.length) {
			this.present = Arrays.copyOf(this.present, size);
			return true;
		} else {
			return false;
		}
	}

	public Dayterator addNumberOfDays(int c) {
		int candidate;
		// Appends c consecutive days and resizes the status array to exactly size, padding new
		// slots with zero; c of zero or less only resizes.
		for(int i = 0; i < c; i++) {
			candidate = CalendarPattern.toISO8601(CalendarPattern.fromISO8601(getInt(size -1)).plusDays(1));
			addUnique(candidate);
		}
		present = Arrays.copyOf(present, size);
		return this;
	}

	/**
	 * Only if dayISO8601 is smaller than first day.
	 */
	public boolean prependDays(int dayISO8601) {
		int first;
		// Builds the range from the given day to the current first day and drops its last entry,
		// the duplicate first day; e.g. 20240103 before 20240105 prepends 20240103 and 20240104
		// with status zero. A loaded cursor moves up by that count to stay on its day.
		if((dayISO8601 < (first = getInt(0)))) {
			Dayterator start = allDaysBetweenBothIncluded(dayISO8601, first, tz);
			start.size--;
			int[] ints = new int[size + start.size];
			byte[] present = new byte[size + start.size];
			System.arraycopy(start.ix, 0, ints, 0, start.size);
			System.arraycopy(start.present, 0, present, 0, start.size);
			System.arraycopy(this.ix, 0, ints, start.size, size);
			System.arraycopy(this.present, 0, present, start.size, size);
			this.ix = ints;
			size += start.size;
			this.present = present;
			if(currious >= 0) {
				currious += start.size;
				next += start.size;
			}
			return true;
		}
		return false;
	}

	public void expandToInclude(int dayISO8601) {
		// Each call does nothing when the day lies on its other side, so only the needed end
		// grows.
		prependDays(dayISO8601);
		addDaysUntil(dayISO8601);
	}

	/**
	 * @return new {@link Dayterator} of this day, using defaults.
	 */
	public Dayterator singleDay() {
		// Needs a loaded day; copies its number, status and zone, then loads it.
		Dayterator d = new Dayterator(new int[]{yyyymmdd}, new byte[]{present[currious]});
		d.tz = tz;
		d.zoneId = zoneId;
		return d.nextThis();
	}
	
	public short getCurriousIndex() {
		return currious;
	}

	/**
	 * Moves to the last day, or resets when there is none.
	 */
	public Dayterator lastDay() {
		short last = (short) (size -1);
		// Already being on the last day returns without recomputing.
		if(currious == last) {
			return this;
		} else if(size > 0) {
			next = last;
			return nextThis();
		} else {
			return resetIterator();
		}
	}
	
	/**
	 * A single day is selected, several days are reset.
	 */
	public Dayterator defaultInitialState() {
		// With one day, next 0 loads it, next 1 means it is already loaded, and any other value
		// reloads it; zero or several days are reset.
		if(size == 1) {
			if(next == 0) {
				return nextThis();
			} else if(next == 1) {
				return this;
			} else {
				return resetIterator().nextThis();
			}
		}
		return resetIterator();
	}
	/**
	 * @param index to be returned -> {@link #getCurriousIndex()}.
	 */
	public Dayterator setCurrious(int index) {
		// No bounds check; index must lie within size.
		next = (short) index;
		return nextThis();
	}

	/**
	 * For a given millis, move to the day containing it
	 * @return this
	 */
	public Dayterator moveTo(long when) {
		// Recurses one day at a time: forward while when is at or past end and more days exist,
		// back while when is before start and an earlier day exists; it stops on the first or last
		// day when when lies outside them. From a reset cursor the sentinel bounds make it load
		// day 0 first.
		if(start <= when || currious < 0) {
			if(when < end || !hasNext())
				return this;
			else
				return nextThis().moveTo(when);
		} else {
			if(currious > 0) {
				// Subtracting two makes nextThis load the day before currious.
				next -= 2;
				return nextThis().moveTo(when);
			} else {
				return this;
			}
		}
	}

	public static boolean sameDaySimilarTz(Dayterator dayterator, Dayterator dayended) {
		// Compares midnight millis, not zone names, so zones that agree on that day's midnight
		// count as the same day.
		return dayterator != null && dayended != null && dayterator.getCurriousDayISO8601() == dayended.getCurriousDayISO8601() && dayterator.midnight() == dayended.midnight();
	}
}
