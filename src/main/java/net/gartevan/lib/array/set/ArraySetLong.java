/*
 * Holds a set of long values in a growable primitive array. Members occupy id slots 0 to size-1,
 * and size, a short, caps the set at Short.MAX_VALUE. Lookups scan linearly through
 * Arrayz.indexOf. addUnique appends without a check, while the addSet methods skip values already
 * in the original prefix. Removal swaps the last value into the gap, so order is lost unless sort
 * is called, and intersection relies on both operands being sorted ascending. Serialization writes
 * a short count and then that many longs through the static writeExternal.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.Weighable;
import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.emptil.NoSuch;

public class ArraySetLong extends ArraySet<Long> implements Weighable {
	private static final long serialVersionUID = 1L;
	protected long[] id;
	public ArraySetLong() {
		super();
		this.id = NoSuch.LONGS;
	}
	/** Create a new ArraySet of custom length. 
	 * Use if a custom load factor is desired. */
	public ArraySetLong(int length) {
		super();
		this.id = new long[length];
	}
	public ArraySetLong(ArraySetLong array) {
		super();
		// Copies exactly size values, so the copy has no spare capacity.
		this.id = Arrays.copyOf(array.id, array.size());
		this.size = array.size;
	}
	protected ArraySetLong(long[] longs, int size) {
		super();
		// The given array is shared, not copied.
		this.id = longs;
		if (size > Short.MAX_VALUE) {
			throw new IllegalArgumentException("Use HashSet");
		}
		this.size = (short) size;
	}
	/** Don't forget to call trim() when you are done. */
	public static ArraySetLong wrap(final long[] longs, int size) {
		return new ArraySetLong(longs, size);
	}
	public static ArraySetLong copyOf(final long[] longs, int amount) {
		return new ArraySetLong(Arrays.copyOf(longs, amount), amount);
	}
	@Override
	public int capacity() {
		return id.length;
	}
	@Override
	public void prepare(int index) {
		if (index >= id.length) {
			int newLength = index + SIZE_INCREMENT;
			if (newLength > Short.MAX_VALUE) {
				// The limit follows from size being a short.
				throw new IllegalArgumentException("Too many object in array ("+id.length+" -> "+newLength+") : use HashSet");
			}
			this.id = Arrays.copyOf(id, newLength);
		}
	}
	public long[] unwrap(boolean requireExactSizedInvocation) {
		if (requireExactSizedInvocation || id.length == size) {
			return this.id;
		} else {
			return Arrays.copyOf(id, size);
		}
	}
	/**
	 * Always a fresh exact-length copy, whereas unwrap may return the backing array itself.
	 */
	public long[] copyOfIds() {
		return Arrays.copyOf(id, size);
	}
	@Override
	public int indexOf(int lowerBound, int upperBound, Object other) {
		return indexOf(lowerBound, upperBound, (long) other);
	}
	@Override
	protected Long getImpl(int index) {
		return id[index];
	}
	@Override
	protected void setImpl(int index, Long object) {
		// Unboxing a null Long here throws NullPointerException.
		id[index] = object;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		writeExternal(out, id, size);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException {
		size = in.readShort();
		// Replaces the content with an exactly sized array for the count read first.
		id = new long[size];
		for (int i = 0; i < size; i++) {
			id[i] = in.readLong();
		}
	}
	@Deprecated
	public ArraySetLong sort() {
		Arrays.sort(id, 0, size);
		return this;
	}

	@Override
	public ArraySetLong trim() {
		if (size < id.length) {
			this.id = Arrays.copyOf(id, size);
		}
		return this;
	}
	@Override
	public boolean remove(Object o) {
		return removeAtIndex(indexOf(o));
	}
	@Override
	public boolean removeAtIndex(int index) {
		if (index > -1 && index < size) {
			id[index] = id[size-1];
			size--;
			return true;
		} else {
			return false;
		}
	}
	public boolean removeAll(ArraySetLong c) {
		boolean modified = false;
	    for (long o : c) {
	        // Each value of c is looked up and removed on its own; the result is true if at least
	        // one was present.
	        modified |= remove(o);
	    }
	    return modified;
	}
	
	/** Compute the intersection of this and the other array.
	 * Both arrays must be sorted ascendingly. */
	public ArraySetLong intersection(ArraySetLong o) {
		// An empty operand short-circuits to a new empty set.
		if (size < 1 || o.size < 1) {
			return new ArraySetLong();
		} else {
			final ArraySetLong intersection;
			// The result never needs more slots than the smaller operand holds.
			if (size > o.size) {
				intersection = new ArraySetLong(o.size);
			} else {
				intersection = new ArraySetLong(size);
			}
			int thisCounter = 0;
			int otherCounter = 0;
			long thisObj = id[thisCounter];
			long otherObj = o.id[otherCounter];
			// Merge walk: the side with the smaller current value advances, and equal values are
			// kept while both sides advance; it ends once either side runs out. For [1,3,5,7] and
			// [3,4,7] it keeps 3 and 7 and stops when this is exhausted, giving [3,7].
			while (true) {
				if (thisObj > otherObj) {
					otherCounter++;
					if (otherCounter >= o.size) {
						break;
					}
					otherObj = o.id[otherCounter];
				} else if (thisObj < otherObj){
					thisCounter++;
					if (thisCounter < size) {
						thisObj = id[thisCounter];
					} else {
						break;
					}
				} else {
					//Equal
					intersection.addUnique(thisObj);
					thisCounter++;
					if (thisCounter >= size) {
						break;
					}
					otherCounter++;
					if (otherCounter >= o.size) {
						break;
					}
					thisObj = id[thisCounter];
					otherObj = o.id[otherCounter];
				}
			}
			return intersection;
		}
	}

	@Override
	public int indexOf(int lowerBound, int upperBound, long object) {
		return Arrayz.indexOf(lowerBound, upperBound, id, object);
	}
	
	@Override
	public int indexOf(long object) {
		return Arrayz.indexOf(0, size, id, object);
	}
	public boolean contains(long l) {
		// indexOf returns -1 when absent, so any index from 0 up means present.
		return (indexOf(l) > -1);
	}

	
	@Override
	public short addUnique(long object) {
		// Appends without a membership check and returns the new value's slot, which is the old
		// size.
		short index = size;
		prepare(size);
		id[size++] = object;
		return index;
	}
	
	public int findReverse(int start, long object) {
		// Scans downward from start inclusive and returns -1 if nothing at or below start matches.
		while (start >= 0 && id[start] != object) {
			start--;
		}
		return start;
	}
	@Override
	public long getLong(int position) {
		return id[position];
	}
	public boolean addSet(long[] additional) {
		final short origSize = this.size;
		boolean modified = false;
		if (additional != null) {
			for (long j : additional) {
				// Only the original prefix is searched, so a value repeated in additional is
				// appended each time; a null array leaves the set unchanged.
				if (Arrayz.indexOf(0, origSize, id, j) == -1) {
					prepare(this.size);
					id[this.size++] = j;
					modified = true;
				}
			}
		}
		return modified;
	}
	public boolean addSet(ArraySetLong additional) {
		final short origSize = size;
		boolean modified = false;
		for (short i = 0; i < additional.size; i++) {
			long j = additional.id[i];
			if (Arrayz.indexOf(0, origSize, id, j) == -1) {
				prepare(this.size);
				id[this.size++] = j;
				modified = true;
			}
		}
		return modified;
	}
	public boolean addAllLong(long[] additional) {
		boolean modified = false;
	    for (long o : additional) {
	        modified |= add(o);
	    }
	    return modified;
	}
	
	@Override
	public Long pop() {
		// Requires a non-empty set; the vacated slot keeps its value.
		return id[--size];
	}
	
	public static ArraySetLong wrapAll(final long[] ids) {
		if (ids == null) {
			return new ArraySetLong();
		} else {
			// The whole array becomes the content and is shared, not copied.
			return new ArraySetLong(ids, ids.length);
		}
	}
	@Override
	public int weigh() {
		// Eight bytes per value plus a fixed 22; 10 values weigh 102.
		return (size * 8) + 22;
	}
	public static void writeExternal(ObjectOutput out, long[] values) throws IOException {
		if (values == null) {
			out.writeShort(0);
		} else {
			writeExternal(out, values, values.length);
		}
	}
	public static void writeExternal(ObjectOutput out, long[] values, int size) throws IOException {
		if (size > Short.MAX_VALUE) {
			throw new IllegalArgumentException(size+" too large to be serialized in a compatible way");
		} else if (values == null ? size > 0 : size > values.length) {
			throw new IllegalArgumentException(size+" > "+(values == null ? 0 : values.length)+" (backing array length)");
		}
		final short s = (short) size;
		out.writeShort(s);
		for (short i = 0; i < s; i++) {
			out.writeLong(values[i]);
		}
	}
	public static long[] readExternalLong(ObjectInput in) throws IOException {
		// Reads the short count prefix, then exactly that many longs.
		return readExternalLong(in, in.readShort());
	}
	public static long[] readExternalLong(ObjectInput in, int s) throws IOException {
		// Reads exactly s longs with no count prefix of its own.
		final long[] longs = new long[s];
		for (int i = 0; i < s; i++) {
			longs[i] = in.readLong();
		}
		return longs;
	}
	
	@Override
	public Appendable debugPrint(Appendable out) throws IOException {
		super.debugPrint(out);
		debugPrint(out, size, id);
		return out;
	}
	public static void debugPrint(Appendable out, long[] array) throws IOException {
		if (array == null) {
			out.append(" null");
		} else {
			debugPrint(out, array.length, array);
		}
	}
	public static void debugPrint(Appendable out, int size, long[] array) throws IOException {
		for (int i = 0; i < size; i++) {
			// Starts a new line before values 0, 16, 32 and so on, and puts a tab before each
			// value.
			if (i % 16 == 0) {
				out.append('\n');
			}
			out.append('\t').append(Long.toString(array[i]));
		}
	}

}
