/*
 * Converts between E6 coordinate differences and meters on a sphere of mean Earth radius, using
 * flat approximations that scale longitude by the cosine of a latitude. Because every helper
 * shares that radius, deltaLatE6 inverts fastDeltaY, and moveDxDy roughly inverts fastDeltaX and
 * fastDeltaY over short ranges.
 */
package net.gartevan.lib.geo.e6;

public class EarthE6 {
	public static final double	earthFastRadius	= 6371009;		// meters mean value

	// equirectangular approximation: sqrt(delta(lat)^2 + (cos(avgLat) * delta(lon))^2)
	public static double meters(int lat0e6, int lon0e6, int lat1e6, int lon1e6) {
		// A difference of 1,000,000 E6 units is 1 degree, about 0.017453 radians, which gives
		// roughly 111,195 m.
		double dLatRad = Math.toRadians((lat1e6 - lat0e6) * 0.000001);
		double dLonRad = Math.toRadians((lon1e6 - lon0e6) * 0.000001);
		// The factor 0.0000005 both halves the sum and converts E6 to degrees, which yields the
		// mean latitude.
		double avgLatRad = Math.toRadians(0.0000005 * (lat0e6 + lat1e6));
		double wrtCos = Math.cos(avgLatRad);
		return Math.sqrt(dLatRad * dLatRad + wrtCos * wrtCos * dLonRad * dLonRad) * earthFastRadius;
	}

	public static double meters(Zenwhere point1, Zenwhere point2) {
		return meters(point1.getLatE6(), point1.getLonE6(), point2.getLatE6(), point2.getLonE6());
	}

	public static short delta(int fromE6, int toE6) {
		int deltaBigInt = toE6 - fromE6;
		// Limits the difference to what a short can hold: ±32767 E6 units, about 0.033 degrees.
		if (deltaBigInt > Short.MAX_VALUE || deltaBigInt < Short.MIN_VALUE) {
			throw new IllegalArgumentException(deltaBigInt + " too far apart");
		}
		return (short) deltaBigInt;
	}

	public static void checkLatitude(int latE6VeryHigh) {
		if (latE6VeryHigh < -90000000 || latE6VeryHigh > 90000000) {
			throw new IllegalArgumentException("OOB " + latE6VeryHigh);
		}
	}

	public static void checkLongitude(int lonE6VeryHigh) {
		if (lonE6VeryHigh < -180000000 || lonE6VeryHigh > 180000000) {
			throw new IllegalArgumentException("OOB " + lonE6VeryHigh);
		}
	}

	// leave limiting checks to caller
	public static int deltaLatE6(double meters) {
		return (int) Math.round(Math.toDegrees(meters / earthFastRadius) * 1e6);
	}

	// leave limiting checks to caller
	public static int deltaLonE6(double meters, int lat0e6) {
		// The cosine shrinks toward the poles, so the same distance needs more longitude. At
		// latitude 60 the delta is twice its value at the equator.
		return (int) Math.round(Math.toDegrees(meters / (earthFastRadius * Math.cos(Math.toRadians(lat0e6 * 1e-6)))) * 1e6);
	}

	/**
	 *  apply deltaY to compute distance between latitudes
	 *  valid for short ranges
	 *  return delta y in meters, northward positive
	 */
	public static double fastDeltaY(int lat0E6, int lat1E6) {
		double deltaLat = lat1E6 - lat0E6;
		deltaLat /= 1000000;
		return earthFastRadius * Math.toRadians(deltaLat);
	}

	/**
	 * valid for short distances
	 * @return delta x in meters, eastward positive
	 */
	public static double fastDeltaX(int lon0E6, int lon1E6, int averageLatE6) {
		double deltaLon = lon1E6 - lon0E6;
		deltaLon /= 1000000.0;
		double avgLatRad = Math.toRadians(averageLatE6 / 1e6);
		// The product is narrowed to float before the radius is applied.
		return (float) (Math.cos(avgLatRad) * Math.toRadians(deltaLon)) * earthFastRadius;
	}

	public static PointE6 moveDxDy(int lat0E6, int lon0E6, double deltaXMeters, double deltaYMeters) {
		// The cosine of the start latitude scales the eastward offset into longitude.
		double cosLat = Math.cos(Math.toRadians(lat0E6 / 1e6));
		double deltaLat = Math.toDegrees(deltaYMeters / earthFastRadius);
		double deltaLon = Math.toDegrees(deltaXMeters / (earthFastRadius * cosLat));
		lat0E6 = (int) Math.round(lat0E6 + deltaLat * 1e6);
		lon0E6 = (int) Math.round(lon0E6 + deltaLon * 1e6);
		return new PointE6(lat0E6, lon0E6);
	}

	public static PointE6 moveBearingDistance(int lat0E6, int lon0E6, float bearing, double distanceMeters) {
		// Turns a compass bearing, measured clockwise from north, into an angle measured
		// counter-clockwise from east. A bearing of 90 gives an angle of 0, so all of the distance
		// goes to dx.
		float angleFromEast = 90 - bearing;
		return moveDxDy(lat0E6, lon0E6, distanceMeters * Math.cos(Math.toRadians(angleFromEast)), distanceMeters * Math.sin(Math.toRadians(angleFromEast)));
	}

	public static float fastBearing(int lat0E6, int lon0E6, int lat1E6, int lon1E6) {
		int averageLatE6 = (lat0E6 + lat1E6) / 2;
		double dx = fastDeltaX(lon0E6, lon1E6, averageLatE6);
		double dy = fastDeltaY(lat0E6, lat1E6);
		// Negating atan2 and adding 450 maps the result back to a compass bearing. Due north has
		// dx 0 and positive dy, giving -90 + 450 = 360, which % 360 turns into 0. The result is
		// rounded to whole degrees.
		return Math.round(Math.toDegrees(-Math.atan2(dy, dx)) + 450) % 360f;
	}

	public static boolean disjoint(BoxE6 box0, BoxE6 box1) {
		return box0.getMaxLatE6() < box1.getMinLatE6() || box0.getMinLatE6() > box1.getMaxLatE6() || box0.getMaxLonE6() < box1.getMinLonE6() || box0.getMinLonE6() > box1.getMaxLonE6();
	}

	public static int safeLatitude(int zenlatE6) {
		// Shifts by one half-turn instead of clamping, and only once. For example, 95,000,000
		// becomes -85,000,000.
		if (zenlatE6 > 90000000) {
			return zenlatE6 - 180000000;
		} else if (zenlatE6 < -90000000) {
			return zenlatE6 + 180000000;
		}
		return zenlatE6;
	}

	public static int safeLongitude(int zenlonE6) {
		if (zenlonE6 > 180000000) {
			// A single shift is applied, so 181,000,000 becomes -179,000,000.
			return zenlonE6 - 360000000;
		} else if (zenlonE6 < -180000000) {
			return zenlonE6 + 360000000;
		}
		return zenlonE6;
	}
}
