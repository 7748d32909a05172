/*
 * Encodes a latitude/longitude, held as integer micro-degrees, into a geohash long of a chosen bit
 * count, and decodes it back. encode halves the longitude and latitude ranges alternately, one bit
 * per halving, and sets a marker bit just above the hash bits. decode finds that marker to learn
 * the length, toBase32 renders the low bits as geohash characters, and decodeGeohash reads such
 * strings. Both decoders return the cell centre latitude, the cell centre longitude and half the
 * cell's corner-to-corner distance.
 */
package com.lorrorio.code.lib.geo.hash;

import com.lorrorio.code.lib.geo.GeoPlottable;
import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;

import java.util.Arrays;

/**
 * The geohash algorithm, but with configurable precision (according to the number of bits desired).
 */
public class YetAnotherGeoHasher {

    /**
     * Midpoint sums of these bounds are at most 360 million in size, so they stay within int
     * range.
     */
    static final int MAX_LAT_E6 = 90 * 1000000;
    static final int MAX_LON_E6 = 180 * 1000000;
    static final int MIN_LAT_E6 = -MAX_LAT_E6;
    static final int MIN_LON_E6 = -MAX_LON_E6;

    static final char[] BASE_32 = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'm', 'n', 'p',
            'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z'
    };

    static final char[] BASE_32_RIGHT_TO_LEFT = new char[32];

    /**
     * Masks for the five bits of one base-32 character, most significant first.
     */
    static final int[] BITS = {
            16, 8, 4, 2, 1
    };

    public static long encode(int latitude_e6, int longitude_e6, int precision_bits) {
        long geo_id = 0;
        int min_lat = MIN_LAT_E6;
        int max_lat = MAX_LAT_E6;
        int min_lng = MIN_LON_E6;
        int max_lng = MAX_LON_E6;
        int mid;

        // i counts bisections, and the loop stops once precision_bits bits exist, so an odd count
        // ends on a longitude bit. Example with 2 bits, lon 10e6 and lat -5e6: longitude gives 1,
        // latitude gives 0, and the marker makes 0b110.
        for (int i = 0; ; ) {
            // Once a range has collapsed, no more halving happens and the bit stays 0.
            if (min_lng < max_lng) {
                mid = (min_lng + max_lng) / 2;
                if (longitude_e6 > mid) {
                    geo_id |= 1;
                    min_lng = mid;
                } else {
                    max_lng = mid;
                }
            }
            if (++i < precision_bits) {
                geo_id <<= 1;
            } else {
                break;
            }

            if (min_lat < max_lat) {
                mid = (min_lat + max_lat) / 2;
                if (latitude_e6 > mid) {
                    geo_id |= 1;
                    min_lat = mid;
                } else {
                    max_lat = mid;
                }
            }
            i += 1;
            if (i < precision_bits) {
                geo_id <<= 1;
            } else {
                break;
            }
        }

        // marker bit above the hash bits
        geo_id |= 1L << precision_bits;
        return geo_id;
    }

    /**
     * Writes width / 5 characters from the right, taking five low bits each. Bits above (width /
     * 5) * 5 are dropped, such as the marker at bit 50 for a width of 50.
     */
    public static String toBase32(final long geohash, final int geohashStringWidth) {
        char[] buf = new char[geohashStringWidth / 5];
        long hash = geohash;
        for (int i = buf.length; i > 0; ) {
            buf[--i] = BASE_32[(int) (hash & 31)];
            hash = hash >>> 5;
        }
        return new String(buf);
    }

    public static String geohash(final GeoPlottable somewhere) {
        // A null position yields an empty string rather than an exception.
        if (somewhere != null) {
            return toBase32(encode(somewhere, 50), 50);
        } else {
            return "";
        }
    }

    public static String toBase32(final GeoPlottable somewhere) {
        return toBase32(encode(somewhere, 50), 50);
    }

    public static long encode(final GeoPlottable geo, final int geohashBits) {
        // Degrees are scaled in float and truncated toward zero to whole micro-degrees.
        return encode((int) (geo.getLatitude() * 1e6f), (int) (geo.getLongitude() * 1e6f), geohashBits);
    }

    public static float[] decode(long geohash) {
        float[] result = new float[3];

        // Scans down to the highest set bit, which is the marker written by encode; every bit
        // below it is a hash bit.
        int i = 63; // scroll to 1st position
        while ((geohash >>> i) != 1L) {
            i--;
        }

        int max_lat = MAX_LAT_E6, min_lat = MIN_LAT_E6;
        int max_lng = MAX_LON_E6, min_lng = MIN_LON_E6;
        boolean is_even = true;

        // Reads bits from high to low, starting with longitude, in the order encode produced them.
        while (i-- > 0) {
            if (((geohash >>> i) & 1) == 1) {
                if (is_even) {
                    min_lng = (max_lng + min_lng) / 2;
                } else {
                    min_lat = (max_lat + min_lat) / 2;
                }
            } else {
                if (is_even) {
                    max_lng = (max_lng + min_lng) / 2;
                } else {
                    max_lat = (max_lat + min_lat) / 2;
                }
            }
            is_even = !is_even;
        }

        result[0] = (max_lat + min_lat) / 2e6f;
        result[1] = (max_lng + min_lng) / 2e6f;
        result[2] = FlatSphericalEarth.fastDistance(
                min_lat / 1e6f, min_lng / 1e6f, max_lat / 1e6f, max_lng / 1e6f) / 2;

        return result;
    }

    public static float[] decodeGeohash(String geohash) {
        if (geohash != null && geohash.length() > 0) {
            final int len = geohash.length();
            float[] result = new float[3];
            int max_lat = MAX_LAT_E6, min_lat = MIN_LAT_E6;
            int max_lng = MAX_LON_E6, min_lng = MIN_LON_E6;
            boolean is_even = true;
            int base32_hashcode;

            for (int i = 0; i < len; i++) {
                // BASE_32 is in ascending character order, so binary search yields each
                // character's 5-bit value.
                base32_hashcode = Arrays.binarySearch(BASE_32, geohash.charAt(i));
                for (int j : BITS) {
                    if ((j & base32_hashcode) > 0) {
                        if (is_even) {
                            min_lng = (max_lng + min_lng) / 2;
                        } else {
                            min_lat = (max_lat + min_lat) / 2;
                        }
                    } else {
                        if (is_even) {
                            max_lng = (max_lng + min_lng) / 2;
                        } else {
                            max_lat = (max_lat + min_lat) / 2;
                        }
                    }
                    is_even = !is_even;
                }
            }
            result[0] = (max_lat + min_lat) / 2e6f;
            result[1] = (max_lng + min_lng) / 2e6f;
            result[2] = FlatSphericalEarth.fastDistance(
                    min_lat / 1e6f, min_lng / 1e6f, max_lat / 1e6f,
                    max_lng / 1e6f) / 2;

            return result;
        } else {
            return null;
        }
    }

    /**
     * Base32 geohash of the given position, computed with the given number of bits.
     */
    public static String toBase32WithBits(float latitude, float longitude, int geohashBits) {
        // Scaling here is done in double, unlike encode(GeoPlottable).
        long hash = encode((int) (latitude * 1e6), (int) (longitude * 1e6), geohashBits);
        return YetAnotherGeoHasher.toBase32(hash, geohashBits);
    }

    /**
     * For a hash made by encode with the same count, this drops the marker bit. With 0, Java takes
     * the shift distance 64 modulo 64, so the value comes back unchanged.
     */
    public static long reencode(long geohash, byte geohashBits) {
        // keeps only the lowest geohashBits bits
        return (geohash << (64 - geohashBits)) >>> (64 - geohashBits);
    }

}
