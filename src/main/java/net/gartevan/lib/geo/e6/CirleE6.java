/*
 * Extends a point with a short radius. The radius takes part in same() and is serialized as a
 * short after the point's two ints.
 */
package net.gartevan.lib.geo.e6;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CirleE6 extends PointE6 {
	private static final long serialVersionUID = 1L;
	final short radius;

	CirleE6(int latE6, int lonE6, short radius) {
		super(latE6, lonE6);
		this.radius = radius;
	}

	@Override
	public short getRadius() {
		return radius;
	}

	public boolean same(CirleE6 point2) {
		return super.same(point2) && radius == point2.radius;
	}

	public CirleE6(ObjectInput in) throws IOException {
		super(in);
		radius = in.readShort();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// Follows the superclass fields, which matches the read order of the ObjectInput
		// constructor.
		out.writeShort(radius);
	}

	@Override
	public int weigh() {
		return 16;
	}

}
