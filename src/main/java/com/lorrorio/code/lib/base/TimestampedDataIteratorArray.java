/*
 * Merges several timestamped iterators into one by returning, on each next call, the earliest
 * element among the sources, so sources that each ascend give one ascending stream. The Builder
 * collects sources and build copies them into an array. The pending array holds at most one
 * look-ahead element per source and is refilled at the start of each next call. currentIndex
 * records which source gave the last element, so that remove can act on it.
 */
package com.lorrorio.code.lib.base;

import java.util.Iterator;

public class TimestampedDataIteratorArray<T extends TimestampedData> implements Iterator<T>
{
	public static class Builder<T extends TimestampedData>
	{
		Deck<Iterator<T>> iterators = new Deck<Iterator<T>>();

		public Builder()
		{}

		public Builder<T> add( Iterator<T> iterator )
		{
			iterators.addLastUnsafe( iterator );
			return this;
		}

		public <T2 extends T> Builder<T> addCast( Iterator<T2> iter )
		{
			iterators.addLastUnsafe( new CastIterator <T, T2> ( iter ) );
			return this;
		}

		public TimestampedDataIteratorArray<T> build()
		{
			return new TimestampedDataIteratorArray<T>( iterators );
		}
	}

	Iterator<T>[]	iterators;
	Object[]		pending; // T's
	Integer			currentIndex;

	protected TimestampedDataIteratorArray( Deck<Iterator<T>> iterators )
	{
		// Pending slots share the indices of iterators, and a null slot means that source has
		// nothing buffered.
		this.iterators = iterators.toArray( new Iterator[0] );
		this.pending = new Object[iterators.size()];
	}

	public static TimestampedDataIteratorArray<TimestampedData> make(
																		Iterable <? extends TimestampedData>... its )
	{
		Builder<TimestampedData> b = new Builder<TimestampedData>();
		for( Iterable<? extends TimestampedData> x : its )
		{
			b.addCast( x.iterator() );
		}
		return b.build();
	}

	@Override
	public boolean hasNext()
	{
		for( int i = 0; i < pending.length; i++ )
		{
			if( pending[i] != null )
			{
				return true;
			}
		}
		for( Iterator<T> iter : this.iterators )
		{
			if( iter.hasNext() )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public T next()
	{
		updateCurrentTs();
		this.currentIndex = 0;
		TimestampedData current = (TimestampedData) pending[0];
		for( int i = 1; i < pending.length; i++ )
		{
			TimestampedData hTsd = (TimestampedData)pending[i];
			if( hTsd != null )
			{
				// The comparison is strict, so on equal timestamps the lower-index source wins:
				// pending timestamps 5, 3, 3 return the element from index 1.
				if( current == null || current.getTimestamp() > hTsd.getTimestamp() )
				{
					this.currentIndex = i;
					current = hTsd;
				}
			}
		}
		pending[currentIndex] = null;
		return (T) current;
	}

	@Override
	public void remove()
	{
		// Only meaningful straight after next, while that source's last next call still refers to
		// the returned element.
		iterators[this.currentIndex].remove();
	}

	protected void updateCurrentTs()
	{
		int i = 0;
		for( Iterator<T> iter : this.iterators )
		{
			if( pending[i] == null && iter.hasNext() )
			{
				pending[i] = iter.next();
			}
			++i;
		}
	}

	/**
	 * Returns the current pending item's array index
	 * @return the current index
	 */
	public Integer getCurrentIndex()
	{
		return currentIndex;
	}
}
