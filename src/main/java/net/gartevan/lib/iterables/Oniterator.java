package net.gartevan.lib.iterables;

import java.util.Iterator;

// Iterator that yields a single value supplied by value().
public abstract class Oniterator<VALUE> implements Iterator<VALUE> {

	boolean once = true;

	@Override
	public VALUE next() {
		// hasNext() turns false after the first next(); value() is called on each next().
		once = false;
		return value();
	}

	@Override
	public boolean hasNext() {
		return once;
	}

	protected abstract VALUE value();

}
