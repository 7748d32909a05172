/*
 * Describes a position whose defaults derive E6 coordinates (degrees times one million) from float
 * degrees and back. An implementer must override at least one of each pair, or the defaults call
 * each other endlessly. Other accessors throw until overridden. The write methods nest: a point is
 * two ints, a circle adds a short radius, and a position adds a provider byte and a long
 * timestamp.
 */
package net.gartevan.lib.geo.e6;

import java.io.IOException;
import java.io.ObjectOutput;

public interface Zenwhere {

	/*
	 * Plain accessors expected to be overridden
	 */
	default int getLatE6(){
		// Rounds to the nearest micro-degree: 12.5 becomes 12500000.
		return (int) Math.round(1E6*getLatitude());
	}

	default int getLonE6() {
		return (int) Math.round(1E6*getLongitude());
	}
	
	default float getLatitude(){
		return getLatE6()/1E6f;
	}
	
	default float getLongitude(){
		return getLonE6()/1E6f;
	}
	
	default short getRadius() {
		throw new UnsupportedOperationException();
	}

	default short getAccuracyMeters(){
		return getRadius();
	}

	/**
	 * Client-side timestamp of this position.
	 */
	default long getClientTimestamp() {
		throw new UnsupportedOperationException();
	}

	default byte getLocationProviderCode() {
		throw new UnsupportedOperationException();
	}
	
	default int getTimestampRelativeToMidnight() {
			throw new UnsupportedOperationException();
	}
	
	/**
	 * Only this index must be provided; the end index defaults to it, giving a single-point range.
	 */
	default int getTrailIndexFromIncluded() {
		throw new UnsupportedOperationException();
	}
	
	default int getTrailIndexToIncluded() {
		return getTrailIndexFromIncluded();
	}
	
	/**
	 * Appends to the given builder and returns it so calls can be chained.
	 */
	default StringBuilder toStringBuilder(StringBuilder sb){
		sb.append('{');
		sb.append(getClass().getSimpleName());
		sb.append(' ');
		sb.append(getLatitude());
		sb.append(",");
		sb.append(getLongitude());
		sb.append("}");
		return sb;
	}

	default void writePoint(ObjectOutput out) throws IOException {
		out.writeInt(getLatE6());
		out.writeInt(getLonE6());
	}
	
	default void writeCircle(ObjectOutput out) throws IOException {
		writePoint(out);
		out.writeShort(getRadius());
	}
	
	default void writePos(ObjectOutput out) throws IOException {
		writeCircle(out);
		out.writeByte(getLocationProviderCode());
		out.writeLong(getClientTimestamp());
	}

}
