/*
 * A map from long ids to values kept in two parallel arrays, where slots below size hold the
 * entries. put appends at size, and remove fills the freed slot with the last entry, so entry
 * order is not kept.
 */
package net.gartevan.lib.array;

import java.util.Arrays;

public class IdBiMap<T> {

	long[] id;
	T[] val;
	int size;

	@SuppressWarnings("unchecked")
	public IdBiMap(long[] id, T[] val, int size, int newSize) {
		if (newSize > id.length) {
			this.id = new long[newSize];
			System.arraycopy(id, 0, this.id, 0, size);
		} else {
			this.id = id;
		}
		if (newSize > val.length) {
			this.val = (T[]) new Object[newSize];
			System.arraycopy(val, 0, this.val, 0, size);
		} else {
			this.val = val;
		}
		this.size = size;
	}
	/**
	 * Adds newSize slots to each array, beyond its current length.
	 */
	public IdBiMap<T> enlarge(int newSize) {
		id	= Arrays.copyOf(id, id.length + newSize);
		val	= Arrays.copyOf(val, val.length + newSize);
		return this;
	}

	public int size() {
		return size;
	}
	public boolean isEmpty() {
		return size == 0;
	}

	public T get(long id) {
		int i = Arrayz.indexOf(0, this.id, id);
		if (i > -1) {
			return val[i];
		}
		return null;
	}
	/**
	 * Has no capacity check: size must be below both array lengths, for example after enlarge.
	 */
	public void put(long id, T val) {
		this.id[size] = id;
		this.val[size++] = val;
	}
	public T remove(long id) {
		int i = Arrayz.indexOf(0, size, this.id, id);
		if (i > -1) {
			T removed = val[i];
			// move the last entry into the freed slot
			this.id[i]	= this.id[size - 1];
			this.val[i]	= this.val[size - 1];
			this.val[size - 1]	= null;
			--size;
			return removed;
		}
		return null;
	}

}
