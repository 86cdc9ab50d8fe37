package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/** TAIL of a request: the sender's signature over HEAD and BODY (hex). */
public class Tail {

    @JacksonXmlProperty(localName = "SIGN")
    private String sign;

    public Tail() {
    }

    public Tail(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
