/*
 * Models one calendar week as a year, a week-of-year number and a first day of week, under a week
 * definition where week 1 is the first week holding at least four days of the new year. Factories
 * build a week from a date by rewinding to its first day, from raw numbers, or from an
 * ObjectInput, and the nWeekz methods build runs of consecutive weeks around an anchor by stepping
 * a Calendar seven days at a time. The week's days (as yyyymmdd ints) and months (as yyyymm ints)
 * are computed only on first request and cached in dayz and monthz. Serialization writes just the
 * three ints, and read(ObjectInput) brings them back.
 */
package net.gartevan.lib.time;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;

import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.array.set.ArraySetInt;
import net.gartevan.lib.log.Dabugggeble;

public class Weekz implements Externalizable, Dabugggeble {
    final int year;
    final int weekOfYear;
    final int firstDayOfWeek;
    /**
     * Seven yyyymmdd ints in ascending order, starting on firstDayOfWeek; null until
     * lazyYyyymmddOfWeek fills it, and never written by writeExternal.
     */
    int[] dayz;
    /**
     * yyyymm values built from dayz by lazyMonthz; null until first requested.
     */
    int[] monthz;

    public static Weekz including(LocalDate includes, int firstDayOfWeek) {
        return new Weekz(includes, firstDayOfWeek);
    }

    public static Weekz including(Dayterator includes, int firstDayOfWeek) {
        LocalDate ld = includes.getCurriousDay();
        return including(ld, firstDayOfWeek);
    }

    /**
     * Converts the yyyymmdd int to a LocalDate through Dayterator, then builds the week containing
     * that day.
     */
    public static Weekz including(int yyyymmdd, int firstDayOfWeek) {
        Dayterator includes = Dayterator.singleDay(yyyymmdd, null);
        return including(includes, firstDayOfWeek);
    }

    public static Weekz[] nWeekzFromIncluded(Weekz anchor, int nWeekz) {
        // Counts below 1 are raised to 1, so the result always holds at least the anchor at index
        // 0.
        nWeekz = Math.max(nWeekz, 1);
        Weekz[] weekz = new Weekz[nWeekz];
        weekz[0] = anchor;
        // Starting from the anchor's first day means each +7 step lands on the first day of the
        // following week.
        int yyyymmdd = anchor.yyyymmdd()[0];
        LocalDate ld = Dayterator.singleDay(yyyymmdd, null).getCurriousDay();
        Calendar calendar = new Calendar.Builder()
                .set(Calendar.DAY_OF_MONTH, ld.getDayOfMonth())
                .set(Calendar.MONTH, ld.getMonthValue() - 1)
                .set(Calendar.YEAR, ld.getYear())
                .setWeekDefinition(anchor.firstDayOfWeek, MINIMAL_DAYS_IN_FIRST_WEEK)
                .build();
        for (int i = 1; i < nWeekz; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 7);
            int wocoy = calendar.get(Calendar.WEEK_OF_YEAR);
            // A week numbered 1 can start in December, so the calendar moves to the week's last
            // day to make YEAR report the year that owns the week, then moves back so the 7-day
            // stride stays on week starts.
            if (wocoy == 1)
                calendar.add(Calendar.DAY_OF_MONTH, 6);
            weekz[i] = new Weekz(
                    calendar.get(Calendar.YEAR)
                    , calendar.get(Calendar.WEEK_OF_YEAR)
                    , calendar.getFirstDayOfWeek());
            if (wocoy == 1)
                calendar.add(Calendar.DAY_OF_MONTH, -6);
        }
        return weekz;
    }

    public static Weekz[] nWeekzToIncluded(Weekz anchor, int nWeekz) {
        nWeekz = Math.max(nWeekz, 1);
        Weekz[] weekz = new Weekz[nWeekz];
        // Mirror of nWeekzFromIncluded: the anchor goes last and earlier weeks fill the array from
        // the end, stepping back 7 days each time.
        weekz[nWeekz - 1] = anchor;
        int yyyymmdd = anchor.yyyymmdd()[0];
        LocalDate ld = Dayterator.singleDay(yyyymmdd, null).getCurriousDay();
        Calendar calendar = new Calendar.Builder()
                .set(Calendar.DAY_OF_MONTH, ld.getDayOfMonth())
                .set(Calendar.MONTH, ld.getMonthValue() - 1)
                .set(Calendar.YEAR, ld.getYear())
                .setWeekDefinition(anchor.firstDayOfWeek, MINIMAL_DAYS_IN_FIRST_WEEK)
                .build();
        for (int i = nWeekz - 2; i >= 0; i--) {
            calendar.add(Calendar.DAY_OF_MONTH, -7);
            int wocoy = calendar.get(Calendar.WEEK_OF_YEAR);
            if (wocoy == 1)
                calendar.add(Calendar.DAY_OF_MONTH, 6);
            weekz[i] = new Weekz(
                    calendar.get(Calendar.YEAR)
                    , wocoy
                    , calendar.getFirstDayOfWeek());
            if (wocoy == 1)
                calendar.add(Calendar.DAY_OF_MONTH, -6);
        }
        return weekz;
    }

    /**
     * The three values are stored as given, with no check that the week exists in that year.
     */
    public static Weekz raw(int year_NonNegative, int weekOfYear, int firstDayOfWeek) {
        return new Weekz(year_NonNegative, weekOfYear, firstDayOfWeek);
    }

    public static Weekz read(ObjectInput input) throws IOException {
        return new Weekz(input);
    }

    private Weekz(ObjectInput input) throws IOException {
        this.year = input.readInt();
        this.weekOfYear = input.readInt();
        this.firstDayOfWeek = input.readInt();
    }

    /**
     * Week 1 is the first week with at least four days in the new year; with Monday as the first
     * day this gives ISO 8601 week numbers.
     */
    private static final int MINIMAL_DAYS_IN_FIRST_WEEK = 4;
    private Weekz(LocalDate inc, int firstDayOfWeek) {
        this.firstDayOfWeek = firstDayOfWeek;
        Calendar calendar = new Calendar.Builder()
                .set(Calendar.DAY_OF_MONTH, inc.getDayOfMonth())
                .set(Calendar.MONTH, inc.getMonthValue() - 1)
                .set(Calendar.YEAR, inc.getYear())
                .setWeekDefinition(firstDayOfWeek, MINIMAL_DAYS_IN_FIRST_WEEK)
                .build();
        // rewind to firstDayOfWeek
        int i = firstDayOfWeek
                - calendar.get(Calendar.DAY_OF_WEEK)
                - 7;
        // floorMod with a negative divisor yields a value in (-7, 0],
        // so the calendar moves backwards
        i = Math.floorMod(i, -7);
        // With a Monday start (2) and a Thursday date (5): 2 - 5 - 7 = -10, and floorMod(-10, -7)
        // = -3, so the calendar goes back three days. A Monday date gives floorMod(-7, -7) = 0 and
        // stays put.
        calendar.add(Calendar.DAY_OF_MONTH, i);
        // we now have the first day of the week as calculated by calendar
        // see if that first day is actually just days from the new year since
        // the first week of the year is 4 or more days
        // (or maybe the last week)
        i = calendar.get(Calendar.WEEK_OF_YEAR);
        // Jumping to the week's last day makes the YEAR read below the year that owns week 1, not
        // the December year the week may begin in.
        if (i == 1) // moved into the new year
            calendar.add(Calendar.DAY_OF_MONTH, 6);
        weekOfYear = i;
        year = calendar.get(Calendar.YEAR);
    }

    private Weekz(int year, int weekOfYear, int firstDayOfWeek) {
        this.year = year;
        this.weekOfYear = weekOfYear;
        this.firstDayOfWeek = firstDayOfWeek;
    }

    public int year() {
        return year;
    }

    public int weekOfYear() {
        return weekOfYear;
    }

    /**
     * Zero-pads to two digits, so 7 gives "07" while 12 stays "12".
     */
    public String paddedWeekOfYear() {
        return weekOfYear < 10
                ? "0" + weekOfYear
                : Integer.toString(weekOfYear)
                ;
    }

    public int firstDayOfWeek() {
        return firstDayOfWeek;
    }

    public int[] yyyymmdd() {
        lazyYyyymmddOfWeek();
        return dayz;
    }

    public boolean containsDay(int yyyymmdd) {
        return Arrayz.contains(yyyymmdd(), yyyymmdd);
    }

    void lazyYyyymmddOfWeek() {
        if (dayz == null) {
            dayz = new int[7];
            // Resolves the week from YEAR, WEEK_OF_YEAR and DAY_OF_WEEK under the same week
            // definition used when the week was built, so the calendar starts on that week's
            // firstDayOfWeek.
            Calendar calendar = new Calendar.Builder()
                    .set(Calendar.YEAR, year)
                    .set(Calendar.WEEK_OF_YEAR, weekOfYear)
                    .set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
                    .setWeekDefinition(firstDayOfWeek, MINIMAL_DAYS_IN_FIRST_WEEK)
                    .build();
            for (int i = 0; i < 7; i++) {
                // MONTH is zero-based, hence the + 1; the 5th of March in year Y encodes as Y *
                // 10000 + 305.
                dayz[i] = calendar.get(Calendar.YEAR) * 10_000
                        + (calendar.get(Calendar.MONTH) + 1) * 100
                        + calendar.get(Calendar.DAY_OF_MONTH)
                ;
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        }
    }

    void lazyMonthz() {
        if (monthz == null) {
            ArraySetInt asi = new ArraySetInt(2);
            int[] dayz = yyyymmdd();
            for (int dayzoo : dayz) {
                // Integer division drops the two day digits, leaving yyyymm, the form
                // overlapsMonth takes.
                int month = dayzoo / 100;
                asi.add(month);
            }
            monthz = asi.unwrap(false);
        }
    }

    public int[] months() {
        lazyMonthz();
        return monthz;
    }

    public boolean overlapsMonth(int yyyymm) {
        return Arrayz.contains(months(), yyyymm);
    }

    public boolean overlaps(Weekz week) {
        // The same year and week number count as overlapping at once, without computing days;
        // firstDayOfWeek is not compared here.
        boolean ok = year == week.year
                && weekOfYear == week.weekOfYear;
        if (!ok) {
            lazyYyyymmddOfWeek();
            week.lazyYyyymmddOfWeek();
            // Otherwise two closed day ranges overlap when each starts no later than the other
            // ends; yyyymmdd ints sort in calendar order, so plain int comparison works.
            ok = true
                    && dayz[0] <= week.dayz[6]
                    && dayz[6] >= week.dayz[0];
        }
        return ok;
    }

    @Override
    public void writeExternal(ObjectOutput output) throws IOException {
        // Writes the three ints in the order the ObjectInput constructor reads them; dayz and
        // monthz are recomputed on demand after reading.
        output.writeInt(year);
        output.writeInt(weekOfYear);
        output.writeInt(firstDayOfWeek);
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // The fields are final and cannot be assigned here, so this always throws; instances are
        // rebuilt through read(ObjectInput) instead.
        throw new IllegalStateException();
    }

    @Override
    public Appendable debugPrint(Appendable output) throws IOException {
        // Calling yyyymmdd() here fills the day cache as a side effect.
        return Dabugggeble.super.debugPrint(output)
                .append(" year=")
                .append(Integer.toString(year))
                .append(" weekOfYear=")
                .append(Integer.toString(weekOfYear))
                .append(" startingOn=")
                .append(dayOfWeekToString(firstDayOfWeek))
                .append(" containing=")
                .append(Arrays.toString(yyyymmdd()))
                ;
    }

    @Override
    public String toString() {
        return toStringBuilder(new StringBuilder()).toString();
    }

    public static String dayOfWeekToString(int dayOfWeek) {
        // Numbers follow Calendar's constants, from SUNDAY as 1 through SATURDAY as 7; anything
        // else falls to the default, which keeps the raw number in the text.
        switch (dayOfWeek) {
            case 1: {
                return "Sunday";
            }
            case 2: {
                return "Monday";
            }
            case 3: {
                return "Tuesday";
            }
            case 4: {
                return "Wednesday";
            }
            case 5: {
                return "Thursday";
            }
            case 6: {
                return "Friday";
            }
            case 7: {
                return "Saturday";
            }
            default: {
                return "Wtfday " + dayOfWeek;
            }
        }
    }
}
