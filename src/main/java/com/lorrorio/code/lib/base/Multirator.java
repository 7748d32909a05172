/*
 * Chains an array of iterators into one sequence. hasNext moves current past exhausted iterators,
 * and next calls it first, so next always reads from an iterator that has an element. An empty
 * array yields nothing.
 */
package com.lorrorio.code.lib.base;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over several iterators, one after another, in array order.
 */
public class Multirator<T> implements Iterator<T>
{
	protected final Iterator<T>[]	its;
	/**
	 * Index of the iterator in use. It only grows, so an iterator once passed is never asked
	 * again.
	 */
	protected int					current;

	public Multirator( Iterator<T>[] its )
	{
		this.its = its;
	}

	@Override
	public boolean hasNext()
	{
		// Skips the exhausted iterators; current stays on the one that has the next element.
		while( current < its.length )
		{
			if( its[current].hasNext() )
				return true;
			current++;
		}
		return false;
	}

	@Override
	public T next()
	{
		if( !hasNext() )
			throw new NoSuchElementException();
		return its[current].next();
	}
}
