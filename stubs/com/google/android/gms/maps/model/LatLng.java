/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude, longitude;

	/** Latitude is clamped to [-90, 90]; longitude is wrapped into [-180, 180]. */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		// A longitude of exactly 180 stays 180 here; the Maps API turns it into -180.
		this.longitude = longitude < -180 || longitude > 180 ? ((longitude + 180) % 360 + 360) % 360 - 180 : longitude;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LatLng && ((LatLng) o).latitude == latitude && ((LatLng) o).longitude == longitude;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(latitude) * 31 + Double.hashCode(longitude);
	}
}
