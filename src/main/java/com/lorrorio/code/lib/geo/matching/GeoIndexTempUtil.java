package com.lorrorio.code.lib.geo.matching;

import com.lorrorio.code.lib.geo.hash.YetAnotherGeoHasher;
import com.lorrorio.code.lib.geo.model.TrailCoordinates;

import java.util.HashSet;

import net.gartevan.lib.geo.Somewhere;

/**
 * Geo index computation.
 * <p>
 * The geohash BASE32 format and its algorithm are used to compute a geohash, always with BITS_GEOHASH32 bits.
 *
 */
public class GeoIndexTempUtil {

    /**
     * 30 bits give exactly 6 base32 characters, so the marker bit is left out of the string.
     */
    public static final int BITS_GEOHASH32 = 30;

    /**
     * Geohashes of the four corners of a box around each coordinate (160m away in latitude and longitude).
     */
    public static HashSet<String> geo(TrailCoordinates[] coords) {
        // Null or empty input returns null, not an empty set.
        if (coords != null && coords.length != 0) {
            // The set collapses corners that fall in the same cell.
            HashSet<String> geoHashes = new HashSet<String>();
            float lat, lon, lonOffset, latOffset;
            for (TrailCoordinates trailCoordinates : coords) {
                lat = trailCoordinates.getLatitude();
                lon = trailCoordinates.getLongitude();
                // 160 m divided by the earth radius gives radians. Longitude is divided by
                // cos(lat) because its degrees shrink toward the poles. latOffset is about 0.00144
                // degrees, and at lat 60 lonOffset is about 0.00288.
                lonOffset = (float) Math.toDegrees(((160f) / (6371009f * Math.cos(Math.toRadians(lat)))));
                latOffset = (float) Math.toDegrees(((160f) / 6371009f));
                geoHashes.add(YetAnotherGeoHasher.toBase32WithBits(lat + latOffset, lon + lonOffset, BITS_GEOHASH32)); // NE
                geoHashes.add(YetAnotherGeoHasher.toBase32WithBits(lat + latOffset, lon - lonOffset, BITS_GEOHASH32)); // NW
                geoHashes.add(YetAnotherGeoHasher.toBase32WithBits(lat - latOffset, lon + lonOffset, BITS_GEOHASH32)); // SE
                geoHashes.add(YetAnotherGeoHasher.toBase32WithBits(lat - latOffset, lon - lonOffset, BITS_GEOHASH32)); // SW
            }

            return geoHashes;
        } else {
            return null;
        }
    }

    public static String geo(TrailCoordinates coordinates) {
        if (coordinates == null) {
            throw new IllegalArgumentException("Missing coordinates to compute geohash");
        }
        return coordinates.getGeohashBase32(BITS_GEOHASH32);
    }

    public static String geo(Somewhere somewhere) {
        // A null somewhere throws NullPointerException.
        return YetAnotherGeoHasher.toBase32WithBits(somewhere.getLatitude(), somewhere.getLongitude(), BITS_GEOHASH32);
    }

}
