/*
 * Removes slow, tangled stretches from a trail. A Triplet cursor walks three consecutive kept
 * points and marks each step as signal (fast) or noise (slow). Each noise run is searched for
 * sub-ranges whose bounding-box perimeter is small compared with the distance travelled. Those
 * ranges are merged, in ascending order, into a linked list of NoodlePlate. smootheYourSpaghetti
 * then builds a copy of the trail without them, and denoodle repeats the whole pass until the
 * trail stops shrinking. The inherited box, perimeter and sumDist are scratch state, overwritten
 * by every isNoodlyPlate call.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;

/** Removes the tangled, slow stretches ("noodles") of a trail: runs whose bounding box stays small while the distance travelled keeps growing. */
public class Denoodler extends BoxE6Impl
{
	final TrailE6WithOrigin trailMie;
	final int size, lasti; 
	/**
	 * minDist drops points closer than 2 m to the previous kept one. minSpeed is compared with
	 * speeds computed as metres*1000/time delta. perlimiter is the perimeter below which a range
	 * is noodly outright.
	 */
	final double minDist, localTwist, minSpeed, perlimiter;
	
	double perimeter, sumDist;
	
	Denoodler(TrailE6WithOrigin trailMie) { 
		this.trailMie = trailMie;
		this.size = trailMie.size();
		lasti = trailMie.size()-1;
		minDist = 2.; //meters
		localTwist = 0.00001;
		minSpeed = 123.;
		perlimiter = 345.;
		trailMie.lazyDistances();
	}
	
	Triplet from, to; 
	NoodlePlate head, tail;
	
	/**
	 * Skips forward while next() reports signal, then advances a copy until it reaches signal
	 * again or the end. The noisy span between them is searched, and scanning resumes from the
	 * copy.
	 */
	TrailE6WithOrigin kitchen() {
		from = new Triplet(); 
		while ( from.hasNext() ) {
			// skip the points that are signal
			while ( from.hasNext() && from.next() );
			if ( ! from.hasNext() )  break;
			to = new Triplet(from);
			while ( ! to.isSignalNotNoise && to.hasNext() ) to.next(); 
			recursedKitchen(from.index, to.index-2); 
			from = to;
		}	
		return smootheYourSpaghetti(); 
	}
	
	/**
	 * Ranges spanning fewer than 6 steps are never listed. Otherwise every sub-range of at least
	 * 5 steps, other than the whole range, is tested: for each start in ascending order, the
	 * longest noodly one beginning there is listed whole.
	 */
	void recursedKitchen(int start, int end) {	
		if ( end - start < 6 ) return;
		
		for ( int body = start; end - body > 4; body++ ) {
			// Example with start=10, end=20: body 10 tries tips 19 down to 15, body 11 tries 20
			// down to 16, and so on until body 15, which tries only tip 20.
			for ( int tip = (body == start) ? end-1 : end; tip - body > 4; tip-- ) {
				if ( isNoodlyPlate(body, tip) ) { listYourSpaghetti(body, tip); break; }
			}
		}
	}
	
	/**
	 * Each pass either returns its result, when it did not shrink the trail, or continues on a
	 * strictly smaller trail, so the loop ends.
	 */
	public static TrailE6WithOrigin denoodle(TrailE6WithOrigin trail) {
		for (;;) {
			final TrailE6WithOrigin can = new Denoodler(trail).kitchen().compress();
			if ( can.size() >= trail.size() ) 
					return can;
			trail = can; 
		}
	}
	
	/**
	 * Callers list ranges in ascending start order. The tail either opens a new plate or widens
	 * itself, and a range starting before the tail's start throws.
	 */
	void listYourSpaghetti(int start, int end) {
		if ( head == null ) head = tail = new NoodlePlate(start, end);
		else tail.append(start, end); 
	}
	
	TrailE6WithOrigin smootheYourSpaghetti() {
		// When nothing was listed, the input trail object itself is returned.
		if ( head == null ) return trailMie;
		final TrailE6WithOrigin clean = new TrailE6WithOrigin(trailMie.midnight, trailMie.size()); 
		NoodlePlate noodle = head; 
		int count = 0;
		for ( int index=0, n=trailMie.size(); index<n; index++ ) {
			while ( noodle != null && noodle.end < index ) noodle = noodle.next; 
			if ( noodle == null || noodle.start > index ) {
				clean.setRelative(count++, trailMie.getLatE6(index), trailMie.getLonE6(index), trailMie.getTimestampRelativeToMidnight(index));
			}
		}
		clean.setSize(count);
		return clean;
	}
	
	boolean isNoodlyPlate(int start, int end) {
		computePerimeter(start, end);
		if ( perimeter < perlimiter ) return true;
		// Larger boxes need quadratically more travel. With perimeter 500, sumDist must exceed
		// 500*500/345 + 0.1, about 724.7 m.
		return sumDist-0.1 > perimeter*(perimeter/perlimiter);
	}
	
	void computePerimeter(int start, int end) {	
		// The box is reset to inverted extremes so that the first expand sets it to that point.
		// Points start..end-1 and their segment distances are included.
		reset(90000000,-90000000,180000000,-180000000);
		sumDist = 0.;
		for (; start<end; start++ ) {
			expandBoxToInclude(trailMie.getLatE6(start), trailMie.getLonE6(start));
			sumDist += trailMie.distSeg[start];
		}
		perimeter = perimeter();
	}	
	
	class NoodlePlate 
	{
		final int start; int end;
		NoodlePlate prev, next;
		NoodlePlate(int start, int end) { this.start = start; this.end = end; }
		void append(int start, int end) {
			// A range starting at or before this end overlaps or touches and is merged by widening
			// end. One starting after it becomes the new tail.
			if ( this.end < start ) {
				tail = next = new NoodlePlate(start, end);
			} else if ( end < this.start ) {
				throw new UnsupportedOperationException("Wrong order");
			} else {
				this.end = Math.max(this.end, end);
			}
		}
		@Override
		public String toString() {
			return "["+start+","+end+"[";
		}
	}
	
	/**
	 * Holds three consecutive kept points A, B and C with the distances, bearings, time deltas and
	 * speeds of segments AB and BC. next() shifts them one step.
	 */
	class Triplet 
	{
		int index, latA, lonA;
		int latB, lonB, tB, dtAB;
		int latC, lonC, tC, dtBC;
		
		double dAB, dBC; float bearingAB, bearingBC, angle; 
		double speedAB, speedBC;
		boolean isSignalNotNoise;
		
		Triplet() {
			index = 1; 
			if ( hasNext() ) {
				latB = trailMie.getLatE6(0); 
				latC = trailMie.getLatE6(1);
				lonB = trailMie.getLonE6(0); 
				lonC = trailMie.getLonE6(1);
				dBC = trailMie.distSeg[2];
				bearingBC = EarthE6.fastBearing(latB, lonB, latC, lonC);
				dtBC = (tC = trailMie.getTimestampRelativeToMidnight(1)) 
					 - (tB = trailMie.getTimestampRelativeToMidnight(0));
				// Speed is metres*1000 divided by the timestamp difference.
				speedBC = dBC*1000./dtBC;
				next();
				isSignalNotNoise = true;
			} else isSignalNotNoise = true;
		}
		
		Triplet(Triplet prev) {
			latB = prev.latB; 
			latC = prev.latC;
			lonB = prev.lonB; 
			lonC = prev.lonC;
			tB = prev.tB; 
			tC = prev.tC;
			dBC = prev.dBC; 	
			bearingBC = prev.bearingBC;
			dtBC = prev.dtBC;
			speedBC = prev.speedBC;
			index = prev.index;
			next();
		}
		
		boolean hasNext() { return index < lasti; }
		
		boolean next() {
			index++;
			
			latA = latB; lonA = lonB;
			latB = latC; lonB = lonC; tB = tC;
			latC = trailMie.getLatE6(index);
			lonC = trailMie.getLonE6(index);
			tC = trailMie.getTimestampRelativeToMidnight(index);
			
			dAB = dBC;
			dBC = EarthE6.meters(latB, lonB, latC, lonC);
			// C is pushed past points within minDist of B. Hitting the end this way counts as
			// signal.
			if ( dBC < minDist ) do {
				if ( ! hasNext() ) return isSignalNotNoise = true; 
				index++;
				latC = trailMie.getLatE6(index);
				lonC = trailMie.getLonE6(index);
				tC = trailMie.getTimestampRelativeToMidnight(index);
				dBC = EarthE6.meters(latB, lonB, latC, lonC);
			} while ( dBC < minDist ); 
			
			bearingAB = bearingBC;
			bearingBC = EarthE6.fastBearing(latB, lonB, latC, lonC);
			angle = Math.abs(bearingBC-bearingAB);
			// Folds the bearing change into 0..180. For example, 350 and 10 differ by 340, which
			// becomes 20.
			if ( angle > 180 ) angle = 360-angle;
			
			dtAB = dtBC;
			dtBC = tC - tB;
			speedAB = speedBC;	
			speedBC = dBC*1000./dtBC;
			
			// A step is signal when either segment adjoining B is faster than minSpeed.
			if ( speedAB > minSpeed || speedBC > minSpeed ) return isSignalNotNoise = true;
			return isSignalNotNoise = false;
		}
	}
}
