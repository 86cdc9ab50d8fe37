/*
 * Jackson fills the three TAIL elements of a response. Messages.checkError reads the error and
 * message, and the signature checks in Initializer and Messages.checkMac read sign.
 */
package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/** TAIL of a response: the error code (API.ERROR_*), its text and the signature (hex). */
public class ResponseTail {

    /**
     * As a primitive it is 0, which is API.ERROR_OK, when the ERROR element is missing, so such a
     * TAIL passes checkError.
     */
    @JacksonXmlProperty(localName = "ERROR")
    private int error;

    @JacksonXmlProperty(localName = "MESSAGE")
    private String message;

    @JacksonXmlProperty(localName = "SIGN")
    private String sign;

    public ResponseTail() {
    }

    public ResponseTail(int error, String message, String sign) {
        this.error = error;
        this.message = message;
        this.sign = sign;
    }

    public int getError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getSign() {
        return sign;
    }
}
