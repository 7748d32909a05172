/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

/**
 * Unlike the Maps API, nothing fetches getTileUrl's tiles here.
 */
public abstract class UrlTileProvider implements TileProvider {

	/** Tile size in pixels. */
	private final int width, height;

	public UrlTileProvider(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/** Null when there is no tile at that place. */
	public abstract URL getTileUrl(int x, int y, int zoom);
}
