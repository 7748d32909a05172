/*
 * Gives callers ready-made empty values. The zero-length primitive and String arrays can be shared
 * because they hold nothing to change. array builds a fresh typed empty array by reflection, and
 * collection returns the JDK's shared empty list.
 */
package net.gartevan.lib.emptil;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;

/**
 * Shared empty arrays and collections, to stand for "nothing" without a null.
 */
public final class NoSuch {
	public static final boolean[] BOOLEANS = new boolean[0];
	public static final short[] SHORTS = new short[0];
	public static final int[] INTS = new int[0];
	public static final long[] LONGS = new long[0];
	public static final double[] DOUBLES = new double[0];
	public static final String[] STRINGS = new String[0];

	/**
	 * A new empty array of the given component type.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] array(Class<T> cls) {
		// Array.newInstance creates an array whose runtime type matches cls, so the unchecked cast
		// holds for reference types.
		return (T[]) Array.newInstance(cls, 0);
	}

	/**
	 * The shared immutable empty collection.
	 */
	public static <T> Collection<T> collection() {
		// Attempts to add to the returned collection throw UnsupportedOperationException.
		return Collections.emptyList();
	}
}
