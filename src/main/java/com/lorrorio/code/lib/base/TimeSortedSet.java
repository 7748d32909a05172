package com.lorrorio.code.lib.base;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * The TimeSortedSet class is a LinkedList that contains
 * {@link TimestampedData}s kept sorted by timestamp in growing order.
 * <ul>Warning : A few methods have weak implementation like : 
 * <li>add(int, T)
 * <li>addAll(int, Collection<T>)
 * <ul/>
 * <p>
 * The elements are sorted when added, by a backward linear scan from the end of the list. 
 * Yet, {@link #add add(T element)} and {@link #addAll addAll(Collection<T>)} should be the way to add data in a sorted way.
 * Please notice that {@link #addFirst addFirst(T element)} throws if the element is later than the first one.
 * 
 * @param <T> Should be {@link TimestampedData}
 * 
 * @see TimestampedData
 *
 */
@Deprecated
public class TimeSortedSet<T extends TimestampedData> extends LinkedList<T>
{
	private static final long	serialVersionUID	= 5822562702650881061L;

	/**
	 * 
	 *	New empty TimeSortedSet
	 */
	public TimeSortedSet()
	{
		super();
	}

	/**
	 * 
	 * New TimeSortedSet with one element
	 * 
	 * @param t TimestampedData element
	 */
	public TimeSortedSet( T t )
	{
		super();
		add( t );
	}

	/**
	 * Creates a new TimeSortedSet instance from a collection
	 * WARNING : not safe, no order verification.
	 *  
	 * @param c the collection
	 */
	public TimeSortedSet( Collection<? extends T> c )
	{
		super( c );
	}

	/**
	 * Creates a new TimeSortedSet instance from an iterable
	 * 
	 * @param iterable the iterable to cast
	 */
	public TimeSortedSet( Iterable<? extends T> iterable )
	{
		this();
		addAll( iterable );
	}

	/**
	 * Removes all of the elements from this collection.
	 */
	@Override
	public void clear()
	{
		super.clear();
	}

	/**
	 * Appends the specified element to the set in a sorted way.
	 * Thus, does not preserve the insertion order as it is the case in other collections (stack, queue, list, ...).
	 * The position is searched backwards from the end, so adding recent elements is fast.
	 * 
	 * WARNING : an element equal to one already met while searching its place is not added.
	 * 
	 * 
	 * @param element Element to insert in sorted order
	 */
	@Override
	public boolean add( T element )
	{
		if( element == null )
			return false;
		if( isEmpty() )
			return super.add( element );
		// Duplicates are caught only against the last element and the elements the backward scan
		// passes; an equal element nearer the head is never compared.
		if( element.equals( super.getLast() ) )
			return false;

		final long eTs = element.getTimestamp();

		// Equal timestamps go after the existing ones, so items sharing a timestamp keep their
		// insertion order.
		if( eTs >= getLastTime() )//Add in last place
			return super.add( element );

		// general case handling
		TimestampedData tsdTempl;
		// Starts at size-2 because the last element was already checked. E.g. timestamps
		// [10,20,30], adding 25: i=1 holds 20, so 25 is inserted at index 2, giving [10,20,25,30].
		for( int i = size() - 2; i >= 0; --i )
		{
			tsdTempl = get( i );
			if( element.equals( tsdTempl ) )
				return false;
			if( eTs >= tsdTempl.getTimestamp() ) //If it is anterior or at the same time as previous elmt.
			{
				super.add( i + 1, element ); //Important : next element, so i+1
				return true;
			}
			// else we must continue in the for
		}
		// final case (not able to put en elmt after super.get(0))
		super.addFirst( element );
		return true;
	}

	/**
	 * @return timestamp of the last element (<u>ALWAYS TIME OF THE LATEST ELEMENT</u>)<br>
	 * 0 if no such element exists
	 */
	public long getLastTime()
	{
		try
		{
			return super.getLast().getTimestamp();
		}
		catch( NoSuchElementException e )
		{
			// An empty set reports 0, which looks the same as a real timestamp of 0.
			return 0L;
		}
	}

	/**
	 * @return timestamp of the first element (<u>ALWAYS TIME OF THE FIRST ELEMENT</u>)<br>
	 * 0 if no such element exists
	 */
	public long getFirstTime()
	{
		try
		{
			return super.getFirst().getTimestamp();
		}
		catch( NoSuchElementException e )
		{
			return 0L;
		}
	}

	/**
	 * @return time in ms between first and last elements<br>
	 * 0 if no such element exists
	 */
	public long timeRange()
	{
		final long l;
		final long f;
		try
		{
			l = super.getLast().getTimestamp();
			f = super.getFirst().getTimestamp();
		}
		catch( NoSuchElementException nse )
		{
			return 0L;
		}
		// E.g. first 1000 and last 4500 give 3500. An empty set gives 0.
		return l - f;
	}

	/**
	 * @return the element just before the last one
	 * @throws NullException if the set has fewer than two elements
	 */
	public T previous() throws NullException
	{
		if( size() < 2 )
			throw new NullException();
		return get( size() - 2 );
	}

	/**
	 * Removes elements in order to leave only the latest ones.
	 * @param nbToKeep the number of latest elements to keep
	 * @return the removed elements
	 */
	public TimeSortedSet <T> trimToSize( int nbToKeep )
	{
		TimeSortedSet <T>  removed = new TimeSortedSet<>();
		// The argument is the number of elements to keep, turned here into a count to drop. E.g.
		// size 10, keep 3: the 7 oldest are removed. A keep count at or above size removes
		// nothing.
		int nbToRemove = size() - nbToKeep;
		while( nbToRemove-- > 0 )
		{
			// Elements leave in ascending order, so the unchecked append keeps the returned set
			// sorted.
			removed.addLastUnsafe( removeFirst() );
		}
		return removed;
	}

	/**
	 * Drops the oldest elements until last minus first is at most range. E.g. last 5000, range
	 * 1000: elements before 4000 go. With range >= 0 the last element always stays, so getFirst
	 * never sees an empty list.
	 */
	public TimeSortedSet <T> trimToTimeRange( long range )
	{
		final TimeSortedSet <T>  removed = new TimeSortedSet<>();
		if( isEmpty() )
			return removed;
		long lastTs = getLast().getTimestamp();
		while( lastTs - getFirst().getTimestamp() > range )
		{
			removed.addLastUnsafe( removeFirst() );
		}
		return removed;
	}

	/**
	 * @param minTs start of subset (not included)
	 * @param maxTs end of subset (included)
	 * 
	 * @return a {@link TimeSortedSet} containing only elements present in interval.
	 */
	public TimeSortedSet <T>  subSet( long minTs, long maxTs )
	{
		final TimeSortedSet <T>  subSet = new TimeSortedSet<>();
		long tsTemp;
		for( T t : this )
		{
			tsTemp = t.getTimestamp();
			if( tsTemp > minTs && tsTemp <= maxTs ) // minTs excluded, maxTs included
			{
				// Elements arrive in order, so each add takes the fast append path.
				subSet.add( t );
			}
		}
		return subSet;
	}

	/**
	 * Work as {@link #subSet subSet(minTs, maxTs)}.
	 * Returns a {@link TimeSortedSet} of range (milliSecs, this.last]
	 * @param milliSecs start of subset (not included)
	 * @return a {@link TimeSortedSet} containing only elements later than milliSecs
	 */
	public TimeSortedSet <T>  subSet( long milliSecs )
	{
		final TimeSortedSet <T>  subSet = new TimeSortedSet<>();
		for( T t : this )
		{
			if( t.getTimestamp() > milliSecs )
			{
				subSet.add( t );
			}
		}
		return subSet;
	}

	/**
	 * Adds the element in sorted order, as {@link #add add(T element)} does.
	 */
	@Override
	public void addLast( T pkt )
	{
		// Goes through the sorted add, so the element may land anywhere or be dropped as a
		// duplicate.
		add( pkt );
	}

	/**
	 * Unsafe : do not verify placement of the element.
	 * @see #addLast(TimestampedData)
	 * @param pkt
	 */
	public boolean addLastUnsafe( T pkt )
	{
		return super.add( pkt );
	}

	/**
	 * lol you should'nt use that method and think on.
	 * This set should have its timestamps ordered.
	 */
	@Override
	public boolean addAll( Collection<? extends T> c )
	{
		boolean addedAtLeastToOne = false;
		if( c == null || c.isEmpty() )
			return addedAtLeastToOne;
		for( T t : c )
		{
			addedAtLeastToOne |= add( t ); // non-short-circuit OR : every element is added, true if at least one was
		}
		return addedAtLeastToOne;
	}

	public boolean addAll( Iterable<? extends T> iterable )
	{
		if( iterable == null )
			return false;
		boolean addedAtLeastToOne = false;
		for( T t : iterable )
		{
			addedAtLeastToOne |= add( t ); // non-short-circuit OR : every element is added, true if at least one was
		}
		return addedAtLeastToOne;
	}

	/**
	 * Inserts the specified element at the beginning of this list.
	 * Throws a RuntimeException if the set is not empty and the element's
	 * timestamp is later than the timestamp of the first element.
	 * @param o element to insert in first place
	 */
	@Override
	@Deprecated
	public void addFirst( T o )
	{
		// Only the first element is compared. An equal timestamp is accepted at the head.
		if( !isEmpty() && o.getTimestamp() > getFirstTime() )
			throw new RuntimeException( "Cannot set " + o + " in first place of " + getClass().getSimpleName(), null );
		super.addFirst( o );
	}

	/**
	 * lol you should'nt use that method and think on.
	 * This set should have its timestamps ordered.
	 */
	@Override
	@Deprecated
	public boolean addAll( int index, Collection<? extends T> tsd )
	{
		// The index is ignored; elements are placed by timestamp.
		return addAll( tsd );
	}

	/**
	 * lol you should'nt use that method and think on.
	 * This set should have its timestamps ordered.
	 */
	@Override
	@Deprecated
	public void add( int index, T element )
	{
		// The index is ignored; the element is placed by timestamp.
		add( element ); //se soucie pas de l'index hu hu
	}

	/**
	 * @return first element
	 * @throws NullException if no such element exists
	 */
	public T getFirstSafe() throws NullException
	{
		try
		{
			return getFirst();
		}
		catch( NoSuchElementException e )
		{
			throw new NullException();
		}
	}

	/**
	 * @return last element
	 * @throws NullException if no such element exists
	 */
	public T getLastSafe() throws NullException
	{
		try
		{
			return getLast();
		}
		catch( NoSuchElementException e )
		{
			throw new NullException();
		}
	}

	/**
	 * @return last element
	 */
	public T getLastUnsafe()
	{
		return super.getLast();
	}

	/**
	 * @return first element
	 */
	public T getFirstUnsafe()
	{
		return super.getFirst();
	}

	/**
	 * @return last element
	 */
	@Deprecated
	@Override
	public T getLast()
	{
		return super.getLast();
	}

	/**
	 * 
	 * @return first element
	 */
	@Deprecated
	@Override
	public T getFirst()
	{
		return super.getFirst();
	}

	@Override
	public String toString()
	{
		int size = size();
		if( size == 0 )
		{
			return "[]";
		}
		if( size == 1 )
		{
			return "[" + getFirstUnsafe() + "]";
		}
		else
		{
			// With two or more elements, entries are separated by line separators and have no
			// brackets, unlike the 0 and 1 cases.
			String br = System.getProperty( "line.separator" );
			StringBuilder resultString = new StringBuilder();
			Iterator<T> iterator = iterator();
			while( iterator.hasNext() )
			{
				resultString.append( iterator.next() );
				if( iterator.hasNext() )
					resultString.append( br );
			}
			return resultString.toString();
		}
	}

	/**
	 * Recopie les éléments les plus récents dans le tableau t
	 */
	public T[] toArrayLatest( T[] t )
	{
		// A larger array is shrunk to size(). A smaller one receives the latest t.length elements
		// in ascending order. E.g. 5 elements into length 2 gives [e3, e4].
		T[] output = t;
		if( t.length > size() )
			output = Arrays.copyOf( t, size() );

		int i = output.length;
		Iterator<T> desIt = descendingIterator();
		while( i-- > 0 )
			output[i] = desIt.next();

		return output;
	}
}
