/*
 * Contract for writing an object as JSON into a given stream writer.
 */
package com.lorrorio.code.lib.json.gson;

import com.google.gson.stream.JsonWriter;

public interface ToJsonWriter {

	public void toJson(Object object, JsonWriter toBeFulfilled);
	
}
