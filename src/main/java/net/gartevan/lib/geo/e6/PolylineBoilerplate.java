/*
 * Defines indexed access to a track's points. Each store must supply coordinates, distances and
 * clipping values, while accuracy, provider, timestamps and midnight are optional and throw
 * UnsupportedOperationException by default.
 */
package net.gartevan.lib.geo.e6;

public interface PolylineBoilerplate {
	int size();

	void shift(int from, int n, int to);

	int getLatE6(int i);

	int getLonE6(int i);

	default short getAccuracy(int i) {
		throw new UnsupportedOperationException();
	}

	default byte getLocationProviderCode(int i) {
		throw new UnsupportedOperationException();
	}

	void set(int i, int lat, int lon, long unixTimestampMs, short accuracyMeters, byte provider);

	default int getTimestampRelativeToMidnight(int i) {
		throw new UnsupportedOperationException();
	}

	double getValueForClipping(int i);

	default boolean isClippingBasedOnDistance() {
		return true;
	}

	default long getMidnight() {
		throw new UnsupportedOperationException();
	}

	default long getTimestamp(int i) {
		// Needs both the relative time and getMidnight, so it throws unless an implementation
		// overrides both.
		return getTimestampRelativeToMidnight(i) + getMidnight();
	}

	void computeBox();

	default float getLongitude(int i) {
		return getLonE6(i) / 1E6f;
	}

	default float getLatitude(int i) {
		return getLatE6(i) / 1E6f;
	}

	double getDistanceTravelled(int i);

	default void setMidnight(long millis) {
		throw new UnsupportedOperationException();
	}

	default boolean checkLatLng() {
		int i = size();
		// Walks from the last point downward and stops at the first invalid one.
		while (i-- > 0) {
			if (PointE6.invalidLatLng(getLatE6(i), getLonE6(i))) {
				return false;
			}
		}
		return true;
	}

	default Zenwhere makeLastZenwhere() {
		return makePos(size() - 1);
	}

	Zenwhere makePos(int i);
}
