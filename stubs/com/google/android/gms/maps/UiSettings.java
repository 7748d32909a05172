/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	/**
	 * The compass, my-location button and toolbar start off here, unlike the real defaults.
	 */
	private boolean compass, allGestures = true, zoomControls, myLocationButton, mapToolbar;

	UiSettings() {
	}

	public void setCompassEnabled(boolean enabled) {
		compass = enabled;
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGestures = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControls = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButton = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbar = enabled;
	}
}
