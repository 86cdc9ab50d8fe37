/*
 * Models a request as an XML element REQ. It holds the head and body kept by Wrapper and adds a
 * TAIL element. fromData parses raw bytes with Wrapper's deserialization mapper and chooses the
 * generic field type from Wrapper.getFieldClass. It then keeps the received text in dataXML.
 * signed produces a copy whose TAIL carries a signature. getResponseWrapper turns a response
 * object into a ResponseWrapper whose body holds FieldsSerializer's fields.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import exceptions.Asn1Exception;
import exceptions.WrapperException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Обрамление запроса
 * @param <T> Объект, который является полем в Body запроса
 */
@JacksonXmlRootElement(localName = "REQ")
public class RequestWrapper<T extends IField> extends Wrapper<T> {
    static private final String TAG = RequestWrapper.class.getName();

    /** Элемент TAIL */
    @JacksonXmlProperty(localName = "TAIL")
    private Tail tail;

    /*------------------------------------------------------------------------------
    * Constructor
    *----------------------------------------------------------------------------*/
    public RequestWrapper() {
    }

    /**
     * Stores the given references as they are. The head and body are shared, not copied.
     */
    public RequestWrapper(Head head, Body<T> body, Tail tail) {
        this.head = head;
        this.body = body;
        this.tail = tail;
    }

    /*------------------------------------------------------------------------------
     * Serialize and deserialize
     *----------------------------------------------------------------------------*/
    public static <T extends IField> RequestWrapper<T> fromData(byte[] data) throws WrapperException {
        RequestWrapper<T> requestWrapper = null;
        if (data == null) {
            throw new WrapperException("Empty request (null)");
        }
        try {
            // Decodes the bytes with the platform default charset, whereas ResponseWrapper decodes
            // with UTF-8.
            String xmlString = new String(data);
            // Only Body.Field and Body.Field_V2 are handled. Any other field class leaves
            // requestWrapper null, and the method then throws the "requestWrapper is (null)"
            // WrapperException.
            if(Body.Field.class.equals(getFieldClass())){
                requestWrapper = (RequestWrapper) getXmlMapperDeserialization().readValue(xmlString, new TypeReference<RequestWrapper<Body.Field>>() {});
            }else if(Body.Field_V2.class.equals(getFieldClass())){
                requestWrapper = (RequestWrapper) getXmlMapperDeserialization().readValue(xmlString, new TypeReference<RequestWrapper<Body.Field_V2>>() {});
            }
            if(requestWrapper != null) {
                // Keeps the exact received text alongside the parsed objects.
                requestWrapper.dataXML = xmlString;
                return requestWrapper;
            }else{
                throw new WrapperException("requestWrapper is (null)");
            }
        } catch (IOException ioException) {
            // The stack trace is printed here because the WrapperException thrown next does not
            // carry the IOException as its cause.
            ioException.printStackTrace();
            throw new WrapperException("Cannot parse XML response");
        }
    }

    /*------------------------------------------------------------------------------
     * getter
     *----------------------------------------------------------------------------*/
    public Tail getTail() {
        return tail;
    }

    /** The same request with this signature in its TAIL. */
    public RequestWrapper<T> signed(String sign) {
        // The current object is left unchanged, and the copy shares the same head and body
        // objects. The new Tail gets only the signature, so any other content of the old tail is
        // not carried over.
        return new RequestWrapper<>(head, body, new Tail(sign));
    }

    /*------------------------------------------------------------------------------
    * Override methods
    *----------------------------------------------------------------------------*/
    @Override
    public String toXmlString() throws WrapperException {
        try {
            // Any exception during writing is reported as a WrapperException, and the original
            // cause is not attached.
            return getXmlMapperSerialization().writeValueAsString(this);
        } catch (Exception e) {
            throw new WrapperException("Cannot generate XML request");
        }
    }

    /*------------------------------------------------------------------------------
    * methods
    *----------------------------------------------------------------------------*/
    /**
     * Генерирует Response в виде RSP с ответом на запрос.
     * @param head заголовок ответа
     * @param responseObject объект ответа (например SaleResponse)
     * @param tail элемент TAIL
     */
    public ResponseWrapper<T> getResponseWrapper(Head head, Object responseObject, ResponseTail tail) {
        // A null response object gives an empty body. If serialization fails with Asn1Exception,
        // an unchecked exception carrying the cause is thrown and no response is built.
        List fields = null;
        if(responseObject != null) {
            FieldsSerializer fieldsSerializer = new FieldsSerializer();
            try {
                fields = fieldsSerializer.serialize(responseObject);
            } catch (Asn1Exception asn1Exception) {
                throw new IllegalStateException("Cannot serialize response object", asn1Exception);
            }
        }else{
            fields = new ArrayList<>();
        }
        Body<T> body = new Body<>(fields);
        // The response takes the head passed in, not this request's head, together with the given
        // tail.
        return new ResponseWrapper<>(head, body, tail);
    }

}
