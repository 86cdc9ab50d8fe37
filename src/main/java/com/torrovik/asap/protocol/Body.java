/*
 * Holds the FIELD elements of a message. Jackson reads and writes them as repeated FIELD children
 * of BODY with no list wrapper. Lookups by code scan the list in order and return the first match,
 * and a null list reads as empty. Field and Field_V2 are the two element shapes; Field_V2 adds
 * NAME and FORMAT attributes.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.util.ArrayList;
import java.util.List;

/**
 * BODY of a message: its FIELD elements.
 * @param <T> the field layout (Field or Field_V2, see Wrapper.getFieldClass)
 */
public class Body<T extends IField> {

    /**
     * Without wrapping the XML reads <BODY><FIELD .../><FIELD .../></BODY>, not a nested list
     * element.
     */
    @JacksonXmlElementWrapper(useWrapping = false)
    @JacksonXmlProperty(localName = "FIELD")
    private List<T> fields;

    public Body() {
        fields = new ArrayList<>();
    }

    public Body(List<T> fields) {
        // A null list is replaced so that getFields and find never iterate over null.
        this.fields = fields != null ? fields : new ArrayList<>();
    }

    public List<T> getFields() {
        // When fields is null this returns a new empty list each time, so adding to it does not
        // change the body.
        return fields != null ? fields : new ArrayList<>();
    }

    /**
     * True even for a field present with null data, while getData would then return null.
     * FieldsDeserializer relies on this to tell an absent field from an empty one.
     */
    public boolean hasField(int code) {
        return find(code) != null;
    }

    /** Data of the first field with this code, or null. */
    public String getData(int code) {
        T field = find(code);
        return field != null ? field.getData() : null;
    }

    /**
     * Null entries are skipped. With duplicate codes the first wins, so fields 6="A" and 6="B"
     * give getData(6) = "A".
     */
    private T find(int code) {
        for (T field : getFields()) {
            if (field != null && field.getCode() == code) return field;
        }
        return null;
    }

    @Override
    public String toString() {
        // Gives, for example, Body(6=A;23=null;).
        StringBuilder sb = new StringBuilder("Body(");
        for (T field : getFields()) {
            sb.append(field.getCode()).append('=').append(field.getData()).append(';');
        }
        return sb.append(')').toString();
    }

    /** Field of the V1 layouts: code and data only. */
    public static class Field implements IField {
        /**
         * Written as <FIELD CODE="6">A</FIELD>, with the code as an attribute and the data as
         * element text.
         */
        @JacksonXmlProperty(localName = "CODE", isAttribute = true)
        private int code;

        @JacksonXmlText
        private String data;

        public Field() {
        }

        public Field(int code, String data) {
            this.code = code;
            this.data = data;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public String getData() {
            return data;
        }
    }

    /** Field with its name and format. */
    public static class Field_V2 implements IField {
        /**
         * Written as <FIELD CODE="1003" NAME="nonce" FORMAT="B64">…</FIELD>.
         */
        @JacksonXmlProperty(localName = "CODE", isAttribute = true)
        private int code;

        @JacksonXmlProperty(localName = "NAME", isAttribute = true)
        private String name;

        @JacksonXmlProperty(localName = "FORMAT", isAttribute = true)
        private Format format;

        @JacksonXmlText
        private String data;

        public Field_V2() {
        }

        public Field_V2(int code, String name, Format format, String data) {
            this.code = code;
            this.name = name;
            this.format = format;
            this.data = data;
        }

        @Override
        public int getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public Format getFormat() {
            return format;
        }

        @Override
        public String getData() {
            return data;
        }
    }
}
