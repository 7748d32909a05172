/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change, worked out by the map against its camera and view size when it is applied. */
public final class CameraUpdate {

	interface Step {
		CameraPosition apply(GoogleMap map, CameraPosition from);
	}

	final Step step;

	CameraUpdate(Step step) {
		this.step = step;
	}
}
