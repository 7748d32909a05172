/*
 * String set that allows null elements by writing a boolean presence flag before each one: true
 * followed by the UTF string, or false alone for null. readString mirrors this. The static
 * readExternalString and writeExternal use the same layout for bare arrays. debugPrint lists the
 * used elements 16 to a line.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ArraySetStringNullable extends ArraySetString {

	private static final long serialVersionUID = 1L;
	
	
	@Deprecated
	public ArraySetStringNullable() {
		this(0);
	}
	
	/**
	 * nullable is allowed
	 */
	public ArraySetStringNullable(int initSize) {
		super(initSize);
	}
	
	private ArraySetStringNullable(String[] id, int size) {
		super(id, size);
	}
	
	public static ArraySetStringNullable wrapAll(String[] elements) {
		if (elements == null) return new ArraySetStringNullable(0);
		return new ArraySetStringNullable(elements, elements.length);
	}

	@Override
	protected String readString(ObjectInput in, short index, short total) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	@Override
	protected void writeString(String id, short index, ObjectOutput out) throws IOException {
		if (id != null) {
			out.writeBoolean(true);
			out.writeUTF(id);
		} else
			out.writeBoolean(false);
	}
	
	public static String[] readExternalString(ObjectInput in) throws IOException {
		short m = in.readShort();
		String[] list = new String[m];
		// Slots whose flag is false are left null, as allocated.
		for (int i=0; i<m; i++)
			if (in.readBoolean())
				list[i] = in.readUTF();
		return list;
	}


	public static void writeExternal(ObjectOutput out, String[] list) throws IOException {
		if (list == null) {
			out.writeShort(0);
			return;
		}
		writeExternal(out, list, list.length);
	}

	public static void writeExternal(ObjectOutput out, String[] list, int size) throws IOException {
		if (size > Short.MAX_VALUE) throw new IllegalArgumentException(size + " too large to be serialized in a compatible way");
		// Sizes above Short.MAX_VALUE cannot fit the 2-byte count. A size below the array length
		// writes only that prefix.
		if (list == null && size > 0 || size > list.length) throw new IllegalArgumentException(size+" > "+list.length+" (backing array length)");
		short m = (short) size;
		out.writeShort(m);
		for (int i=0; i<m; i++) {
			String id = list[i];
			if (id == null)
				out.writeBoolean(false);
			else {
				out.writeBoolean(true);
				out.writeUTF(id);
			}
		}
	}
	
	@Override
	public Appendable debugPrint(Appendable a) throws IOException {
		super.debugPrint(a);
		debugPrint(a, this.size, id);
		return a;
	}

	public static void debugPrint(Appendable a, String[] ext) throws IOException {
		if (ext == null)
			a.append(" null");
		else
			debugPrint(a, ext.length, ext);
	}

	public static void debugPrint(Appendable a, int length, String[] ext) throws IOException {
		for (int i=0,m=length; i<m; i++) {
			if ((i%16) == 0) a.append('\n');
			String id = ext[i];
			if (id == null)
				a.append('\t').append('\t');
			else
				a.append('\t').append(id);
		}
	}
}
