/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

/** When southwest.longitude > northeast.longitude, the bounds cross the antimeridian. */
public final class LatLngBounds {

	public final LatLng southwest, northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		// Unlike the Maps API, no error when southwest's latitude exceeds northeast's.
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng p) {
		if (p.latitude < southwest.latitude || p.latitude > northeast.latitude) {
			return false;
		}
		if (southwest.longitude <= northeast.longitude) {
			return p.longitude >= southwest.longitude && p.longitude <= northeast.longitude;
		}
		return p.longitude >= southwest.longitude || p.longitude <= northeast.longitude;
	}

	/** The smallest box holding the points, from the westmost to the eastmost longitude (never across the antimeridian). */
	public static final class Builder {

		private double south = Double.NaN, north, west, east;

		public Builder include(LatLng p) {
			if (Double.isNaN(south)) {
				south = north = p.latitude;
				west = east = p.longitude;
			} else {
				south = Math.min(south, p.latitude);
				north = Math.max(north, p.latitude);
				// The Maps API instead widens whichever way round is shorter, and may cross the
				// antimeridian.
				west = Math.min(west, p.longitude);
				east = Math.max(east, p.longitude);
			}
			return this;
		}

		public LatLngBounds build() {
			if (Double.isNaN(south)) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
