/*
 * Chooses which trajectory points to keep. From each kept summit, the area where the path may run
 * is narrowed by intersecting, at the base point's time, cones through each later point's error
 * box. When a cone misses that area or the time gap exceeds maxDeltaT, the point before becomes a
 * new summit. Subclasses supply coordinates and timestamps by index, and the pyramid fields are
 * shared state within one compute call.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.geo.e6.EarthE6;

public abstract class PyramidIntersectionTrajectoryCompression
{
	final long maxDeltaT;
	final double errLat, errLon;
	
	protected abstract int getLatE6(int index);
	protected abstract int getLonE6(int index);
	protected abstract long getTimestamp(int index);
	
	public PyramidIntersectionTrajectoryCompression(int eqlat, double uncertainty /* in meters */, long maxDeltaT) {
		final double _1e6 = 1e6d;
		final double cos = Math.cos(Math.toRadians(eqlat/_1e6));
		// Converts the uncertainty in metres to microdegrees, then halves it. Longitude is widened
		// by 1/cos of eqlat: at eqlat 60000000, cos is 0.5, so errLon is twice errLat.
		final double err = Math.toDegrees(uncertainty/EarthE6.earthFastRadius)*_1e6;
		errLat = err/2;
		errLon = err/cos/2;
		this.maxDeltaT = maxDeltaT;
	}

	int[] keep;
	int keepCount; 
	int summitIndex, baseIndex; 
	double summitT, projT, summitLat, summitLon;  
	double projLatMin, projLatMax, projLonMin, projLonMax; 
	
	/**
	 * The base is the first point at least 500 time units after the summit. If it lies more than
	 * maxDeltaT later, it is kept and becomes the summit in turn. When the summit sits one point
	 * before lastIndex, baseIndex is set past lastIndex, which ends the compute loop.
	 */
	void resetPyramid(int index, int lastIndex) {
		summitIndex = index;
		summitT = getTimestamp(summitIndex);
		summitLat = getLatE6(summitIndex);
		summitLon = getLonE6(summitIndex); 
		baseIndex = summitIndex+1;
		if ( baseIndex >= lastIndex ) {
			baseIndex = summitIndex+2; 
			return; 
		}
		projT = getTimestamp(baseIndex);
		while ( projT-summitT < 500 && baseIndex<lastIndex ) projT = getTimestamp(++baseIndex);
		if ( projT-summitT > maxDeltaT ) { 
			resetPyramid(keep[keepCount++] = baseIndex, lastIndex);
			return;
		}
		projLatMax = getLatE6(baseIndex)+errLat;
		projLatMin = getLatE6(baseIndex)-errLat;
		projLonMax = getLonE6(baseIndex)+errLon;
		projLonMin = getLonE6(baseIndex)-errLon;
	}
	
	/**
	 * firstIndex is inclusive and lastIndex exclusive. With zero to two points, the result is
	 * returned without building pyramids.
	 */
	public int[] compute(int firstIndex, int lastIndex) {
		keep = new int[lastIndex-firstIndex];
		keepCount = 0;
		if ( keep.length == 0 ) 
			return keep;
		else if ( keep.length == 1 ) 
			return new int[] {firstIndex};
		else if ( keep.length == 2 ) 
			return new int[] {firstIndex,lastIndex-1};	
		keep[keepCount++] = firstIndex;
		--lastIndex;
		resetPyramid(firstIndex, lastIndex);
		while ( baseIndex < lastIndex+1 ) {
			// step to next point
			if ( getTimestamp(baseIndex)-summitT < 500 ) {
				++baseIndex; continue;
			}
			// constraint: [summitT, topT] gap <= maxDeltaT
			final double topT = getTimestamp(baseIndex);
			// k scales the cone from the summit through the current point's error box back to the
			// base time projT.
			final double k = (projT-summitT)/(topT-summitT);
			final double dLat = getLatE6(baseIndex)-summitLat;
			final double dLon = getLonE6(baseIndex)-summitLon; 
			final double bottomLat = summitLat+k*(dLat-errLat);
			final double topLat = summitLat+k*(dLat+errLat);
			final double bottomLon = summitLon+k*(dLon-errLon);
			final double topLon = summitLon+k*(dLon+errLon);
	 		// The point's cone misses the remaining projection window, or the time limit is
	 		// exceeded.
	 		if ( topLat < projLatMin || bottomLat > projLatMax || topLon < projLonMin || bottomLon > projLonMax || topT-summitT > maxDeltaT ) {
	 			// new summit 
	 			int index = baseIndex-1;
	 			keep[keepCount++] = index;
	 			resetPyramid(index, lastIndex);
	 		} else {
	 			// new projection
	 			projLatMin = Math.max(bottomLat, projLatMin);
	 			projLatMax = Math.min(topLat, projLatMax);
	 			projLonMin = Math.max(bottomLon, projLonMin);
	 			projLonMax = Math.min(topLon, projLonMax);
	 			++baseIndex;
	 		}
		}
		final int last = lastIndex;
		// The last index is always kept, and the result is trimmed to keepCount.
		if ( keep[keepCount-1] != last )
				keep[keepCount++] = last;
		int[] tmp = new int[keepCount];
		System.arraycopy(keep, 0, tmp, 0, tmp.length);
		return tmp;
	}
}
