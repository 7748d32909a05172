package com.lorrorio.code.lib.json;

import java.io.Serializable;

/**
 * <p>
 * An object which can be serialized in json. Fields can be filtered with {@linkplain InJson}.
 * </p>
 * @see InJson
 */
public interface Jsonifiable extends Serializable {

    /**
     * @return
     * the name of the template used to render this object.
     */
    String getTemplateName();
    
}
