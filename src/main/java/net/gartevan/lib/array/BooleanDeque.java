/*
 * A growable boolean array: values is the backing store and size counts the live elements from
 * index 0, which stay within values.length. Instances are built empty, with a capacity, by copying
 * a range, or by wrapping a caller's array without copying. Only the first size elements are
 * written and read by serialization and toString.
 */
package net.gartevan.lib.array;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.RandomAccess;

import net.gartevan.lib.emptil.NoSuch;

public class BooleanDeque implements Externalizable, RandomAccess {
	
	private static final long	serialVersionUID	= 1L;
	
	private boolean[] values;
	private int size;
	
	
	/**
	 * Externalizable needs this public no-arg constructor to rebuild instances before readExternal
	 * fills them.
	 */
	public BooleanDeque() {
		values = NoSuch.BOOLEANS;
	}
	public BooleanDeque(int capacity) {
		values = new boolean[capacity];
	}
	
	
	public static BooleanDeque copy(boolean[] fullDeque, int firstElement, int size) {
		BooleanDeque re = new BooleanDeque();
		re.values = new boolean[size];
		System.arraycopy(fullDeque, firstElement, re.values, 0, size);
		re.size = size;
		return re;
	}
	/**
	 * Shares fullDeque: later writes through setUnsafe show up in the caller's array, until trim
	 * or ensureCapacity replaces it.
	 */
	public static BooleanDeque wrap(boolean[] fullDeque, int size) {
		if (size > fullDeque.length) {
			throw new IllegalArgumentException();
		}
		BooleanDeque re = new BooleanDeque();
		re.size = size;
		re.values = fullDeque;
		return re;
	}
	public static BooleanDeque wrapAll(boolean[] fullDeque) {
		if (fullDeque == null) {
			return new BooleanDeque();
		}
		return wrap(fullDeque, fullDeque.length);
	}
	
	public boolean isEmpty() {
		return size < 1;
	}
	
	/**
	 * Checks only the array bounds, not size, so indices between size and capacity read stale or
	 * default values.
	 */
	public boolean getUnsafe(int i) {
		return values[i];
	}
	/**
	 * Returns true only when the stored value actually changes.
	 */
	public boolean setUnsafe(int i, boolean v) {
		if (values[i] == v) {
			return false;
		}
		values[i] = v;
		return true;
	}
	
	
	public BooleanDeque trim() {
		if (size < values.length) {
			values = Arrays.copyOf(values, size);
		}
		return this;
	}
	public BooleanDeque ensureCapacity(int minCapacity) {
		if (minCapacity > values.length) {
			values = Arrays.copyOf(values, minCapacity);
		}
		return this;
	}
	
	public int size() {
		return size;
	}
	public int getCapacity() {
		return values.length;
	}
	
	
	@Override
	public void readExternal(ObjectInput i) throws IOException {
		// The new array is exactly size long, so any capacity held before deserialization is
		// dropped.
		values = new boolean[size = i.readInt()];
		for (int s = 0; s < size; s++) {
			values[s] = i.readBoolean();
		}
	}
	@Override
	public void writeExternal(ObjectOutput o) throws IOException {
		o.writeInt(size);
		for (int s = 0; s < size; s++) {
			o.writeBoolean(values[s]);
		}
	}
	
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("[");
		if (values != null && size > 0) {
			sb.append(values[0]);
			for (int s = 1; s < size; s++) {
				sb.append(", ").append(values[s]);
			}
		}
		return sb.append(']').toString();
	}
	
}
