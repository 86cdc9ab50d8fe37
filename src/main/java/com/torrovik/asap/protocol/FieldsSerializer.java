/*
 * Turns an object's @ASAPField fields into Field_V2 entries for a BODY. It visits the class
 * hierarchy topmost first and, within a class, follows the order getDeclaredFields returns. It
 * reads each value by reflection and writes it as text with the annotation's code, format and
 * name. FieldsDeserializer reuses hierarchy, so both directions walk the classes in the same
 * order.
 */
package com.torrovik.asap.protocol;

import exceptions.Asn1Exception;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns an object's @ASAPField fields into BODY fields, superclass fields first. A null value is
 * left out; INT data is the decimal number (a boolean gives 1 or 0).
 */
public class FieldsSerializer {

    public List<Body.Field_V2> serialize(Object object) throws Asn1Exception {
        List<Body.Field_V2> fields = new ArrayList<>();
        if (object == null) {
            return fields;
        }
        for (Class<?> type : hierarchy(object.getClass())) {
            for (Field field : type.getDeclaredFields()) {
                ASAPField annotation = field.getAnnotation(ASAPField.class);
                if (annotation == null) continue;
                Object value;
                try {
                    field.setAccessible(true);
                    value = field.get(object);
                } catch (IllegalAccessException | RuntimeException e) {
                    throw new Asn1Exception("Cannot read field " + field.getName(), e);
                }
                // Only reference values can be skipped; primitive fields are always sent, so an
                // unset int currency goes out as "0".
                if (value == null) continue;
                // For example, @ASAPField(fieldCode = 6, format = Format.STR) on a field named
                // trxNumber gives NAME="trxNumber".
                String name = annotation.name().isEmpty() ? field.getName() : annotation.name();
                fields.add(new Body.Field_V2(annotation.fieldCode(), name, annotation.format(), toData(value, annotation.format())));
            }
        }
        return fields;
    }

    private static String toData(Object value, Format format) {
        // Only a Boolean marked INT becomes "1" or "0". A Boolean marked STR gives "true" or
        // "false", and other values use String.valueOf, so a long 1500 gives "1500".
        if (format == Format.INT && value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        return String.valueOf(value);
    }

    // The class and its superclasses, the topmost first
    static List<Class<?>> hierarchy(Class<?> type) {
        List<Class<?>> types = new ArrayList<>();
        // Inserting at index 0 puts the topmost class first: for B extending A the list is [A, B].
        // Object is never included.
        for (Class<?> t = type; t != null && t != Object.class; t = t.getSuperclass()) {
            types.add(0, t);
        }
        return types;
    }
}
