/*
 * Set view of a fixed-capacity ImmuterableArray: an add is refused when the array is full or
 * already holds an equal element.
 */
package net.gartevan.lib.array;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public class ImmuterableArraySet<T> extends ImmuterableArray<T> implements Set<T> {
	
	private static final long	serialVersionUID	= 1L;
	
	public ImmuterableArraySet(int i) {
		super(i);
	}
	
	@Override
	public boolean add(T t) {
		// A full array returns false, the same result as a duplicate, so callers cannot tell the
		// two cases apart.
		if (n == elts.length) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (Objects.equals(elts[i], t)) {
				return false;
			}
		}
		elts[n++] = t;
		return true;
	}
	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean changed = false;
		for (T t: c) {
			changed |= add(t);
		}
		return changed;
	}
	
}
