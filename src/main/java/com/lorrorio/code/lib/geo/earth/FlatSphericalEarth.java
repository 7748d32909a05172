package com.lorrorio.code.lib.geo.earth;

import com.lorrorio.code.lib.geo.GeoPlottable;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.Location;

import net.gartevan.lib.geo.Somewhere;

public class FlatSphericalEarth
{
    /**
     * Mean Earth radius in metres.
     */
    public final static float earthFastRadius = 6371009;

    /**
     * Get the distance in meters between two arbitrary points on the surface of earth using a simple,
     * fast method approximating the curvature of the earth by Pythagoras.
     * @return distance in meters
     */
    public static float fastDistance(Somewhere pos1, Somewhere pos2)
    {
        return fastDistance(pos1.getLatitude(), pos1.getLongitude(),
                pos2.getLatitude(), pos2.getLongitude());
    }

    /**
     * Equirectangular approximation: longitude difference is shrunk by the cosine of the mean
     * latitude. Example: 1 degree of latitude gives 0.017453 rad times the radius, about 111195 m.
     */
    public static float fastDistance(float lat1, float lng1, float lat2, float lng2)
    {
        if (lat1 == lat2 && lng1 == lng2)
        {
            return 0f;
        }
        else
        {
            double latDiff = Math.toRadians(lat1 - lat2);
            // Convert to radians
            double lngDiff = Math.toRadians(lng1 - lng2);
            double cosLatMid = Math.cos(Math.toRadians((lat1 + lat2) / 2f));

            return (float) Math.sqrt(
                    // hypotenuse as the sum of two squares (pythagoras is used instead of haversine)
                    latDiff * latDiff + cosLatMid * cosLatMid * lngDiff * lngDiff
            ) * earthFastRadius;
        }
    }

    /**
     * Northward metres from pos1 to pos2; negative when pos2 is south.
     */
    public static float fastDeltaY(Somewhere pos1, Somewhere pos2)
    {
        return (float)Math.toRadians(pos2.getLatitude() - pos1.getLatitude()) * earthFastRadius;
    }

    /**
     * Eastward metres from pos1 to pos2, scaled by the cosine of the mean latitude.
     */
    public static float fastDeltaX(Somewhere pos1, Somewhere pos2)
    {
        float lng1 = pos1.getLongitude();
        float lng2 = pos2.getLongitude();
        double lngDiff = Math.toRadians(lng2 - lng1);
        double cosLatMid = Math.cos(Math.toRadians((pos1.getLatitude() + pos2.getLatitude()) / 2f));

        double dx = cosLatMid * lngDiff;

        return (float)dx * earthFastRadius;
    }

    /**
     * Returns a copy of p moved by the given offsets.
     * @param p the starting position, left unchanged
     * @param dxMeters eastward offset in meters
     * @param dyMeters northward offset in meters
     * @return the moved copy
     * @throws CloneNotSupportedException
     */
    public static <G extends GeoPlottable> G quickDirtyNextPosition(G p, double dxMeters, double dyMeters) throws CloneNotSupportedException
    {
        G s1 = (G)p.clone();
        moveDxDy(s1, dxMeters, dyMeters);
        return s1;
    }

    public static float fastBearing(Somewhere pos1, Somewhere pos2)
    {
        double dx = fastDeltaX(pos1, pos2);
        double dy = fastDeltaY(pos1, pos2);

        // Despite the name, this value is in degrees. atan2 measures counter-clockwise from east;
        // negating and adding 450 turns it clockwise from north. Example: due east gives 0 + 450,
        // mod 360 = 90; due north gives -90 + 450 = 360, mod 360 = 0.
        double bearingDegrees = Math.toDegrees(-(Math.atan2(dy, dx)));
        return ((float) (bearingDegrees + 450)) % 360;
    }

    /**
     * Calculate the average speed of a given transition between two locations, uses the timestamps.
     * @param start Start location
     * @param finish Finish location
     */
    public static float getSpeed(Location start, Location finish)
    {
        // Same millisecond-to-second factor as getMinTopSpeed; equal timestamps divide by zero.
        float distance = FlatSphericalEarth.fastDistance(start, finish);
        return 1000 * distance/(finish.getTimestamp() - start.getTimestamp());
    }

    /**
     * Moves position in place. The cosine is taken from the latitude before it changes, so the
     * longitude step uses the starting row. It grows without bound toward the poles.
     */
    public static void moveDxDy(GeoPlottable position, double dx, double dy)
    {
        double cosLat = Math.cos(Math.toRadians(position.getLatitude()));

        double dlat = dy/earthFastRadius;
        double dlng = dx/(cosLat * earthFastRadius);

        // Degrees per radian.
        final double degPerRad = 180.0/Math.PI;

        GeoPlottable moved = position.setLatitude((float)(position.getLatitude() + dlat*degPerRad));
        // Set on the object setLatitude returned, from the unmoved longitude read.
        moved.setLongitude((float)(position.getLongitude() + dlng*degPerRad));
    }

    public static void moveBearingDistance(GeoPlottable position, float bearingInDegreesSinceNorth,
        float distanceInMeters)
    {
        // dx distance
        double dx = Math.cos(Math.toRadians(90f - bearingInDegreesSinceNorth));
        dx *= distanceInMeters;

        // dy distance
        double dy = Math.sin(Math.toRadians(90f - bearingInDegreesSinceNorth));
        dy *= distanceInMeters;

        moveDxDy(position, dx, dy);
    }

    public static BoundingBox box(Somewhere base, float distanceMeters)
    {

        double baseLat = base.getLatitude();
        double baseLng = base.getLongitude();
        double cosBaseLat = Math.cos(Math.toRadians(baseLat));

        // Example: 1000 m gives about 0.008993 degrees of latitude.
        double deltaLat = Math.toDegrees(distanceMeters / earthFastRadius);
        double deltaLng = Math.toDegrees(distanceMeters / (cosBaseLat * earthFastRadius));

        // Arguments in order: south latitude, north latitude, west longitude, east longitude.
        return new BoundingBox(
                baseLat - deltaLat,
                baseLat + deltaLat,
                baseLng - deltaLng,
                baseLng + deltaLng
        );
    }
}
