package com.lorrorio.code.lib.json;

import java.io.Serializable;

/**
 * <p>
 * An object that can be instanciated from a json string. To instanciate the object you can use the fromJson methods of
 * GsonWrapper, which check {@link #isValid()} just after the deserialization.
 * </p>
 */
public interface JsonSpawn extends Serializable {
    
    /**
     * <p>
     * Called just after the deserialization to detect errors.
     * </p>
     * @return
     * true if the object is ready to be used.
     * @throws InvalidJsonException
     * if the deserialized object is invalid.
     */
    boolean isValid() throws InvalidJsonException;
}
