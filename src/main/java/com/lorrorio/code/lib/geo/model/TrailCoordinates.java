/*
 * Holds one position in any of three forms: nullable float latitude and longitude, a numeric
 * geohash, or a base-32 geohash string (geo32). Accuracy, heading and speed are optional. compress
 * turns latitude and longitude, or the numeric geohash, into a 50-bit geo32 and drops the other
 * forms. decompress decodes latitude and longitude back from geo32, or else from the numeric
 * geohash, and keeps geo32. getLatitude and getLongitude decode geo32 when the float fields are
 * null, so readers get a position whichever form is stored. equals and hashCode compare the stored
 * forms rather than decoded positions, so a compressed and an uncompressed copy of one point are
 * not equal.
 */
package com.lorrorio.code.lib.geo.model;

import com.lorrorio.code.lib.geo.GeoPlottable;
import com.lorrorio.code.lib.geo.hash.YetAnotherGeoHasher;
import com.lorrorio.code.lib.json.JsonSpawn;

/**
 * Represent a position on earth, <b>not</b> necessarily valid
 */
public class TrailCoordinates implements JsonSpawn, GeoPlottable {
  /**
   * getGeohashBase32 reads geo32 as 5 bits per character, so 50 bits gives a 10-character string.
   */
  private static final int GEOHASH_PRECISION = 50;

  private static final long serialVersionUID = 7323997436682198635L;
  /**
   * Null until set, and nulled again by compress; getLatitude falls back to decoding geo32.
   */
  private Float latitude = null;
  private Float longitude = null;
  protected Float accuracy = null;
  protected Float heading = null;
  protected Float speed = null;
  /**
   * No setter here; compress and decompress read it, and compress clears it.
   */
  protected Long geohash = null;
  protected String geo32 = null;

  /**
   * Leaves every field null; TrailPositionEstimate's protected constructor builds on it.
   */
  protected TrailCoordinates() {

  }

  public TrailCoordinates(float latitude, float longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  /**
   * Copies every field; all are boxed numbers or a String, so the copy shares no mutable state
   * with the source.
   */
  public TrailCoordinates(TrailCoordinates coordinates) {
    accuracy = coordinates.accuracy;
    geo32 = coordinates.geo32;
    geohash = coordinates.geohash;
    heading = coordinates.heading;
    latitude = coordinates.latitude;
    longitude = coordinates.longitude;
    speed = coordinates.speed;
  }

  /**
   * Only geo32 is set; the getters decode latitude and longitude from it on each call.
   */
  public TrailCoordinates(String geo32) {
    this.geo32 = geo32;
  }

  public TrailCoordinates(float latitude, float longitude, Float accuracy) {
    this(latitude, longitude);
    this.accuracy = accuracy;
  }

  public TrailCoordinates(String geo32, Float accuracy) {
    this(geo32);
    this.accuracy = accuracy;
  }

  @Override
  public String toString() {
    // Only non-null fields are printed, so a fully empty object prints "[]".
    StringBuilder sb = new StringBuilder("[");
    if (latitude != null)
      sb.append("lat=").append(latitude).append(", ");
    if (longitude != null)
      sb.append("lon=").append(longitude).append(", ");
    if (accuracy != null)
      sb.append("acc=").append(accuracy).append(", ");
    if (heading != null)
      sb.append("heading=").append(heading).append(", ");
    if (speed != null)
      sb.append("speed=").append(speed).append(", ");
    if (geohash != null)
      sb.append("geohash=").append(geohash).append(", ");
    if (geo32 != null)
      sb.append("geo32=").append(geo32);
    return sb.append("]").toString();
  }

  public TrailCoordinates compress() {
    // An existing geo32 is kept as is and no re-encoding happens, but the other forms are still
    // cleared below.
    if (geo32 == null) {
      if (latitude != null && longitude != null) {
        // Degrees are scaled to integer millionths with truncation toward zero before encoding,
        // e.g. 1.5 becomes 1500000.
        geo32 = YetAnotherGeoHasher.toBase32(YetAnotherGeoHasher.encode((int) (latitude * 1000000),
            (int) (longitude * 1000000), GEOHASH_PRECISION), GEOHASH_PRECISION);
      } else if (geohash != null) {
        geo32 = YetAnotherGeoHasher.toBase32(geohash, GEOHASH_PRECISION);
      } else {
        // There is nothing to encode, so the object is returned unchanged, including a lone
        // latitude or longitude.
        return this;
      }
    }
    // Once geo32 exists, the position is held only to the precision of the 50-bit cell.
    latitude = null;
    longitude = null;
    geohash = null;
    return this;
  }

  public TrailCoordinates decompress() {
    // geo32 has priority over the numeric geohash, and it stays set, so afterwards both forms are
    // present.
    if (geo32 != null) {
      final float[] ll = YetAnotherGeoHasher.decodeGeohash(geo32);
      latitude = ll[0];
      longitude = ll[1];
      return this;
    }
    if (geohash != null) {
      // The numeric geohash is rendered at 60 bits before decoding, which is finer than the 50
      // bits compress uses.
      final float[] ll = YetAnotherGeoHasher.decodeGeohash(YetAnotherGeoHasher.toBase32(geohash, 60));
      latitude = ll[0];
      longitude = ll[1];
      return this;
    }
    return this;
  }

  public String getGeohashBase32() {
    return getGeohashBase32(GEOHASH_PRECISION);
  }

  public String getGeo32() {
    return geo32;
  }

  public String getGeohashBase32(int bitsPrecision) {
    // A stored geo32 that is long enough is truncated: 25 bits on a 10-character geo32 gives its
    // first 5 characters, and 27 bits also gives 5, since the division truncates.
    if (geo32 != null && (geo32.length() * 5) >= bitsPrecision) {
      return geo32.substring(0, bitsPrecision / 5);
    }
    // Otherwise encodes from the float fields; if latitude or longitude is null, unboxing throws
    // NullPointerException.
    return YetAnotherGeoHasher.toBase32(YetAnotherGeoHasher.encode((int) (latitude * 1000000),
        (int) (longitude * 1000000), bitsPrecision), bitsPrecision);
  }

  public boolean isValid() {
    // Any geo32 or numeric geohash counts as valid without being decoded; the ±90/±180 range is
    // checked only on the latitude/longitude path.
    if (geo32 == null
        && !(latitude != null && longitude != null && Math.abs(latitude) <= 90
            && Math.abs(longitude) <= 180) && geohash == null)
      return false;
    return true;
  }

  public int latE6() {
    // Multiplies in double and, unlike getLatitude, does not decode geo32; a null latitude throws
    // NullPointerException.
    return (int) (latitude.doubleValue() * 1e6);
  }

  public int lonE6() {
    return (int) (longitude.doubleValue() * 1e6);
  }

  public TrailCoordinates setLatitude(float latitude) {
    this.latitude = latitude;
    return this;
  }

  public TrailCoordinates setLongitude(float longitude) {
    this.longitude = longitude;
    return this;
  }

  public TrailCoordinates setAccuracy(Float accuracy) {
    this.accuracy = accuracy;
    return this;
  }

  public TrailCoordinates setHeading(Float heading) {
    this.heading = heading;
    return this;
  }

  public TrailCoordinates setSpeed(Float speed) {
    this.speed = speed;
    return this;
  }

  public float getLatitude() {
    // The numeric geohash is not consulted here; with neither latitude nor geo32 the result is 0.
    if (latitude == null) {
      if (geo32 == null)
        return 0f;
      return YetAnotherGeoHasher.decodeGeohash(geo32)[0];
    }
    return latitude;
  }

  public float getLongitude() {
    if (longitude == null) {
      if (geo32 == null)
        return 0f;
      return YetAnotherGeoHasher.decodeGeohash(geo32)[1];
    }
    return longitude;
  }

  public Float getAccuracy() {
    return accuracy;
  }

  public Float getHeading() {
    return heading;
  }

  public Float getSpeed() {
    return speed;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof TrailCoordinates))
      return false;
    TrailCoordinates other = (TrailCoordinates) obj;
    // Each of the five stored fields must be null on both sides or equal, and heading and speed
    // are ignored. Float.equals compares bit patterns, so NaN equals NaN while 0.0 and -0.0
    // differ.
    if (accuracy != null && other.accuracy != null) {
      if (!accuracy.equals(other.accuracy))
        return false;
    } else if (accuracy != null || other.accuracy != null) {
      return false;
    }
    if (geohash != null && other.geohash != null) {
      if (!geohash.equals(other.geohash))
        return false;
    } else if (geohash != null || other.geohash != null) {
      return false;
    }
    if (geo32 != null && other.geo32 != null) {
      if (!geo32.equals(other.geo32))
        return false;
    } else if (geo32 != null || other.geo32 != null) {
      return false;
    }
    if (latitude != null && other.latitude != null) {
      if (!latitude.equals(other.latitude))
        return false;
    } else if (latitude != null || other.latitude != null) {
      return false;
    }
    if (longitude != null && other.longitude != null) {
      if (!longitude.equals(other.longitude))
        return false;
    } else if (longitude != null || other.longitude != null) {
      return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Uses exactly the fields equals compares, so equal objects hash alike.
    int result = accuracy != null ? accuracy.hashCode() : 0;
    result = 31 * result + (geohash != null ? geohash.hashCode() : 0);
    result = 31 * result + (geo32 != null ? geo32.hashCode() : 0);
    result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
    result = 31 * result + (longitude != null ? longitude.hashCode() : 0);
    return result;
  }

  @Override
  public TrailCoordinates clone() throws CloneNotSupportedException {
    // A field-by-field copy from Object.clone; the fields are immutable values, so nothing needs a
    // deeper copy.
    return (TrailCoordinates) super.clone();
  }

  @Override
  public boolean hasLatLng() {
    // A numeric geohash alone reports false even though isValid accepts it.
    return (latitude != null && longitude != null) || geo32 != null;
  }
}
