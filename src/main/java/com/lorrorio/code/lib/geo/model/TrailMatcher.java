/*
 * Feeds position fixes one at a time through a filter, an adaptive accuracy threshold and a
 * trajectory step that records the first and last accepted timestamps. Fixes whose type is above
 * TYPE_RAW are dropped. A fix less accurate than the threshold doubles the threshold and is kept
 * out of the trajectory. An acceptable fix pulls the threshold back toward its own accuracy, never
 * below 40. The process methods return true for every fix that passes the filter, even when only
 * the threshold changed.
 */
package com.lorrorio.code.lib.geo.model;

import com.lorrorio.code.lib.base.TimestampedData;

import java.io.Serializable;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Matches a series of trail position estimates
 * 
 */

public class TrailMatcher implements TimestampedData, Serializable {
  public static final float BAD_ACCURACY_DEFAULT = 40f;
  public static final float TOO_FAST = 300f; // m/s

  private static final long serialVersionUID = 1L;

  private static final Logger log = Logger.getLogger(TrailMatcher.class.getName());

  /**
   * Zero means no fix has been accepted yet, so a fix with timestamp 0 never sets it.
   */
  protected long minT;
  protected long maxT;

  /**
   * Shared state between process and relaxBadAccuracy; it starts at 40.
   */
  protected float badAccuracy = BAD_ACCURACY_DEFAULT;

  /**
   * @return true on change
   */
  public boolean process(Iterable<TrailPositionEstimate> iterable) {
    boolean changed = false;
    for (Iterator<TrailPositionEstimate> iterator = iterable.iterator(); iterator.hasNext();) {
      TrailPositionEstimate tpe = iterator.next();
      // The |= keeps true once any fix reports a change, and every element is still processed.
      changed |= process(tpe.getLatitude(), tpe.getLongitude(), tpe.getAccuracy(), tpe.getTimestamp(), tpe.getSpeed(),
          tpe.getType());
    }
    return changed;
  }

  /**
   * @return true on change
   */
  public boolean process(float latitude, float longitude, float accuracy, long timestamp, Float speed, int type) {
    if (filterOut(latitude, longitude, accuracy, timestamp, type)) {
      return false;
    }
    if (accuracy > badAccuracy) {
      // Example: with the threshold at 40, a fix of accuracy 50 raises the threshold to 80 and is
      // not recorded.
      badAccuracy *= 2;
      log.fine("Bad accuracy " + badAccuracy + " because of " + latitude + "; " + longitude);
      return true;
    }
    relaxBadAccuracy(accuracy);
    // A missing speed is passed on as 0.
    updateTrajectory(latitude, longitude, accuracy, timestamp, speed == null ? 0f : speed);
    return true;
  }

  protected boolean filterOut(float latitude, float longitude, float accuracy, long timestamp, int type) {
    // Only TYPE_UNKNOWN, TYPE_RAW and negative types get through, so guesstimates are dropped.
    if (type > TrailPositionEstimate.TYPE_RAW) { // Filtering out too obvious (?)
      log.fine("Trivially filtering not raw position");
      return true;
    }
    return false;
  }

  protected void updateTrajectory(float latitude, float longitude, float accuracy, long timestamp, float speed) {
    // Records the first accepted timestamp rather than the smallest; maxT only grows.
    if (minT == 0) {
      minT = timestamp;
    }
    if (timestamp > maxT) {
      maxT = timestamp;
    }
  }

  protected void relaxBadAccuracy(float accuracy) {
    // Weighted average with the new accuracy counting twice: 80 and 10 give 33.3, which is raised
    // to 40; 80 and 70 give 73.3.
    badAccuracy = Math.max(BAD_ACCURACY_DEFAULT, (badAccuracy + 2 * accuracy) / 3);
  }

  @Override
  public long getTimestamp() {
    return getLastTime();
  }

  public long getFirstTime() {
    return minT;
  }

  public long getLastTime() {
    return maxT;
  }

}
