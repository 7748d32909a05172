/*
 * Holds an immutable point in E6 degrees that is compared by value through same() and written as
 * two ints, latitude first.
 */
package net.gartevan.lib.geo.e6;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;

import net.gartevan.lib.Weighable;

public class PointE6 implements Zenwhere, Serializable, Weighable {
	private static final long serialVersionUID = 1L;

	@Override
	public int getLatE6() {
		return latE6;
	}

	@Override
	public int getLonE6() {
		return lonE6;
	}

	final int latE6, lonE6;

	public PointE6(int latE6, int lonE6) {
		this.latE6 = latE6;
		this.lonE6 = lonE6;
	}

	public boolean same(PointE6 point2) {
		// A null argument gives false instead of an exception.
		return point2 != null && point2.latE6 == latE6 && point2.lonE6 == lonE6;
	}

	public PointE6(ObjectInput in) throws IOException {
		latE6 = in.readInt();
		lonE6 = in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(latE6);
		out.writeInt(lonE6);
	}

	public static boolean invalidLatLng(int latE6, int lonE6) {
		int absLat = Math.abs(latE6);
		int absLon = Math.abs(lonE6);
		// Also rejects points within 2 degrees of 0,0 on both axes. (1000000, 1500000) is invalid,
		// while (1000000, 3000000) is not.
		return absLat < 2e6 && absLon < 2e6 || absLat > 90e6 || absLon > 180e6;
	}

	@Override
	public String toString() {
		return getClass().getName() + " [" + latE6 + "," + lonE6 + "]";
	}

	@Override
	public int weigh() {
		return 16;
	}

}
