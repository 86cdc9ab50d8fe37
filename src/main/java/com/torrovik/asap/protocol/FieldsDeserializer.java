/*
 * Fills an object of any class from a message BODY by reflection. It creates the object with its
 * no-argument constructor, then walks the class and its superclasses through
 * FieldsSerializer.hierarchy, topmost first. For each @ASAPField whose code is present, it
 * converts the text with fromData. With no BODY, the freshly built object is returned as it is.
 */
package com.torrovik.asap.protocol;

import exceptions.Asn1Exception;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Builds an object of the given class from a message BODY: each @ASAPField field takes the data
 * of the BODY field with its code; fields the BODY lacks keep their defaults.
 */
public class FieldsDeserializer {

    public <T> T deserialize(Wrapper<?> wrapper, Class<T> type) throws Asn1Exception {
        T object;
        try {
            // setAccessible lets private no-argument constructors work. A class without one fails
            // with Asn1Exception.
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            object = constructor.newInstance();
        } catch (Exception e) {
            throw new Asn1Exception("Cannot create " + type.getSimpleName(), e);
        }
        Body<?> body = wrapper.getBody();
        if (body == null) {
            return object;
        }
        for (Class<?> t : FieldsSerializer.hierarchy(type)) {
            for (Field field : t.getDeclaredFields()) {
                ASAPField annotation = field.getAnnotation(ASAPField.class);
                // Absent codes keep the field's default. If two annotated fields share a code,
                // both receive the same data.
                if (annotation == null || !body.hasField(annotation.fieldCode())) continue;
                String data = body.getData(annotation.fieldCode());
                try {
                    field.setAccessible(true);
                    field.set(object, fromData(data, field.getType()));
                } catch (NumberFormatException e) {
                    throw new Asn1Exception("Field " + annotation.fieldCode() + " is not a number: " + data);
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new Asn1Exception("Cannot set field " + field.getName(), e);
                }
            }
        }
        return object;
    }

    private static Object fromData(String data, Class<?> type) {
        if (type == String.class) {
            return data;
        }
        // Numbers are trimmed, so " 42 " gives 42. Null data becomes "" and so fails to parse for
        // int or long fields.
        String text = data == null ? "" : data.trim();
        if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        }
        if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        }
        if (type == boolean.class || type == Boolean.class) {
            // Only "1" or "true" in any case gives true; "0", "yes" or "" give false.
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        // Reaches the caller as Asn1Exception through the RuntimeException catch.
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }
}
