package com.torrovik.asap.protocol;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import exceptions.WrapperException;

import java.nio.charset.StandardCharsets;

/**
 * A message: HEAD, BODY and (in the subclasses) TAIL. Only the annotated fields go into the XML.
 * @param <T> the field layout of the BODY
 */
public abstract class Wrapper<T extends IField> {

    // Layout this library writes and reads
    private static final String version = API.VERSION_ASNC_FIELD_V2;

    private static final XmlMapper mapper = createMapper();

    @JacksonXmlProperty(localName = "HEAD")
    protected Head head;

    @JacksonXmlProperty(localName = "BODY")
    protected Body<T> body;

    /** The XML text the message was read from. */
    @JsonIgnore
    protected String dataXML;

    private static XmlMapper createMapper() {
        XmlMapper xmlMapper = new XmlMapper();
        xmlMapper.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
        xmlMapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);
        xmlMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        xmlMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return xmlMapper;
    }

    public static String getVersion() {
        return version;
    }

    public static Class<? extends IField> getFieldClass() {
        if (API.VERSION_SYNC_FIELD_V1.equals(version) || API.VERSION_ASNC_FIELD_V1.equals(version)) {
            return Body.Field.class;
        }
        return Body.Field_V2.class;
    }

    public static XmlMapper getXmlMapperSerialization() {
        return mapper;
    }

    public static XmlMapper getXmlMapperDeserialization() {
        return mapper;
    }

    public Head getHead() {
        return head;
    }

    public Body<T> getBody() {
        return body;
    }

    public String getDataXML() {
        return dataXML;
    }

    public String toXmlString() throws WrapperException {
        try {
            return getXmlMapperSerialization().writeValueAsString(this);
        } catch (Exception e) {
            throw new WrapperException("Cannot generate XML", e);
        }
    }

    /**
     * The bytes a signature covers: state, id, auth and version of the HEAD, then code and data of
     * every BODY field in order.
     */
    public byte[] signedData() {
        StringBuilder sb = new StringBuilder();
        if (head != null) {
            sb.append(head.getState()).append('|').append(head.getId()).append('|')
                    .append(head.getAuth()).append('|').append(head.getVersion());
        }
        sb.append('|');
        if (body != null) {
            for (T field : body.getFields()) {
                sb.append(field.getCode()).append('=').append(field.getData()).append(';');
            }
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
