/*
 * Wraps a single timestamp so that it serves as TimestampedData and as a key in hash collections.
 * The copy constructor keeps only the other object's timestamp.
 */
package com.lorrorio.code.lib.base;

import java.io.Serializable;

/**
 * Immutable base of the data that happened at a timestamp t. Equality and hash rest on t alone.
 */
public class OnceUponATimestamp implements TimestampedData, Serializable
{
	private static final long	serialVersionUID	= 1L;
	public final long			t;

	public OnceUponATimestamp( long t )
	{
		this.t = t;
	}

	public OnceUponATimestamp( TimestampedData tsd )
	{
		this( tsd.getTimestamp() );
	}

	@Override
	public long getTimestamp()
	{
		return t;
	}

	@Override
	public boolean equals( Object obj )
	{
		// With instanceof, subclasses with equal t compare equal, whatever else they hold.
		return obj instanceof OnceUponATimestamp && ((OnceUponATimestamp)obj).t == t;
	}

	@Override
	public int hashCode()
	{
		return Long.hashCode( t );
	}
}
