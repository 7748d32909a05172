package com.lorrorio.code.lib.base;

/**
 * Pairs a float with a timestamp. Equality needs the superclass check, the same type and equal
 * values under ==, so a NaN value never matches.
 */
public class TimestampedFloat extends OnceUponATimestamp
{
	private static final long	serialVersionUID	= 4918163454169489476L;
	public final float f;
	
	public TimestampedFloat( TimestampedData tsd, float x)
	{
		this(tsd.getTimestamp(), x);
	}
	
	public TimestampedFloat( long ts, float x )
	{
		super(ts);
		this.f=x;
	}

	@Override
	public boolean equals( Object obj )
	{
		return super.equals(obj) 
				&& obj instanceof TimestampedFloat 
				&& ((TimestampedFloat)obj).f==this.f;
	}
	
	
}
