/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;
	public final float zoom, tilt, bearing;

	/**
	 * Unlike the real one, accepts any tilt unchecked.
	 */
	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}
}
