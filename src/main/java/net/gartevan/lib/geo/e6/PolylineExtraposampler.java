/*
 * Each nextSegment call adds step to a running distance and moves this box onto the next
 * interpolated point. It clears iterating once the distance passes max or the segments run out,
 * and the constructor advances until the distance reaches min.
 */
package net.gartevan.lib.geo.e6;

/**
 * Walks a polyline between two distances, sampling points every step meters
 * and setting this box to the range around the current sample.
 */
public class PolylineExtraposampler extends BoxE6Impl {

	final PolylineE6 polyline;
	int segmentIndex;
	boolean iterating;

	final double step;
	final double min, max;
	/**
	 * These are the box half-widths in E6. Longitude uses the first vertex's latitude for the
	 * whole walk.
	 */
	final int deltaLat, deltaLon;
	int[] lat, lon;
	int sampleIndex;
	double meters;

	public PolylineExtraposampler(PolylineE6 polyline, double meters0, double meters1, double rangeMeters, double stepMeters) {
		step = stepMeters;
		this.polyline = polyline;
		if (!(meters1 > meters0))
			throw new IllegalArgumentException("(from=" + meters0 + "m) >= (to=" + meters1 + "m)");
		min = Math.max(meters0, 0);
		max = Math.min(meters1, polyline.lengthInMeters());
		deltaLat = EarthE6.deltaLatE6(rangeMeters);
		deltaLon = EarthE6.deltaLonE6(rangeMeters, polyline.getLatE6(0));
		// This one-element array is skipped. The first nextSegment call moves sampleIndex to 1,
		// past its end, and loads segment 1, so the first vertex is never a box center.
		lat = new int[] { polyline.latE6[0] };
		lon = new int[] { polyline.lonE6[0] };
		segmentIndex = 0;
		iterating = true;
		do {
			nextSegment();
		} while (meters < min);
	}

	void nextSegment() {
		if (meters > max) {
			iterating = false;
			return;
		}
		++sampleIndex;
		if (sampleIndex < lat.length) {
			minLatE6 = lat[sampleIndex] - deltaLat;
			maxLatE6 = lat[sampleIndex] + deltaLat;
			minLonE6 = lon[sampleIndex] - deltaLon;
			maxLonE6 = lon[sampleIndex] + deltaLon;
			meters += step;
			return;
		}
		meters = polyline.distTotal[segmentIndex];
		++segmentIndex;
		if (segmentIndex < polyline.distSeg.length) {
			if (polyline.distSeg[segmentIndex] < step) {
				lat = new int[] { polyline.latE6[segmentIndex] };
				lon = new int[] { polyline.lonE6[segmentIndex] };
			} else {
				// Samples sit at fractions (i + 1) / steps of the segment, so the start vertex is
				// left out and the last sample is the end vertex. A 25 m segment with a step of 10
				// gives 3 samples, at one, two and three thirds.
				int steps = 1 + (int) (polyline.distSeg[segmentIndex] / step);
				lat = new int[steps];
				lon = new int[steps];
				// These locals shadow the range fields and hold the segment's coordinate
				// difference.
				int deltaLat = polyline.latE6[segmentIndex] - polyline.latE6[segmentIndex - 1];
				int deltaLon = polyline.lonE6[segmentIndex] - polyline.lonE6[segmentIndex - 1];
				for (int i = 0; i < steps; ++i) {
					lat[i] = polyline.latE6[segmentIndex - 1] + deltaLat * (i + 1) / steps;
					lon[i] = polyline.lonE6[segmentIndex - 1] + deltaLon * (i + 1) / steps;
				}
			}
			sampleIndex = -1;
			nextSegment();
		} else {
			iterating = false;
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + segmentIndex + "/" + polyline.size() + " - " + sampleIndex + "/" + lat.length;
	}

}
