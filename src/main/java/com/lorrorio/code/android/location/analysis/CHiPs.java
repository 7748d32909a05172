/*
 * Filters a stream of position fixes. Each new fix is checked, then appended to a time-sorted raw
 * buffer capped at 20 entries and five minutes. The buffer is then used to rebuild a working set
 * of fixes judged plausible. updateVeryBadAccuracyAndRawSpread derives an accuracy cut-off from
 * the raw buffer's spread and time range, and sets veryBadAccuracy, which later calls use to
 * reject poor fixes early. The working set is kept as filtered when no consecutive pair moves at
 * teleport speed and the summed pair speeds stay modest; otherwise every fix is graded and at most
 * ten of the best are kept. Every outcome is reported as a TrafficTicket built from the buffers as
 * they stand.
 */
package com.lorrorio.code.android.location.analysis;

import android.location.Location;

import com.lorrorio.code.android.location.buffers.NaiveLocations;
import com.lorrorio.code.android.location.buffers.TimeSortedLocations;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.geo.hash.BoundingBox;
import com.lorrorio.code.lib.geo.model.InvalidLocationException;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.logging.Logger;

public class CHiPs {
	private static final Logger log = Logger.getLogger( CHiPs.class.getName() );
	private static final float SQRT2 = (float) Math.sqrt( 2.0 );
	/**
	 * Both bounds are exclusive in isValidSpeed, so a speed of exactly 1 km/h or 300 km/h is
	 * invalid.
	 */
	public static final float MIN_SPEED = .2777778f; //1km/h
	public static final float TELEPORT_SPEED = 83.333336f; //300km/h; above that, you are flying: get a plane already

	public static boolean hasValidSpeed( Location loc ) {
		return loc.hasSpeed() && isValidSpeed( loc.getSpeed() );
	}

	public static boolean isValidSpeed( float postuledSpeed ) {
		return postuledSpeed < TELEPORT_SPEED && postuledSpeed > MIN_SPEED;
	}


	public static final float VERY_BAD_ACCURACY_MIN = 400f;
	public static final float VERY_BAD_ACCURACY_MAX = 12000f;
	/**
	 * Recomputed on each accepted fix. It starts at the maximum so early fixes are not rejected by
	 * the spread check in addLocation.
	 */
	protected float veryBadAccuracy = VERY_BAD_ACCURACY_MAX;
	public static final float BAD_ACCURACY = 150f;

	public static final int WORKING_BUFFER_MAX_SIZE = 10;
	public static final int RAW_BUFFER_MAX_SIZE = 20;
	public static final long TOO_LONG_WITHOUT_UPDATES = 5 * 60 * 1000;

	public static final double OVERLAP = 0.95;

	protected final float badAccuracy = BAD_ACCURACY;
	protected final long tooLongWithoutUpdates = TOO_LONG_WITHOUT_UPDATES;
	protected final int maxWorkingSize = WORKING_BUFFER_MAX_SIZE;
	protected final int maxRawSize = RAW_BUFFER_MAX_SIZE;
	/**
	 * Raw bounding box widened by accuracy radii. It is null until a spread with non-zero
	 * perimeter is computed, and it is reset to null when the update fails.
	 */
	protected BoundingBox rawSpread = null;
	final TimeSortedLocations rawLocations;
	NaiveLocations currentLocations;

	public CHiPs( TimeSortedLocations rawLocations ) {
		this.rawLocations = rawLocations;
		currentLocations = new NaiveLocations();
	}

	/**
	 * Returns a ticket with ok false when the fix is invalid, is poor inside the known spread, is
	 * refused by the raw buffer, or the spread update fails. Only the ok-true paths replace
	 * currentLocations.
	 */
	public TrafficTicket addLocation( String latestProvider, TrailPositionEstimate loc ) {
		try {
			TrailPositionEstimate.checkLocation( loc );
		} catch( InvalidLocationException e ) {
			log.warning( "Chips caught invalid " + loc + ": " + e.getMessage() );
			return new TrafficTicket( false, latestProvider, this );
		}
		float currentAccuracyLimit;
		// A fix that lands inside the area already covered, with accuracy worse than
		// veryBadAccuracy, adds nothing, so it is rejected before any buffer changes.
		if( rawSpread != null && rawSpread.contains( loc.getLatitude(), loc.getLongitude() ) && loc.getAccuracy() > veryBadAccuracy ) {
			return new TrafficTicket( false, latestProvider, this );
		}
		if( !loc.hasValidSpeedAndBearing( MIN_SPEED, TELEPORT_SPEED ) ) {
			loc.resetSpeedAndBearing();
		}
		// Trimming and the spread update follow only a successful add; a refused add leaves all
		// state as it was.
		if( rawLocations.add( loc ) ) {
			rawLocations.trimToSize( RAW_BUFFER_MAX_SIZE );
			rawLocations.trimToTimeRange( TOO_LONG_WITHOUT_UPDATES );
			try {
				currentAccuracyLimit = updateVeryBadAccuracyAndRawSpread();
			} catch( NullException ignore ) {
				rawSpread = null;
				return new TrafficTicket( false, latestProvider, this );
			}
		} else {
			return new TrafficTicket( false, latestProvider, this );
		}


		TrailPositionEstimate previous;
		currentLocations = new NaiveLocations(); //get rid of previous
		// The 150 m floor keeps a tight spread from dropping ordinary fixes. For example, a 400 m
		// perimeter yields a cut-off of about 141 m, which is raised to 150.
		currentAccuracyLimit = Math.max( BAD_ACCURACY, currentAccuracyLimit ); // in case entire area is under bad Accuracy..
		for( TrailPositionEstimate cur : rawLocations ) {
			if( cur.getAccuracy() <= currentAccuracyLimit ) {
				currentLocations.add( cur );
			}
		}

		// Expected movement is derived from the blurred box perimeter over the working time range.
		// The summed pair speeds must stay below twice this value for the quick path.
		final float typicalSpeed = currentLocations.getPerimeterOfBlurredBoundingBox() * 500f / SQRT2 / currentLocations.timeRange();
		float speedSum = 0;
		boolean dropTeleports = true;
		Iterator<TrailPositionEstimate> it = currentLocations.iterator();
		if( it.hasNext() ) {
			previous = it.next();
			while( it.hasNext() ) {
				TrailPositionEstimate cur = it.next();
				// Timestamps are divided by 1000, so this speed is distance per second between
				// consecutive working fixes.
				float speed = previous.distanceTo( cur ) / ((cur.getTimestamp() - previous.getTimestamp()) / 1000f);
				if( speed < TELEPORT_SPEED ) {
					speedSum += speed;
				} else {
					Float curBearing;
					float bearingPrevious = previous.bearingTo( cur );
					if( (curBearing = cur.getBearing()) != null ) {
						Float delta = Math.abs( curBearing - bearingPrevious );
						if( delta > 30 ) {
							log.warning( "[CHIPS] unexpected bearing on new loc (+/-" + delta + "°) from: " + previous + ", to: " + cur );
						}
					}
					dropTeleports = false;
				}
				previous = cur;
			}
		} else {
			//currentLocations empty but rawLocations isn't
			currentLocations.add( rawLocations.getLast() );
			dropTeleports = true;
		}
		if( dropTeleports && speedSum < typicalSpeed * 2f ) {
			return new TrafficTicket( true, latestProvider, this );
		}

		int maxCurrentLoc = currentLocations.size();
		ArrayList<GradeLoc> grades = new ArrayList<GradeLoc>( maxCurrentLoc );
		// Grades are built in reverse index order, then sorted ascending so the lowest (best)
		// grade comes first. GradeLoc keeps the index so each fix can be fetched back.
		for( int i = maxCurrentLoc - 1; i >= 0; i-- ) {
			grades.add( new GradeLoc( i, grade( currentLocations.get( i ), currentLocations ) ) );
		}
		Collections.sort( grades );

		final NaiveLocations bestLocs = new NaiveLocations();
		int goodLocCount = 0;
		for( GradeLoc gradeLoc : grades ) {
			if( goodLocCount >= WORKING_BUFFER_MAX_SIZE ) {
				break;
			}
			TrailPositionEstimate cur = currentLocations.get( gradeLoc.locIndex );
			// The three best-graded fixes are always kept. After those, a fix needs a grade below
			// veryBadAccuracy, and at most ten fixes are kept in total.
			if( gradeLoc.grade < veryBadAccuracy || goodLocCount < 3 ) {
				bestLocs.add( cur );
				goodLocCount++;
			}
		}
		currentLocations = bestLocs;
		return new TrafficTicket( true, latestProvider, this );
	}

	protected float updateVeryBadAccuracyAndRawSpread() throws NullException {
		float extremeDelta;
		BoundingBox rawSpread = rawLocations.getBoundingBox();
		float deltaExtremes = rawSpread.perimeter();
		// When every raw fix sits at one point there is no spread to measure. The limit becomes
		// the newest fix's accuracy, at least 400 m, and that value is also returned as the
		// cut-off; rawSpread keeps its old value.
		if( deltaExtremes == 0 ) {
			return veryBadAccuracy = Math.max( VERY_BAD_ACCURACY_MIN, rawLocations.getLastSafe().getAccuracy() );
		}
		// From here the box includes accuracy radii. The first fix whose accuracy reaches an
		// eighth of this perimeter is removed, and the computation restarts on the smaller buffer.
		this.rawSpread = rawSpread = rawLocations.getBoundingBoxWithAccuracies();
		extremeDelta = rawSpread.perimeter() / 8f;
		Iterator<TrailPositionEstimate> it = rawLocations.iterator();
		while( it.hasNext() ) {
			if( it.next().getAccuracy() >= extremeDelta ) {
				it.remove();
				return updateVeryBadAccuracyAndRawSpread();
			}
		}
		// For example, a realistic speed of 46.7 m/s gives 400 + 36.7 × 11600 / 73.3 ≈ 6200 m. Any
		// speed at or under 10 m/s keeps the limit at 400.
		final float realisticSpeed = Math.min( 500f * deltaExtremes / SQRT2 / rawLocations.timeRange(), TELEPORT_SPEED );
		// grows linearly from VERY_BAD_ACCURACY_MIN above 10m/s up to VERY_BAD_ACCURACY_MAX at TELEPORT_SPEED
		veryBadAccuracy = VERY_BAD_ACCURACY_MIN + Math.max( realisticSpeed - 10, 0 ) * (VERY_BAD_ACCURACY_MAX - VERY_BAD_ACCURACY_MIN) / (TELEPORT_SPEED - 10);
		// The returned cut-off uses the plain box perimeter: a 400 m perimeter gives √2 × 100 ≈
		// 141 m.
		return SQRT2 * deltaExtremes / 4f;
	}

	/**
	 * Lower grades are better. The base is accuracy plus an age penalty worth the full weight for
	 * a fix five minutes older than the newest. Each fix in raw then adds how far loc's accuracy
	 * circle reaches past that fix's circle, plus a speed term scaled by weight / (TELEPORT_SPEED
	 * × size). The speed term is doubled at TELEPORT_SPEED for jumps at or above it. Returns 0
	 * when raw has no last fix.
	 */
	public float grade( TrailPositionEstimate loc, NaiveLocations raw ) {
		float accuracy = loc.getAccuracy();
		float deltaExtremes = raw.getPerimeterOfBlurredBoundingBox();
		float weight = Math.max( deltaExtremes / 8, raw.getWorstAccuracy() );
		float weightPerMs = weight / TOO_LONG_WITHOUT_UPDATES;
		float res;
		try {
			res = (raw.getLastSafe().getTimestamp() - loc.getTimestamp()) * weightPerMs + accuracy;
		} catch( NullException e ) {
			return 0;
		}
		weight /= TELEPORT_SPEED;
		weight /= raw.size();
		for( TrailPositionEstimate cur : raw ) {
			final float pastDist = accuracy - loc.distanceTo( cur ) - cur.getAccuracy();
			float curRes = res + Math.max( 0f, pastDist );
			// When loc is itself in raw, as in addLocation, distance and time are both zero. The
			// 0/0 gives NaN, the comparison fails, and the doubled term is added once for every
			// graded fix alike.
			final float speed = loc.distanceTo( cur ) / Math.abs( (cur.getTimestamp() - loc.getTimestamp()) / 1000f );
			if( speed < TELEPORT_SPEED ) {
				res = curRes + speed * weight;
			} else {
				res = curRes + TELEPORT_SPEED * weight * 2f;
			}
		}
		return res;
	}

	public TimeSortedLocations getRaw() {
		return rawLocations;
	}

	public NaiveLocations getCurrent() {
		return currentLocations;
	}

	/**
	 * Pairs a working-set index with its grade and orders by grade ascending. A NaN grade compares
	 * equal to everything.
	 */
	static class GradeLoc implements Comparable<GradeLoc> {
		final int locIndex;
		final float grade;

		public GradeLoc( int locIndex, float grade ) {
			this.locIndex = locIndex;
			this.grade = grade;
		}

		@Override
		public int compareTo( GradeLoc other ) {
			if( grade < other.grade ) {
				return -1;
			}
			if( grade > other.grade ) {
				return 1;
			}
			return 0;
		}
	}
}
