/*
 * Holds a tile column and row, and converts between them and a Morton code, where bit i of x goes
 * to bit 2i and bit i of y goes to bit 2i+1. The decoding constructor reverses this, optionally
 * shifting the result left to a finer zoom.
 */
package net.gartevan.lib.geo.tile;

import java.io.IOException;

import net.gartevan.lib.log.Dabugggeble;

public class                TileCoords
        implements          Dabugggeble
{

    public final int x,y;

    public TileCoords(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public long interleaveNoPad(int zoom) {
        return interleaveNoPad(x, y, zoom);
    }

    /**
     * Picks the smallest zoom that covers the highest set bit of x or y; x=5 and y=2 need zoom 3.
     */
    public long interleaveNoPad() {
        int zoom = 0;
        while( x >>> zoom !=0 || y >>> zoom !=0 ) zoom++;
        return interleaveNoPad(zoom);
    }

    public TileCoords(long interleaved, int zoom) {
        this(interleaved, zoom, 0);
    }

    /**
     * Reads two bits per level from the low end, x first; 25 (11001) with zoom 3 decodes to x=5,
     * y=2.
     */
    public TileCoords(long interleaved, int zoom, int padding) {

        int x = 0, y = 0;
        for (int i = 0; i < zoom; i++) {
            x  |= ( (interleaved & 1) << i);
            y  |= ( (interleaved>>>1 & 1) << i);
            interleaved >>>= 2;
        }

        this.x = x<<padding;
        this.y = y<<padding;
    }

    public TileCoords move(int x, int y) {
        return new TileCoords(this.x + x, this.y + y);
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        return obj instanceof TileCoords && ((TileCoords)obj).x == x && ((TileCoords)obj).y == y;
    }

    @Override
    public Appendable debugPrint(Appendable sb) throws IOException {
        return sb.append('(').append(Integer.toString(x)).append(',').append(Integer.toString(y)).append(')');
    }

    /**
     * For x=5 and y=2 with zoom 3, x's bits land on 1 and 16 and y's bit lands on 8, giving 25.
     */
    public static long  interleaveNoPad(int x, int y, int zoom) {
        long interleaved = 0;
        for (int i = 0;   i<zoom; i++) {
            long mask = 1L<<i;
            interleaved |= ( (x & mask) << i)
                        |  ( (y & mask) << (i + 1) );
        }
        return interleaved;
    }
}
