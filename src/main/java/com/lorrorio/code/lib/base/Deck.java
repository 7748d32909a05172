/*
 * A LinkedList that can be created holding one element. Its Unsafe-named adders only forward to
 * the list's own add and addFirst, so they accept elements in any order.
 */
package com.lorrorio.code.lib.base;

import java.util.LinkedList;

/**
 * A plain LinkedList with unchecked add methods named as in {@link TimeSortedSet}.
 */
public class Deck<T> extends LinkedList<T>
{
	private static final long	serialVersionUID	= 1L;

	public Deck()
	{
		super();
	}

	/**
	 * New Deck with one element
	 */
	public Deck( T first )
	{
		super();
		add( first );
	}

	/**
	 * Appends the element at the end, with no placement check.
	 */
	public boolean addLastUnsafe( T t )
	{
		return super.add( t );
	}

	/**
	 * Inserts the element at the beginning, with no placement check.
	 */
	public void addFirstUnsafe( T t )
	{
		super.addFirst( t );
	}
}
