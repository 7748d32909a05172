package com.lorrorio.code.lib.geo;

import net.gartevan.lib.geo.Somewhere;

/**
 * Represents anything that can be positioned on a map.
 *
 * These are lat, lng, velocity, heading and accuracy.
 *
 * The latter three are optional fields which are specific for each kind of SimpleLatLng.
 */
public interface GeoPlottable extends Somewhere, Cloneable
{
    Float getAccuracy();

    Float getHeading();

    Float getSpeed();

    /**
     * Setters return a GeoPlottable so calls can chain; an implementation may ignore the value and
     * return itself.
     */
    GeoPlottable setAccuracy(Float accuracy);

    GeoPlottable setHeading(Float heading);

    GeoPlottable setSpeed(Float kmhrsSpeed);

    GeoPlottable setLatitude(float lat);

    GeoPlottable setLongitude(float lng);

    GeoPlottable clone() throws CloneNotSupportedException;
}
