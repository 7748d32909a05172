/*
 * Keeps a sliding window over a trail. TripletFactory steps through the points, skipping any
 * within minDist of the previous one. Each step records an immutable Triplet snapshot at the tail
 * of a doubly linked list from head to tail. push extends the window, adding segment distances to
 * sumDist, until the inherited box perimeter reaches maxPerimeter or the trail ends. pop drops
 * triplets from the head until the perimeter falls back below maxPerimeter. Subset tests whether a
 * run of triplets stays at or under minSpeed.
 */
package net.gartevan.lib.geo.trail;

import net.gartevan.lib.geo.e6.BoxE6Impl;
import net.gartevan.lib.geo.e6.EarthE6;

public class MovingWindow extends BoxE6Impl
{
	final TrailE6WithOrigin trail;
	final int lasti; 
	final float minDist, minSpeed, maxPerimeter;
	final int minValidSubsetSize;
	
	final TripletFactory fact;
	Triplet head, tail;
	
	double perimeter, sumDist;
	boolean isSignalNotNoise;
	
	public MovingWindow(TrailE6WithOrigin trail) {
		this.trail = trail; 
		lasti = trail.size-1;
		minDist = 2; // m
		minSpeed = 2;
		maxPerimeter = 345;
		minValidSubsetSize = 4;
		fact = new TripletFactory();
		// next() records a Triplet, which reads fact, so it runs once fact is set.
		if ( fact.hasNext() ) fact.next();
		// The box starts as the factory's current three points A, B and C.
		reset(fact.latA, fact.latA, fact.lonA, fact.lonA);
		expandBoxToInclude(fact.latB, fact.lonB);
		expandBoxToInclude(fact.latC, fact.lonC);
		sumDist = fact.dAB+fact.dBC;
	}
	
	void push() {
		while ( perimeter < maxPerimeter && fact.hasNext() ) {
			fact.next(); 
			sumDist += fact.dBC;
			if ( ! contains(fact.latC, fact.lonC) ) {
				expandBoxToInclude(fact.latC, fact.lonC);
			}
			perimeter = perimeter();
		}
	}
	
	void pop() {
		for (;;) {
			Triplet old = head;
			head = head.next;
			old.next = null;
			head.prev = null;
			sumDist -= old.dAB;
			// a point strictly inside the box leaves the box unchanged
			if ( old.latA > minLatE6 
				&& old.latA < maxLatE6 
				&& old.lonA > minLonE6 
				&& old.lonA < maxLonE6 ) continue; 
			reset(head.latA, head.latA, head.lonA, head.lonA);
			for (Triplet t = head.next; t != null;  t = t.next) expandBoxToInclude(t.latA, t.lonA);
			expandBoxToInclude(fact.latB, fact.lonB);
			expandBoxToInclude(fact.latC, fact.lonC);
			perimeter = perimeter();
			// The negated test also returns when perimeter is NaN.
			if ( !(perimeter >= maxPerimeter) ) return;
		}
	}
	
	void caca() {
		push(); 
		while ( fact.hasNext() ) {
			
		}
	}
	
	/**
	 * ko is set if start's incoming segment is too fast, or any of the next minValidSubsetSize-1
	 * outgoing segments is too fast, or the list ends first. Otherwise end lies
	 * minValidSubsetSize-1 triplets after start.
	 */
	class Subset 
	{
		final Triplet start;
		Triplet end;
		boolean ko;
		Subset(Triplet start) {
			this.start = start;
			this.end = start;
			if ( start.speedAB > minSpeed ) { ko=true; return; }
			for (int i=1; i<minValidSubsetSize; i++) { 
				if (end.speedBC>minSpeed) { ko=true; return; }
				if (end.next == null) { ko=true; return; }
				end = end.next;
			}
		}	
	}
	
	class Triplet
	{
		final int cindex, latA, lonA, tA;
		final int latB, lonB, tB, dtAB;
		final int latC, lonC, tC, dtBC;	
		final double dAB, dBC; 
		final float bearingAB, bearingBC, angle; 
		final double speedAB, speedBC;
		/**
		 * Copies the factory's current fields, so it is built right after the factory advances. It
		 * links after prev, becomes the tail, and becomes the head when prev is null.
		 */
		Triplet(Triplet prev) {
			cindex = fact.cindex;
			latA = fact.latA; latB = fact.latB; latC = fact.latC;
			lonA = fact.lonA; lonB = fact.lonB; lonC = fact.lonC;
			tA = fact.tA; tB = fact.tB; tC = fact.tC;

			dAB = fact.dAB; dBC = fact.dBC; 	
			bearingAB = fact.bearingAB; bearingBC = fact.bearingBC;
			
			dtAB = fact.dtAB; dtBC = fact.dtBC;
			speedAB = fact.speedAB; speedBC = fact.speedBC;
			angle = fact.angle;
			
			this.prev = prev;
			if ( prev == null ) head = this;
			else prev.next = this;
			tail = this;
		}
		Triplet prev, next;
	}

	class TripletFactory
	{
		int cindex;
		int latA, lonA, tA;
		int latB = trail.getLatE6(0), lonB = trail.getLonE6(0), tB = trail.getTimestampRelativeToMidnight(0);
		int latC, lonC, tC;
		
		double dAB, dBC; 
		float bearingAB, bearingBC, angle; 
		int dtAB, dtBC;
		double speedAB, speedBC;
		
		/**
		 * Moves C from point 0 to the first point at least minDist away, or to the last point,
		 * without recording a Triplet.
		 */
		TripletFactory() {
			do {
				cindex++;
				latC = trail.getLatE6(cindex);
				lonC = trail.getLonE6(cindex);
				tC = trail.getTimestampRelativeToMidnight(cindex);
				dBC = EarthE6.meters(latB, lonB, latC, lonC);
			} while ( dBC < minDist && cindex < lasti );
			bearingBC = EarthE6.fastBearing(latB, lonB, latC, lonC);
			dtBC = tC - tB;
			speedBC = dBC*1000./dtBC;
		}
		
		boolean hasNext() { return cindex < lasti; }
		
		void next() {
			cindex++;
			
			latA = latB; lonA = lonB; tA = tB;
			latB = latC; lonB = lonC; tB = tC;
			latC = trail.getLatE6(cindex);
			lonC = trail.getLonE6(cindex);
			tC = trail.getTimestampRelativeToMidnight(cindex);
			
			dAB = dBC;
			dBC = EarthE6.meters(latB, lonB, latC, lonC);
			// If the trail ends while still within minDist, next() returns early, without updating
			// bearings or speeds and without recording a Triplet.
			while ( dBC < minDist ) {
				if ( ! hasNext() ) return; 
				cindex++;
				latC = trail.getLatE6(cindex);
				lonC = trail.getLonE6(cindex);
				tC = trail.getTimestampRelativeToMidnight(cindex);
				dBC = EarthE6.meters(latB, lonB, latC, lonC);
			}
			
			bearingAB = bearingBC;
			bearingBC = EarthE6.fastBearing(latB, lonB, latC, lonC);
			angle = Math.abs(bearingBC-bearingAB);
			if ( angle > 180 ) angle = 360-angle;
			
			dtAB = dtBC;
			dtBC = tC - tB;
			speedAB = speedBC;	
			speedBC = dBC*1000./dtBC;

			new Triplet(tail);
		}
	}  
}
