/*
 * Checked exception, with or without a message, so callers must catch it or declare it.
 */
package com.lorrorio.code.lib.base;

/**
 * Checked exception thrown when a value that was asked for does not exist (yet).
 */
public class NullException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public NullException()
	{
		super();
	}

	public NullException( String message )
	{
		super( message );
	}
}
