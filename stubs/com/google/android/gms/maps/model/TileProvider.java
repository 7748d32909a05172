/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps.model;

/** The source of a tile overlay's images; nothing here draws tiles, so nothing asks it for one. */
public interface TileProvider {
}
