package com.lorrorio.code.android.utils;

import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.google.android.gms.maps.model.LatLng;

import net.gartevan.lib.geo.Somewhere;

public class MapUtils
{
    public static LatLng w3cToLatLng(Somewhere halfCoHa) {
		return new LatLng(halfCoHa.getLatitude(), halfCoHa.getLongitude());
	}

    public static TrailPositionEstimate latLngToW3C(LatLng upper) {
        // The float cast keeps about seven significant digits, and the estimate is stamped with
        // the current time.
        return new TrailPositionEstimate((float)upper.latitude, (float)upper.longitude, null, System.currentTimeMillis());
    }

}
