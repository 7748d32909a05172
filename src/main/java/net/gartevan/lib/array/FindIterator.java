/*
 * Base iterator over the positions found by searchForNextIndex, where -1 means no more. Field i
 * holds the next position. nextIndex returns it and searches again from one past it, and
 * subclasses supply next().
 */
package net.gartevan.lib.array;

import java.util.Iterator;

public abstract class FindIterator<T> implements Iterator<T> {
	
	protected int i;
	
	public FindIterator() {
		this(0);
	}
	/**
	 * The abstract search runs here, inside the constructor, before any subclass field
	 * initialisers have run, so implementations must not rely on them.
	 */
	public FindIterator(int startIndex) {
		i = searchForNextIndex(startIndex);
	}
	
	protected abstract int searchForNextIndex(int startIndex);
	
	@Override
	public boolean hasNext() {
		return i != -1;
	}
	public int peekNextIndex() {
		return i;
	}
	public int nextIndex() {
		int p = i;
		i = searchForNextIndex(i + 1);
		return p;
	}
	
	@Override
	public void remove() {
		throw new UnsupportedOperationException("remove()");
	}
	
}
