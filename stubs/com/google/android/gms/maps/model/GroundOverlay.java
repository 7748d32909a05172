/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Map;

public final class GroundOverlay extends MapObject {

	private BitmapDescriptor image;
	private LatLng position;
	private float width, transparency;
	private boolean clickable;

	/** Made by GoogleMap.addGroundOverlay, which hands over its contents. */
	public GroundOverlay(String id, Map<String, Object> owner, GroundOverlayOptions o) {
		super(id, owner, o.visible, o.zIndex);
		image = o.image;
		position = o.position;
		width = o.width;
		transparency = o.transparency;
	}

	public void setImage(BitmapDescriptor image) {
		this.image = image;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setDimensions(float width) {
		this.width = width;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}
}
