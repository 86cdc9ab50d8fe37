package com.torrovik.asap.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class field as ASAP body field fieldCode. The field's NAME is name(), or the Java field
 * name when that is empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ASAPField {
    int fieldCode();

    Format format();

    String name() default "";
}
