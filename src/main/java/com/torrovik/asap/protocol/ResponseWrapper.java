/*
 * Models a response as an XML element RSP. It holds the head and body kept by Wrapper and adds a
 * ResponseTail. fromResult parses UTF-8 bytes the same way RequestWrapper.fromData does and keeps
 * the text in dataXML. getBytes and getString render the XML. signed copies the response with a
 * signature while keeping the tail's error and message. signedData extends Wrapper's signed bytes
 * with the error code.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

import exceptions.Asn1Exception;
import exceptions.WrapperException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Обрамление ответа
 * @param <T> Объект, который является полем в Body ответа
 */
@JacksonXmlRootElement(localName = "RSP")
public class ResponseWrapper<T extends IField> extends Wrapper<T> {
	
	/** Элемент TAIL */
	@JacksonXmlProperty(localName = "TAIL")
	private ResponseTail tail;

    /*------------------------------------------------------------------------------
     * Constructor
     *----------------------------------------------------------------------------*/
    public ResponseWrapper() {}

	public ResponseWrapper(Head head, Body<T> body, ResponseTail tail) {
		this.head = head;
		this.body = body;
		this.tail = tail;
	}
	
    /*------------------------------------------------------------------------------
     * Serialize and deserialize
     *----------------------------------------------------------------------------*/
	public static <T extends IField> ResponseWrapper<T> fromResult(byte[] data) throws WrapperException {
		ResponseWrapper<T> responseWrapper = null;
		if (data == null) {
			throw new WrapperException("Empty response (null)");
		}
		try {
			String xmlString = new String(data, StandardCharsets.UTF_8);
			if(Body.Field.class.equals(getFieldClass())){
				responseWrapper = (ResponseWrapper) getXmlMapperDeserialization().readValue(xmlString, new TypeReference<ResponseWrapper<Body.Field>>() {});
			}else if(Body.Field_V2.class.equals(getFieldClass())){
				responseWrapper = (ResponseWrapper) getXmlMapperDeserialization().readValue(xmlString, new TypeReference<ResponseWrapper<Body.Field_V2>>() {});
			}
			if(responseWrapper != null) {
				responseWrapper.dataXML = xmlString;
				return responseWrapper;
			}else{
				throw new WrapperException("ResponseWrapper is (null)");
			}
		} catch (IOException ioException) {
			// Unlike the request side, the IOException is passed on as the cause.
			throw new WrapperException("Cannot parse XML response", ioException);
		}
	}

	/*------------------------------------------------------------------------------
	 * getter
	 *----------------------------------------------------------------------------*/
	public ResponseTail getTail() {
		return tail;
	}

	/*------------------------------------------------------------------------------
	 * Convert methods
	 *----------------------------------------------------------------------------*/
	public byte[] getBytes() {
		String xmlString = "";
		try {
			// An Asn1Exception from toXmlString is swallowed, so the result is an empty byte array
			// rather than a failure.
			xmlString = this.toXmlString();

		} catch (Asn1Exception ex) {

		}
		// getBytes encodes with the platform default charset, while getString decodes these bytes
		// as UTF-8.
		return xmlString.getBytes();
	}

	public String getString(){
		return new String(getBytes(), StandardCharsets.UTF_8);
	}

    /*------------------------------------------------------------------------------
     * methods
     *----------------------------------------------------------------------------*/
	/** The same response with this signature in its TAIL. */
	public ResponseWrapper<T> signed(String sign) {
		// With no tail, the copy gets error 0 and a null message. The head and body objects are
		// shared with this response.
		return new ResponseWrapper<>(head, body, new ResponseTail(tail != null ? tail.getError() : 0, tail != null ? tail.getMessage() : null, sign));
	}

	/** As Wrapper.signedData, followed by the error code of the TAIL. */
	@Override
	public byte[] signedData() {
		// Example: if Wrapper.signedData gives the bytes of "abc" and the tail error is 5, the
		// result is "abc|5". With no tail, "|0" is appended. error.length() counts chars, but the
		// suffix is a bar followed by an int's digits and possibly a minus sign. All of these are
		// ASCII, so the char count equals the UTF-8 byte count the copy needs.
		String error = "|" + (tail != null ? tail.getError() : 0);
		byte[] data = super.signedData();
		byte[] all = new byte[data.length + error.length()];
		System.arraycopy(data, 0, all, 0, data.length);
		System.arraycopy(error.getBytes(StandardCharsets.UTF_8), 0, all, data.length, error.length());
		return all;
	}

	public boolean isWaitResponse(){
		// True only when field 25 exists and its data is exactly the string "21". A missing field
		// or any other value gives false.
		if(body.hasField(25) && String.valueOf(21).equals(body.getData(25))){
			return true;
		}
		return false;
	}
	
}
