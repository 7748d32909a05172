/*
 * Holds a date as three bytes: a two-digit year, a zero-based month as Calendar uses, and a day.
 * It is filled from numbers, six-digit text, a Calendar or epoch milliseconds in a named zone, and
 * converts back to text, integers or a Calendar, with the year taken from 2000.
 */
package com.lorrorio.code.lib.base;

import java.io.Serializable;
import java.util.Calendar;
import java.util.TimeZone;

public class YYmmddDate implements Serializable, Comparable<YYmmddDate>
{
	private static final long serialVersionUID = 1L;
	
	private byte dd;
	private byte mm;
	private byte yy;
	
	public YYmmddDate()
	{
		dd=0;
		mm=0;
		yy=0;
	}
	
	public YYmmddDate(int y, int m, int d)
	{
		setDate(y,m,d);
	}
	
	public YYmmddDate(String dateStr)
	{
		setDate(dateStr);
	}
	
	public YYmmddDate(Calendar dateCal)
	{
		setDate(dateCal.get(Calendar.YEAR)%100,dateCal.get(Calendar.MONTH),dateCal.get(Calendar.DAY_OF_MONTH));
	}
	
	public YYmmddDate(long timeMs, String timeZone)
	{
		Calendar dateCal = Calendar.getInstance(TimeZone.getTimeZone( timeZone ));
		dateCal.setTimeInMillis( timeMs );
		setDate(dateCal.get(Calendar.YEAR)%100,dateCal.get(Calendar.MONTH),dateCal.get(Calendar.DAY_OF_MONTH));
	}
	
	public YYmmddDate setDate(int y, int m, int d)
	{
		yy = (byte)y;
		mm = (byte)m;
		dd = (byte)d;
		return this;
	}
	
	public YYmmddDate setDate(String dateStr)
	{
		// The text month is one-based, hence the minus one. Input under six characters makes
		// substring throw, and non-digits make parseInt throw.
		return setDate(Integer.parseInt( dateStr.substring( 0, 2 ) ),
			Integer.parseInt( dateStr.substring( 2, 4 ) ) - 1, Integer.parseInt( dateStr.substring( 4, 6 ) ));
	}
	
	public Calendar makeCalendar(TimeZone tz)
	{
		Calendar newCal = Calendar.getInstance( tz );
		newCal.set(yy+2000, mm, dd, 0, 0, 0);
		newCal.set( Calendar.MILLISECOND, 0 );	
		return newCal;
	}
	
	public Calendar makeCalendar(String timeZone)
	{
		return makeCalendar(TimeZone.getTimeZone(timeZone));
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder(6);
		int mmTmp = mm+1;
		if( yy < 10 )
			result.append( "0" );
		result.append( yy );
		if( mmTmp < 10 )
			result.append( "0" );
		result.append( mmTmp );
		if( dd < 10 )
			result.append( "0" );
		result.append( dd );

		return result.toString();
	}

	/**
	 * Warning, it is really redundant with {@link #toIntYYmmdd} but it is OK.
	 */
	public int toInt20YYmmdd()
	{
		// Year fills the ten-thousands, one-based month the hundreds and day the units, plus a 20
		// century prefix.
		return yy*10000+20000000+(mm+1)*100+dd;
	}

	public int toIntYYmmdd()
	{
		return yy*10000+(mm+1)*100+dd;
	}

	public static YYmmddDate fromStringInt(int yymmdd)
	{
		// Accepts either integer form by stripping the prefix first, then splits out the fields
		// and converts the month back to zero-based.
		if( yymmdd >= 20000000 )
			yymmdd-=20000000;
		int stepTmp = yymmdd/10000;
		yymmdd-=stepTmp*10000;
		byte yyTmp = (byte)(stepTmp);
		stepTmp = yymmdd/100;
		yymmdd-=stepTmp*100;
		return new YYmmddDate(yyTmp, stepTmp-1, yymmdd);
	}

	@Override
	public boolean equals( Object obj )
	{
		if( obj == this )
			return true;
		if( obj == null )
			return false;
		if( obj instanceof YYmmddDate )
		{
			YYmmddDate d = (YYmmddDate) obj;
			return d.yy == yy && d.mm == mm && d.dd == dd;
		}
		else if( obj instanceof String )
		{
			return equals( new YYmmddDate( (String) obj ) );
		}
		else 
			return false;
	}

	@Override
	public int hashCode()
	{
		return toIntYYmmdd();
	}

	@Override
	public int compareTo( YYmmddDate o )
	{
		if(o.yy == yy)
		{
			if(o.mm==mm)
				return dd-o.dd;
			else
				return o.mm>mm?-1:1;
		}
		else
			return o.yy>yy?-1:1;
	}
	
	public static boolean isValid(String s)
	{
		if( s!=null && s.length()==6 )
		{
			char c;
			for( int i = 0; i<6; i++ )
			{
				c = s.charAt( i );
				if( !( c>='0' && c<='9' ) ) return false;
			}
			return true; // si le tableau ne contient que des nombres...
		}
		return false; // si mauvaise taille
	}
	
	public YYmmddDate add(int nbDays)
	{
		// Uses the default time zone. Calendar.add rolls over month and year ends, and a new
		// instance is returned.
		Calendar cal= Calendar.getInstance();
		cal.set(this.yy+2000, this.mm, this.dd,0,0,0);
		cal.add(Calendar.DAY_OF_MONTH, nbDays);
		return new YYmmddDate(cal);
	}
}
