/*
 * Feeds a PosE6 array, with client timestamps and the MAX_DELTA_BETWEEN_POS gap, to the pyramid
 * compression. compress returns the kept PosE6 objects themselves, in trail order.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.Constant;
import net.gartevan.lib.geo.e6.PosE6;

public class PyramidIntersectionTrajectoryCompressionPosE6Arr extends PyramidIntersectionTrajectoryCompression
{
	public PyramidIntersectionTrajectoryCompressionPosE6Arr(int eqlat, double uncertainty /* in meters */, PosE6[] input) {
		super(eqlat, uncertainty, Constant.Compression.MAX_DELTA_BETWEEN_POS);
		this.input = input;
	}
	
	final PosE6[] input;
		
	@Override 
	protected long getTimestamp(int index) {
		return input[index].getClientTimestamp();
	}

	@Override
	protected int getLatE6(int index) {
		return input[index].getLatE6();
	}

	@Override
	protected int getLonE6(int index) {
		return input[index].getLonE6();
	}
	
	public PosE6[] buildPosE6Arr(int[] index) {
		PosE6[] tmp = new PosE6[index.length];
		int j = 0;
		// Kept indices come out ascending from compute, so the output preserves trail order.
		for ( int i : index ) tmp[j++] = input[i];
		return tmp;
	}
	
	public PosE6[] compress() {
		return buildPosE6Arr(compute(0,input.length));
	}
}
