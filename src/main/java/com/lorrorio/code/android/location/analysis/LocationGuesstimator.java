/*
 * Maintains a position guesstimate from the working fixes CHiPs keeps. updateGuesstimate
 * extrapolates the last stored guesstimate to the requested time and builds a fresh estimate from
 * the newest working fix. It keeps one of them, or a weighted point between them, depending on how
 * their accuracy circles overlap. setLatestGuesstimate then recomputes speed and bearing against
 * the most significant earlier guesstimate, marks the result and stores it. The history is trimmed
 * to three minutes, and later extrapolations start from its newest entry.
 */
package com.lorrorio.code.android.location.analysis;

import com.lorrorio.code.android.location.buffers.NaiveLocations;
import com.lorrorio.code.lib.base.NullException;
import com.lorrorio.code.lib.base.TimeSortedSet;
import com.lorrorio.code.lib.geo.model.InvalidLocationException;
import com.lorrorio.code.lib.geo.model.TrailPositionEstimate;
import com.lorrorio.code.lib.math.MathUtils;

import java.util.logging.Logger;

public class LocationGuesstimator {
	private static final Logger log = Logger.getLogger( LocationGuesstimator.class.getName() );
	public static final long SAME_TIME = 500;
	public static final float SAME_BEARING = 30;
	public static final float SAME_SPEED = 0.5f;
	public static final float MOVING_ABOVE_DRIFT = 0.666f;
	public static final float PERIMETER_TO_DELAY = 0.08f; // ~500m -> 40s ; meaning small variance -> low latency
	public static final int SPEED_TO_DRIFT_TRANSFER_DELAY = 80; // (s) tickle down drift speed
	public static final float WALK_DRIFT_SPEED = 0.5555556f; // 2.0km/h
	public static final long OLDEST_GUESSTIMATE_MS = 3 * 60 * 1000;
	public static final float SAME_PLACE = 1f; // 1m
	/**
	 * An estimate whose overlap exceeds this value is taken outright in updateGuesstimate.
	 */
	final double overlap = 0.95;
	final TimeSortedSet<TrailPositionEstimate> lastGuesstimatesOnUpdate = new TimeSortedSet<TrailPositionEstimate>();

	protected TrailPositionEstimate setLatestGuesstimate( TrailPositionEstimate res ) throws InvalidLocationException {
		TrailPositionEstimate.checkLocation( res );
		Float guessedBearing = null;
		Float guessedSpeed = null;
		// The reported speed and bearing are set aside when valid, so they can override the
		// recomputed values if close enough.
		if( res.hasValidSpeedAndBearing( CHiPs.MIN_SPEED, CHiPs.TELEPORT_SPEED ) ) {
			guessedBearing = res.getBearing();
			guessedSpeed = res.getSpeed();
		}

		try {
			TrailPositionEstimate latest = findASignificantLatest( res, lastGuesstimatesOnUpdate );
			long delta = (res.getTimestamp() - latest.getTimestamp());
			// Within 500 ms of the chosen reference, the history is cleared and res is returned
			// without being marked or stored.
			if( delta < SAME_TIME ) {
				log.severe( "Time travel despite our best efforts" );
				lastGuesstimatesOnUpdate.clear();
				return res;
			}
			res.setSpeedAndBearing( delta, res.distanceTo( latest ), latest.bearingTo( res ) );
			if( guessedBearing != null ) {
				// Computes the signed angular gap folded into (-30, 330]. For example, a reported
				// 350° against a computed 10° gives (730 % 360) - 30 = -20, so |−20| < 30 and the
				// reported bearing is kept.
				if( Math.abs( ((guessedBearing + 360 - res.getBearing() + SAME_BEARING) % 360) - SAME_BEARING ) < SAME_BEARING ) {
					res.setBearing( guessedBearing );
				}
			}
			if( guessedSpeed != null && CHiPs.isValidSpeed( guessedSpeed ) ) {
				// Relative difference check: a reported 10 m/s against a computed 14 m/s gives 0.4
				// < 0.5, so 10 is kept.
				if( Math.abs( guessedSpeed - res.getSpeed() ) / guessedSpeed < SAME_SPEED ) {
					res.setSpeed( guessedSpeed );
				}
			}
			// The fix counts as moving only when its speed exceeds two-thirds of its drift speed.
			if( res.getSpeed() > res.getDrift() * MOVING_ABOVE_DRIFT ) {
				res.setMoving( true );
			} else {
				res.setMoving( false );
			}
		} catch( NullException ignore ) {
		}
		// Trimming follows only a successful add; the marked res is returned either way.
		if( lastGuesstimatesOnUpdate.add( res.setType( TrailPositionEstimate.TYPE_GUESSTIMATE ).setProvider( getClass().getSimpleName() ) ) ) {
			lastGuesstimatesOnUpdate.trimToTimeRange( OLDEST_GUESSTIMATE_MS );
		}
		return res;
	}

	/**
	 * Returns the history entry with the lowest gradeLatest, which must be below 69 × BAD_ACCURACY
	 * = 10350. Throws NullException when no entry qualifies, as with an empty history. Rejected
	 * candidates score 600, so they can still be chosen when nothing scores lower.
	 */
	public static TrailPositionEstimate findASignificantLatest( TrailPositionEstimate res,
	                                                            Iterable<? extends TrailPositionEstimate> raw ) throws NullException {
		TrailPositionEstimate latest = null;
		float latestGrade = CHiPs.BAD_ACCURACY * 69f;
		float newScore;
		for( TrailPositionEstimate loc : raw ) {
			if( (newScore = LocationGuesstimator.gradeLatest( res, loc, CHiPs.BAD_ACCURACY )) < latestGrade ) {
				latest = loc;
				latestGrade = newScore;
			}
		}
		if( latest == null ) {
			throw new NullException();
		}
		return latest;
	}

	/**
	 * Lower is better. A candidate within 1 m of loc, less than 500 ms before it (or after it), or
	 * implying teleport speed scores 4 × notRealAccuracy. Otherwise the score sums the candidate's
	 * capped accuracy, notRealAccuracy times the circle overlap, an age term, and the speed above
	 * loc's drift scaled against TELEPORT_SPEED.
	 */
	public static float gradeLatest( TrailPositionEstimate loc, TrailPositionEstimate cur, final float notRealAccuracy ) {
		float score = 0;
		float sig_m = loc.distanceTo( cur );
		if( sig_m < SAME_PLACE ) { //got to return something bad...
			return notRealAccuracy * 4f;
		}
		score += Math.min( cur.getAccuracy(), notRealAccuracy );
		double curOverlap = MathUtils.overlap( sig_m, loc.getAccuracy(), cur.getAccuracy() );
		score += notRealAccuracy * curOverlap;

		long deltaT = loc.getTimestamp() - cur.getTimestamp();
		if( deltaT < SAME_TIME ) { //got to return something bad...
			return notRealAccuracy * 4f;
		}
		// This is long division, so the term is 0 until deltaT reaches three minutes and
		// notRealAccuracy from then on.
		score += Math.min( deltaT / OLDEST_GUESSTIMATE_MS, 1 ) * notRealAccuracy;

		// deltaT is in milliseconds, so this yields metres per second; the 500 ms check above
		// keeps deltaT positive.
		float curSpeedInMs = sig_m * 1000 / deltaT;
		if( curSpeedInMs > CHiPs.TELEPORT_SPEED ) {
			return notRealAccuracy * 4f;
		}
		curSpeedInMs -= loc.getDrift();
		if( curSpeedInMs > 0 ) {
			score += curSpeedInMs / CHiPs.TELEPORT_SPEED * notRealAccuracy;
		}
		return score;
	}

	public TrailPositionEstimate extrapolate( long syncedTime ) throws InvalidLocationException, NullException {
		// A NullException from getLastSafe propagates; updateGuesstimate treats it as having no
		// previous estimate.
		return extrapolate( lastGuesstimatesOnUpdate.getLastSafe(), syncedTime );
	}

	public static TrailPositionEstimate extrapolate( TrailPositionEstimate last, long syncedTime ) throws InvalidLocationException {
		TrailPositionEstimate.checkLocation( last );
		TrailPositionEstimate extrapolation = last.extrapolateAt( syncedTime );
		return extrapolation.setType( TrailPositionEstimate.TYPE_GUESSTIMATE );
	}

	public TrailPositionEstimate updateGuesstimate( NaiveLocations naiveLocations, long syncedTime )
		throws InvalidLocationException, NullException {
		TrailPositionEstimate previousExtrapolate;
		try {
			previousExtrapolate = extrapolate( syncedTime );
			try {
				TrailPositionEstimate guesstimate = copyAndUpdateLast( naiveLocations, syncedTime );
				float sig_m = guesstimate.distanceTo( previousExtrapolate );
				float accuracyToPrevExtrapolate = guesstimate.getAccuracy();
				float accuracyOfPrevExtrapolate = previousExtrapolate.getAccuracy();
				double overlapFromLast = MathUtils.overlap( sig_m, accuracyToPrevExtrapolate, accuracyOfPrevExtrapolate );
				double overlapFromExtrapo = MathUtils.overlap( sig_m, accuracyOfPrevExtrapolate, accuracyToPrevExtrapolate );
				// An estimate is taken only when its overlap beats the other's and exceeds 0.95.
				// Ties and lower values fall through to the midway point.
				if( overlapFromLast > overlapFromExtrapo && overlapFromLast > overlap ) {
					return setLatestGuesstimate( guesstimate );
				}
				if( overlapFromExtrapo > overlapFromLast && overlapFromExtrapo > overlap ) {
					return setLatestGuesstimate( previousExtrapolate );
				}
				// The midway point moves toward the more accurate estimate, with the wider radius
				// as its accuracy. For example, a fresh accuracy of 30, a previous accuracy of 10
				// and a 40 m gap move it 30 m toward the extrapolation.
				final TrailPositionEstimate midway = guesstimate.moveBearingDistance( guesstimate.bearingTo( previousExtrapolate ),
					sig_m * (accuracyToPrevExtrapolate / (accuracyOfPrevExtrapolate + accuracyToPrevExtrapolate)) ).setAccuracy( Math.max( accuracyToPrevExtrapolate, accuracyOfPrevExtrapolate ) );
				return setLatestGuesstimate( midway );
			} catch( NullException ignore ) {
				log.severe( "WTF: valid extrapolate (we think) but empty buffer..." );
				return setLatestGuesstimate( previousExtrapolate );
			} catch( InvalidLocationException e ) {
				log.severe( "WTF: we computed shit " + e.getMessage() );
				return setLatestGuesstimate( previousExtrapolate );
			}
		} catch( InvalidLocationException e ) {
			// An invalid stored estimate clears the history, while a missing one is ignored. Both
			// fall through to a fresh estimate, whose NullException then reaches the caller.
			log.severe( "WTF: previous extrapolate " + e.getMessage() );
			lastGuesstimatesOnUpdate.clear(); //start from scratch
		} catch( NullException ignore ) {
			//nop
		}
		return setLatestGuesstimate( copyAndUpdateLast( naiveLocations, syncedTime ) );
	}

	/**
	 * Copies the newest working fix and attaches drift delay and drift speed from the working set.
	 * When the fix's time differs from syncedTime, it passes the elapsed seconds to driftAccuracy
	 * and then moves the timestamp.
	 */
	public TrailPositionEstimate copyAndUpdateLast( NaiveLocations naiveLocations, long syncedTime ) throws NullException {
		TrailPositionEstimate fuzzyLoc = new TrailPositionEstimate( naiveLocations.getLastSafe() )
			   .setDriftDelay( computeSpeedToDriftTransferDelay( naiveLocations ) )
			   .setDrift( computeDriftSpeed( naiveLocations ) );
		if( fuzzyLoc.getTimestamp() != syncedTime ) {
			fuzzyLoc.driftAccuracy( (syncedTime - fuzzyLoc.getTimestamp()) / 1000f ).setTimestamp( syncedTime );
		}
		return fuzzyLoc;
	}

	public static float computeSpeedToDriftTransferDelay( NaiveLocations naivePos ) {
		// For example, a 500 m narrowed perimeter gives 40; anything at or above 1000 m is capped
		// at 80.
		return Math.min(
			naivePos.getPerimeterOfBoundingBoxNarrowed() * PERIMETER_TO_DELAY,
			SPEED_TO_DRIFT_TRANSFER_DELAY
		);
	}

	public static float computeDriftSpeed( NaiveLocations naivePos ) {
		if( naivePos.size() < 2 ) {
			return WALK_DRIFT_SPEED;
		}
		// For example, an 800 m perimeter over a time range of 100000 gives 800 × 1000 / 100000 /
		// 8 = 1.0. At or above teleport speed, the walking drift is used instead.
		float calculatedSpeed = naivePos.getPerimeterOfBlurredBoundingBox() * 1000 / naivePos.timeRange() / 8f;
		if( calculatedSpeed < CHiPs.TELEPORT_SPEED ) {
			return calculatedSpeed;
		}
		return WALK_DRIFT_SPEED;
	}

}
