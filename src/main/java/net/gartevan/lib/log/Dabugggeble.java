/*
 * Lets implementing types write a debug description into any Appendable, defaulting to the simple
 * class name. The safe variants catch any Throwable from debugPrint and append its message
 * instead, and the static pair prints arrays joined by a separator.
 */
package net.gartevan.lib.log;

import java.io.IOException;

import net.gartevan.lib.emptil.NoSuch;

public interface Dabugggeble {

	default StringBuilder toStringBuilder( StringBuilder sb ) {
		try {
			debugPrint ( sb );
			return sb;
		} catch ( Throwable t ) {
			// The message follows whatever debugPrint already wrote, so partial output stays.
			return sb.append ( t.getMessage() );
		}
	}

	default Appendable debugPrintSafe( Appendable appendable ) {
		try {
			return debugPrint( appendable );
		} catch ( Throwable t ) {
			try {
				appendable.append( t.getMessage() );
				return appendable;
			} catch  ( IOException e3 ) {
				// If even the message cannot be appended, nothing escapes and the appendable is
				// returned as is.
				return appendable;
			}
		}
	}
	default Appendable debugPrint( Appendable appendable ) throws IOException {
		return appendable.append( getClass().getSimpleName() );
	}

	public static<D extends Dabugggeble> StringBuilder toStringBuilder( StringBuilder sb, D[] dabuggeble, String separator ) {
		try {
			debugPrint ( sb, dabuggeble, separator );
			return sb;
		} catch ( Throwable t ) {
			return sb.append ( t.getMessage() );
		}
	}
	public static<D extends Dabugggeble>  Appendable debugPrint( Appendable appendable, D[] dabuggeble, String separator ) throws IOException {
		// A null or empty array writes nothing.
		if ( dabuggeble != null && dabuggeble.length != 0 ) {
			dabuggeble[0].debugPrint( appendable );
			for ( int n = 1; n < dabuggeble.length; n++ ) {
				appendable.append ( separator );
				dabuggeble[n].debugPrint( appendable );
			}
		}
		return appendable;
	}

	default void debugPrintStringIfNonNull( Appendable appendable, String string, char modifier ) throws IOException {
		if ( string != null ) appendable.append( modifier ).append( string );
	}

	default void debugPrintMapping( Appendable sb, long[] longs, String[] strings, char linka, char link, char fejka ) throws IOException {
		if ( longs == null ) longs = NoSuch.LONGS;
		if ( strings == null ) strings = NoSuch.STRINGS;
		// The longer array sets the row count; longs {1,2} with strings {"a"} give linka 1 link a,
		// then linka 2 link fejka.
		int l = Math.max( longs.length, strings.length );
		if ( l != 0 ) {
			for ( int u = 0; u < l; u++ ) {
				sb.append( linka );
				if ( u < longs.length ) sb.append( Long.toString( longs[u] ) ); else sb.append( fejka );
				sb.append( link );
				if ( u < strings.length ) sb.append( strings[u] ); else sb.append( fejka );
			}
		}
	}
}
