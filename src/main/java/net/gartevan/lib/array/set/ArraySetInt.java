/*
 * Keeps a set of int values in an unordered, growable primitive array. Members sit in ix slots 0
 * to size-1, and the slots after them are spare capacity that prepare grows and trim releases.
 * Because size is a short, a set holds at most Short.MAX_VALUE (32767) values. Lookups scan the
 * occupied prefix linearly through Arrayz.indexOf, and the addSet methods skip values already in
 * the set. addUnique appends without any search. Removal moves the last value into the gap, so
 * element order is not kept. The external form is a short count followed by that many ints, used
 * by both the instance and the static writeExternal methods.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.Weighable;
import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.emptil.NoSuch;
import net.gartevan.lib.io.json.JSONAppender;

/**
 * Adds specialization for int
 */
public class ArraySetInt extends ArraySet<Integer> implements Weighable {
	private static final long serialVersionUID = 1L;
	/**
	 * Backing array; only the first size slots hold members.
	 */
	protected int[] ix;
	public ArraySetInt() {
		super();
		this.ix = NoSuch.INTS;
	}
	/** Create a new ArraySet of custom length. 
	 * Use if a custom load factor is desired. */
	public ArraySetInt(int length) {
		super();
		if (length > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Too big");
		}
		// Starts empty with length slots preallocated; the check keeps capacity within the range a
		// short size can address.
		this.ix = new int[length];
	}
	/** Clone, but with custom capacity. If smaller length, content is truncated. */
	public ArraySetInt(ArraySetInt array, int length) {
		super();
		if (length > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Too big");
		}
		// Arrays.copyOf pads with zeros or truncates, and size is capped at the new length;
		// copying a set of 5 with length 3 keeps its first 3 values.
		this.ix = Arrays.copyOf(array.ix, length);
		this.size = (short) Math.min(length, array.size);
	}
	protected ArraySetInt(int[] ints, int size) {
		super();
		// The array is used as given, not copied, so writes through either reference show in the
		// other until prepare replaces it.
		this.ix = ints;
		if (size > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Too big");
		}
		this.size = (short) size;
	}
	/** Don't forget to call trim() when you are done. */
	public static ArraySetInt wrap(final int[] ints, int size) {
		return new ArraySetInt(ints, size);
	}
	/** Like wrap, but the whole array is taken as content */
	public static ArraySetInt wrapAll(final int[] ints) {
		if (ints == null) {
			return new ArraySetInt();
		} else {
			return new ArraySetInt(ints, ints.length);
		}
	}
	public static ArraySetInt copyOf(final int[] ints, int amount) {
		return new ArraySetInt(Arrays.copyOf(ints, amount), amount);
	}
	public static ArraySetInt copyOf(final ArraySetInt array) {
		return new ArraySetInt(Arrays.copyOf(array.ix, array.size), array.size);
	}
	@Override
	public int capacity() {
		return ix.length;
	}
	@Override
	public void prepare(int index) {
		if (index >= ix.length) {
			// Grows to index plus SIZE_INCREMENT rather than doubling, and stops at
			// Short.MAX_VALUE because size is a short.
			int newLength = index + SIZE_INCREMENT;
			if (newLength > Short.MAX_VALUE) {
				throw new IllegalArgumentException("Use HashSet");
			}
			this.ix = Arrays.copyOf(ix, newLength);
		}
	}
	public int[] unwrap(boolean requireExactSizedInvocation) {
		// With true, or when the array is already exactly size long, the backing array itself is
		// returned, including any slots past size; otherwise a fresh copy of the first size
		// values.
		if (requireExactSizedInvocation || ix.length == size) {
			return this.ix;
		} else {
			return Arrays.copyOf(ix, size);
		}
	}
	@Override
	public int indexOf(int lowerBound, int upperBound, Object other) {
		return indexOf(lowerBound, upperBound, (int) other);
	}
	@Override
	protected Integer getImpl(int index) {
		return ix[index];
	}
	@Override
	protected void setImpl(int index, Integer object) {
		ix[index] = (int) object;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(size);
		for (int i = 0; i < size; i++) {
			out.writeInt(ix[i]);
		}
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// Replaces the content with an exactly sized array holding the count read first.
		size = in.readShort();
		ix = new int[size];
		for (int i = 0; i < size; i++) {
			ix[i] = in.readInt();
		}
	}
	@Deprecated
	public ArraySetInt sort() {
		Arrays.sort(ix, 0, size);
		return this;
	}

	@Override
	public ArraySetInt trim() {
		if (size < ix.length) {
			this.ix = Arrays.copyOf(ix, size);
		}
		return this;
	}
	
	@Override
	public int indexOf(int lowerBound, int upperBound, int object) {
		return Arrayz.indexOf(lowerBound, upperBound, ix, object);
	}
	
	@Override
	public int indexOf(int object) {
		return Arrayz.indexOf(0, size, ix, object);
	}

	@Override
	public short addUnique(int object) {
		// No membership check, so the caller must know object is absent; the returned slot equals
		// the old size.
		short index = size;
		prepare(size);
		ix[size++] = object;
		return index;
	}
	
	public int findReverse(int start, int object) {
		// Scans downward from start inclusive and returns -1 when no slot at or below start
		// matches; start must be below capacity.
		while (start >= 0 && ix[start] != object) {
			start--;
		}
		return start;
	}
	@Override
	public int getInt(int position) {
		return ix[position];
	}
	public void addSet(int[] additional) {
		short origSize = size;
		for (int i : additional) {
			// Only the original prefix is searched, so a value repeated within additional is
			// appended each time it occurs.
			if (Arrayz.indexOf(0, origSize, ix, i) == -1) {
				prepare(size);
				ix[size++] = i;
			}
		}
	}
	public void addSet(ArraySetInt additional) {
		final short origSize = size;
		for (short i = 0; i < additional.size; i++) {
			int j = additional.ix[i];
			if (Arrayz.indexOf(0, origSize, ix, j) == -1) {
				prepare(size);
				ix[size++] = j;
			}
		}
	}
	public boolean addAllInt(int[] additional) {
		boolean modified = false;
	    for (int o : additional) {
	        modified |= add(o);
	    }
	    return modified;
	}
	
	@Override
	public Integer pop() {
		// Requires a non-empty set; the vacated slot keeps its value.
		return ix[--size];
	}
	
	@Override
	public boolean remove(Object o) {
		return removeAtIndex(indexOf(o));
	}
	@Override
	public boolean removeAtIndex(int index) {
		if (index > -1 && index < size) {
			// Overwrites the removed slot with the last value; removing index 1 from [4, 7, 9]
			// gives [4, 9].
			ix[index] = ix[size-1];
			size--;
			return true;
		} else {
			return false;
		}
	}
	@Override
	public int weigh() {
		// Estimated footprint of four bytes per value plus a fixed 22; 10 values weigh 62.
		return (size * 4) + 22;
	}
	
	public int first() {
		// Reads slot 0 without checking size, so the set must be non-empty.
		return this.ix[0];
	}
	
	public int last() {
		return this.ix[size-1];
	}
	
	public void toJson(JSONAppender<?> out) throws IOException {
		out.nextLevelArr(); {
			// Iterates the set as an Iterable, unboxing each Integer into one JSON array entry.
			for (int i : this) {
				out.nextEntry();
				out.writeValue(i);
			}
		} out.previousLevelArr();
	}
	
	public static void writeExternal(ObjectOutput out, int[] values) throws IOException {
		if (values == null) {
			out.writeShort(0);
		} else {
			writeExternal(out, values, values.length);
		}
	}
	public static void writeExternal(ObjectOutput out, int[] values, int size) throws IOException {
		if (size > Short.MAX_VALUE) {
			throw new IllegalArgumentException(size+" too large to be serialized in a compatible way");
		} else if (values == null ? size > 0 : size > values.length) {
			throw new IllegalArgumentException(size+" > "+(values == null ? 0 : values.length)+" (backing array length)");
		}
		final short s = (short) size;
		out.writeShort(s);
		for (short i = 0; i < s; i++) {
			out.writeInt(values[i]);
		}
	}
	public static int[] readExternalInt(ObjectInput in) throws IOException {
		final short s = in.readShort();
		final int[] ints = new int[s];
		for (short i = 0; i < s; i++) {
			ints[i] = in.readInt();
		}
		return ints;
	}
	
	@Override
	public Appendable debugPrint(Appendable out) throws IOException {
		super.debugPrint(out);
		debugPrint(out, size, ix);
		return out;
	}
	public static void debugPrint(Appendable out, int size, int[] array) throws IOException {
		for (int i = 0; i < size; i++) {
			// Starts a new line before values 0, 16, 32 and so on, and puts a tab before each
			// value.
			if (i % 16 == 0) {
				out.append('\n');
			}
			out.append('\t').append(Integer.toString(array[i]));
		}
	}

}
