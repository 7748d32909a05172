/*
 * Converts between a Somewhere position and a Maps LatLng. The reverse conversion narrows the
 * coordinates to float, passes null for the third argument and stamps the current time.
 */
package com.lorrorio.code.android.utils;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.google.android.gms.maps.model.LatLng;

import net.gartevan.lib.geo.Somewhere;

public class MapUtils
{
    public static LatLng w3cToLatLng(Somewhere position) {
		return new LatLng(position.getLatitude(), position.getLongitude());
	}

    public static TrailPositionEstimate latLngToW3C(LatLng latLng) {
        return new TrailPositionEstimate((float)latLng.latitude, (float)latLng.longitude, null, System.currentTimeMillis());
    }

}
