/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Polyline extends MapObject {

	private List<LatLng> points;
	private int color;
	private float width;
	private boolean clickable;

	/** Made by GoogleMap.addPolyline, which hands over its contents. */
	public Polyline(String id, Map<String, Object> owner, PolylineOptions o) {
		super(id, owner, o.visible, o.zIndex);
		points = new ArrayList<>(o.points);
		color = o.color;
		width = o.width;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public boolean isClickable() {
		return clickable;
	}
}
