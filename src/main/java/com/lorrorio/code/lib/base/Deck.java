package com.lorrorio.code.lib.base;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.Arrays;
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

	/**
	 * Typed by the nearest type all elements share: their common superclass or, when that is
	 * Object, an interface they all implement; so a deck of iterators of several classes gives an
	 * Iterator[]. An empty deck gives an Object[].
	 */
	@Override
	public Object[] toArray()
	{
		Class<?> type = null;
		for( T t : this )
			type = type == null ? t.getClass() : common( type, t.getClass() );
		return toArray( (Object[]) Array.newInstance( type == null ? Object.class : type, size() ) );
	}

	private static Class<?> common( Class<?> a, Class<?> b )
	{
		for( Class<?> c = a; c != null && c != Object.class; c = c.getSuperclass() )
			if( c.isAssignableFrom( b ) )
				return c;
		// Breadth first over the interfaces of a and of its superclasses, then their parents.
		ArrayDeque<Class<?>> todo = new ArrayDeque<>();
		for( Class<?> c = a; c != null; c = c.getSuperclass() )
			todo.addAll( Arrays.asList( c.getInterfaces() ) );
		for( Class<?> i; ( i = todo.poll() ) != null; todo.addAll( Arrays.asList( i.getInterfaces() ) ) )
			if( i.isAssignableFrom( b ) )
				return i;
		return Object.class;
	}
}
