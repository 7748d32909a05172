/*
 * Result callback for a network request: subclasses must handle success, while failure returns
 * false unless overridden.
 */
package com.lorrorio.code.android.network;

import java.io.InputStream;

public abstract class NaiveCallback {

	abstract public void onSuccess(Integer http, InputStream body);

	public boolean onFailure(Integer http, Throwable exception) {
		return false;
	}

}
