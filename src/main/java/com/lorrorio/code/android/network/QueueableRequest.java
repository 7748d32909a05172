package com.lorrorio.code.android.network;

import com.lorrorio.code.lib.json.LazyJsonRestQuest;

import java.io.File;
import java.io.Serializable;

/**
 * A generic request that is suitable for queueing when required.
 * 
 */
public interface QueueableRequest extends Serializable, LazyJsonRestQuest {

	/** @return true if this request is empty. */
	public boolean isEmpty();

	/** Clear the contents of the call. */
	public void clear(File file);

	/**
	 * Appends the given call to this one.
	 * 
	 * @param other the other call
	 */
	public void append(QueueableRequest other);

}
