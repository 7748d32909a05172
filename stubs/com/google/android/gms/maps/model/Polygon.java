/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Polygon extends MapObject {

	private List<LatLng> points;
	private int strokeColor, fillColor;
	private float strokeWidth;

	/** Made by GoogleMap.addPolygon, which hands over its contents. */
	public Polygon(String id, Map<String, Object> owner, PolygonOptions o) {
		super(id, owner, o.visible, o.zIndex);
		points = new ArrayList<>(o.points);
		strokeColor = o.strokeColor;
		fillColor = o.fillColor;
		strokeWidth = o.strokeWidth;
	}

	public void setPoints(List<LatLng> points) {
		this.points = new ArrayList<>(points);
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}
}
