/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate((map, from) -> position);
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate((map, from) -> new CameraPosition(target, from.zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
		return new CameraUpdate((map, from) -> new CameraPosition(target, zoom, from.tilt, from.bearing));
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate((map, from) -> new CameraPosition(from.target, zoom, from.tilt, from.bearing));
	}

	/** Moves the centre by that many screen pixels (positive x to the east, positive y to the south). */
	public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
		// Projection ignores bearing and tilt, so x here is always east; the real map scrolls
		// along the rotated, tilted screen.
		return new CameraUpdate((map, from) -> {
			Projection p = map.getProjection();
			double[] centre = p.screen(from.target);
			return new CameraPosition(p.at(centre[0] + xPixel, centre[1] + yPixel), from.zoom, from.tilt, from.bearing);
		});
	}

	/**
	 * The largest zoom at which the bounds fit in the view, less the map's padding and this padding
	 * (pixels) on each side, centred on the bounds; tilt and bearing go back to 0.
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate((map, from) -> {
			int[] mp = map.padding;
			int w = map.view.getWidth(), h = map.view.getHeight();
			if (w == 0 || h == 0) {
				throw new IllegalStateException("Map size can't be 0: the map view has not been laid out");
			}
			double west = Projection.fractionX(bounds.southwest.longitude), north = Projection.fractionY(bounds.northeast.latitude);
			double dx = Projection.fractionX(bounds.northeast.longitude) - west;
			if (dx < 0) {
				dx += 1; // the bounds cross the antimeridian
			}
			double dy = Projection.fractionY(bounds.southwest.latitude) - north;
			double fitW = Math.max(1, w - mp[0] - mp[2] - 2 * padding), fitH = Math.max(1, h - mp[1] - mp[3] - 2 * padding);
			double zoom = Math.log(Math.min(fitW / (Projection.TILE * dx), fitH / (Projection.TILE * dy))) / Math.log(2);
			return new CameraPosition(Projection.fromFraction(west + dx / 2, north + dy / 2), (float) zoom, 0, 0);
		});
	}
}
