/*
 * Holds shared numeric thresholds and defaults, grouped by topic into nested static holder
 * classes. Every field is static final; all except FOR_LOGS are compile-time constants, so Java
 * copies their values into the code that reads them and callers must be recompiled after a change.
 */
package net.gartevan.lib;

import java.time.ZoneId;
import java.util.Calendar;

public class Constant {
    public static final byte TILE_ZOOM = 15;
    public static final float TILE_RADIUS = 100F;
    public static final String defaultZoneString = "Europe/Monaco";
    /**
     * Resolved once at class initialisation from defaultZoneString; an unknown zone id would make
     * class loading fail.
     */
    public static final ZoneId FOR_LOGS = ZoneId.of(defaultZoneString);

    /**
     * Calendar.MONDAY has int value 2, not the ISO day number 1 that java.time uses for Monday.
     */
    public static final int DEFAULT_CALENDAR_FIRST_DAY_OF_WEEK = Calendar.MONDAY;

    /**
     * Read per millisecond, 1.0E-3 equals 1 per second, matching MIN_SPEED_MSEC;
     * GLITCH_SPEED_MILLISEC likewise equals 50 per second.
     */
    public static final float MIN_SPEED_MILLISEC = 1.0E-3F;
    public static final float GLITCH_SPEED_MILLISEC = .05F;
    public static final float MIN_SPEED_MSEC = 1F;
    public static final float MIN_STOP_BOX_RADIUS_METERS = 10F;
    public static final float MAX_URBAN_SPEED_METERS_PER_SECOND = 14.0F; // 50.4 km/h
    public static final float MAX_HIGHWAY_SPEED_METERS_PER_SECOND = 30.0F; // 108 km/h
    public static final double ANCHOR_MAX_DIST_LAT_LNG = 0.002D;

    public static final class Day {
        public static final int DURATION_HOURS = 24;
        public static final int FIRST_HOUR = 4;
    }

    public static final class Matching {
        /**
         * 24 * 60 * 60 * 1000 = 86,400,000, one day in milliseconds; the product fits in an int.
         */
        public static final int STOP_ARCHIVE_TIME_RANGE = 24 * 60 * 60 * 1000;
        public static final short STOP_ARCHIVE_MIN_SIZE = 300;
        public static final short MAX_NB_NODES = 512;
        public static final short TRAIL_CLIPPING_WIDTH = 40;
        public static final int END_STOP_MARGIN = 50;
        public static final int STOP_MARGIN = 10;
        public static final int SHAPE_BOX_MARGIN = 100;
        public static final int APPROX_SAME_POS_DT = 10000;
        public static final int DELAY_BEFORE_ARCHIVE_STOP = 10000;
        public static final int MAX_STOP_HISTORY_SIZE = 12820;
    }

    public static final class Trip {
        public static final short TRIP_TRAIL_SIZE = 10;
    }

    public static final class Scoring {
        public static final int MAX_STOPPED_DRIFTSTANCE = 789;
        /**
         * 600,000 milliseconds, ten minutes.
         */
        public static final int MAX_MANEUVER_MILLIS = 600000;
        public static final int SCORE_MAX_AUTO = 4500000; // 75 minutes
        public static final int SCORE_MAX_DECLARED = 4623456; // 77 minutes et des brouettes
        public static final int ALMOST_PERFECT = 300000; // 5 minutes
        /**
         * Read as milliseconds like SCORE_MAX_AUTO, 6,750,000 is 112.5 minutes and LATEST,
         * 9,000,000, is 150 minutes, twice SCORE_MAX_AUTO.
         */
        public static final int EARLIEST = 6750000;
        public static final int LATEST = 9000000;
        // pct of driver's trip in matched shape that must be within an almost perfect trip.
        public static final double RATIO_ALMOST_PERFECT_SHAPE_MATCHED = .95;
    }

    public static final class Declaration {
        public static final int EXPIRATION_UNSOLVED = 123456;
    }

    public static final class Compression {
        /**
         * 30 * 60 * 1000 = 1,800,000 milliseconds, thirty minutes.
         */
        public static final int MAX_DELTA_BETWEEN_POS = 30 * 60 * 1000;
        public static final short COMPRESS_ERROR_METERS = 2;
    }

    public static final class Visits {
        public static final double GRANMA_VMIN = 1.0;
        public static final double CITY_VMIN = 3.456;
        public static final double MAX_PERIMETER_EXP_TARGET = 567;
        public static final float MIN_PERCENT_DIST = .1F;
        public static final float MAX_PERCENT_DIST = 1.9F;
        public static final float MAX_PERCENT_DIST_DETOUR = .9F;
        public static final int TOOLONG_TRAFFICLIGHT = 180_000; // three minutes
        public static final int MAX_OFFSET_DIST = 360;
        public static final int MAX_XPAND_METERS = 80;
        public static final int ONE_STEP_METERS = 5;
        /**
         * 3,456 milliseconds, about 3.5 seconds.
         */
        public static final int MIN_MILLIS_ELAPSED_BETWEEN_LIVE_VISITS = 3456;
        public static final double STOP_VMIN = 0.5;
        public static final double REWIND_VMIN = .8D;
    }

    public static final class Publish {
        public static final short DICO_BACKWARD_MONTH_TO_LOAD = 13;
        public static final short MIN_PREVIOUS_DICO_TO_LOAD = 12;
        public static final short MAX_GENERATED_FETCHED = 12345;
    }

    public static final class CountPassenger {
        /**
         * Byte.MIN_VALUE, -128, the lowest value a byte can hold, reserved as the no-data value.
         */
        public static final byte NO_COUNT_DATA = Byte.MIN_VALUE;
        public static final short DEFAULT_CAPACITY = 61;
        /**
         * 30 * 60_000 is computed in int arithmetic and widened to long, giving 1,800,000.
         */
        public static final long MAX_COUNT_BEFORE_TRIP = 30*60_000; // thirty minutes.
    }


}
