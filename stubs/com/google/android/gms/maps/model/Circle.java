/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Map;

public final class Circle extends MapObject {

	private LatLng center;
	private double radius;
	private int fillColor, strokeColor;
	private float strokeWidth;

	/** Made by GoogleMap.addCircle, which hands over its contents. */
	public Circle(String id, Map<String, Object> owner, CircleOptions o) {
		super(id, owner, o.visible, o.zIndex);
		center = o.center;
		radius = o.radius;
		fillColor = o.fillColor;
		strokeColor = o.strokeColor;
		strokeWidth = o.strokeWidth;
	}

	public void setCenter(LatLng center) {
		this.center = center;
	}

	public void setRadius(double radius) {
		this.radius = radius;
	}

	public void setFillColor(int color) {
		fillColor = color;
	}

	public void setStrokeColor(int color) {
		strokeColor = color;
	}

	public void setStrokeWidth(float width) {
		strokeWidth = width;
	}
}
