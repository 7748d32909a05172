/*
 * Checked exception built from a cause or a message, whose getCode always reports 500.
 */
package com.lorrorio.code.lib.gae.servlets.exception;

public class ApiServiceException extends Exception
{
	private static final long serialVersionUID = 8193967879511009586L;
	
	public ApiServiceException(Exception e)
	{
		super(e);
	}
	
	public ApiServiceException(String message)
	{
		super(message);
	}

	public int getCode() {
		return 500;
	}
}
