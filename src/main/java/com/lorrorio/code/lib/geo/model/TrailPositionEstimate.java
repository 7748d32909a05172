/*
 * Wraps a TrailCoordinates with a millisecond timestamp and device metadata: battery, provider,
 * drift, type, a moving flag and a server timestamp. Every positional getter and setter delegates
 * to the coordinates. extrapolateElapsed projects a copy forward in time. A moving estimate with
 * speed and bearing advances along its bearing, with speed decaying linearly to zero over
 * driftDelay seconds when that is set. Any other estimate stays in place and only widens its
 * accuracy by the drift rate. Distances and bearings come from FlatSphericalEarth, and equals and
 * hashCode look only at the timestamp and the coordinates.
 */
package com.lorrorio.code.lib.geo.model;

import com.lorrorio.code.lib.geo.earth.FlatSphericalEarth;
import com.lorrorio.code.lib.json.JsonSpawn;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.gartevan.lib.geo.e6.Zenwhere;

/**
 * Holds all information related to a user's position on earth, even an estimate
 * 
 */
public class TrailPositionEstimate implements JsonSpawn, Location, Zenwhere {
  /**
   * getType maps an unset type to TYPE_UNKNOWN; TrailMatcher drops types above TYPE_RAW.
   */
  public static final int TYPE_UNKNOWN = 0;
  public static final int TYPE_RAW = 1;
  public static final int TYPE_GUESSTIMATE = 2;

  /**
   * getAccuracy and getRadius fall back to this when the coordinates have no accuracy;
   * checkLocation does not.
   */
  public static final float ACCURACY_DEFAULT = 33;

  private static final long serialVersionUID = 1162842584428484105L;
  protected TrailCoordinates coords;
  protected long timestamp;
  protected Float bPercent;
  protected Boolean move;
  /**
   * Rate added to accuracy for each elapsed second in driftAccuracy.
   */
  protected Float drift;
  /**
   * Seconds over which extrapolateElapsed brings the speed down to zero.
   */
  protected Float driftDelay;
  protected Integer type;
  protected String provider;
  /**
   * Set only by the four-argument geo32 constructor.
   */
  protected byte pheSrc;
  protected Integer bStatus;
  protected Integer bPlugged;
  protected Integer bTemperature;
  protected Long t;
  protected String meta;
  protected Integer anInt;

  /**
   * Gives the delegating accessors a non-null coordinates object to write into.
   */
  protected TrailPositionEstimate() {
    coords = new TrailCoordinates();
  }

  public TrailPositionEstimate(float latitude, float longitude, Float accuracy, long timestamp) {
    coords = new TrailCoordinates(latitude, longitude, accuracy);
    this.timestamp = timestamp;
  }

  public TrailPositionEstimate(String geo32, Float accuracy, long timestamp) {
    this();
    coords.geo32 = geo32;
    coords.accuracy = accuracy;
    this.timestamp = timestamp;
  }

  public TrailPositionEstimate(String geo32, Float accuracy, long timestamp, byte pheSrc) {
    this();
    coords.geo32 = geo32;
    coords.accuracy = accuracy;
    this.timestamp = timestamp;
    this.pheSrc = pheSrc;
    // Decodes geo32 right away so the latitude and longitude fields are filled in.
    decompress();
  }

  public TrailPositionEstimate(TrailPositionEstimate tpe) {
    // Copies the coordinates into a new object. pheSrc, t, meta and anInt are not copied, so
    // copies made by extrapolateElapsed lack them.
    coords = new TrailCoordinates(tpe.coords);
    bPercent = tpe.bPercent;
    bStatus = tpe.bStatus;
    bPlugged = tpe.bPlugged;
    bTemperature = tpe.bTemperature;
    drift = tpe.drift;
    driftDelay = tpe.driftDelay;
    move = tpe.move;
    provider = tpe.provider;
    timestamp = tpe.timestamp;
    type = tpe.type;
  }

  public TrailPositionEstimate(TrailCoordinates coordinates, long timestamp) {
    coords = new TrailCoordinates(coordinates);
    this.timestamp = timestamp;
  }

  public byte getProviderLocationType() {
    return pheSrc;
  }

  @Override
  public String toString() {
    // A null move flag adds no motion text.
    String str = coords.toString() + " (" + timestamp + ")";
    if (move != null)
      if (move) {
        str += " is moving";
      } else {
        str += " not moving";
      }
    if (coords.getSpeed() != null) {
      str += " at " + coords.getSpeed() + "m/s";
    }
    if (coords.getHeading() != null) {
      str += " to " + coords.getHeading();
    }
    if (drift != null) {
      str += ", drifting at " + drift;
    }
    return str;
  }

  public TrailPositionEstimate setType(int type) {
    this.type = type;
    return this;
  }

  public TrailPositionEstimate setProvider(String provider) {
    this.provider = provider;
    return this;
  }

  public TrailPositionEstimate setBatteryInformations(Float bPercent, Integer bStatus, Integer bPlugged,
      Integer bTemperature) {
    this.bPercent = bPercent;
    this.bStatus = bStatus;
    this.bPlugged = bPlugged;
    this.bTemperature = bTemperature;
    return this;
  }

  public TrailPositionEstimate compress() {
    if (coords != null) {
      coords.compress();
    }
    return this;
  }

  public TrailPositionEstimate decompress() {
    if (coords != null) {
      coords.decompress();
    }
    return this;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof TrailPositionEstimate)) {
      return false;
    }
    final TrailPositionEstimate that = (TrailPositionEstimate) obj;
    // Metadata such as battery, provider and type is not compared; two estimates match on
    // timestamp plus TrailCoordinates.equals alone.
    if (this.timestamp != that.timestamp) {
      return false;
    }
    if (this.coords == null && that.coords == null) {
      return true;
    }
    if (this.coords != null && that.coords != null && this.coords.equals(that.coords)) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    return 31 * Long.hashCode(timestamp) + (coords == null ? 0 : coords.hashCode());
  }

  public boolean isValid() {
    // A timestamp of zero or less is invalid, as are coordinates that fail
    // TrailCoordinates.isValid.
    if (coords == null || !coords.isValid() || timestamp <= 0) {
      return false;
    }
    return true;
  }

  @Override
  public long getTimestamp() {
    return timestamp;
  }

  public TrailPositionEstimate setTimestamp(long timestamp) {
    this.timestamp = timestamp;
    return this;
  }

  public TrailCoordinates getCoordinates() {
    return coords;
  }

  public Float getBatteryLevel() {
    return bPercent;
  }

  public Float getDrift() {
    return drift;
  }

  public TrailPositionEstimate setDrift(Float drift) {
    this.drift = drift;
    return this;
  }

  public Float getDriftDelay() {
    return driftDelay;
  }

  public TrailPositionEstimate setDriftDelay(Float driftDelay) {
    this.driftDelay = driftDelay;
    return this;
  }

  public boolean isFlaggedMoving() {
    return move != null && move;
  }

  public boolean hasSpeedAndBearing() {
    // Reads the raw fields directly, so speed or heading set to null on the coordinates makes this
    // false.
    return (coords.speed != null && coords.heading != null);
  }

  public TrailPositionEstimate setMoving(Boolean move) {
    this.move = move;
    return this;
  }

  public void resetSpeedAndBearing() {
    coords.speed = null;
    coords.heading = null;
    // Clearing move too means a later extrapolation treats the estimate as stationary.
    move = null;
  }

  /**
   * @param elapsed
   *        (ms)
   */
  public void setSpeedAndBearing(long elapsed, float distance, float bearing) {
    // Converts milliseconds to seconds: 100 over 20000 ms gives 5. A zero elapsed gives Infinity
    // in float division, or NaN when distance is also zero.
    coords.speed = distance * 1000f / elapsed;
    coords.heading = bearing;
  }

  /**
   * @param elapsed
   *        (s)
   */
  public TrailPositionEstimate driftAccuracy(float elapsed) {
    if (drift != null && drift > 0 && elapsed > 0) {
      // Example: drift 0.5 over 10 s adds 5. A null accuracy with positive drift throws
      // NullPointerException on unboxing.
      coords.accuracy += drift * elapsed;
    }
    return this;
  }

  /**
   * @param timestamp
   *        (ms)
   */
  public TrailPositionEstimate extrapolateAt(long timestamp) {
    // A timestamp at or before this one gives an unmoved copy at the current timestamp.
    return extrapolateElapsed(timestamp - this.timestamp);
  }

  /**
   * @param elapsed
   *        (ms)
   */
  public TrailPositionEstimate extrapolateElapsed(long elapsed) {
    if (elapsed <= 0) {
      // A non-positive elapsed still returns a fresh copy, so callers may always modify the
      // result.
      return new TrailPositionEstimate(this);
    }
    final TrailPositionEstimate copy = new TrailPositionEstimate(this);
    copy.timestamp += elapsed;
    // Elapsed time in seconds, used for speed, distance and drift.
    final float e = elapsed / 1000f;
    if (hasSpeedAndBearing() && isFlaggedMoving()) {
      if (driftDelay == null) {
        // Constant speed: 5 m/s for 4 s moves the copy 20 along the bearing.
        return copy.moveBearingDistance(getBearing(), e * getSpeed());
      }
      final float dd = driftDelay;
      // Linear decay: speed 10, driftDelay 4 and 2 s elapsed leave 10 × (2/4) = 5; at 4 s or more
      // the result is 0.
      final float speed = getSpeed() * (Math.max(0f, (dd - e) / dd));
      final float endDelay = Math.min(e, dd) / 2f;
      // Distance is the area under the decaying speed: for the 2 s case (10 + 5) × 1 = 15, and for
      // 6 s 10 × 2 = 20, after which the copy is stopped.
      final float s = (getSpeed() + speed) * endDelay;
      copy.moveBearingDistance(getBearing(), s);
      if (speed == 0) {
        copy.resetSpeedAndBearing();
      } else {
        copy.setSpeed(speed);
      }
      // Only the time beyond the travelled half-interval widens accuracy, e.g. 2 − 1 = 1 s in the
      // 2 s case.
      copy.driftAccuracy(e - endDelay);
      return copy;
    } else {
      // An estimate that is stationary or lacks speed or bearing widens its accuracy over the full
      // elapsed time and is explicitly marked not moving.
      copy.driftAccuracy(e);
      copy.setMoving(false);
      return copy;
    }
  }

  public TrailPositionEstimate moveBearingDistance(float bearing, float distance) {
    FlatSphericalEarth.moveBearingDistance(this, bearing, distance);
    return this;
  }

  public TrailPositionEstimate moveDxDy(double dx, double dy) {
    FlatSphericalEarth.moveDxDy(this, dx, dy);
    return this;
  }

  public static void checkLocation(TrailPositionEstimate tpe) throws InvalidLocationException {
    // Exactly (0, 0) is treated as a missing position, because the getters return 0 when nothing
    // is stored.
    if (!tpe.hasLatLng() || (tpe.getLatitude() == 0 && tpe.getLongitude() == 0)) {
      throw new InvalidLocationException(tpe + " has no valid latitude, longitude or geohash");
    }
    // Checks the raw accuracy, so the ACCURACY_DEFAULT fallback of getAccuracy does not satisfy
    // this check.
    if (tpe.coords.getAccuracy() == null) {
      throw new InvalidLocationException(tpe + " has no accuracy");
    }
    double lat = tpe.getLatitude();
    double lng = tpe.getLongitude();
    // The negated form also rejects NaN, for which both comparisons are false.
    if (!(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
      throw new InvalidLocationException("stupid latLng: " + tpe);
    }
  }

  /**
   * Check that some information are available
   */
  public boolean hasValidSpeedAndBearing(float minSpeed, float maxSpeed) {
    // Both bounds are strict, so a speed equal to minSpeed or maxSpeed fails.
    return (this.getSpeed() != null && this.getHeading() != null && this.getSpeed() > minSpeed && this.getSpeed() < maxSpeed);
  }

  public boolean hasBearing() {
    return getHeading() != null;
  }

  public boolean hasAccuracy() {
    return coords.getAccuracy() != null;
  }

  public Float getBearing() {
    return coords.getHeading();
  }

  public Float getSpeed() {
    return coords.getSpeed();
  }

  public float distanceTo(TrailPositionEstimate tpe) {
    return FlatSphericalEarth.fastDistance(this, tpe);
  }

  public float bearingTo(TrailPositionEstimate tpe) {
    return FlatSphericalEarth.fastBearing(this, tpe);
  }

  public TrailPositionEstimate setBearing(float bearing) {
    coords.setHeading(bearing);
    return this;
  }

  public String getProvider() {
    return provider;
  }

  @Override
  public float getLatitude() {
    return coords.getLatitude();
  }

  @Override
  public float getLongitude() {
    return coords.getLongitude();
  }

  @Override
  public boolean hasLatLng() {
    return coords.hasLatLng();
  }

  @Override
  public TrailPositionEstimate setLatitude(float latitude) {
    coords.setLatitude(latitude);
    return this;
  }

  @Override
  public TrailPositionEstimate setLongitude(float longitude) {
    coords.setLongitude(longitude);
    return this;
  }

  @Override
  public Float getAccuracy() {
    // Never null; an estimate without accuracy reports ACCURACY_DEFAULT.
    return hasAccuracy() ? coords.getAccuracy() : ACCURACY_DEFAULT;
  }

  @Override
  public TrailPositionEstimate setAccuracy(Float accuracy) {
    coords.setAccuracy(accuracy);
    return this;
  }

  @Override
  public Float getHeading() {
    return coords.getHeading();
  }

  @Override
  public TrailPositionEstimate setHeading(Float heading) {
    coords.setHeading(heading);
    return this;
  }

  @Override
  public TrailPositionEstimate setSpeed(Float speed) {
    coords.setSpeed(speed);
    return this;
  }

  @Override
  public TrailPositionEstimate clone() throws CloneNotSupportedException {
    TrailPositionEstimate tpe = (TrailPositionEstimate) super.clone();
    // Clones the coordinates too, so moving the clone leaves the original in place.
    tpe.coords = coords.clone();
    return tpe;
  }

  public int getType() {
    return (this.type == null) ? TYPE_UNKNOWN : this.type;
  }

  public static Set<String> geo32(int bitsPrecision, Iterable<TrailPositionEstimate> iterable) {
    // Duplicate prefixes collapse into one entry. Each element needs a long enough geo32 or both
    // latitude and longitude, otherwise getGeohashBase32 throws.
    final HashSet<String> hs = new HashSet<>();
    for (Iterator<TrailPositionEstimate> iterator = iterable.iterator(); iterator.hasNext();) {
      final TrailPositionEstimate te = iterator.next();
      hs.add(te.getCoordinates().getGeohashBase32(bitsPrecision));
    }
    return hs;
  }

  public TrailPositionEstimate setServerTimestamp(long tsMs) {
    this.t = tsMs;
    return this;
  }

  public Long getServerTimestamp() {
    return t;
  }

  @Deprecated
  public Integer getbStatus() {
    return bStatus;
  }

  @Deprecated
  public Integer getbPlugged() {
    return bPlugged;
  }

  /**
   * Packs plugged and status into one value; status 2 and 5 get bit 0x20 when
   * plugged is unknown
   */
  @Deprecated
  public Integer getBatteryMeta() {
    if (bStatus == null && bPlugged == null) {
      return null;
    }
    // The first check means bStatus is non-null whenever bPlugged is null; status 5 with unknown
    // plugging gives 5 | 0x20 = 37.
    if (bPlugged == null) {
      if (bStatus != 2 && bStatus != 5) {
        return bStatus;
      }
      return bStatus | 0x20;
    }
    // Shift binds before OR: plugged 1 and status 2 give 0x12 = 18. A null bStatus with a non-null
    // bPlugged throws NullPointerException on unboxing.
    return bPlugged << 4 | bStatus;
  }

  public Integer getbTemperature() {
    return bTemperature;
  }

  public String getMeta() {
    return meta;
  }

  public TrailPositionEstimate setMeta(String meta) {
    this.meta = meta;
    return this;
  }

  public Integer getAnInt() {
    return anInt;
  }

  public TrailPositionEstimate setAnInt(Integer anInt) {
    this.anInt = anInt;
    return this;
  }

  // From Zenwhere

  @Override
  public long getClientTimestamp() {
    return getTimestamp();
  }

  @Override
  public short getRadius() {
    // Rounds the accuracy, or ACCURACY_DEFAULT, to the nearest whole number: 12.5 becomes 13.
    return (short) Math.round(getAccuracy());
  }

  @Override
  public byte getLocationProviderCode() {
    // The type value is narrowed to a byte and sent as the provider code.
    return (byte) getType();
  }

}
