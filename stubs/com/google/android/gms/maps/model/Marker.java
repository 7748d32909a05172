/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Map;

public final class Marker extends MapObject {

	private LatLng position;
	private BitmapDescriptor icon;
	private float anchorU, anchorV, alpha;
	private String title, snippet;
	private boolean draggable, flat, infoWindowShown;

	/** Made by GoogleMap.addMarker, which hands over its contents. */
	public Marker(String id, Map<String, Object> owner, MarkerOptions o) {
		super(id, owner, o.visible, o.zIndex);
		position = o.position;
		icon = o.icon;
		anchorU = o.anchorU;
		anchorV = o.anchorV;
		alpha = o.alpha;
		title = o.title;
		snippet = o.snippet;
		draggable = o.draggable;
		flat = o.flat;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	public boolean isDraggable() {
		return draggable;
	}

	public void setFlat(boolean flat) {
		this.flat = flat;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
