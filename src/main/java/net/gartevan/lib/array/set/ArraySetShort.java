/*
 * Keeps a set of short values in a growable short array, capped at Short.MAX_VALUE. Only the first
 * size slots are in use. Growth goes through prepare, which addUnique, addSet and padAndSet call
 * with the index they are about to write, so that slot exists. Removal moves the last element into
 * the hole, so element order changes after removes. writeExternal and readExternal use a 2-byte
 * count followed by one 2-byte value per element, the same layout as the static writeExternalShort
 * and readExternalShort.
 */
package net.gartevan.lib.array.set;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import net.gartevan.lib.Weighable;
import net.gartevan.lib.array.Arrayz;
import net.gartevan.lib.emptil.NoSuch;

public class ArraySetShort extends ArraySet<Short> implements Weighable {

	private static final long serialVersionUID = 1L;
	/**
	 * Backing array; only indices below size hold elements, and later slots are spare capacity.
	 */
	protected short[] ix;
	
	public ArraySetShort() {
		ix = NoSuch.SHORTS;
	}

	public ArraySetShort(ObjectInput in) throws IOException {
		readExternal(in);
	}
	
	public ArraySetShort(int initCapacity) {
		this.ix = new short[initCapacity];
	}

	/**
	 * Be warned that only size <= Short.MAX_VALUE is allowed unfortunately.
	 */
	private ArraySetShort(short[] elements, int size) {
		// The given array becomes the backing array without a copy, so later writes by the caller
		// or the set show up in both.
		this.ix = elements;
		if (size > Short.MAX_VALUE)
			throw new IllegalArgumentException("Use HashSet");
		this.size = (short) size;
	}
	
	public static ArraySetShort wrap(short[] elements, int size) {
		return new ArraySetShort(elements, size);
	}
	
	public static ArraySetShort wrapAll(short[] elements) {
		if (elements == null) return new ArraySetShort();
		return new ArraySetShort(elements, elements.length);
	}
	
	public static ArraySetShort copyOf(short[] asmall, int usable) {
		// Copies only the first usable values, so the new set's capacity equals its size.
		return new ArraySetShort(Arrays.copyOf(asmall, usable), usable);
	}
	
	public static ArraySetShort copyOf(ArraySetShort orig) {
		return new ArraySetShort(Arrays.copyOf(orig.ix, orig.size), orig.size);
	}
	
	@Override
	public int capacity() {
		return ix.length;
	}
	
	@Override
	public void prepare(int optimalCapacity) {
		// The array grows only when the requested index would not fit. Adding SIZE_INCREMENT
		// leaves slack so that repeated appends do not copy every time. The cap check runs after
		// any growth.
		if (optimalCapacity >= ix.length) {
			ix = Arrays.copyOf(ix, (optimalCapacity+SIZE_INCREMENT));
		}
		if (ix.length > Short.MAX_VALUE)
			throw new IllegalArgumentException("Use HashSet");
	}

	public short[] unwrap(boolean autotrim) {
		// With autotrim false, a copy of length size is returned unless the array already has
		// exactly size slots. With true, the backing array itself comes back, spare slots
		// included.
		if (!autotrim && ix.length != size)
			return Arrays.copyOf(ix, size);
		return ix;
	}
	
	@Override
	public int indexOf(int fromIndex, int toIndexExclusive, Object obj) {
		// The cast unboxes a Short, so passing any other type throws ClassCastException.
		return indexOf(fromIndex, toIndexExclusive, (short)obj);
	}

	@Override
	protected Short getImpl(int n) {
		return ix[n];
	}
	
	@Override
	protected void setImpl(int n, Short elem) {
		ix[n] = elem;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort(size);
		for (int i=0; i<size; i++)
			out.writeShort(ix[i]);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException {
		// The array is allocated at exactly the read count, so a deserialized set has no spare
		// capacity.
		size = in.readShort();
		ix = new short[size];
		for (int i=0; i<size; i++)
			ix[i] = in.readShort();
	}
	
	public ArraySetShort sort() {
		Arrays.sort(ix, 0, size);
		return this;
	}
	
	/**
	 * Reduces the array to the size of the contained elements.
	 */
	@Override
	public ArraySetShort trim() {
		if (this.size < ix.length)
			this.ix = Arrays.copyOf(ix, this.size);
		return this;
	}
	
	@Override
	public boolean remove(Object obj) {
		return removeAtIndex(indexOf(obj));
	}
	@Override
	public boolean removeAtIndex(int index) {
		if (index > -1 && index < size) {
			// Overwrites the removed slot with the last element: [5, 7, 9] after removing index 0
			// becomes [9, 7] with size 2. An index of -1 from a failed indexOf returns false.
			ix[index] = ix[size-1];
			size--;
			return true;
		}
		return false;
	}

	@Override
	public int indexOf(int fromIndex, int toIndexExclusive, short id) {
		return Arrayz.indexOf(fromIndex, toIndexExclusive, ix, id);
	}

	@Override
	public int indexOf(short id) {
		return Arrayz.indexOf(0, size, ix, id);
	}
	
	@Override
	public short addUnique(short newId) {
		// Does not check for duplicates; the value is appended and its position returned.
		// prepare(size) ensures that slot size exists.
		short index = size;
		prepare(size);
		ix[size++] = newId;
		return index;
	}
	
	public int findReverse(int fromIndex, short id) {
		// Scans downward from fromIndex and returns the first match, or -1 once it passes index 0.
		// fromIndex must be below the array length.
		for (; fromIndex >= 0 && ix[fromIndex] != id; fromIndex--) {}
		return fromIndex;
	}

	@Override
	public short getShort(int n) {
		return ix[n];
	}
	
	public void addSet(short[] aUniqSet) {
		// Only the elements present before the call are searched, so the input must be free of
		// duplicates itself, or its repeats are appended more than once.
		int searchUntil = size;
		for (short uniq : aUniqSet) {
			if (Arrayz.indexOf(0, searchUntil, ix, uniq) == -1) {
				prepare(size);
				ix[size++] = uniq;
			}
		}
	}

	public void addSet(ArraySetShort aSet) {
		int searchUntil = size;
		int otherSize = aSet.size;
		for (int i=0; i<otherSize; i++) {
			short uniq = aSet.ix[i];
			if (Arrayz.indexOf(0, searchUntil, ix, uniq) == -1) {
				prepare(size);
				ix[size++] = uniq;
			}
		}
	}

	/**
	 * @return true if at least 1 was added (otherwise equals already existed).
	 */
	public boolean addAllShort(short[] vals) {
		boolean ret = false;
		// Uses |= so that every value is added even after one has succeeded.
		for (short s : vals)
			ret |= add(s);
		return ret;
	}

	@Override
	public Short pop() {
		// Size must be positive. The popped slot keeps its value but falls outside the used
		// prefix.
		return ix[--size];
	}
	
	@Override
	public void padAndSet(int index, Short elem) {
		// Past the end, the gap is filled with -1. For example, with size 2 and index 5, slots 2
		// to 4 become -1, slot 5 gets elem and size becomes 6.
		if (index >= size) {
			prepare(index);
			for (int i=size; i<index; i++)
				ix[i] = (short) -1;
			ix[index] = elem;
			size = (short) (index+1);
		} else
			ix[index] = elem;
	}

	public static ArraySetShort empty(int capacity) {
		ArraySetShort s = new ArraySetShort(capacity);
		// The result counts as full: each of its capacity slots holds -1 and size equals capacity.
		Arrays.fill(s.ix, (short) -1);
		s.setSize(capacity);
		return s;
	}

	@Override
	public int weigh() {
		// A fixed 22 plus 2 bytes per element; 10 elements weigh 42.
		int weight = 22;
		weight += 2*size;
		return weight;
	}


	public static short[] readExternalShort(ObjectInput in) throws IOException {
		short m = in.readShort();
		short[] elements = new short[m];
		for (int i=0; i<m; i++)
			elements[i] = in.readShort();
		return elements;
	}
	public static void writeExternalShort(ObjectOutput out, short[] elements) throws IOException {
		// A null array is written as a count of 0, which readExternalShort reads back as an empty
		// array rather than null.
		if (elements == null) {
			out.writeShort(0);
			return;
		}
		short m = (short) elements.length;
		out.writeShort(m);
		for (int i=0; i<m; i++)
			out.writeShort(elements[i]);
	}

}
