/*
 * Pairs a string with a timestamp, taken directly or from another TimestampedData. Equality needs
 * the superclass check, the same type and Objects.equals on the strings, so two null strings
 * match.
 */
package com.lorrorio.code.lib.base;

import java.util.Objects;

public class TimestampedString extends OnceUponATimestamp
{
    private static final long serialVersionUID = -2647675431257707260L;
    public final String s;

    public TimestampedString(TimestampedData tsd, String s)
    {
        super(tsd);
        this.s=s;
    }

    public TimestampedString(long ts, String s)
    {
        super(ts);
        this.s=s;
    }

    @Override
    public boolean equals( Object obj )
    {
        return super.equals(obj) 
                && obj instanceof TimestampedString
                && Objects.equals(((TimestampedString)obj).s, this.s);
    }
}
