package com.lorrorio.code.lib.base;

/**
 * Pairs an int with a timestamp. Two instances are equal only when the superclass check holds and
 * both hold the same int.
 */
public class TimestampedInt extends OnceUponATimestamp
{
	private static final long serialVersionUID = 1L;
	public final int i;
	
	public TimestampedInt( TimestampedData tsd, int x)
	{
		this(tsd.getTimestamp(), x);
	}
	
	public TimestampedInt( long ts, int x )
	{
		super(ts);
		this.i=x;
	}

	@Override
	public boolean equals( Object obj )
	{
		return super.equals(obj) 
				&& obj instanceof TimestampedInt 
				&& ((TimestampedInt)obj).i==this.i;
	}
	
	
}
