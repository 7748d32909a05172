/*
 * Static helpers for plain Java arrays: linear searches, order-preserving subsequence tests,
 * merging two sequences into one that keeps both orders, copying ranges, and building resized
 * copies with one element inserted or removed. Most searches come as a pair, where the short form
 * passes the array length to a form that takes an explicit exclusive limit, and the contains,
 * merge and remove methods are built on those searches. Apart from removeRandorder and
 * copyRangeFrom, which write into the array they are given, the methods return new arrays or one
 * of their inputs unchanged.
 */
package net.gartevan.lib.array;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

public class Arrayz {
	
	/**
	 * Finds the first element equal to o in [n, length), fills its slot with the last live element
	 * and nulls that last slot, so order is lost and the caller must shrink its own count.
	 * Example: [a,b,c] with length 3, removing a, gives [c,b,null].
	 */
	public static <T> boolean removeRandorder(int n, int length, T[] array, Object o) {
		int nth = indexOf(n, length, array, o);
		if (nth == -1) {
			return false;
		}
		int lastIndex = length - 1;
		if (nth < lastIndex) {
			array[nth] = array[lastIndex];
		}
		array[lastIndex] = null;
		return true;
	}
	
	public static int indexOf(int i, boolean[] array, boolean bool) {
		return indexOf(i, array.length, array, bool);
	}
	/**
	 * Scans from i up to limit (exclusive) and returns the first matching index, or -1. The same
	 * scan repeats below for each primitive type; i at or beyond limit returns -1 at once.
	 */
	public static int indexOf(int i, int limit, boolean[] array, boolean bool) {
		while (i < limit) {
			if (array[i] == bool) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static int indexOf(int i, int[] array, int cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	public static int indexOf(int i, int limit, int[] array, int cmp) {
		while (i < limit) {
			if (array[i] == cmp) {
				return i;
			}
			i++;
		}
		return -1;
	}

	
	public static int indexOf(int i, long[] array, long cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	public static int indexOf(int i, int limit, long[] array, long cmp) {
		while (i < limit) {
			if (array[i] == cmp) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static int indexOf(int i, short[] array, short cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	public static int indexOf(int i, int limit, short[] array, short cmp) {
		while (i < limit) {
			if (array[i] == cmp) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static int indexOf(int i, byte[] array, byte cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	public static int indexOf(int i, int limit, byte[] array, byte cmp) {
		while (i < limit) {
			if (array[i] == cmp) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static int indexOf(int i, double[] array, double cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	public static int indexOf(int i, int limit, double[] array, double cmp) {
		while (i < limit) {
			if (array[i] == cmp) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public static <T>int indexOf(int i, T[] array, Object cmp) {
		return indexOf(i, array.length, array, cmp);
	}
	/**
	 * Matches with Objects.equals, so a null cmp finds the first null slot.
	 */
	public static <T> int indexOf(int i, int limit, T[] array, Object cmp) {
		while (i < limit) {
			if (Objects.equals(array[i], cmp)) {
				return i;
			}
			i++;
		}
		return -1;
	}

	
	/**
	 * Greedy match: j never moves back, so p's elements must appear in q in the same order, though
	 * gaps are allowed. Example: p=[1,3], q=[1,2,3] gives true, and p=[3,1] gives false. An empty
	 * p always gives true.
	 */
	public static boolean isSubsequenceOf(final long[] p, final long[] q) {
		if (p.length > q.length) {
			return false;
		}
		int i = 0;
		int j = 0;
		op: while (i < p.length) {
			long c = p[i];
			while (j < q.length) {
				if (c == q[j]) {
					j++;
					i++;
					continue op;
				}
				j++;
			}
			return false;
		}
		return true;
	}
	
	
	public static boolean isSubsequenceOf(final int[] p, final int[] q) {
		if (p.length > q.length) {
			return false;
		}
		int i = 0;
		int j = 0;
		op: while (i < p.length) {
			long	c = p[i];
			while (j < q.length) {
				if (c == q[j]) {
					j++;
					i++;
					continue op;
				}
				j++;
			}
			return false;
		}
		return true;
	}
	
	
	/**
	 * Compares by reference (==), walking store from j and advancing k in substore on each hit,
	 * then returns the index in substore of the last element matched, or -1 if none was. Example:
	 * substore [a,b,c] from i=0 and store [a,x,b] from j=0 give 1.
	 */
	public static <T> int searchLastIndexOfSubsequenceIn(final T[] substore, int i, final T[] store, int j) {
		int k = i;
		while (k < substore.length && j < store.length) {
			if (substore[k] == store[j]) {
				k++;
			}
			j++;
		}
		if (k == i) {
			return -1;
		}
		return k - 1;
	}
	
	
	/**
	 * If one input already contains the other as a subsequence, that input is returned as it is.
	 * Otherwise both are walked in step: a shared head is written once, and a differing head is
	 * written from the side whose value does not occur later in the other array. Example:
	 * p=[1,2,4] and q=[1,3,4] merge to [1,3,2,4].
	 */
	public static long[] mergeSequenceTrivial(long[] p, long[] q, int maxScatter) {
		if (isSubsequenceOf(p, q)) {
			return q;
		}
		if (isSubsequenceOf(q, p)) {
			return p;
		}
		int i = 0;
		int j = 0;
		int k = 0;
		int pl = p.length;
		int ql = q.length;
		long r[] = new long[pl + ql];
		while (i < pl && j < ql) {
			long c = p[i];
			if (c == q[j]) {
				r[k++] = c;
				i++;
				j++;
				continue;
			}
			// iq and ip show whether each current head occurs later in the other array, which
			// decides which head can go first without breaking either order.
			int iq = indexOf(j, q, c);
			int ip = indexOf(i, p, q[j]);
			if (ip == -1) {
				r[k++] = q[j++];
				continue;
			}
			if (iq == -1) {
				r[k++] = p[i++];
				continue;
			}
			// Both heads occur later in the other array, so no single order keeps both inputs;
			// null signals the conflict.
			return null;
		}
		// append the remaining tail of either input
		while (i < pl) {
			r[k++] = p[i++];
		}
		while (j < ql) {
			r[k++] = q[j++];
		}
		// The merge must save more than maxScatter slots through shared elements. In the example
		// above r has 6 slots and k is 4: maxScatter 1 returns the 4 elements, while maxScatter 2
		// returns null.
		if (k < r.length - maxScatter) {
			return Arrays.copyOf(r, k);
		}
		return null;
	}
	
	
	/**
	 * Same merge as the long version, for int arrays.
	 */
	public static int[] mergeTrivial(int[] p, int[] q, int maxScatter) {
		if (isSubsequenceOf(p, q)) {
			return q;
		}
		if (isSubsequenceOf(q, p)) {
			return p;
		}
		int i = 0;
		int j = 0;
		int k = 0;
		int pl = p.length;
		int ql = q.length;
		int r[] = new int[pl + ql];
		while (i < pl && j < ql) {
			int c = p[i];
			if (c == q[j]) {
				r[k++] = c;
				i++;
				j++;
				continue;
			}
			int iq = indexOf(j, q, c);
			int ip = indexOf(i, p, q[j]);
			if (ip == -1) {
				r[k++] = q[j++];
				continue;
			}
			if (iq == -1) {
				r[k++] = p[i++];
				continue;
			}
			return null;
		}
		// append the remaining tail of either input
		while (i < pl) {
			r[k++] = p[i++];
		}
		while (j < ql) {
			r[k++] = q[j++];
		}
		if (k < r.length - maxScatter) {
			return Arrays.copyOf(r, k);
		}
		return null;
	}
	
	
	
	
	public static <T> boolean isSubsequenceOf(final T[] p, final T[] q) {
		if (p.length > q.length) {
			return false;
		}
		int i = 0;
		int j = 0;
		op: while (i < p.length) {
			T c = p[i];
			while (j < q.length) {
				if (Objects.equals(c, q[j])) {
					j++;
					i++;
					continue op;
				}
				j++;
			}
			return false;
		}
		return true;
	}
	/**
	 * Both ranges are inclusive at each end (si..se and qi..qe), unlike the exclusive limits used
	 * by indexOf.
	 */
	public static <T> boolean isSubsequenceOf(final T[] p, int si, int se, final T[] q, int qi, int qe) {
		if (se - si > qe - qi) {
			return false;
		}
		op: while (si <= se) {
			while (qi <= qe) {
				if (Objects.equals(p[si], q[qi])) {
					si++;
					qi++;
					continue op;
				}
				qi++;
			}
			return false;
		}
		return true;
	}
	public static <T> T[] mergeTrivial(T[] p, T[] q, int maxScatter) {
		if (isSubsequenceOf(p, q)) {
			return q;
		}
		if (isSubsequenceOf(q, p)) {
			return p;
		}
		int i = 0;
		int j = 0;
		int k = 0;
		int pl = p.length;
		int ql = q.length;
		// Unlike the primitive versions, this returns null early when either input has no more
		// than maxScatter elements.
		if (pl <= maxScatter || ql <= maxScatter) {
			return null;
		}
		// r is created by copying p so that it keeps p's runtime component type; its slots are
		// then overwritten from index 0.
		T[] r = Arrays.copyOf(p, p.length + q.length);
		while (i < pl && j < ql) {
			T c = p[i];
			if (Objects.equals(c, q[j])) {
				r[k++] = p[i];
				i++;
				j++;
				continue;
			}
			int iq = indexOf(j, q, p[i]);
			int ip = indexOf(i, p, q[j]);
			if (ip == -1) {
				r[k++] = q[j++];
				continue;
			}
			if (iq == -1) {
				r[k++] = p[i++];
				continue;
			}
			return null;
		}
		// append the remaining tail of either input
		while (i < pl) {
			r[k++] = p[i++];
		}
		while (j < ql) {
			r[k++] = q[j++];
		}
		if (k < r.length - maxScatter) {
			return Arrays.copyOf(r, k);
		}
		return null;
	}
	
	
	/**
	 * se is exclusive, so se-si elements are copied to dest starting at di. The array returned is
	 * dest itself.
	 */
	public static long[] copyRangeFrom(long[] src, int si, int se, long[] dest, int di) {
		System.arraycopy(src, si, dest, di, se-si);
		return dest;
	}
	
	public static int[] copyRangeFrom(int[] src, int si, int se, int[] dest, int di) {
		System.arraycopy(src, si, dest, di, se-si);
		return dest;
	}
	
	public static <T> T[] copyRangeFrom(T[] src, int si, int se, T[] dest, int di) {
		System.arraycopy(src, si, dest, di, se-si);
		return dest;
	}
	
	
	/**
	 * at may be 0 to array.length inclusive. Example: [5,6] with 9 inserted at 1 gives [5,9,6].
	 */
	public static int[] insertAt(int[] array, int added, int at) {
		int len = array.length;
		int[] extended = new int[len + 1];
		System.arraycopy(array, 0, extended, 0, at);
		extended[at] = added;
		System.arraycopy(array, at, extended, at + 1, len - at);
		return extended;
	}
	
	public static short[] insertAt(short[] array, short added, int at) {
		int len = array.length;
		short[] extended = new short[len + 1];
		System.arraycopy(array, 0, extended, 0, at);
		extended[at] = added;
		System.arraycopy(array, at, extended, at + 1, len - at);
		return extended;
	}
	public static long[] insertAt(long[] array, long added, int at) {
		int len = array.length;
		long[] extended = new long[len + 1];
		System.arraycopy(array, 0, extended, 0, at);
		extended[at] = added;
		System.arraycopy(array, at, extended, at + 1, len - at);
		return extended;
	}
	/**
	 * The class c is passed so that Array.newInstance creates a result whose runtime component
	 * type is c.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] insertAt(Class<T> c, T[] array, T added, int at) {
		int len = array.length;
		T[] extended = (T[]) Array.newInstance(c, len + 1);
		System.arraycopy(array, 0, extended, 0, at);
		extended[at] = added;
		System.arraycopy(array, at, extended, at + 1, len - at);
		return extended;
	}
	
	
	/**
	 * copyOf keeps the elements before at, and the arraycopy shifts the tail left by one. Example:
	 * [1,2,3] at 1 gives [1,3]. An empty array makes copyOf throw NegativeArraySizeException.
	 */
	public static long[] removeAtIndex(long[] array, int at) {
		long[] shrunk = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, at + 1, shrunk, at, array.length - at - 1);
		return shrunk;
	}
	
	
	public static int count(long[] l, long id) {
		int found = 0;
		for (int i = 0; i < l.length; i++) {
			if (l[i] == id) {
				found = (short) (found + 1);
			}
		}
		return found;
	}
	
	public static boolean contains(short[] array, short id) {
		return indexOf(0, array, id) > -1;
	}
	public static boolean contains(int[] array, int id) {
		return indexOf(0, array, id) > -1;
	}
	public static boolean contains(long[] array, long id) {
		return indexOf(0, array, id) > -1;
	}
	public static boolean contains(Object[] array, Object id) {
		return indexOf(0, array, id) > -1;
	}
	
	
	public static boolean nullOrEmpty(long[] l) {
		return l == null || l.length == 0;
	}
	public static boolean nullOrEmpty(Object[] objs) {
		return objs == null || objs.length == 0;
	}
	
	
	/**
	 * Each value of previous is found with a linear contains over additional, so the cost is the
	 * product of both lengths.
	 */
	public static boolean isSubsetOf(long[] previous, long[] additional) {
		// longies just need to be subset
		if (previous.length > additional.length) {
			return false;
		}
		for (long id : previous) {
			if (!contains(additional, id)) {
				return false;
			}
		}
		return true;
	}

	
	/**
	 * A null for either argument counts as no overlap. Otherwise every pair is compared until the
	 * first equal one is found.
	 */
	public static boolean intersects(long[] a, long[] b) {
		if (a == null || b == null) {
			return false;
		}
		for (long aid: a) {
			for (long bid: b) {
				if (aid == bid) {
					return true;
				}
			}
		}
		return false;
	}

	
	
	/**
	 * Returns true when every element of l occurs somewhere in counterpart. Each element is looked
	 * for from its own position onward first, then before it, so matching orders stop at the first
	 * probe.
	 */
	public static boolean sameContent(long[] l, long[] counterpart) {
		if (l == null) {
			return counterpart == null;
		} else if (counterpart == null) {
			return false;
		}
		int l1 = 0;
		long el1;
		nextEl1: while (l1 < l.length) {
			el1 = l[l1];
			for (int l2 = l1; l2 < counterpart.length; l2++) {
				if (el1 == counterpart[l2]) {
					l1++;
					continue nextEl1;
				}
			}
			// The wraparound search covers indices below l1 that the forward search skipped, and
			// is capped at counterpart's length.
			for (int l2 = 0, d = Math.min(l1, counterpart.length); l2 < d; l2++) {
				if (el1 == counterpart[l2]) {
					l1++;
					continue nextEl1;
				}
			}
			return false;
		}
		return true;
	}

}
