package com.lorrorio.code.lib.json.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * This annotation :
 * </p><pre>
 * * takes two booleans, deserialize and serialize.
 * * doesn't modify json name (not like every other gson annotations !).
 * * filters only field with custom FromJsonStrategy and/or ToJsonStrategy.
 * </pre>
 * @see GsonWrapper.FromJsonStrategy
 * @see GsonWrapper.ToJsonStrategy
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface InJson {
	
	public boolean deserialize() default true;
	
	public boolean serialize() default false;

}
