/*
 * Holds a latitude/longitude rectangle as four doubles. Callers grow it point by point or box by
 * box, test points against it, and read it back as corners or center. make delegates to
 * FlatSphericalEarth for a square around a point, and perimeter measures the edges with
 * fastDistance. Corners and center are returned as float ImmutableLatLng, so they lose double
 * precision.
 */
package com.lorrorio.code.lib.geo.hash;

import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;

import net.gartevan.lib.geo.Somewhere;

import java.io.Serializable;

/**
 * A latitude/longitude rectangle in degrees, bounds included; it does not wrap across 180.
 */
public class BoundingBox implements Serializable {

    private static final long serialVersionUID = 1L;

    protected double minLat, maxLat, minLon, maxLon;

    public BoundingBox(double south, double north, double west, double east) {
        minLat = south;
        maxLat = north;
        minLon = west;
        maxLon = east;
    }

    /**
     * The square of half-side metres around the point.
     */
    public static BoundingBox make(Somewhere center, float metres) {
        return FlatSphericalEarth.box(center, metres);
    }

    /**
     * @return true if the box grew
     */
    public boolean expandToInclude(double lat, double lon) {
        boolean grew = false;
        // The else-if is enough while minLat <= maxLat, since a value below the minimum cannot
        // also be above the maximum.
        if (lat < minLat) {
            minLat = lat;
            grew = true;
        } else if (lat > maxLat) {
            maxLat = lat;
            grew = true;
        }
        if (lon < minLon) {
            minLon = lon;
            grew = true;
        } else if (lon > maxLon) {
            maxLon = lon;
            grew = true;
        }
        return grew;
    }

    /**
     * Takes the union of the two boxes. Unlike the point version, it does not report whether
     * anything changed.
     */
    public void expandToInclude(BoundingBox other) {
        minLat = Math.min(minLat, other.minLat);
        maxLat = Math.max(maxLat, other.maxLat);
        minLon = Math.min(minLon, other.minLon);
        maxLon = Math.max(maxLon, other.maxLon);
    }

    /**
     * Widens each side by the given degrees.
     */
    public void expand(double dLat, double dLon) {
        // Negative values shrink the box instead.
        minLat -= dLat;
        maxLat += dLat;
        minLon -= dLon;
        maxLon += dLon;
    }

    /**
     * Metres around the four edges; the southern and northern edges each use their own latitude.
     */
    public float perimeter() {
        // The west edge is counted twice for both meridian sides, because east and west span the
        // same latitudes and have the same length.
        float s = (float) minLat, n = (float) maxLat, w = (float) minLon, e = (float) maxLon;
        return 2 * FlatSphericalEarth.fastDistance(s, w, n, w)
                + FlatSphericalEarth.fastDistance(s, w, s, e)
                + FlatSphericalEarth.fastDistance(n, w, n, e);
    }

    public boolean contains(double lat, double lon) {
        // Inclusive on every side, so a point on an edge counts as inside. GeoHash.within depends
        // on this for cells touching the box border.
        return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
    }

    public Somewhere.ImmutableLatLng getCenterPoint() {
        // The midpoint is computed in double and only then cast to float.
        return new Somewhere.ImmutableLatLng((float) ((minLat + maxLat) / 2), (float) ((minLon + maxLon) / 2));
    }

    public Somewhere.ImmutableLatLng getLowerLeft() {
        return new Somewhere.ImmutableLatLng((float) minLat, (float) minLon);
    }

    public Somewhere.ImmutableLatLng getUpperRight() {
        return new Somewhere.ImmutableLatLng((float) maxLat, (float) maxLon);
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMinLon() {
        return minLon;
    }

    public double getMaxLon() {
        return maxLon;
    }

    @Override
    public String toString() {
        return "[" + minLat + "," + minLon + " -> " + maxLat + "," + maxLon + "]";
    }
}
