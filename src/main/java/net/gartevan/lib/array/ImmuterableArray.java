/*
 * An IterableArray that may be filled in place after construction: elts is its backing array and n
 * counts the filled slots from index 0. The factories copy a collection, copy an array, wrap an
 * array without copying, or collect a map's non-null values in key order. setSafe checks the index
 * against capacity, while setUnsafe and addUnsafe do not check it.
 */
package net.gartevan.lib.array;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

public class ImmuterableArray<T> extends IterableArray<T> {
	
	private final static long	serialVersionUID	= -6132813911973501260L;
	
	protected ImmuterableArray(T[] a, int n) {
		super(a, n);
	}
	public ImmuterableArray(int i) {
		super(i);
	}
	
	public static <T> ImmuterableArray<T> from(Collection<T> c) {
		int n = c.size();
		ImmuterableArray<T> immuterable = new ImmuterableArray<T>(n);
		for (T elt: c) {
			immuterable.addUnsafe(elt);
		}
		return immuterable;
	}
	
	public static <T> ImmuterableArray<T> wrap(T[] a) {
		return new ImmuterableArray<>(a, a.length);
	}
	public static <T> ImmuterableArray<T> shallow(T[] a) {
		int n = a.length;
		ImmuterableArray<T> array = new ImmuterableArray<>(n);
		array.n = n;
		System.arraycopy(a, 0, array.elts, 0, n);
		return array;
	}
	
	/**
	 * Example: keys [a,b,c] where only a and c map to values give [va,vc]. The array is copied
	 * down to length n only when some value was null.
	 */
	public static <K, V> ImmuterableArray<V> extractNotNull(Map<K, V> map, K[] order) {
		int count = order.length;
		@SuppressWarnings("unchecked")
		V[] vals = (V[]) new Object[count];
		int n, i;
		i = n = 0;
		for (K key: order) {
			V value = map.get(key);
			if (value != null) {
				vals[i++] = value;
				n++;
			}
		}
		if (n == count) {
			return new ImmuterableArray<>(vals, n);
		} else {
			return new ImmuterableArray<>(Arrays.copyOf(vals, n), n);
		}
	}
	
	
	/**
	 * Writes within capacity, but n grows only when grow is set and n is below capacity. The
	 * result reports whether n grew.
	 */
	public boolean setSafe(T elt, int at, boolean grow) {
		check(at);
		elts[at] = elt;
		if (grow && n < elts.length) {
			n++;
			return true;
		}
		return false;
	}
	
	public void check(int at) {
		if (at < 0 || at >= elts.length) {
			throw new IllegalArgumentException("OOB " + at);
		}
	}
	
	/**
	 * Always increments n, even when at is below n and replaces an existing element.
	 */
	public void setUnsafe(T elt, int at) {
		elts[at] = elt;
		n++;
	}
	public void addUnsafe(T elt) {
		setUnsafe(elt, n);
	}
	
}
