/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

	BitmapDescriptor image;
	LatLng position;
	float width, zIndex, transparency;
	boolean visible = true;

	public GroundOverlayOptions image(BitmapDescriptor image) {
		this.image = image;
		return this;
	}

	/** The anchor's place, and the width in metres (the height follows the image's proportions). */
	public GroundOverlayOptions position(LatLng position, float width) {
		this.position = position;
		this.width = width;
		return this;
	}

	public GroundOverlayOptions zIndex(float zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public GroundOverlayOptions transparency(float transparency) {
		// No range check here, unlike the Maps API, which throws for transparency outside [0, 1].
		this.transparency = transparency;
		return this;
	}

	public GroundOverlayOptions visible(boolean visible) {
		this.visible = visible;
		return this;
	}
}
