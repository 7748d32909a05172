/*
 * Wraps a ch.hsr.geohash GeoHash so callers work with this package's types. It offers factories
 * from coordinates or a base-32 string, neighbours wrapped one by one, and a test of a cell
 * against this package's BoundingBox. The wrapped hash is final and is never changed here.
 */
package com.lorrorio.code.lib.geo.hash;

/**
 * A geohash cell; ch.hsr.geohash does the work.
 */
public class GeoHash implements Cloneable {

    protected final ch.hsr.geohash.GeoHash hash;

    protected GeoHash(ch.hsr.geohash.GeoHash hash) {
        this.hash = hash;
    }

    public static GeoHash withCharacterPrecision(double latitude, double longitude, int numberOfCharacters) {
        return new GeoHash(ch.hsr.geohash.GeoHash.withCharacterPrecision(latitude, longitude, numberOfCharacters));
    }

    public static GeoHash fromGeohashString(String geohash) {
        return new GeoHash(ch.hsr.geohash.GeoHash.fromGeohashString(geohash));
    }

    /**
     * The 8 surrounding cells.
     */
    public GeoHash[] getAdjacent() {
        ch.hsr.geohash.GeoHash[] adjacent = hash.getAdjacent();
        GeoHash[] res = new GeoHash[adjacent.length];
        for (int i = 0; i < adjacent.length; i++) {
            res[i] = new GeoHash(adjacent[i]);
        }
        return res;
    }

    public String toBase32() {
        return hash.toBase32();
    }

    public GeoHash getEasternNeighbour() {
        return new GeoHash(hash.getEasternNeighbour());
    }

    public GeoHash getSouthernNeighbour() {
        return new GeoHash(hash.getSouthernNeighbour());
    }

    /**
     * @return true if the whole cell lies inside the box
     */
    public boolean within(BoundingBox box) {
        // Only the south-west and north-east corners are checked. The box is a plain rectangle
        // that does not wrap, so both corners inside means the whole cell is inside, edges
        // included.
        ch.hsr.geohash.BoundingBox cell = hash.getBoundingBox();
        return box.contains(cell.getSouthLatitude(), cell.getWestLongitude())
                && box.contains(cell.getNorthLatitude(), cell.getEastLongitude());
    }

    @Override
    public GeoHash clone() {
        // Rebuilds the hash from its long value and bit count, giving a separate object for the
        // same cell.
        return new GeoHash(ch.hsr.geohash.GeoHash.fromLongValue(hash.longValue(), hash.significantBits()));
    }
}
