package com.torrovik.asap.protocol;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

/**
 * HEAD of a message: the protocol step, the request id (a reply repeats it), the AUTH value of
 * the step (client id for INIT, init id for AUTH, token afterwards) and the sender's version.
 */
public class Head {

    public enum State {
        INIT,
        AUTH,
        XCHG,
        GETDATAEXCHANGE,
        SETDATAEXCHANGE
    }

    @JacksonXmlProperty(localName = "STATE")
    private State state;

    @JacksonXmlProperty(localName = "ID")
    private String id;

    @JacksonXmlProperty(localName = "AUTH")
    private String auth;

    @JacksonXmlProperty(localName = "VERSION")
    private String version;

    public Head() {
    }

    public Head(State state, String id, String auth, String version) {
        this.state = state;
        this.id = id;
        this.auth = auth;
        this.version = version;
    }

    public State getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public String getAuth() {
        return auth;
    }

    public String getVersion() {
        return version;
    }
}
