/*
 * Holds a flag byte and the apdu bytes as package-private fields, plus public session, link and
 * terminal references.
 */
package com.mf.mpos.lefu;

public class TransactionContext {

    byte flag;
    byte[] apdu;
    public Session session;
    public Link link;
    public Terminal terminal;

}
