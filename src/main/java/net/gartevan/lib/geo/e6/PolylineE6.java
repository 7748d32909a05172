/*
 * Stores a route as two parallel int arrays of latitude and longitude in millionths of a degree,
 * with transient caches for a bounding box and for per-point segment and running distances.
 * computeDistances fills the distances and the box in one pass, while setDistances fills only the
 * distances. interpolate, getSegmentIndex, extractSubpolyline and clipFast read distTotal, so one
 * of these must run first; lazyDistances does this on demand. clipFast runs a Cohen–Sutherland
 * clip of each segment against a box and chains the in-box ranges into ParametricStackOfClipped
 * nodes, each linking back to the earlier one. DoubleDegBuilder gathers degree coordinates,
 * dropping nearly collinear points, and builds a polyline; externalized form is a point count
 * followed by lat/lon int pairs, without caches.
 */
package net.gartevan.lib.geo.e6;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.Weighable;
import net.gartevan.lib.array.Rangirator;
import net.gartevan.lib.array.set.ArraySetInt;
import net.gartevan.lib.array.set.ArraySetOf;
import net.gartevan.lib.emptil.NoSuch;
import net.gartevan.lib.geo.tile.Tile;
import net.gartevan.lib.time.CalendarPattern;

/**
 * Not Thread-Safe!
 */
public class PolylineE6 
implements Externalizable, Weighable, BoxE6, TrailCursor {

	private static final long serialVersionUID = 1L;

	
	/**
	 * Index i in both arrays is one point, and size() reads only latE6, so the two arrays must
	 * keep equal lengths.
	 */
	protected int[] latE6;
	protected int[] lonE6;
	
	/**
	 * Set only by computeBox or computeDistances; setDistances, setPos, shift and reset leave them
	 * unchanged.
	 */
	public transient int north;
	public transient int south;
	public transient int west;
	public transient int east;
	
	/**
	 * distSeg[i] is the distance from point i-1 to point i, with distSeg[0] = 0, and distTotal[i]
	 * is the running sum; both are null after reset or clearDistances.
	 */
	public transient double distSeg[];
	public transient double distTotal[];


	
	/**
	 * Recomputes only when either cache is null, then returns this instance cast to the type the
	 * caller expects.
	 */
	public <P extends PolylineE6> P lazyDistances(){
		if(distTotal != null && distSeg != null)
			return (P) this;
		computeDistances();
		return (P) this;
	}
	
	protected void initDistances(){
		// An empty polyline allocates nothing, so the caches keep whatever they held before.
		if(latE6.length == 0 && lonE6.length == 0)
			return;
		final int size = size();
		distTotal = new double[size];
		distSeg = new double[size];
	}
	
	/**
	 * 
	 * @param distances
	 * @return true if the distances were set, i.e. this polyline is not empty and
	 *         the number of distances matches its size.
	 */
	public boolean setDistances(ArraySetInt distances){
		// distTotal[0] takes the first value as given, so a polyline can start at a nonzero
		// offset; distances {5, 12, 20} yield distTotal {5, 12, 20} and distSeg {0, 7, 8}.
		if(size() == 0 || distances.size() != size())
			return false;
		initDistances();

		distSeg[0] = 0;
		distTotal[0] = distances.getInt(0);
		double last = distTotal[0];
		for(int i=1;i<size();i++){
			distTotal[i] = distances.getInt(i);
			distSeg[i] = distTotal[i] - last;
			last = distTotal[i];
		}
		return true;
	}
	
	/**
	 * set only the distance of this polyline, but without computing the
	 * optimized bounding box.
	 * 
	 * @param distances
	 * @return true if the distances were set, i.e. this polyline is not empty and
	 *         the number of distances matches its size.
	 */
	public boolean setDistances(double[] distances){
		// Same derivation as the ArraySetInt version, keeping fractional meters.
		if(size() == 0 || distances.length != size())
			return false;
		initDistances();
		int i=0;
		distSeg[i] = 0;
		distTotal[i] = distances[i];
		double last = distTotal[i];
		for(i=1;i<size();i++){
			distTotal[i] = distances[i];
			distSeg[i] = distTotal[i] - last;
			last = distTotal[i];
		}
		return true;
	}


	/**
	 * With segments of 100 m and 50 m this yields distTotal {0, 100, 150} and distSeg {0, 100,
	 * 50}; index 0 stays 0 because new double arrays start zeroed.
	 */
	protected void computeDistances() {
		//not empty
		if(latE6.length == 0 && lonE6.length == 0)
			return;
		
		// Seeding the box with the first point keeps north >= south, so one point can only raise
		// north or lower south and the else-if is enough.
		north=south=latE6[0];
		west=east=lonE6[0];
	
		double distTot = 0;
		
		final int last = size();
		
		distTotal = new double[last];
		distSeg = new double[last];
		
		// lastLat and lastLon carry the previous point so each step measures one segment.
		for(int lastLat = latE6[0], lastLon = lonE6[0], lat, lon, i=1;i<last;i++){

			lat = latE6[i];
			lon = lonE6[i];
			
			final double dist = EarthE6.meters(lat,lon,lastLat,lastLon);
			distTot += dist;
			distTotal[i] = distTot;
			distSeg[i] = dist;
			
			
			if(lat > north)
				north = lat;
			else if(lat < south)
				south = lat;
			
			if(lon > east)
				east = lon;
			else if(lon < west)
				west = lon;
			
			lastLat = lat;
			lastLon = lon;
		}
	}
	@Override
	public void computeBox(){
		north=south=latE6[0];
		west=east=lonE6[0];
		final int last = size();
		for(int lat, lon, i=1;i<last;i++){
			lat = latE6[i];
			lon = lonE6[i];
			
			if(lat > north)
				north = lat;
			else if(lat < south)
				south = lat;
			
			if(lon > east)
				east = lon;
			else if(lon < west)
				west = lon;
		}
	}
	
	
	/** 
	 * Required by {@link Externalizable}. Do not use. Use other constructors.
	 */
	public PolylineE6() {
		// Both arrays start as NoSuch.INTS so they are non-null until readExternal calls reset.
		latE6 = NoSuch.INTS;
		lonE6 = NoSuch.INTS;
	}
	
	/**
	 * 
	 * @param latE6 this is not cloned, so you should not hold any reference to your own.
	 * @param lonE6 this is not cloned, so you should not hold any reference to your own.
	 */
	public PolylineE6(int[] latE6, int[] lonE6) {
		// The arrays are kept by reference, so later writes by the caller change this polyline.
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}
	
	protected PolylineE6(PolylineE6 polyline){
		// Shares the other polyline's coordinate arrays; the distance caches and box are not
		// carried over.
		this.latE6 = polyline.latE6;
		this.lonE6 = polyline.lonE6;
	}
	
	public PolylineE6(float[] lat, float[] lon){
		// lon must be at least as long as lat; the int cast truncates toward zero, so -1.5 degrees
		// becomes -1500000.
		int i = lat.length;
		reset(i);
		while(--i>=0){
			latE6[i] = (int) (1E6 * lat[i]);
			lonE6[i] = (int) (1E6 * lon[i]);
		}
	}
	
	public PolylineE6(double[] lat, double[] lon, int length){
		// length lets the caller pass arrays larger than the point count, as
		// DoubleDegBuilder.build does.
		int i = length;
		reset(i);
		while(--i>=0){
			latE6[i] = (int) (1E6 * lat[i]);
			lonE6[i] = (int) (1E6 * lon[i]);
		}
	}
	
	
	/**
	 * Copies points from index from up to but not including tov; from = 2, tov = 5 gives 3 points.
	 */
	public PolylineE6(PointE6[] pointsE6, int from, int tov){
		final int points = tov - from;
		reset(points);
		for(int i = 0; i < points; i++){
			latE6[i] = pointsE6[i + from].latE6;
			lonE6[i] = pointsE6[i + from].lonE6;
		}
	}
	public PolylineE6(PointE6[] pointsE6){
		this(pointsE6,0,pointsE6.length);
	}
	
	public static PolylineE6 copyOf(final PolylineE6 e){
		// Copies the coordinate arrays, so the result shares nothing with e, but its caches start
		// empty.
		return new PolylineE6(Arrays.copyOf(e.latE6, e.latE6.length),Arrays.copyOf(e.lonE6, e.lonE6.length));
	}
	public static PolylineE6 copyOf(final PolylineE6 e,final int from,final int to){
		// to is exclusive, as in Arrays.copyOfRange.
		return new PolylineE6(Arrays.copyOfRange(e.latE6, from, to),Arrays.copyOfRange(e.lonE6, from, to));
	}
	
	/**
	 * New arrays are zero-filled and the distance caches are dropped; the box fields keep their
	 * old values.
	 */
	public void reset(final int length){
		latE6 = new int[length];
		lonE6 = new int[length];
		clearDistances();
	}
	
	public void clearDistances() {
		distTotal = null;
		distSeg = null;
	}

	@Override
	public int size(){
		return latE6.length;
	}
	
	
	/**
	 * Needs distTotal computed for a non-empty polyline; an empty one returns 0 without touching
	 * the caches.
	 */
	public double lengthInMeters(){
		if(size() == 0)
			return 0;
		return distTotal[size()-1];
		
	}
	
	public double lazyLengthInMeters(){
		lazyDistances();
		return lengthInMeters();
	}

	@Override
	public double getDistanceTravelled(int idx){
		return distTotal[idx];
	}
	

	
	@Deprecated
	public int[] getLatE6(){
		return latE6;
	}

	@Override
	public int getLatE6(final int i){
		return latE6[i];
	}
	
	@Override
	public int getLonE6(final int i){
		return lonE6[i];
	}
	@Deprecated
	public int[] getLonE6(){
		return lonE6;
	}
	
	/**
	 * An empty polyline makes the index -1 and the array access throws.
	 */
	public int lastLon(){
		return getLonE6(size()-1);
	}
	public int lastLat(){
		return getLatE6(size()-1);
	}
	
	public PointE6 getPointE6(int i){
		return new PointE6(getLatE6(i),getLonE6(i));
	}
	
	/**
	 * Caches and box are not updated; call clearDistances or recompute after moving points.
	 */
	public void setPos(int idx, int latE6, int lonE6){
		this.latE6[idx] = latE6;
		this.lonE6[idx] = lonE6;
	}



	@Override
	public int weigh() {
		// In int arithmetic (n * 8 + 31) * 8 / 8 gives n * 8 + 31, so 10 points weigh 111.
		return (size() * 8 + 31) * 8 / 8;
	}
	
	/**
	 * Applies the same truncating conversion as the float constructor, so a point built from these
	 * floats compares equal.
	 */
	public boolean isSame(int i, float latE0, float lonE0){
		if(i >= size())
			return false;
		return ((int) (1E6 * latE0) == latE6[i] && (int) (1E6 * lonE0) == lonE6[i]);
	}
	
	@Override
	public boolean equals(final Object o){
		// Compares coordinates only; cached distances and box are ignored, and a subclass instance
		// with the same points is equal.
		if(o == null)
			return false;
		if(o == this)
			return true;
		
		if(!(o instanceof PolylineE6))
			return false;
		
		final PolylineE6 p = (PolylineE6) o;
		if(p.size() != size())
			return false;
	
		
		for(int i=0;i<size();i++){
			if(getLatE6(i) != p.getLatE6(i) || getLonE6(i) !=  p.getLonE6(i))
				return false;
		}
		
		return true;
	}

	@Override
	public String toString() {
		return "PolylineE6 [length=" + latE6.length + "]";
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// 3 points produce 7 ints: the count 3, then lat and lon for each point in order.
		final int length = size();
		out.writeInt(length);
		for(int i = 0; i < length; ++i)
			writeExternal(out, i);
	}
	public void writeExternal(final ObjectOutput out, final int i) throws IOException {
		out.writeInt(latE6[i]);
		out.writeInt(lonE6[i]);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException {
		final int length = in.readInt();
		// reset drops the caches, so distances and box must be recomputed after reading.
		reset(length);
		for(int i = 0; i < length; ++i)
			readExternal(in, i);
	}
	public void readExternal(final ObjectInput in, final int i) throws IOException {
		latE6[i] = in.readInt();
		lonE6[i] = in.readInt();
	}
	

	/**
	 * For each segment the endpoints are ordered so the smaller lat and lon come first, then
	 * Tile.get receives degrees plus the segment's mid-latitude; a lat step from 2000000 to
	 * 1000000 passes 1.0, 2.0 and midpoint 1.5. One point yields an empty set, and an empty
	 * polyline throws at index 0.
	 */
	public ArraySetOf<Tile> getTiles(byte zoom, double tileResolutionMultiplier){
		int lat1, lon1;
		
		final ArraySetOf<Tile> tiles = new ArraySetOf<Tile>(Tile.class, 8);
		
		// lat2 and lon2 hold the previous point, which becomes lat1 and lon1 at the top of each
		// step; lat3 and lon3 always equal lat2 and lon2.
		for(int i = 1, lat3, lon3, lat2 = lat1 = latE6[0], lon2 = lon1 = lonE6[0]; i < latE6.length; ++i){
			lat1 = lat2; lon1 = lon2;
			lat2 = lat3 = latE6[i];
			lon2 = lon3 = lonE6[i];
			
			
			if(lat1 < lat2){
				if(lon1 < lon2){
					tiles.addSet(Tile.get(lat1 / 1E6, lat3 / 1E6, lon1 / 1E6, lon3 / 1E6, zoom, tileResolutionMultiplier, (lat1 + lat2) / 2E6));
				} else {
					tiles.addSet(Tile.get(lat1 / 1E6, lat3 / 1E6, lon3 / 1E6, lon1 / 1E6, zoom, tileResolutionMultiplier, (lat1 + lat2) / 2E6));
				}
			} else {
				if(lon1 < lon2){
					tiles.addSet(Tile.get(lat3 / 1E6, lat1 / 1E6, lon1 / 1E6, lon3 / 1E6, zoom, tileResolutionMultiplier, (lat1 + lat2) / 2E6));
				} else {
					tiles.addSet(Tile.get(lat3 / 1E6, lat1 / 1E6, lon3 / 1E6, lon1 / 1E6, zoom, tileResolutionMultiplier, (lat1 + lat2) / 2E6));
				}
			}
		}
		return tiles;
	}
	

	/**
	 * Finds the first point whose running distance exceeds meter and blends it with the previous
	 * point; with distTotal {0, 100, 150} and meter 120, i = 2, time2 = (150 - 120) / 50 = 0.6, so
	 * the result is 0.4 of point 2 plus 0.6 of point 1.
	 */
	public PointE6 interpolate(final double meter) {
		final int mx = size();
		int i=0;
		for(;i<mx;i++){
			if(meter < distTotal[i])
				break;
		}
		
		// Distances below distTotal[0] clamp to the first point.
		if(i<1)
			return new PointE6(latE6[0], lonE6[0]);
		
		// Distances at or past the total length clamp to the last point.
		if(i == mx)
			return new PointE6(latE6[mx-1], lonE6[mx-1]);
	
		final double time2 = (distTotal[i] - meter) / distSeg[i];
		final double time1 = 1 - time2; 
		
		
		final double lat1 = latE6[i] * time1 + latE6[i-1] * time2;
		
		final double lon1 = lonE6[i] * time1 + lonE6[i-1] * time2;
		
		// The cast truncates toward zero.
		return new PointE6((int) lat1, (int) lon1);
	}




	/**
	 * meterFrom must be below the total length, because the scan at the next loop stops only at a
	 * point lying beyond it.
	 */
	public PolylineE6 extractSubpolyline(double meterFrom, double meterTo) {
		if(meterFrom >= meterTo || meterFrom < 0 || meterTo < 0)
			throw new IllegalArgumentException("Weird bounds " + meterFrom + " and " + meterTo);
		
		final ArraySetInt latE6 = new ArraySetInt(size());
		final ArraySetInt lonE6 = new ArraySetInt(size());
		
		lazyDistances();
		
		int i = 0;
		while(this.distTotal[i] <= meterFrom)
			i++;
		if(i > 0){
			int i0 = i-1;

			// Fraction of segment i already passed; distTotal {0, 100, 150} with meterFrom 40
			// gives i = 1, time 0.4, so the start lies 40% of the way from point 0 to point 1.
			double time = (meterFrom - distTotal[i0]) / distSeg[i];
			
			latE6.addUniqueNoPrepare((int) (this.latE6[i0] + time * (this.latE6[i] - this.latE6[i0])));
			lonE6.addUniqueNoPrepare((int) (this.lonE6[i0] + time * (this.lonE6[i] - this.lonE6[i0])));
		}
		// Keeps original points strictly before meterTo.
		for(;i<size();i++){
			if(this.distTotal[i] >= meterTo)
				break;
			latE6.addUniqueNoPrepare(this.latE6[i]);
			lonE6.addUniqueNoPrepare(this.lonE6[i]);
		}
		// Stopping before the end means meterTo falls inside segment i, so the end point is
		// interpolated like the start; past the total length the last original point closes the
		// result.
		if(i < size()){
			int i0 = i-1;
			double time = (meterTo - distTotal[i0]) / distSeg[i];
			latE6.addUniqueNoPrepare((int) (this.latE6[i0] + time * (this.latE6[i] - this.latE6[i0])));
			lonE6.addUniqueNoPrepare((int) (this.lonE6[i0] + time * (this.lonE6[i] - this.lonE6[i0])));
			
		}
		
		
		return new PolylineE6(latE6.unwrap(false), lonE6.unwrap(false));
	}


	
	
	public PolylineE6 extractSubpolylineBetweenTimes(final int from, final int to) {
		// iFrom ends at the first index whose time is at or after from, and iTo at the last index
		// at or before to. The copy includes iTo.
		int iFrom = 0;
		// The point times come from getTimestampRelativeToMidnight; if no point lies in the window
		// the range is empty, and if iTo ends below iFrom - 1 Arrays.copyOfRange throws
		// IllegalArgumentException.
		for(;iFrom < size(); iFrom++){
			if(getTimestampRelativeToMidnight(iFrom) >= from)
				break;
		}
		int iTo = size()-1;
		for(;iTo >= 0; iTo--){
			if(getTimestampRelativeToMidnight(iTo) <= to)
				break;
		}
		
		return new PolylineE6(Arrays.copyOfRange(latE6, iFrom, iTo+1), Arrays.copyOfRange(lonE6, iFrom, iTo+1));
	}


	
	
	/**
	 * computes the index i of the segment for which distTotal[i] &lt;= meterPosition &lt; distTotal[i+1].
	 * Returns -1 (without throwing ArrayIndexOutOfBoundsException) when the distance is shorter than
	 * any distance defined in this polyline, or not shorter than the last one.
	 * 
	 * @param meterPosition
	 * @return -1 on error
	 */
	public int getSegmentIndex(double meterPosition){
		// With distTotal {0, 100, 150}: 120 gives 1, 150 gives -1, -5 gives -1; an empty polyline
		// gives -1.
		final int mx = size();
		if(mx > 0 && meterPosition < distTotal[0])
			return -1;
		for(int i = 1; i < mx ; i++){
			if(meterPosition < distTotal[i])
				return i-1;
		}
		return -1;
	}
	@Override
	public double getValueForClipping(int i){
		return distTotal[i];
	}
	public ParametricStackOfClipped clipFast(final BoxE6 in){
		// Note the argument order: longitude before latitude, since x is longitude.
		return clipFast(in.getMinLonE6(), in.getMinLatE6(), in.getMaxLonE6(), in.getMaxLatE6());
	}
	public ParametricStackOfClipped clipFast(final BoxE6 in, final int start, final int stop){
		// Passes 1 as minLimit, so clipped pieces and gaps under one clipping unit are dropped or
		// merged.
		return clipFast(in.getMinLonE6(), in.getMinLatE6(), in.getMaxLonE6(), in.getMaxLatE6(),1,start,stop);
	}
	public ParametricStackOfClipped clipFast(final int minLonE6, final int minLatE6, final int maxLonE6, final int maxLatE6){
		return clipFast(minLonE6, minLatE6, maxLonE6, maxLatE6, 1,0,size());
	}
	/**
	 * Computes the Cohen-Sutherland outcode of the point (x, y) relative to the given box.
	 * @param x
	 * @param y
	 * @param minx
	 * @param miny
	 * @param maxx
	 * @param maxy
	 * @return a combination of {@link #LEFT}, {@link #RIGHT}, {@link #BOTTOM} and {@link #TOP}, or {@link #INSIDE}
	 */
	public static int outcode(
			double x, double y,
			double minx, double miny,
			double maxx, double maxy){
		// For a box 0..10 on both axes, (12, -3) gives RIGHT | BOTTOM = 6.
		int code = INSIDE;
		if(x < minx)
			code |= LEFT;
		else if(x > maxx)
			code |= RIGHT;
		if(y < miny)
			code |= BOTTOM;
		else if(y > maxy)
			code |= TOP;
		return code;
	}
	/**
	 * Clips the segments between start and mx against the given box (x is the longitude, y the latitude),
	 * collecting the clipped ranges of clipping values.
	 */
	public ParametricStackOfClipped clipFast(
			final int minLonE6, final int minLatE6,
			final int maxLonE6, final int maxLatE6,
			final double minLimit, final int start, final int mx ){
		// start must be a valid index; tag0 is the clipping value at the current segment start and
		// from is that segment's start index.
		double y0 = getLatE6(start), x0 = getLonE6(start);
		double tag0 = getValueForClipping(start);
		
		ParametricStackOfClipped clip = null;
		
		int from = start;
		for(int i = start+1;i<mx;i++){
			final double tag1 = getValueForClipping(i);
			// codeMin is the clipping-value span of the piece still being clipped; it is
			// recomputed at the end of each pass so t scales with the shortened piece.
			double codeMin = tag1 - tag0;
			final double y1 = getLatE6(i);
			final double x1 = getLonE6(i);
			// A zero-length segment is kept only if its point is inside; moving it to the border
			// would divide by zero.
			if(x0==x1 && y0 == y1){
				if(0 == outcode(x0,y0,minLonE6,minLatE6,maxLonE6,maxLatE6)){
					clip = (clip == null)
							? new ParametricStackOfClipped(from,tag0,tag1)
							: clip.add(from, tag0, tag1, minLimit);
				}
			} else {
				int out0 = outcode(x0,y0,minLonE6,minLatE6,maxLonE6,maxLatE6);
				int out1 = outcode(x1,y1,minLonE6,minLatE6,maxLonE6,maxLatE6);
	
				if((out0 | out1) == 0)
				{
					clip = (clip == null)
							? new ParametricStackOfClipped(from,tag0,tag1)
							: clip.add(from, tag0, tag1, minLimit);
				} else if((out0 & out1) == 0) {
					// The end point is worked on through copies, while x0, y0 and tag0 are moved
					// directly and reset to point i after the loop.
					double tagOut = tag1;
					double xc1 = x1, yc1 = y1;

					// Example: x from -5 to 5 at y inside, box x 0..10, tags 0 and 100: out0 =
					// LEFT, t = 5 / 10 = 0.5, x0 = 0, tag0 = 50, then the range 50..100 is
					// recorded.
					do{
						if((out0 | out1) == 0)
						{
							// Pieces whose clipping span is under minLimit are dropped.
							if(codeMin < minLimit)
								break;
	
							clip = clip == null
									? new ParametricStackOfClipped(from,tag0,tagOut)
									: clip.add(from, tag0,tagOut,minLimit);
							break;
						}else if((out0 & out1) != 0) {
							break;
						} else {
							double t;
							// When the end is inside, the start must be outside, so the start
							// moves; otherwise the end moves. Each move sets one coordinate onto a
							// box edge, after which the outcode is taken again.
							if(out1 == 0) {
								// move the start point onto the box border
								if((out0 & TOP) != 0) {
									t = (maxLatE6-y0)/(yc1-y0);
									x0 += (xc1-x0)*t;
									y0 = maxLatE6;
								} else if((out0 & BOTTOM) != 0 ) {
									t = (minLatE6-y0)/(yc1-y0);
									x0 += (xc1-x0)*t;
									y0 = minLatE6;
								} else if((out0 & RIGHT) != 0 ) {
									t = (maxLonE6-x0)/(xc1-x0);
									y0 += (yc1-y0)*t;
									x0 = maxLonE6;
								} else if((out0 & LEFT) != 0 ) {
									t = (minLonE6-x0)/(xc1-x0);
									y0 += (yc1-y0)*t;
									x0 = minLonE6;
								} else {
									throw new IllegalStateException();
								}
								out0 = outcode(x0,y0,minLonE6,minLatE6,maxLonE6,maxLatE6);
								tag0 += t*codeMin;
							} else {
								// move the end point onto the box border
								if((out1 & TOP) != 0) {
									t = (maxLatE6-yc1)/(y0-yc1);
									xc1 += (x0-xc1)*t;
									yc1 = maxLatE6;
								} else if((out1 & BOTTOM) != 0 ) {
									t = (minLatE6-yc1)/(y0-yc1);
									xc1 += (x0-xc1)*t;
									yc1 = minLatE6;
								} else if((out1 & RIGHT) != 0 ) {
									t = (maxLonE6-xc1)/(x0-xc1);
									yc1 = (y0-yc1)*t+yc1;
									xc1 = maxLonE6;
								} else if((out1 & LEFT) != 0) {
									t = (minLonE6-xc1)/(x0-xc1);
									yc1 = (y0-yc1)*t+yc1;
									xc1 = minLonE6;
								} else {
									throw new IllegalStateException();
								}
								out1 = outcode(xc1,yc1,minLonE6,minLatE6,maxLonE6,maxLatE6);
								// t here runs from the end toward the start, so the end tag is
								// reduced by that share of the span.
								tagOut -= t*codeMin;
							}
						}
						codeMin = tagOut - tag0;
					}while(true);
				}
			}
			
			// The next segment starts at the real point i, discarding any border shift.
			x0 = x1;
			y0 = y1;
			tag0 = tag1;
			from = i;
		}
		return clip;
	}

	/**
	 * This class has no timestamps, so the time accessors of ParametricStackOfClipped throw here
	 * unless a subclass overrides this.
	 */
	protected int getRelativeTimestampAtClippingValue(double value){throw new UnsupportedOperationException();}
	/**
	 * Each iterator() call starts a new PointiratorE6 over the enclosing polyline.
	 */
	public class PointirableE6 implements Iterable<PointE6> {

		@Override
		public PointiratorE6 iterator() {
			return new PointiratorE6();
		}
		
	}
	/**
	 * hasNext compares the inherited index i with the live size(), and each element is a new
	 * PointE6.
	 */
	public class PointiratorE6 extends Rangirator<PointE6> {

		@Override
		protected PointE6 get(int index) {
			return PolylineE6.this.getPointE6(index);
		}

		@Override
		public boolean hasNext() {
			return i < size();
		}

	}

	@Override
	public void set(int i, int latE6, int lonE6, long timestamp, short accuracyMeters, byte provider) {
		setPos(i, latE6, lonE6);
	}

	@Override
	public void shift(int src,int count,int dst) {
		System.arraycopy(latE6, src, latE6,dst, count);
		System.arraycopy(lonE6, src, lonE6,dst, count);
	}

	@Override public int getMinLatE6() { return south; }
	@Override public int getMaxLatE6() { return north; }
	@Override public int getMinLonE6() { return west;  }
	@Override public int getMaxLonE6() { return east;  }

	
	@Override
	public Zenwhere makePos(int i) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Outcode bits combine, so LEFT | TOP = 9; 0 means inside.
	 */
	public static final int INSIDE = 0; // 0000
	public static final int LEFT = 1;   // 0001
	public static final int RIGHT = 2;  // 0010
	public static final int BOTTOM = 4; // 0100
	public static final int TOP = 8;    // 1000


	void clipLikeInDaWiki(){
	}
	protected double getMeterAtClippingValue(double value){return value;}
	
	/**
	 * A singly linked chain of clipped ranges, newest first: each node covers points fromIndex to
	 * toIndexIncluded and clipping values value0 to value1, and previous points to the earlier
	 * range.
	 */
	public class ParametricStackOfClipped {
		public ParametricStackOfClipped(int fromIndex, double value0, double value1, ParametricStackOfClipped previous){
			this.fromIndex = fromIndex;
			this.toIndexIncluded = fromIndex+1;
			this.value0 = value0;
			this.value1 = value1;
			this.previous = previous ;
		}
		public ParametricStackOfClipped(int fromIndex, double value0, double value1){
			this(fromIndex, value0, value1, null);
		}
		/**
		 * If the new range starts within minLimit of this node's end the node is extended;
		 * otherwise a new node is pushed in front. With value1 = 100 and minLimit 1, tag0 = 100.4
		 * merges, tag0 = 130 makes a new node, and tag0 = 90 throws.
		 */
		public ParametricStackOfClipped add(int idx, double tag0, double tag1, double minLimit){
			if(idx == fromIndex)
				throw new IllegalArgumentException();
			double diff = tag0 - value1;
			if(Math.abs(diff) < minLimit){
				value1 = tag1;
				toIndexIncluded = idx+1;
				return this;
			}
			
			if(diff < 0)
				throw new IllegalArgumentException(tag0 + " < " + value1);
			
			return new ParametricStackOfClipped(idx, tag0, tag1, this);
		}
		public boolean hasPrevious(){
			return previous != null;
		}
		public ParametricStackOfClipped previous(){
			return previous;
		}
		/**
		 * Appends this range and then each earlier one, so the text runs newest to oldest; any
		 * Throwable from the time lookup or formatting is swallowed, leaving partial or empty
		 * brackets.
		 */
		public StringBuilder toStringBuilder(StringBuilder sb){
			sb.append('[');
			sb.append(fromIndex);
			sb.append(',');
			sb.append(toIndexIncluded);
			sb.append(']');
			if(isClippingBasedOnDistance()){
				sb.append('[');
				sb.append(getMeterIn());
				sb.append("m,");
				sb.append(getMeterOut());
				sb.append(']');
			} else {
				sb.append('[');
				try {
					CalendarPattern.HHmmss(sb, getTimestampInRelativeToMidnight());
					sb.append(',');
					CalendarPattern.HHmmss(sb, getTimestampOutRelativeToMidnight());
				} catch (Throwable th) {
				}
				sb.append(']');
			}
			return hasPrevious()
					? previous.toStringBuilder(sb)
					: sb
					;
			
		}
		@Override
		public String toString(){
			return toStringBuilder(new StringBuilder()).toString();
		}
		
		final private int fromIndex;
		private int toIndexIncluded;
		ParametricStackOfClipped previous;
		private final double value0;
		private double value1;
		
		public <P extends PolylineE6> P getPolyline() {
			return (P) PolylineE6.this;
		}
		public double getMeterIn() {
			return getMeterAtClippingValue(value0);
		}
		public double getMeterOut() {
			return getMeterAtClippingValue(value1);
		}
		public long getTimestampIn(){
			return getMidnight() + getTimestampInRelativeToMidnight();
		}
		public long getTimestampOut(){
			return getMidnight() + getTimestampOutRelativeToMidnight();
		}
		public int getTimestampInRelativeToMidnight(){
			return getRelativeTimestampAtClippingValue(value0);
		}
		public int getTimestampOutRelativeToMidnight(){
			return getRelativeTimestampAtClippingValue(value1);
		}
		public int timeSpan(){
			return getTimestampOutRelativeToMidnight() - getTimestampInRelativeToMidnight();
		}
		/**
		 * 500 m with timeSpan 100000 gives 5.0; a zero span makes the double division return
		 * infinity or NaN.
		 */
		public double getAvgMetersPerSec() {
			return (getMeterOut() - getMeterIn()) * 1000.0 / timeSpan();
		}
		/**
		 * Replaces the link followed by previous() and hasPrevious().
		 */
		public void setNext(ParametricStackOfClipped next) {
			this.previous = next;
		}
		/**
		 * Following previous to its end reaches the earliest node created by add.
		 */
		public ParametricStackOfClipped getLastClipped() {
			ParametricStackOfClipped loop = this;;
			while(loop.hasPrevious()){
				loop = loop.previous;
			}
			return loop;
		}
		/**
		 * Compares clipping-value spans; on a tie the newer node is kept.
		 */
		public ParametricStackOfClipped getLongestClip() {
			double longest = value1 - value0;
			ParametricStackOfClipped loop = previous;
			ParametricStackOfClipped retval = this;
			while(loop != null){
				double newlong = loop.value1 - loop.value0;
				if(newlong > longest){
					longest = newlong;
					retval = loop;
				}
				loop = loop.previous;
			}
			return retval;
		}
		public int getFromIndex() {
			return fromIndex;
		}
		public int getToIndexIncluded() {
			return toIndexIncluded;
		}
		/**
		 * Counts this node and every earlier one.
		 */
		public int countClips() {
			ParametricStackOfClipped loop = previous;
			int nott = 1;
			while(loop != null){
				nott++;
				loop = loop.previous;
			} 
			return nott;
		}
		/**
		 * Fills from the end, so index 0 holds the oldest range and the last slot holds this node.
		 */
		public ParametricStackOfClipped[] getSortedClips() {
			int i = countClips();
			ParametricStackOfClipped sorted[] = new ParametricStackOfClipped[i];
			ParametricStackOfClipped loop = this;
			while(i>0){
				sorted[--i] = loop;
				loop = loop.previous;
			}
			return sorted;
		}
	}
	/**
	 * Capacity is fixed at construction; adding more distinct points than that throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static class DoubleDegBuilder {
		final double lat[];
		final double lon[];
		int size = 0;
		final double min;
		public DoubleDegBuilder(int size, double min){
			lat = new double[size];
			lon = new double[size];
			// The threshold compared in add is min times 1E-10.
			this.min = min * 1E-10;
		}
		/**
		 * diff is the cross product of the last segment with the vector from the second-last point
		 * to the new point; (0,0), (1,1) then (2,2) gives diff 0, so (1,1) is replaced by (2,2)
		 * and false is returned.
		 */
		public boolean add(double lat2, double lon2){
			if(size>1){
				final int mx = size - 1;
				final int mx1 = mx - 1;
				double dx = lon[mx] - lon[mx1];
				double dy = lat[mx] - lat[mx1];
				double diff = Math.abs((lon2 - lon[mx1]) * dy - dx * (lat2 - lat[mx1]));
				// nearly collinear with the last segment: replace the last point
				if(diff < min){
					final int i = mx;
					lat[i] = lat2;
					lon[i] = lon2;
					return false;
				}
			}
			
			final int i = size++;
			lat[i] = lat2;
			lon[i] = lon2;
			
			return true;
		}

		public PolylineE6 build(){
			// Only the first size entries are converted into new E6 arrays, so the builder's
			// arrays are not shared.
			return new PolylineE6(lat,lon,size);
		}
		public boolean isDownsampling(){
			// True while fewer points are held than the capacity given to the constructor.
			return size < lat.length;
		}
		@Override
		public String toString(){
			return "Building polyline with " + size+"/"+lat.length + " points";
		}
	}

}
