/*
 * Holds one timed position: the circle kept by CirleE6 plus a client timestamp and a one-byte
 * provider code. Ordering uses the timestamp alone. Externalizing writes the circle's fields, then
 * the provider byte, then the timestamp, and the ObjectInput constructor reads them back in that
 * order.
 */
package net.gartevan.lib.geo.e6;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import net.gartevan.lib.time.CalendarPattern;

/**
 * Positions comprise a client-side timestamp, a circle and an enum-encoded location provider.
 */
public class PosE6 extends CirleE6 implements Comparable<PosE6> {

	private static final long serialVersionUID = 1L;

	private static final short DEFAULT_RADIUS = 0;

	private static final byte DEFAULT_PROVIDER = 0;

	final long timestamp;

	final byte src;

	public PosE6(int latE6, int lonE6, long timestamp) {
		this(latE6, lonE6, DEFAULT_RADIUS, DEFAULT_PROVIDER, timestamp);
	}

	public PosE6(int latE6, int lonE6, short r, byte src, long timestamp) {
		super(latE6, lonE6, r);
		this.timestamp = timestamp;
		this.src = src;
	}

	public PosE6(PointE6 p, short r, byte src, long timestamp) {
		this(p.latE6, p.lonE6, r, src, timestamp);
	}

	@Override
	public long getClientTimestamp() {
		return timestamp;
	}

	@Override
	public byte getLocationProviderCode() {
		return src;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(123);
		sb.append(getLatitude());
		sb.append(',');
		sb.append(getLongitude());
		sb.append('}');
		// An accuracy of 0 or less prints no "(Nm)" part.
		if (getAccuracyMeters()>0) {
			sb.append('(');
			sb.append(getAccuracyMeters());
			sb.append("m)");
		}
		return sb
				.append(" at ")
				.append(timestamp)
				.append(" (")
				.append(CalendarPattern.day(timestamp,
						CalendarPattern.defaultZoneId)).append(") ")
				.toString();
	}

	/**
	 * The provider code is not compared, so two positions that differ only by provider count as
	 * the same.
	 */
	public boolean same(PosE6 s) {
		return super.same(s) && timestamp == s.timestamp;
	}

	/**
	 * The reads must follow writeExternal's order (superclass fields, byte, long), or the fields
	 * come out shifted.
	 */
	public PosE6(ObjectInput ooi) throws IOException {
		super(ooi);
		this.src = ooi.readByte();
		this.timestamp = ooi.readLong();
	}

	/**
	 * Only coordinates and timestamp are taken from the source; radius and provider become 0.
	 */
	public PosE6(Zenwhere where) {
		this(where.getLatE6(), where.getLonE6(), where.getClientTimestamp());
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		out.writeByte(src);
		out.writeLong(timestamp);
	}

	@Override
	public int compareTo(PosE6 o) {
		// Compares instead of subtracting, so timestamps far apart cannot overflow an int result.
		long x = this.timestamp, y = o.timestamp;
		return x < y ? -1 : x > y ? 1 : 0;
	}
}
