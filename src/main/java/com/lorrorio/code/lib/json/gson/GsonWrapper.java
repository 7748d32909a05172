package com.lorrorio.code.lib.json.gson;

import com.lorrorio.code.lib.json.InvalidJsonException;
import com.lorrorio.code.lib.json.JsonSpawn;
import com.lorrorio.code.lib.json.annotation.InJson;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.Reader;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * <p>
 * This Wrapper delegates to a shared Gson instance and checks deserialized {@linkplain JsonSpawn} objects.
 * </p><p>
 * It can be customized by replacing the default GsonBuilder.
 * </p>
 * 
 * @see Gson
 */
public class GsonWrapper {
    
    /**
     * Built once from the chosen builder; every wrapper method delegates to it.
     */
    private final Gson gson;

    /**
     * Read only while GsonHolder initialises, so later changes are ignored.
     */
    private static GsonBuilder builder;

    /**
     * <p>
     * Customizes the builder which will instanciate the shared Gson. It is only taken into account if set before the first call to
     * {@link #gson()} or {@link #get()}.
     * </p>
     * @param builder
     */
    public static void setBuilder(GsonBuilder builder) {
        // Has no effect once gson() or get() has run, because the shared instance already exists.
        GsonWrapper.builder = builder;
    }

    /**
     * <p>
     * The builder used when no builder was set : static and transient fields are excluded and @InJson annotations are honoured.
     * </p>
     * @return
     */
    public static GsonBuilder defaultBuilder() {
        // Static and transient are listed explicitly because excludeFieldsWithModifiers replaces
        // Gson's own default set. serializeSpecialFloatingPointValues lets NaN and Infinity be
        // written instead of raising an error.
        return new GsonBuilder()
                        .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT)
                        .addDeserializationExclusionStrategy(new FromJsonStrategy())
                        .addSerializationExclusionStrategy(new ToJsonStrategy())
                        .serializeSpecialFloatingPointValues();
    }
    
    /**
     * <p>
     * Convenient method to get the Gson of the static instance of {@linkplain GsonWrapper} wrapped in a private {@linkplain GsonHolder} shell.
     * </p>
     * @return
     * The shared Gson.
     */
    public static Gson gson() {
        // The first call here or in get() triggers the one-time initialisation of GsonHolder.
        return GsonHolder.instance.gson;
    }
    
    /**
     * @return
     * The Gson wrapper
     */
    public static GsonWrapper get() {
        return GsonHolder.instance;
    }
    
    /**
     * Private, so the shared instance in GsonHolder is the only wrapper.
     */
    private GsonWrapper(GsonBuilder builder) {
        this.gson = builder.create();
    }
    
    /**
     * Equal to its own Gson and to any wrapper of the same Gson; hashCode also delegates, so the
     * two stay consistent.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Gson) {
            return this.gson.equals(obj);
        }
        if (obj instanceof GsonWrapper) {
            return this.gson.equals(((GsonWrapper) obj).gson);
        }
        return false;
    }

    /**
     * <p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param clazz
     * The type which the gson should build
     * @return
     * An instance like the requested clazz
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(JsonElement json, Class<T> clazz) throws InvalidJsonException {
        try {
            // A null result, as from empty input, throws NullPointerException at isValid, and the
            // last catch reports it as a syntax error.
            JsonSpawn requested = this.gson.fromJson(json, clazz);
            // isValid can refuse either by returning false or by throwing InvalidJsonException
            // itself.
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+clazz.getSimpleName()+" from json");
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param type
     * The type which the gson should build
     * @return
     * An instance like the requested type
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(JsonElement json, Type type) throws InvalidJsonException {
        try {
            // Same parse, validate and wrap sequence as the Class overload above.
            JsonSpawn requested = this.gson.fromJson(json, type);
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+type.getClass().getSimpleName()+" from json");
            }
            // Unchecked cast: with a Type argument nothing ties T to what gson built, so a
            // mismatch shows up as ClassCastException at the caller.
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * A reader ready to be parsed
     * @param type
     * The type which the gson should build
     * @return
     * An instance like the requested type
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(JsonReader json, Type type) throws InvalidJsonException {
        try {
            // Same sequence; the reader is consumed by gson, not closed here.
            JsonSpawn requested = this.gson.fromJson(json, type);
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+type.getClass().getSimpleName()+" from json");
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param clazz
     * The type which the gson should build
     * @return
     * An instance like the requested clazz
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(Reader json, Class<T> clazz) throws InvalidJsonException {
        try {
            // Same parse, validate and wrap sequence as the JsonElement overloads.
            JsonSpawn requested = this.gson.fromJson(json, clazz);
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+clazz.getSimpleName()+" from json");
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Utile pour recuperer des types génériques (comme ArrayList<T> quand T est inconnu)
     * </p><p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param type
     * The type T which the gson should deserialize
     * @return
     * An instance like the requested type
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(Reader json, Type type) throws InvalidJsonException {
        try {
            // Same sequence; T is unchecked against type, as in the JsonElement version.
            JsonSpawn requested = this.gson.fromJson(json, type);
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+type.getClass().getSimpleName()+" from json");
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param clazz
     * The type which the gson should build
     * @return
     * An instance like the requested clazz
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(String json, Class<T> clazz) throws InvalidJsonException {
        try {
            // Same sequence; gson treats a null or empty string as a null result, which ends as a
            // syntax error.
            JsonSpawn requested = this.gson.fromJson(json, clazz);
            if (! requested.isValid()) {
                // Unlike the other overloads, the message carries the whole json text.
                throw new InvalidJsonException("Server refused to instanciate a "+clazz.getSimpleName()+" from "+json);
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * <p>
     * Utile pour recuperer des types génériques (comme ArrayList<T> quand T est inconnu)
     * </p><p>
     * Deserializes the json, then checks the result with #isValid.
     * </p>
     * @param json
     * The json representation
     * @param type
     * The type which the gson should deserialize
     * @return
     * An instance like the requested type
     * @throws InvalidJsonException
     * <pre>
     * the gson fails to deserialize the json
     * the requested type refuses the instantiation (#isValid)
     * </pre>
     */
    public <T extends JsonSpawn> T fromJson(String json, Type type) throws InvalidJsonException {
        try {
            // Same sequence and the same unchecked cast as the other Type overloads.
            JsonSpawn requested = this.gson.fromJson(json, type);
            if (! requested.isValid()) {
                throw new InvalidJsonException("Server refused to instanciate a "+type.getClass().getSimpleName()+" from "+json);
            }
            return (T) requested;
        } catch (InvalidJsonException e) {
            throw e;
        } catch (Exception e) {
            throw new InvalidJsonException(e);
        }
    }
    
    /**
     * Adapters read and write directly, so objects built through them skip the isValid check.
     */
    public <T> TypeAdapter<T> getAdapter(Class<T> type) {
        return this.gson.getAdapter(type);
    }
    
    public <T> TypeAdapter<T> getAdapter(TypeToken<T> type) {
        return this.gson.getAdapter(type);
    }
    
    public <T> TypeAdapter<T> getDelegateAdapter(TypeAdapterFactory skipPast, TypeToken<T> type) {
        return this.gson.getDelegateAdapter(skipPast, type);
    }
    
    @Override
    public int hashCode() {
        return this.gson.hashCode();
    }
    
    /**
     * @param src
     * the json element to write
     * @param writer
     * @throws JsonIOException
     */
    public void toJson(JsonElement src, Appendable writer) throws JsonIOException {
        this.gson.toJson(src, writer);
    }
    
    /**
     * @param src
     * the json element to write
     * @param writer
     * @throws JsonIOException
     */
    public void toJson(JsonElement src, JsonWriter writer) throws JsonIOException {
        this.gson.toJson(src, writer);
    }
    
    /**
     * @param src
     * the json element to write
     * @return
     * une String correspondant a src
     */
    public String toJson(JsonElement src) {
        return this.gson.toJson(src);
    }
    
    /**
     * @param src
     * the object not typed which should be converted in json
     * @param writer
     * @throws JsonIOException
     */
    public void toJson(Object src, Appendable writer) throws JsonIOException {
        this.gson.toJson(src, writer);
    }
    
    /**
     * @param src
     * the object not typed which should be converted in json
     * @param typeOfSrc
     * the type to adapt
     * @param writer
     * @throws JsonIOException
     */
    public void toJson(Object src, Type typeOfSrc, Appendable writer) throws JsonIOException {
        this.gson.toJson(src, typeOfSrc, writer);
    }
    
    /**
     * @param src
     * the object not typed which should be converted in json
     * @param typeOfSrc
     * the type to adapt
     * @param writer
     * @throws JsonIOException
     */
    public void toJson(Object src, Type typeOfSrc, JsonWriter writer) throws JsonIOException {
        this.gson.toJson(src, typeOfSrc, writer);
    }
    
    /**
     * @param src
     * an object which is the instanceof the Type argument.
     * @param typeOfSrc
     * the type to adapt
     * @return
     * The object serialized in json
     */
    public String toJson(Object src, Type typeOfSrc) {
        return this.gson.toJson(src, typeOfSrc);
    }
    
    /**
     * @param src
     * any object
     * @return
     * a string representing the object.
     */
    public String toJson(Object src) {
        return this.gson.toJson(src);
    }
    
    /**
     * @param src
     * object typed with the good type.
     * @param typeOfSrc
     * type serialized
     * @return
     */
    public JsonElement toJsonTree(Object src, Type typeOfSrc) {
        return this.gson.toJsonTree(src, typeOfSrc);
    }
    
    /**
     * @param src
     * object serialized
     * @return
     */
    public JsonElement toJsonTree(Object src) {
        return this.gson.toJsonTree(src);
    }
    
    @Override
    public String toString() {
        return this.gson.toString();
    }

	/**
	 * The JVM initialises this class lazily and thread-safely on first access, so the shared
	 * wrapper is built once, after any earlier setBuilder call.
	 */
	private static class GsonHolder {
	    private static GsonWrapper instance;
	    
	    // Initialization on demand holder idiom
	    static {
	        // With no custom builder, defaultBuilder() supplies the InJson exclusion strategies.
	        if (GsonWrapper.builder == null) {
	        	instance = new GsonWrapper(defaultBuilder());
	        } else {
	        	instance = new GsonWrapper(GsonWrapper.builder);
	        }
	    }
	}

	/**
	 * Registered for deserialization only; honours InJson.deserialize and keeps unannotated
	 * fields.
	 */
	public static class FromJsonStrategy implements ExclusionStrategy {

         @Override
         public boolean shouldSkipField(FieldAttributes f) {
        	 InJson annotation = f.getAnnotation(InJson.class);
             if (annotation != null) {
            	 return (! annotation.deserialize());
             }
             return false;
         }

         @Override
         public boolean shouldSkipClass(Class<?> classe) {
        	 
        	 // No whole class is skipped; filtering is per field only.
        	 return false;
         }
	}

	public static class ToJsonStrategy implements ExclusionStrategy {

         @Override
         public boolean shouldSkipField(FieldAttributes f) {
        	 InJson annotation = f.getAnnotation(InJson.class);
             if (annotation != null) {
            	 return (! annotation.serialize());
             }
             return false;
         }

         @Override
         public boolean shouldSkipClass(Class<?> classe) {
        	 
        	 return false;
         }
	}

}
