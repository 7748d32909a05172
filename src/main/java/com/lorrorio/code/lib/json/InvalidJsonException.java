package com.lorrorio.code.lib.json;

import javax.servlet.http.HttpServletResponse;

import com.lorrorio.code.lib.gae.servlets.exception.ApiServiceException;

/**
 * <p>
 * Thrown when a json string cannot be parsed (bad request) or when it describes an object which refuses to be instanciated (forbidden).
 * </p>
 * @see JsonSpawn 
 */
public class InvalidJsonException extends ApiServiceException {
	
	private static final long serialVersionUID = 4348051947383949895L;

	/**
	 * True only when built from a wrapped exception; getCode uses it to choose between bad request
	 * and forbidden.
	 */
	protected final boolean syntax;
	
	/**
	 * Any wrapped failure, parse errors included, counts as a syntax error and answers bad
	 * request.
	 */
	public InvalidJsonException(Exception e) {
		super(e);
		this.syntax = true;
	}
	
	/**
	 * A plain message means the json parsed but was refused, which answers forbidden.
	 */
	public InvalidJsonException(String string) {
		super(string);
		this.syntax = false;;
	}
	
	@Override
	public int getCode() {
		if (this.syntax) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		return HttpServletResponse.SC_FORBIDDEN;
	}

}
