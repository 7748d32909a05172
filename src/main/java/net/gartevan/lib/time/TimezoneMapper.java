/*
 * Finds the time zone id for a Zenwhere's latitude and longitude in a world map, which a nested
 * holder class loads lazily.
 */
package net.gartevan.lib.time;

import net.gartevan.lib.geo.e6.Zenwhere;
import us.dustinj.timezonemap.TimeZone;
import us.dustinj.timezonemap.TimeZoneMap;

/**
 * Maps a position to its time zone id; the us.dustinj.timezonemap world map does the lookup.
 */
public class TimezoneMapper {

	/**
	 * Loaded on first use, once: about a second and some 150 MB.
	 */
	private static class World {
		/**
		 * Holder-class idiom: the JVM runs this initializer only on the first tz() call, and class
		 * initialization makes it run once even when several threads call at the same time.
		 */
		static final TimeZoneMap MAP = TimeZoneMap.forEverywhere();
	}

	/**
	 * @return the zone id at that position, null when unknown
	 */
	public static String tz(Zenwhere where) {
		TimeZone zone = World.MAP.getOverlappingTimeZone(where.getLatitude(), where.getLongitude());
		return zone == null ? null : zone.getZoneId();
	}
}
