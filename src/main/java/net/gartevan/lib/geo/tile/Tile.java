/*
 * Models Web-Mercator map tiles by column, row and zoom, and packs them into 64-bit ids. The zoom
 * sits in the top 6 bits, and below it the Morton-interleaved x/y code is left-aligned by
 * (MAX_ZOOM - zoom)*2 padding bits. A coarse tile's id is therefore a prefix of its sub-tiles'
 * ids, which contains relies on. Factory methods and move wrap columns across the antimeridian
 * with safeX and clamp rows at the poles with safeY. get lists every tile covering a lat/lon box
 * grown by a distance in meters.
 */
package net.gartevan.lib.geo.tile;

import java.io.IOException;

import net.gartevan.lib.geo.Somewhere;
import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;
import net.gartevan.lib.geo.e6.PointE6;
import net.gartevan.lib.log.Dabugggeble;

public class            Tile
    extends             TileCoords
    implements          Dabugggeble
{

    /**
     * 29 levels take 58 interleaved bits, leaving exactly 6 bits of a long for the zoom.
     */
    public static final byte MAX_ZOOM               = 32-3;

    public final byte   zoom;

    @Deprecated
    protected Tile(int x, int y, byte zoom) {
        super(x, y);
        this.zoom = zoom;
    }

    @Deprecated
    protected Tile(long id, byte zoom) {
        super(id, zoom);
        this.zoom = zoom;
    }

    /**
     * Converts coordinates given at targetZoom down to zoom by shifting; x=10 at target 5 becomes
     * 10>>>2 = 2 at zoom 3.
     */
    public static Tile make(int x, int y, byte zoom, byte targetZoom) {
        final int dz = targetZoom - zoom
                 ,mx = 1 << zoom;
        return new Tile(safeX(x >>> dz, mx), safeY(y >>> dz, mx), zoom);
    }

    /**
     * Drops the padding bits, then TileCoords decodes only the low 2*z bits, so the zoom bits are
     * ignored.
     */
    public static Tile make(long id) {
        final byte z = getZoom(id);
        return new Tile( id>>> ((MAX_ZOOM - z)<<1), z);
    }

    public static Tile make(double lat, double lon, byte zoom) {
        final int mx = 1 << zoom;
        return new Tile( safeX(lon, mx), safeY(lat, mx), zoom);
    }

    /** pick any coordinate within the map */
    public static Tile make(int x, int y, byte zoom) {
        final int mx = 1 << zoom;
        return new Tile( safeX(x, mx), safeY(y, mx), zoom);
    }

    public static Tile make(Somewhere somewhere, byte zoom) {
        return make(somewhere.getLatitude(), somewhere.getLongitude(), zoom);
    }

    public static long interleave(double lat, double lon, byte zoom) {
        final int mx = 1 << zoom;
        return setZoom( interleaveNoPad(safeX(lon, mx), safeY(lat, mx), zoom) << ((MAX_ZOOM - zoom)<<1), zoom);
    }

    public static Tile [] get(Somewhere somewhere, byte zoom, float meters) {
        return get(somewhere.getLatitude(), somewhere.getLatitude(), somewhere.getLongitude(), somewhere.getLongitude(), zoom, meters, somewhere.getLatitude());
    }

    public static Tile [] get(double latMin, double latMax, double longMin, double longMax, byte zoom, double meters) {
        return get(latMin, latMax, longMin, longMax, zoom, meters, (latMin+latMax)/2);
    }

    public static Tile [] get(double lat, double lon, byte zoom, double meters) {
        return get(lat, lat, lon, lon, zoom, meters, lat);
    }

    public static Tile [] get(double latMin, double latMax, double longMin, double longMax, byte zoom, double meters, double suda) {
        // L is the distance as degrees of latitude; B widens it for longitude by 1/cos(suda).
        double L = meters / EarthE6.earthFastRadius * (180/Math.PI),
               B = L / Math.cos(Math.PI/180 * suda);

        final int       mzoom = 1 << zoom;

        final int         L0  = safeX(  (int) (mzoom * ((longMin -B)+ 180) / 360), mzoom)
                         ,L1  = safeX(  (int) (mzoom * ((longMax +B)+ 180) / 360), mzoom)
                         ,B0  = safeY(  (int) (mzoom * (1 - Math.log(Math.tan(Math.toRadians(latMax +L)) + 1 / Math.cos(Math.toRadians(latMax +L))) / Math.PI) / 2), mzoom)
                         ,B1  = safeY(  (int) (mzoom * (1 - Math.log(Math.tan(Math.toRadians(latMin -L)) + 1 / Math.cos(Math.toRadians(latMin -L))) / Math.PI) / 2), mzoom);
        // Wraps across the antimeridian: with mzoom=8, L0=7 and L1=0 give (0-7+8)%8+1 = 2 columns,
        // 7 and 0.
        final int       cols  = (L1 - L0 + mzoom) % mzoom +1;
        final Tile [] tiles   = new Tile[cols * (B1 - B0 +1)];
        int i = 0;
        // Fills tiles column by column, north to south within each column.
        for (int c=0; c<cols; c++) for (int b=B0; b<=B1; b++)
            tiles[i++] = new Tile((L0 + c) % mzoom,b,zoom);
        return tiles;
    }
    
    /**
     * Clears the top 6 bits, where the zoom is stored.
     */
    public static long stripZoomBits(long id) {
        return (id<<6) >>> 6;
    }

    /**
     * Clears the lowest (MAX_ZOOM-zoom)*2 bits, keeping the part of the code that is significant
     * at zoom, and ORs zoom into the top bits.
     */
    public static long setZoomAndPadding(long id, byte zoom) {
        final int nonzoombits = (MAX_ZOOM - zoom)<<1;
        return setZoom( (id >>> nonzoombits) << nonzoombits, zoom);
    }

    protected long setZoom(long id) {
        return setZoom(id, zoom);
    }

    public long interleave() {
        return setZoom( interleaveNoPad(this.zoom) << ((MAX_ZOOM - zoom)<<1));
    }

    @Override
    public Tile move(int x, int y) {
        final int mx = 1 << zoom;
        return new Tile( safeX(this.x + x, mx), safeY(this.y + y, mx), zoom);
    }


    /**
     * Truncates the id's code to this tile's prefix length and compares; a zoom-1 tile with code
     * 01 contains every finer id whose leading two code bits are 01.
     */
    public boolean contains(long id) {
        final int leftShift = (MAX_ZOOM - zoom)<<1;
        return (interleaveNoPad(zoom) << leftShift) == ((stripZoomBits(id) >>> leftShift) << leftShift);
    }

    @Override
    public String toString() {
        return "[X=" + x + ", Y=" + y + ", zoom=" + zoom + ", id=" + interleave() + "]";
    }

    @Override
    public int hashCode() {
        // Uses the upper 32 bits, which hold the zoom and the highest code bits.
        return (int) (interleave()>>>32);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj == null) return false;
        return obj instanceof Tile && ((Tile)obj).zoom == zoom && super.equals(obj);
    }

    public static double tileToLat(int y, byte zoom) {
        // Inverse Mercator: y=0 maps to about 85.05° north, and y=2^zoom maps to the same latitude
        // south.
        return Math.atan(Math.sinh(Math.PI * (1 - 2 * (double) y / (double) (1 << zoom)))) * 180 / Math.PI;
    }

    public static double tileToLon(int x, byte zoom) {
        return 360 *  ((double) x / (double) (1 << zoom)) - 180;
    }

    /** @see #lonRadToTile */
    public static int latToTile(double lat, byte zoom) {
        return latRadToTile(Math.toRadians(lat), zoom);
    }

    /** @see #lonRadToTile */
    public static int lonToTile(double lon, byte zoom) {
        final int mx = 1 << zoom;
        return safeX( (int) (((double)mx) * (( lon+ 180) / 360)), mx);
    }

    /** @see #lonRadToTile */
    public static int latRadToTile(double latRad, byte zoom) {
        final int    mx = 1 << zoom;
        return safeY( (int) (((double)mx) * (1 - Math.log(Math.tan(latRad) + (1 / Math.cos(latRad))) / Math.PI) / 2), mx);
    }

    /** @see #lonToTile
     *  The lat/lon needs to be normalized to -180 - 180 degrees in order to work properly. */
    public static int lonRadToTile(double lonRad, byte zoom) {
        return lonToTile(Math.toDegrees(lonRad), zoom);
    }

    // helpers
    public static int   safeX(double lon, int mx) {
        return safeX((int) (((double)mx) * (( lon+ 180) / 360)), mx);
    }
    /**
     * The tan plus sec term is the Mercator y; its log over π, mapped into 0..mx, gives the row.
     */
    public static int   safeY(double lat, int mx) {

        // Uses Mercator projection
        final double latRad = Math.toRadians(lat);
        return safeY(
             (int) (((double)mx) * (1 - Math.log(Math.tan(latRad) + (1 / Math.cos(latRad))) / Math.PI) / 2),
             mx
        );
    }

    public static byte  getZoom(long id) {
        return (byte) (id >>> 58);
    }

    /**
     * Corrects by one period only, so -1 becomes mx-1 and mx+2 becomes 2.
     */
    public static int   safeX(int x, int mx) {
        return x<0 ? mx + x : x>=mx ? x-mx : x;
    }
    /**
     * Rows do not wrap; anything north or south of the map goes to the first or last row.
     */
    public static int   safeY(int y, int mx) {
        return y<0 ? 0 : y>=mx ? mx-1 : y;
    }

    public static long  setZoom(long id, byte zoom) {
        // ORs the zoom in, so the top 6 bits of id must already be clear.
        return id | (((long)zoom)<<58);
    }

    public PointE6      toPointE6() {
        // Gives the tile's north-west corner in microdegrees.
        return new PointE6((int) (tileToLat(this.y, zoom)*1e6), (int) (tileToLon(this.x, zoom)*1e6));
    }

    public BoxE6Impl    getBox() {
        // The south edge comes from the next row down, and the east edge is the west edge plus one
        // tile width of 360/2^zoom degrees.
        final int latE6S = (int) (tileToLat(this.y+1, zoom) * 1e6),
                  latE6N = (int) (tileToLat(this.y, zoom) * 1e6),
                  longE6W = (int) (tileToLon(this.x, zoom) * 1e6),
                  longE6E = longE6W+ (int) (( (double)360 / (double)(1 << zoom)) * 1e6);

        return new BoxE6Impl(latE6S, latE6N, longE6W, longE6E);
    }

    @Override
    public Appendable   debugPrint(Appendable sb) throws IOException {
        // Appends the zoom and the full binary id after the coordinates.
        return super.debugPrint(sb).append('z').append(Byte.toString(zoom)).append(' ').append(Long.toBinaryString(interleave()));
    }


}
