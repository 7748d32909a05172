/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Map;

/** What every object added to a map has: its id, its place in the map's contents, visibility, z-index. */
abstract class MapObject {

	private final String id;
	private final Map<String, Object> owner;
	private boolean visible;
	private float zIndex;

	MapObject(String id, Map<String, Object> owner, boolean visible, float zIndex) {
		this.id = id;
		this.owner = owner;
		this.visible = visible;
		this.zIndex = zIndex;
		owner.put(id, this);
	}

	public String getId() {
		return id;
	}

	/** Takes the object off its map. */
	public void remove() {
		owner.remove(id);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;
	}

	public float getZIndex() {
		return zIndex;
	}
}
