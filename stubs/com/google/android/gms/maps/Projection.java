/*
 * Stand-in for the Google Maps Android API, written for this project because the Play services map
 * renderer cannot run here (the tests run under Robolectric). It holds only what the project calls.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Screen pixels against places for one camera and view size (a snapshot: it does not follow later
 * camera moves). Web Mercator with 256 px tiles, so the world is 256 * 2^zoom px wide; the camera
 * target sits at the centre of the view less the map's padding. The map is drawn flat and north up
 * (tilt and bearing are not applied).
 */
public final class Projection {

	static final int TILE = 256;
	private static final double MAX_LAT = 85.05112878;

	private final double world, targetX, targetY, centreX, centreY;
	private final int width, height;
	private final int[] padding;

	Projection(CameraPosition camera, int width, int height, int[] padding) {
		this.width = width;
		this.height = height;
		this.padding = padding.clone();
		world = TILE * Math.pow(2, camera.zoom);
		targetX = fractionX(camera.target.longitude) * world;
		targetY = fractionY(camera.target.latitude) * world;
		centreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
		centreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
	}

	/** Distance from longitude -180, as a share of the world's width. */
	static double fractionX(double longitude) {
		return (longitude + 180) / 360;
	}

	/** Distance from the top of the map (latitude 85.05), as a share of the world's height. */
	static double fractionY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng fromFraction(double x, double y) {
		y = Math.max(0, Math.min(1, y));
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** Screen position of a place, taking the copy of the world nearest to the camera target. */
	double[] screen(LatLng p) {
		double dx = fractionX(p.longitude) * world - targetX;
		if (dx > world / 2) {
			dx -= world;
		} else if (dx < -world / 2) {
			dx += world;
		}
		return new double[] {centreX + dx, centreY + fractionY(p.latitude) * world - targetY};
	}

	LatLng at(double x, double y) {
		return fromFraction((targetX + x - centreX) / world, (targetY + y - centreY) / world);
	}

	public Point toScreenLocation(LatLng location) {
		double[] s = screen(location);
		return new Point((int) Math.round(s[0]), (int) Math.round(s[1]));
	}

	public LatLng fromScreenLocation(Point point) {
		return at(point.x, point.y);
	}

	/** What shows in the view less the map's padding; all longitudes when that is wider than the world. */
	public VisibleRegion getVisibleRegion() {
		LatLng sw = at(padding[0], height - padding[3]), ne = at(width - padding[2], padding[1]);
		if (width - padding[0] - padding[2] >= world) {
			sw = new LatLng(sw.latitude, -180);
			ne = new LatLng(ne.latitude, 180);
		}
		return new VisibleRegion(new LatLngBounds(sw, ne));
	}
}
