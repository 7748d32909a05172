/*
 * Packs a tile position into one long: x and y bits interleaved (x on even bits, y on odd) and
 * left-aligned in the low 2 * maxZoom bits, with the zoom in a 5-bit field just above. The masks
 * built in the constructor are shared by every method, and the deinterleave methods undo
 * interleave by first shifting out pad(zoom) low bits.
 */
package com.lorrorio.code.lib.geo.hash;

/**
 * This class provides a geohash functionality based on tiles.
 * <p>
 * byte zoom - level of zoom
 * <p>
 * int x - first component of the position
 * <p>
 * int y - second component of the position
 * <p>
 * long - x and y bits interleaved in the lowest <code>2 * maxZoom</code> bits, the zoom stored in the 5 bits above
 *
 */
public class TileHasher {

    protected final byte maxZoom;

    protected final int zoomBitsIndex;
    protected final long xyMask;

    protected final long zoomMask;

    public TileHasher() {
        // A default of 29 puts the xy bits in bits 0-57 and the zoom field in bits 58-62, leaving
        // the sign bit clear.
        this((byte) 29);
    }

    public TileHasher(final byte maxZoom) {
        this.maxZoom = maxZoom;

        this.zoomBitsIndex = 2 * this.maxZoom;
        this.xyMask = (1L << this.zoomBitsIndex) - 1L;
        this.zoomMask = 0x1FL << this.zoomBitsIndex; // 0x1F = 11111 in binary (5 bits)
    }

    public byte getZoom(final long hash) {
        return (byte) ((hash & this.zoomMask) >>> this.zoomBitsIndex);
    }

    /**
     * Clamps zoom to [0, maxZoom] and keeps only the xy bits of hash, so any earlier zoom is
     * replaced rather than OR-ed in.
     */
    public long setZoom(long hash, byte zoom) {
        if (zoom > maxZoom) {
            zoom = maxZoom;
        } else if (zoom < 0) {
            zoom = 0;
        }
        return (hash & xyMask) | ((long) zoom << zoomBitsIndex);
    }

    /**
     * Count of unused low bits at the given zoom; with maxZoom 29 and zoom 27 it is 4.
     */
    public byte pad(final byte zoom) {
        return (byte) (2 * (maxZoom - zoom));
    }

    public long removeUnsignificant(final long hash, final byte zoom) {
        final byte pad = pad(zoom);
        // Clears the pad low bits while keeping the zoom field above.
        return (hash >>> pad) << pad;
    }

    public long interleave(final long hash, final byte zoom) {
        return setZoom(removeUnsignificant(hash, zoom), zoom);
    }

    /**
     * Example: x=3, y=1, zoom=2 gives val 0b0111. It is then shifted left by pad(zoom), which uses
     * the field maxZoom, and the parameter maxZoom becomes the stored zoom; when trimZoom is set,
     * bits below that level are cleared first.
     */
    public long interleave(long x, long y, final byte zoom, final byte maxZoom, boolean trimZoom) {
        long val = 0L;
        for (byte i = 0; i < zoom; i++) {
            val |= ((x & (1L << i)) << i);
            val |= ((y & (1L << i)) << (i + 1));
        }
        if (trimZoom) {
            return setZoom(removeUnsignificant(val << pad(zoom), maxZoom), maxZoom);
        } else {
            return setZoom(val << pad(zoom), maxZoom);
        }
    }

    /**
     * Bit i of the result is bit 2i + offset of the hash after the pad shift, so offset 0 reads x
     * and 1 reads y.
     */
    protected int deinterleave(long hash, final byte zoom, final int offset, final byte maxZoom) {
        int ret = 0;
        hash = hash >>> (pad(zoom) + offset);
        for (byte i = 0; i < maxZoom; i++) {
            ret |= ((hash >>> i) & (1L << i));
        }

        return ret;
    }

    public int[] deinterleave(long hash, final byte zoom, final byte maxZoom) {
        byte i;
        int x = 0;
        int y = 0;

        hash = hash >>> pad(zoom);
        for (i = 0; i < maxZoom; i++) {
            x |= ((hash & 0x01) << i);
            y |= (((hash >>> 1) & 0x01) << i);

            hash >>>= 2;
        }
        return new int[] {
                x, y
        };
    }

    public int getX(final long hash, final byte zoom) {
        return deinterleave(hash, zoom, 0, zoom);
    }

    public int getY(final long hash, final byte zoom) {
        return deinterleave(hash, zoom, 1, zoom);
    }

    public int getX(final long hash) {
        return getX(hash, getZoom(hash));
    }

    public int getY(final long hash) {
        return getY(hash, getZoom(hash));
    }

}
