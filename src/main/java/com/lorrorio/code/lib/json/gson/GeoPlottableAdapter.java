/*
 * Converts GeoPlottable values to and from JSON for Gson. Serialization passes the value back to
 * the context; deserialization reads a "type" name and a "properties" member from a JSON object,
 * then builds the properties as the class named by a fixed package prefix plus that type.
 */
package com.lorrorio.code.lib.json.gson;

import com.lorrorio.code.lib.geo.GeoPlottable;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GeoPlottableAdapter implements JsonSerializer<GeoPlottable>, JsonDeserializer<GeoPlottable> {
    

    @Override
    public JsonElement serialize(GeoPlottable src, Type typeOfSrc, JsonSerializationContext context) {
 
        // Passing the runtime class instead of typeOfSrc makes Gson write the concrete subclass's
        // fields.
        return context.serialize(src, src.getClass());
    }

	@Override
	public GeoPlottable deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) throws JsonParseException {
        
        JsonObject jsonObject = json.getAsJsonObject();
        String type = jsonObject.get("type").getAsString();
        JsonElement element = jsonObject.get("properties");
         
        try {
            return context.deserialize(element, Class.forName("com.googlecode.whiteboard.model." + type));
        } catch (ClassNotFoundException cnfe) {
            // A type name with no matching class surfaces as a Gson parse error, with the lookup
            // failure kept as its cause.
            throw new JsonParseException("Unknown element type: " + type, cnfe);
        }
	}
}
