/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.util.Map;

public final class TileOverlay extends MapObject {

	private final TileProvider tileProvider;

	/** Made by GoogleMap.addTileOverlay, which hands over its contents. */
	public TileOverlay(String id, Map<String, Object> owner, TileOverlayOptions o) {
		// Fixed visibility and z-index; the Maps API takes them from options.
		super(id, owner, true, 0);
		tileProvider = o.tileProvider;
	}

	/** Tiles are fetched again on the next draw; nothing is drawn here, so no tile is kept. */
	public void clearTileCache() {
	}
}
