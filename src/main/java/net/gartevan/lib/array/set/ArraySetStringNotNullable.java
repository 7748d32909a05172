/*
 * String set that rejects null elements and encodes each one as a plain UTF string with no null
 * marker. addUnique and set throw IllegalArgumentException for null before delegating. The static
 * writeExternal and readExternalString produce and read the same count-plus-UTF layout for bare
 * arrays.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

public class ArraySetStringNotNullable extends ArraySetString {

	private static final long serialVersionUID = 1L;
	
	
	@Deprecated
	public ArraySetStringNotNullable() {
		this(0);
	}
	
	/**
	 * nullable is not allowed at all
	 */
	public ArraySetStringNotNullable(int initSize) {
		super(initSize);
	}
	
	private ArraySetStringNotNullable(String[] id, int size) {
		super(id, size);
	}
	
	public static ArraySetStringNotNullable wrapAll(String[] elements) {
		if (elements == null) return new ArraySetStringNotNullable(0);
		return new ArraySetStringNotNullable(elements, elements.length);
	}
	
	public static ArraySetStringNotNullable make(Set<String> hashsetstrings) {
		if (hashsetstrings == null || hashsetstrings.isEmpty())
			return new ArraySetStringNotNullable(0);
		// Capacity equals the set size, which lets addUniqueNoPrepare append every element without
		// growth. A Set has no duplicates to filter.
		ArraySetStringNotNullable aArraySetString = new ArraySetStringNotNullable(hashsetstrings.size());
		for (String id : hashsetstrings)
			aArraySetString.addUniqueNoPrepare(id);
		return aArraySetString;
	}

	@Override
	protected String readString(ObjectInput in, short index, short total) throws IOException {
		// Reads only the UTF string, with no presence flag, matching writeString below.
		return in.readUTF();
	}

	@Override
	protected void writeString(String id, short index, ObjectOutput out) throws IOException {
		out.writeUTF(id);
	}
	
	/**
	 * nullable not allowed 
	 */
	@Override
	public short addUnique(String elem) {
		if (elem == null) throw new IllegalArgumentException();		
		return super.addUnique(elem);
	}
	/**
	 * nullable not allowed 
	 */
	@Override
	public String set(int index, String elem) {
		if (elem == null) throw new IllegalArgumentException();
		return super.set(index, elem);
	}
	
	public static void writeExternal(ObjectOutput out, String[] list) throws IOException {
		if (list == null) {
			out.writeShort(0);
			return;
		}
		writeExternal(out, list, list.length);
	}

	public static void writeExternal(ObjectOutput out, String[] list, int size) throws IOException {
		// The count is written as a short, so larger sizes are refused. A size below the array
		// length writes only that prefix.
		if (size > Short.MAX_VALUE) throw new IllegalArgumentException(size + " too large to be serialized in a compatible way");
		if (list == null && size > 0 || size > list.length) throw new IllegalArgumentException(size+" > "+list.length+" (backing array length)");
		short m = (short) size;
		out.writeShort(m);
		for (int i=0; i<m; i++)
			out.writeUTF(list[i]);
	}
	
	public static String[] readExternalString(ObjectInput in) throws IOException {
		short m = in.readShort();
		String[] list = new String[m];
		for (int i=0; i<m; i++)
			list[i] = in.readUTF();
		return list;
	}
	
	@Override
	public Appendable debugPrint(Appendable a) throws IOException {
		super.debugPrint(a);
		for (short i=0,m=size; i<m; i++) {
			// Starts a new line every 16 elements and puts a tab before each element.
			if ((i%16) == 0) a.append('\n');
			a.append('\t').append(id[i]);
		}
		return a;
	}
	
}
