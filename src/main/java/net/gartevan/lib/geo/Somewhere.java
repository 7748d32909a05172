/*
 * Lets any object with coordinates be passed as a position. hasLatLng says whether the getters
 * hold a position, and ImmutableLatLng is the ready value type, which always does.
 */
package net.gartevan.lib.geo;

/**
 * A place on earth, in float degrees.
 */
public interface Somewhere {

	float getLatitude();

	float getLongitude();

	/**
	 * False while the implementation holds no position.
	 */
	boolean hasLatLng();

	/**
	 * A fixed point.
	 */
	class ImmutableLatLng implements Somewhere {
		public final float lat, lng;

		public ImmutableLatLng(float lat, float lng) {
			this.lat = lat;
			this.lng = lng;
		}

		@Override
		public float getLatitude() {
			return lat;
		}

		@Override
		public float getLongitude() {
			return lng;
		}

		@Override
		public boolean hasLatLng() {
			return true;
		}
	}
}
