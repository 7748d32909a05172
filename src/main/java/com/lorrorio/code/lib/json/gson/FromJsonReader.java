/*
 * Contract for filling an existing object from a JSON stream reader.
 */
package com.lorrorio.code.lib.json.gson;

import com.google.gson.stream.JsonReader;

public interface FromJsonReader {

	public void fromJson(Object toBeFulfilled, JsonReader reader);
	
}
